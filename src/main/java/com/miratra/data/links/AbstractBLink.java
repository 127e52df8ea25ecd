package com.miratra.data.links;

/**
 * An element that carries its own links to its neighbours in a {@link BList}.
 */
public interface AbstractBLink {

	AbstractBLink next();

	AbstractBLink pervious();

	void setNext(AbstractBLink next);

	void setPervious(AbstractBLink prev);
}

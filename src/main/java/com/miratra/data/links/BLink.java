package com.miratra.data.links;

/**
 * Base class for list elements: holds the two links.
 */
public class BLink implements AbstractBLink {

	protected AbstractBLink pervious;
	protected AbstractBLink next;

	public AbstractBLink next() {
		return next;
	}

	public AbstractBLink pervious() {
		return pervious;
	}

	public void setNext(AbstractBLink next) {
		this.next = next;
	}

	public void setPervious(AbstractBLink prev) {
		this.pervious = prev;
	}
}

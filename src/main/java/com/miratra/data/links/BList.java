package com.miratra.data.links;

/**
 * Doubly linked list whose elements hold the links themselves ({@link AbstractBLink}), so an
 * element belongs to at most one list. Elements are passed as Object and must be AbstractBLinks.
 * Iterate with <code>while ((e = next(e)) != null)</code>, starting from null. Not synchronized:
 * subclasses lock where they need to.
 */
public class BList {

	private AbstractBLink first;
	private AbstractBLink last;
	private int size;

	/**
	 * Appends the element at the end.
	 */
	protected void add(Object element) {
		add(element, last);
	}

	/**
	 * Inserts the element after the given one; after null makes it the first. An element already
	 * in this list stays where it is.
	 */
	protected void add(Object element, Object after) {
		if (contains(element)) {
			return;
		}
		AbstractBLink link = (AbstractBLink) element;
		AbstractBLink prev = (AbstractBLink) after;
		AbstractBLink nxt = prev == null ? first : prev.next();
		link.setPervious(prev);
		link.setNext(nxt);
		if (prev == null) first = link; else prev.setNext(link);
		if (nxt == null) last = link; else nxt.setPervious(link);
		size++;
	}

	protected void addFirst(Object element) {
		add(element, null);
	}

	/**
	 * Unlinks the element; an element that is not in this list is ignored.
	 */
	protected void remove(Object element) {
		if (!contains(element)) {
			return;
		}
		AbstractBLink link = (AbstractBLink) element;
		AbstractBLink prev = link.pervious();
		AbstractBLink nxt = link.next();
		if (prev == null) first = nxt; else prev.setNext(nxt);
		if (nxt == null) last = prev; else nxt.setPervious(prev);
		link.setNext(null);
		link.setPervious(null);
		size--;
	}

	/**
	 * The element after the given one; null gives the first element.
	 */
	protected AbstractBLink next(Object element) {
		return element == null ? first : ((AbstractBLink) element).next();
	}

	protected AbstractBLink firstImpl() {
		return first;
	}

	protected AbstractBLink lastImpl() {
		return last;
	}

	private boolean contains(Object element) {
		if (!(element instanceof AbstractBLink)) {
			return false;
		}
		AbstractBLink link = (AbstractBLink) element;
		// walk back to the head to tell this list from another one
		while (link.pervious() != null) {
			link = link.pervious();
		}
		return link == first;
	}

	/**
	 * Removes every element after the given one; null empties the list.
	 */
	protected void clearAfter(Object element) {
		AbstractBLink keep = (AbstractBLink) element;
		AbstractBLink link = keep == null ? first : keep.next();
		while (link != null) {
			AbstractBLink nxt = link.next();
			link.setNext(null);
			link.setPervious(null);
			size--;
			link = nxt;
		}
		if (keep == null) {
			first = null;
		}
		else {
			keep.setNext(null);
		}
		last = keep;
	}

	protected void clear() {
		clearAfter(null);
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return first == null;
	}
}

package com.miratra.chart.data.core;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.DataChangeListener;
import com.miratra.chart.data.AbstractDataCache;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Passes a data change through the graph of dependent listeners. The graph is collected from the
 * given listeners through getListeners; each listener is then told once, after every listener of
 * the graph it depends on, from the earliest time its sources report as changed.
 */
public class DataChangeDependenceResolver {
	private static Logger logger = Logger.getLogger(DataChangeDependenceResolver.class.getName());

	private final List roots = new ArrayList();

	public static void fireDependenceEvent(DataChangeListener[] listeners) {
		DataChangeDependenceResolver resolver = new DataChangeDependenceResolver();
		for (int i = 0; i < listeners.length; i++) {
			resolver.add(listeners[i]);
		}
		resolver.fireDependenceEvent(Long.MIN_VALUE);
	}

	/**
	 * Adds a listener, or, for a data cache that is no listener itself, the cache's listeners.
	 */
	public void add(Object listener) {
		if (listener instanceof DataChangeListener) {
			if (!roots.contains(listener)) {
				roots.add(listener);
			}
		} else if (listener instanceof AbstractDataCache) {
			addAll(((AbstractDataCache) listener).getListeners());
		}
	}

	/**
	 * A null list adds nothing.
	 */
	public void addAll(List listeners) {
		if (listeners != null) {
			Object[] list = listeners.toArray();
			for (int i = 0; i < list.length; i++) {
				add(list[i]);
			}
		}
	}

	private static class Node {
		final DataChangeListener listener;
		final List children = new ArrayList();
		int parents = 0;
		long fromDateTime = Long.MAX_VALUE;
		boolean done = false;

		Node(DataChangeListener listener) {
			this.listener = listener;
		}
	}

	public void fireDependenceEvent(long fromDateTime) {
		Map nodes = new IdentityHashMap();
		List order = new ArrayList();
		for (Iterator iterator = roots.iterator(); iterator.hasNext();) {
			collect((DataChangeListener) iterator.next(), nodes, order);
		}
		for (Iterator iterator = roots.iterator(); iterator.hasNext();) {
			((Node) nodes.get(iterator.next())).fromDateTime = fromDateTime;
		}
		// Listeners whose sources are all done go first; what is left then belongs to a cycle and
		// is taken in the order found.
		int done = 0;
		while (done < order.size()) {
			Node next = null;
			for (Iterator iterator = order.iterator(); iterator.hasNext() && next == null;) {
				Node node = (Node) iterator.next();
				if (!node.done && node.parents == 0) {
					next = node;
				}
			}
			if (next == null) {
				for (Iterator iterator = order.iterator(); iterator.hasNext() && next == null;) {
					Node node = (Node) iterator.next();
					if (!node.done) {
						next = node;
					}
				}
			}
			next.done = true;
			done++;
			long changed = next.fromDateTime;
			try {
				changed = next.listener.dataChanged(next.fromDateTime);
			} catch (Exception e) {
				logger.log(1, e);
			}
			for (Iterator iterator = next.children.iterator(); iterator.hasNext();) {
				Node child = (Node) iterator.next();
				child.parents--;
				child.fromDateTime = Math.min(child.fromDateTime, changed);
			}
		}
	}

	private Node collect(DataChangeListener listener, Map nodes, List order) {
		Node node = (Node) nodes.get(listener);
		if (node == null) {
			node = new Node(listener);
			nodes.put(listener, node);
			order.add(node);
			List listeners = listener.getListeners();
			if (listeners != null) {
				Object[] list = listeners.toArray();
				for (int i = 0; i < list.length; i++) {
					if (list[i] instanceof DataChangeListener && list[i] != listener) {
						Node child = collect((DataChangeListener) list[i], nodes, order);
						if (!node.children.contains(child)) {
							node.children.add(child);
							child.parents++;
						}
					}
				}
			}
		}
		return node;
	}
}

/*
 * A LinkedList of key/value Reference pairs, read by key through a linear search. add allows
 * duplicate keys; get, contains and remove act on the first match.
 */
package com.miratra.chart.gui.config;

import java.util.Iterator;
import java.util.LinkedList;

public class ReferenceList extends LinkedList {
	
	public ReferenceList() {
	}
	
	public void add(Object key, Object value) {
		add(new Reference(key, value));
	}
	
	public boolean remove(Object key) {
		Reference ref = findReference(key);
		if(ref != null) {
			return super.remove(ref);
		}
		return false;
	}
	
	public boolean contains(Object key) {
		return findReference(key) != null;
	}
	
	public Object get(Object key) {
		Reference ref = findReference(key);
		if(ref != null) {
			return ref.value;
		}
		return null;
	}
	
	private Reference findReference(Object key) {
		for(Iterator it = iterator(); it.hasNext(); ) {
			Reference ref = (Reference)it.next();
			// A key matches by identity or equals, so a null key finds a Reference stored with a
			// null key.
			if(key == ref.key || (ref.key != null && ref.key.equals(key))) {
				return ref;
			}
		}
		return null;
	}
	
	protected static class Reference {
		Object key;
		Object value;
		
		public Reference(Object key, Object value) {
			this.key = key;
			this.value = value;
		}
	}
}

/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/** The instances a statement selected, with a cursor over them. */
public class CMInstanceTable implements Enumeration<CMInstance>, Serializable {

	private List<CMInstance> instances = new ArrayList<CMInstance>();
	private int cursor = 0;

	void add(CMInstance instance) {
		instances.add(instance);
	}

	public int size() {
		return instances.size();
	}

	/** A property of the first instance, or null where it has none. */
	public Object get(String property) {
		return instances.isEmpty() ? null : instances.get(0).get(property);
	}

	/** Same as get(): null where the property is absent. */
	public Object getProperty(String property) {
		return get(property);
	}

	/** The first instance, or null for an empty table. */
	public CMInstance getInstance() {
		return instances.isEmpty() ? null : instances.get(0);
	}

	public boolean hasMoreElements() {
		return cursor < instances.size();
	}

	public CMInstance nextElement() {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		return instances.get(cursor++);
	}

	public void resetCursor() {
		cursor = 0;
	}

	public String toString() {
		return instances.toString();
	}

}

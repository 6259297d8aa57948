/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** One object of a class in the object manager: typed properties (String,
 * Integer, Boolean) by name. */
public class CMInstance implements Serializable {

	String className;
	Map<String, Object> properties = new LinkedHashMap<String, Object>();

	CMInstance(String className) {
		this.className = className;
	}

	/** The value of a property, or null where the instance has none. */
	public Object get(String property) {
		return properties.get(property);
	}

	public String toString() {
		return className + properties;
	}

}

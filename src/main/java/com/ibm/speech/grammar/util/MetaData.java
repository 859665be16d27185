package com.ibm.speech.grammar.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * MetaData collects meta-data (name-value pairs) for a grammar document.
 * Meta-data is itself grouped into 'types', assumed to relate to the naming
 * scheme already in use in the HTTP protocol (HttpHeader or MetaHeader).
 * Getting meta-data is done by supplying a known type/name combination. Getting
 * the types and associated names provides a way to find out what meta-data is
 * in a document (or set).
 * 
 * Note: at this time values for a particular name/type combination are not
 * supported.
 * 
 */
public class MetaData {
	/**
	 * Maps each type to its own LinkedHashMap of entries. Insertion order is kept, so the returned
	 * arrays list types and names in the order first set.
	 */
	private LinkedHashMap _types;

	public MetaData() {
		_types = new LinkedHashMap();
	}

	public String[] getMetaTypes() {
		return intoArray(_types);
	}

	public String[] getMetaNames(String type) {
		if (null == type) {
			return new String[0];
		}
		LinkedHashMap names = (LinkedHashMap) _types.get(type);
		if (null == names) {
			return new String[0];
		}
		return intoArray(names);
	}

	public String getMetaValue(String type, String name) {
		if (null == type || null == name) {
			return null;
		}
		LinkedHashMap names = (LinkedHashMap) _types.get(type);
		if (null == names) {
			return null;
		}
		return (String) names.get(name);
	}

	public void setMetaValue(String type, String name, String value) {
		LinkedHashMap names = (LinkedHashMap) _types.get(type);
		if (null == names) {
			names = new LinkedHashMap();
			_types.put(type, names);
		}
		// A name set again keeps its first place and takes the new value.
		names.put(name, value);
	}

	private String[] intoArray(LinkedHashMap linkedHashMap) {
		String[] keys = new String[linkedHashMap.size()];
		int counter = 0;
		Iterator iter = linkedHashMap.keySet().iterator();
		while (iter.hasNext()) {
			keys[counter] = iter.next().toString();
			counter++;
		}
		return keys;
	}
	
}

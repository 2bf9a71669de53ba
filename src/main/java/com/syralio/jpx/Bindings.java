/*
 * Holds one solution as a map from variable name to bound value. bind fills the map, and
 * getVarNames and get read it.
 */
package com.syralio.jpx;

import java.util.HashMap;
import java.util.Iterator;

class Bindings implements JpxSolution {
	
	private HashMap bindings = null;
	
	public String[] getVarNames() {
		
		// The names come out in HashMap iteration order, which is unspecified. get returns null
		// for a name that was never bound.
		String[] vars = new String[bindings.keySet().size()];
		
		int i = 0;
		for (Iterator vi = bindings.keySet().iterator(); vi.hasNext(); i++) {
			vars[i] = (String) vi.next();
		}
		
		return vars;
	}
	
	public Object get(String varName) {
		
		return bindings.get(varName);
	}
	
	public String toString() {
		
		return bindings.toString();
	}
	
	Bindings() {
		
		this.bindings = new HashMap();
	}
	
	/**
	 * Keeps the given map itself rather than a copy, so later changes to that map show through
	 * this object.
	 */
	Bindings(HashMap bindings) {
		
		this.bindings = bindings;
	}
	
	void bind(String varName, Object value) {
		
		bindings.put(varName, value);
	}
}

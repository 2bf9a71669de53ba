/*
 * Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError with the
 * same message.
 */
package com.syralio.jpx;

class ClassLiterals {
	
	static Class iConstantsClass;
	
	static Class classForName(String name) {
		
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			
			Error ret = new NoClassDefFoundError(e.getMessage());
			
			throw ret;
		}
	}
}

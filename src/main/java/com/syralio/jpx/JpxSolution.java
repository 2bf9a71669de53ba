package com.syralio.jpx;

/**
 * Models a solution as a set of name/value pairs.
 */
public interface JpxSolution
{
	/**
	 * Retrieves the names of the variables that were bound in this solution.
	 * 
	 * @return an array of variable names.
	 */
	String[] getVarNames();

	/**
	 * Retrieves the value assigned to the specified variable.
	 * 
	 * @param varName the variable name.
	 * @return the value bound to <code>varName</code>.
	 */
	Object get(String varName);
}

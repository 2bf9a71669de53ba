package com.syralio.jpx;

//
// The built-in predicates implemented in this class are:
//
//	var/1
//	nonvar/1
//	atom/1
//	number/1
//	integer/1
//	float/1
//

/**
 * Defines the type test predicates. A wrapped method receives an unbound variable as null, an
 * atom as a String, an integer as a Long and a float as a Double.
 */
class BuiltInTypeTest extends JpxExtender
{
	/**
	 * Class constructor.
	 */
	BuiltInTypeTest()
	{
		// "float" is a Java keyword, so that method is named _float but registered as "float".
		wrapMethod("var", "var", new Class[] {Object.class});
		wrapMethod("nonvar", "nonvar", new Class[] {Object.class});
		wrapMethod("atom", "atom", new Class[] {Object.class});
		wrapMethod("number", "number", new Class[] {Object.class});
		wrapMethod("integer", "integer", new Class[] {Object.class});
		wrapMethod("float", "_float", new Class[] {Object.class});
	}

	/**
	 * Succeeds if the argument is an unbound variable.
	 * 
	 * @param obj the value to test.
	 * @return <code>true</code> if <code>obj</code> is unbound.
	 */
	public boolean var(Object obj)
	{
		return obj == null;
	}

	/**
	 * Succeeds if the argument is bound.
	 * 
	 * @param obj the value to test.
	 * @return <code>true</code> if <code>obj</code> is bound.
	 */
	public boolean nonvar(Object obj)
	{
		return obj != null;
	}

	/**
	 * Succeeds if the argument is an atom.
	 * 
	 * @param obj the value to test.
	 * @return <code>true</code> if <code>obj</code> is an atom.
	 */
	public boolean atom(Object obj)
	{
		return obj instanceof String;
	}

	/**
	 * Succeeds if the argument is an integer or a float.
	 * 
	 * @param obj the value to test.
	 * @return <code>true</code> if <code>obj</code> is a number.
	 */
	public boolean number(Object obj)
	{
		return obj instanceof Long || obj instanceof Double;
	}

	/**
	 * Succeeds if the argument is an integer.
	 * 
	 * @param obj the value to test.
	 * @return <code>true</code> if <code>obj</code> is an integer.
	 */
	public boolean integer(Object obj)
	{
		return obj instanceof Long;
	}

	/**
	 * Succeeds if the argument is a float.
	 * 
	 * @param obj the value to test.
	 * @return <code>true</code> if <code>obj</code> is a float.
	 */
	public boolean _float(Object obj)
	{
		return obj instanceof Double;
	}
}

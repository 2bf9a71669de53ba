package com.syralio.jpx;

//
// The built-in predicates implemented in this class are:
//
//	fail/0
//	true/0
//

/**
 * Defines the <code>fail/0</code> and <code>true/0</code> predicates.
 */
class BuiltInTrueFail extends JpxExtender
{
	/**
	 * Class constructor.
	 */
	BuiltInTrueFail()
	{
		// Both methods are wrapped explicitly with aliases because "true" is a Java keyword, so
		// the method is named _true but registered as "true".
		wrapMethod("fail", "fail", new Class[] {});
		wrapMethod("true", "_true", new Class[] {});
	}

	/**
	 * Causes the current goal to fail.
	 * 
	 * @return <code>false</code>
	 */
	public boolean fail()
	{
		return false;
	}

	/**
	 * Causes the current goal to succeed.
	 * 
	 * @return <code>true</code>
	 */
	public boolean _true()
	{
		return true;
	}
}

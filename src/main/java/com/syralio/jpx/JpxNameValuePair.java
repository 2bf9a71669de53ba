package com.syralio.jpx;

class JpxNameValuePair
{
	public String name;
	public String stringValue;
	public int intValue;

	/**
	 * Class constructor.
	 * 
	 * @param newName the name of the variable.
	 * @param newValue the value of the variable.
	 */
	JpxNameValuePair(String newName, String newValue)
	{
		name = newName;
		stringValue = newValue;
		intValue = -12345;
	}

	/**
	 * Class constructor.
	 * 
	 * @param newName the name of the variable.
	 * @param newValue the value of the variable.
	 */
	JpxNameValuePair(String newName, int newValue)
	{
		name = newName;
		intValue = newValue;
		// Set to null so toString picks the integer form.
		stringValue = null;
	}

	/**
	 * Returns a string representation of the pair.
	 * The format is "[<i>name</i>=<i>value</i>]".
	 * 
	 * @return the pair as a string.
	 */
	public String toString()
	{
		if (stringValue == null)
			return "[" + name + "=" + intValue + "]";

		return "[" + name + "=" + stringValue + "]";
	}
}

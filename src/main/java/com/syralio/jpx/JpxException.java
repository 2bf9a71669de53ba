package com.syralio.jpx;

/**
 * Represents an exception that occurs in a checked context.
 */
public class JpxException
extends Exception
{
	private static final long serialVersionUID = -5159939815965447771L;

	/**
	 * Class constructor.
	 * 
	 * @param msg a descriptive message.
	 */
	JpxException(String msg)
	{
		// The constructor is package-private, so only classes in this package create instances.
		super(msg);
	}
}

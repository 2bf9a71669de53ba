package com.syralio.jpx;

/**
 * Represents a non-recoverable error that occurs within the JPX system.
 * This is an unchecked exception.
 */
public final class JpxRuntimeException
extends RuntimeException
{
	private static final long serialVersionUID = 8052093629584096607L;

	/**
	 * Stays null unless setQuery is called.
	 */
	private JpxQuery query = null;

	/**
	 * Class constructor.
	 * 
	 * @param msg a descriptive message.
	 */
	JpxRuntimeException(String msg)
	{
		super(msg);
	}

	/**
	 * Class constructor.
	 * 
	 * @param cause the thrown object that caused this exception to be thrown.
	 */
	JpxRuntimeException(Throwable cause)
	{
		// With only a cause, the message becomes the cause's toString.
		super(cause);
	}

	/**
	 * Class constructor.
	 * 
	 * @param msg a descriptive message.
	 * @param cause the thrown object that caused this exception to be thrown.
	 */
	JpxRuntimeException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * Sets the query that caused this runtime exception.
	 * 
	 * @param query the query.
	 */
	void setQuery(JpxQuery query)
	{
		this.query = query;
	}

	/**
	 * Retrieves the query that caused this runtime exception.
	 * 
	 * @return the query, or <code>null</code> if this property was not explicitly assigned.
	 */
	JpxQuery getQuery()
	{
		return query;
	}

	/**
	 * Throws an exception reporting an internal error with the specified code.
	 * 
	 * @param code the error code.
	 */
	static void throwInternalError(int code)
	throws JpxRuntimeException
	{
		// The detail slot is left empty, so the message ends after the semicolon.
		throw new JpxRuntimeException(Messages.formatMessage(
				Messages.MSG_INTERNAL_ERROR, ""+code, ""));
	}

	/**
	 * Throws an exception reporting an internal error with the specified code and detail.
	 * 
	 * @param code the error code.
	 * @param msg a textual description of the error.
	 */
	static void throwInternalErrorDetail(int code, String msg)
	{
		// Declared void but always throws, so a caller must still return or throw itself to
		// satisfy the compiler.
		throw new JpxRuntimeException(Messages.formatMessage(
				Messages.MSG_INTERNAL_ERROR, ""+code, msg));
	}
}

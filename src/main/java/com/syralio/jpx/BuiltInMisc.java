package com.syralio.jpx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

//
// The built-in predicates implemented in this class are:
//
//	nl/0
//	println/1
//	print/1
//	writeln/1
//	write/1
//	readln/1
//	toString/2
//

/**
 * Defines various built-in predicates.
 */
class BuiltInMisc extends JpxExtender
{
	/**
	 * The one reader over System.in that readln and the default trace prompt share, and the stream
	 * it reads. A reader reads ahead, so lines buffered by a discarded reader would be lost.
	 */
	private static BufferedReader standardInput;
	private static InputStream standardInputSource;

	/**
	 * Class constructor.
	 */
	BuiltInMisc()
	{
		// Every public method declared below becomes a predicate keyed by its Java name, so adding
		// a public helper here also adds a predicate.
		wrapPublicMethods();
	}

	/**
	 * Outputs a new-line character to the standard output stream.
	 */
	public void nl()
	{
		// Prints an empty string followed by the platform line separator.
		System.out.println("");
	}

	/**
	 * Worker method used by <code>println</code> and <code>writeln</code>.
	 * 
	 * @param obj the object to be printed.
	 * @param procName the name of the predicate (for error messages)
	 * @throws JpxRuntimeException if <code>obj</code> is null.
	 */
	private void printLine(Object obj, String procName)
	throws JpxParseException
	{
		// Null is rejected before toString is called, and the error names the predicate and the
		// argument position.
		assertArgNotNull(1, obj, procName);
		System.out.println(obj.toString());
		// Flushes so the text appears before any later read from standard input.
		System.out.flush();
	}

	/**
	 * Worker method used by <code>print</code> and <code>write</code>.
	 * 
	 * @param obj the object to be printed.
	 * @param procName the name of the predicate (for error messages)
	 * @throws JpxRuntimeException if <code>obj</code> is null.
	 */
	private void printValue(Object obj, String procName)
	throws JpxParseException
	{
		assertArgNotNull(1, obj, procName);
		System.out.print(obj.toString());
		System.out.flush();
	}

	/**
	 * Sends a stringized version of <code>obj</code> to the standard output stream,
	 * including a new-line character.
	 * 
	 * @param obj the object to be printed.
	 * @throws JpxRuntimeException if <code>obj</code> is null.
	 */
	public void println(Object obj)
	throws JpxParseException
	{
		printLine(obj, "println/1");
	}

	/**
	 * Sends a stringized version of <code>obj</code> to the standard output stream.
	 * 
	 * @param obj the object to be printed.
	 * @throws JpxRuntimeException if <code>obj</code> is null.
	 */
	public void print(Object obj)
	throws JpxParseException
	{
		printValue(obj, "print/1");
	}

	/**
	 * Sends a stringized version of <code>obj</code> to the standard output stream,
	 * including a new-line character.
	 * 
	 * @param obj the object to be printed.
	 * @throws JpxRuntimeException if <code>obj</code> is null.
	 */
	public void writeln(Object obj)
	throws JpxParseException
	{
		printLine(obj, "writeln/1");
	}

	/**
	 * Sends a stringized version of <code>obj</code> to the standard output stream.
	 * 
	 * @param obj the object to be printed.
	 * @throws JpxRuntimeException if <code>obj</code> is null.
	 */
	public void write(Object obj)
	throws JpxParseException
	{
		printValue(obj, "write/1");
	}

	/**
	 * Reads a single line of text from the standard input stream, and returns it
	 * as a string. If an error occurs, returns the empty string. Note that the newline
	 * will NOT be included on the string that is returned.
	 * 
	 * @return the string that was read.
	 */
	public String readln()
	{
		BufferedReader stdin;
		String line;
		
		line = "";

		try
		{
			// The shared reader over System.in is used. At end of input, readLine returns null and
			// that null is returned, not the empty string.
			stdin = standardInput();
			line = stdin.readLine();
		}
		catch (IOException e)
		{
			line = "";
		}

		return line;
	}

	/**
	 * Returns the reader over System.in shared by every read, made anew only when System.in has
	 * been replaced.
	 * 
	 * @return the reader over the standard input stream.
	 */
	static synchronized BufferedReader standardInput()
	{
		if (standardInputSource != System.in)
		{
			standardInputSource = System.in;
			standardInput = new BufferedReader(new InputStreamReader(System.in));
		}

		return standardInput;
	}

	/**
	 * Converts an object to a string.
	 * 
	 * @param objToConvert the object to be converted.
	 * @return the string equivalent of <code>objToConvert</code>.
	 */
	public String toString(Object objToConvert)
	{
		// The name reported is "toString/2", the predicate name, although this Java method takes
		// one argument.
		assertArgNotNull(1, objToConvert, "toString/2");
		return objToConvert.toString();
	}
}

/*
 * Holds shared constants, implicitly static and final as interface fields: three matching char and
 * one-letter string pairs, six integer codes, and separator and marker strings.
 */
package com.syralio.jpx;

/**
 * JPX operator strings and character code constants.
 */
interface IConstants
{
	final char longChar = 'A';
	final String longString = "A";

	final char byteChar = 'Y';
	final String byteString = "Y";

	final char tryChar = 'Q';
	final String tryString = "Q";

	final int intCode = 10;
	final int forCode = 100;
	final int newCode = 500;
	final int elseCode = 20;
	final int voidCode = 200;
	final int ifCode = 1000;

	/**
	 * Read from the system property once, when the interface initializes, so later changes to the
	 * property are not seen.
	 */
	final String lineSeparator = System.getProperty("line.separator");
	final String pathSeparator = "/";

	final String tildeMarker = "~";
}

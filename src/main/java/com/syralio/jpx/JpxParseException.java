package com.syralio.jpx;

/**
 * Represents a parsing exception. This is a checked exception.
 */
public final class JpxParseException
extends JpxException
{
	private static final long serialVersionUID = 3317755491708240212L;

	private final String lineSeparator = System.getProperty("line.separator");
	private final String promptPrefix = ">>> ";

	JpxTokenList tokens = null;
	int caretOffset = 0;

	/**
	 * Class constructor.
	 * 
	 * @param tokens the set of tokens.
	 * @param msg the message to display.
	 */
	JpxParseException(JpxTokenList tokens, String msg)
	{
		super(msg);
		this.tokens = tokens;
		// The caret offset is fixed here from the tokens before the current position, so moving
		// the token list later does not move the caret.
		this.caretOffset = tokenTextLength();
	}

	/**
	 * Returns a string representation of the exception.
	 * 
	 * @return the exception string.
	 */
	public String toString()
	{
		String superStr = super.toString();

		if (tokens == null)
			return superStr;

		// For tokens X, is, 1 at position 2, the offset is 1 + 4 = 5. The caret line holds 4 + 5 =
		// 9 dots, which puts '^' under "1" after the ">>> " prefix.
		return superStr + lineSeparator + promptPrefix + tokens +
				lineSeparator + repeatChar('.', promptPrefix.length() + caretOffset) + '^';
	}

	/**
	 * Generates a string composed of a repeated character.
	 * 
	 * @param c the character.
	 * @param repeats how many times to repeat the character.
	 * @return the resulting string.
	 */
	private String repeatChar(char c, int repeats)
	{
		StringBuffer temp = new StringBuffer(200);

		for (int i = 0; i < repeats; i++)
			temp.append(c);

		return temp.toString();
	}

	/**
	 * Returns the string representation length of the token list thus far.
	 * 
	 * @return the number of characters in token list thus far.
	 */
	private int tokenTextLength()
	{
		int totalLen = 0;
		int pos = tokens.getPosition();
		String tokenText;

		for (int i = 0; i < pos; i++)
		{
			// This must use the same padding as JpxTokenList.toString, or the caret drifts from
			// the token it marks.
			tokenText = JpxTokenList.padOperator(tokens.get(i));
			totalLen += tokenText.length();
		}

		return totalLen;
	}
}

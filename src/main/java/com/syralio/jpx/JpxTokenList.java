package com.syralio.jpx;

import java.util.ArrayList;

/**
 * Represents a list of tokens together with a current position. The members of this list
 * are used by various parsing functions in this package.
 */
class JpxTokenList
{
	private ArrayList tokens;

	/**
	 * Index of the current token. It may pass the end, since advance does not check bounds; atEnd
	 * reports that.
	 */
	private int position = 0;

	/**
	 * Class constructor. Creates an empty JpxTokenList.
	 */
	JpxTokenList()
	{
		tokens = new ArrayList();
		position = 0;
	}

	/**
	 * Class constructor.
	 * 
	 * @param toke the token list.
	 * @param pos the current position in the list.
	 */
	JpxTokenList(ArrayList toke, int pos)
	{
		// Stores the given list itself, so changes made through either reference are seen by both.
		tokens = toke;
		position = pos;
	}

	/**
	 * Makes a copy of tokens and position.
	 * 
	 * @return a newly-allocated JpxTokenList.
	 */
	public Object clone()
	{
		// Copies the list but shares its string elements. Strings are immutable, so the copy can
		// be advanced or extended independently.
		ArrayList toke = (ArrayList)tokens.clone();
		int pos = position;

		return new JpxTokenList(toke, pos);
	}

	/**
	 * Pads string representation of the specified operator with spaces.
	 * 
	 * @param op the token to use.
	 * @return the token with a space on each side if it is one of the operators "is", "not",
	 * "\+" or ":-", otherwise the original string.
	 */
	static String padOperator(String op)
	{
		// The same padding feeds toString and the parse error caret offset, so changing it changes
		// both.
		if (op.equals("is"))
			return " " + op + " ";

		if (op.equals("not"))
			return " " + op + " ";

		if (op.equals("\\+"))
			return " " + op + " ";

		if (op.equals(":-"))
			return " " + op + " ";

		return op;
	}

	/**
	 * Returns a string representation of this token list. Built-in operators like "is" are
	 * padded with spaces to make them stand out. The string has no final newline character.
	 * 
	 * @return the string representation of this token list.
	 */
	public String toString()
	{
		StringBuffer temp = new StringBuffer(200);

		for (int i = 0; i < tokens.size(); i++)
			temp.append(JpxTokenList.padOperator((String)tokens.get(i)));
 
		return temp.toString();
	}

	/**
	 * Returns a string representation of the tokens from the specified starting position up
	 * to the current position.
	 * 
	 * @param fromPos the starting position within the list.
	 * @return the string representation of the tokens.
	 */
	String textFrom(int fromPos)
	{
		return textBetween(fromPos, getPosition()); 
	}

	/**
	 * Returns a string representation of the tokens starting from the specified position and
	 * ending before the end position.
	 * 
	 * @param startPos the lower limit of the range, which begins at zero.
	 * @param endPos the upper limit of the range (exclusive).
	 * @return the string representation of the substring.
	 */
	String textBetween(int startPos, int endPos)
	{
		StringBuffer temp = new StringBuffer(200);

		// The end is clamped to the list size. A start at or beyond the end yields an empty
		// string.
		if (endPos > tokens.size())
			endPos = tokens.size();

		for (int i = startPos; i < endPos; i++)
			temp.append(JpxTokenList.padOperator((String)tokens.get(i)));
 
		return temp.toString();
	}

	/**
	 * Returns the number of tokens in this JpxTokenList.
	 * 
	 * @return the number of tokens.
	 */
	int size()
	{
		return tokens.size();
	}

	/**
	 * Returns the specified element.
	 * 
	 * @param index the zero-based index into the list.
	 * @return the requested element.
	 */
	String get(int index)
	{
		return (String)tokens.get(index);
	} 

	/**
	 * Returns the token located at the current position in the list.
	 * 
	 * @return the current token.
	 * @throws JpxParseException if we are at the end of the token list
	 */
	String currentToken()
	throws JpxParseException
	{
		// End of input is reported as a parse exception whose caret marks the end of the text.
		if (atEnd())
			throw new JpxParseException(this, Messages.MSG_SYNTAX_END_OF_INPUT);

		return (String)tokens.get(position);
	}

	/**
	 * Returns the token that follows the current one, without advancing the current position.
	 * 
	 * @return the token that follows the current position. If there is no such token, the
	 * empty string will be returned.
	 */
	String peekToken()
	{
		// Past the end this returns "" rather than throwing.
		if ((position+1) >= tokens.size())
			return "";

		return (String)tokens.get(position+1);
	}

	/**
	 * Returns the index of the current token in the list.
	 * 
	 * @return the position value.
	 */
	int getPosition()
	{
		return position;
	}

	/**
	 * Sets the position in the list at which future operations will begin.
	 * 
	 * @param pos the new position.
	 */
	void setPosition(int pos)
	{
		position = pos;
	}

	/**
	 * Returns the token list as a {@link java.util.ArrayList}.
	 * 
	 * @return the original token list.
	 */
	ArrayList getTokens()
	{
		// Returns the live list, not a copy.
		return tokens;
	}

	/**
	 * Adds the specified token to the end of the list.
	 * 
	 * @param toke the token being added.
	 */
	void add(String toke)
	{
		tokens.add(toke);
	} 

	/**
	 * Increments the current position within the internal token list.
	 */
	void advance()
	{
		position++;
	}

	/**
	 * Removes all elements from the token list. The position is set to the start of the list.
	 */
	void clear()
	{
		tokens.clear();
		position = 0;
	}

	/**
	 * Appends all of the tokens in the specified JpxTokenList to this list, starting at the
	 * end of this list. Does NOT reset the position; the current position is left where it was.
	 * 
	 * @param toke the list to copy.
	 */
	void addAll(JpxTokenList toke)
	{
		// Appends the other list's tokens in order, leaving this list's position unchanged.
		tokens.addAll(toke.tokens);
	}

	/**
	 * Determines whether we have reached the end of this token list.
	 * 
	 * @return <code>true</code> if the current position is at or after the end of the list.
	 */
	boolean atEnd()
	{
		return (position >= tokens.size());
	}
}

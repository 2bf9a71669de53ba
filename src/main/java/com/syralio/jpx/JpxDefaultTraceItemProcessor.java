package com.syralio.jpx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This is the default, built-in trace item processor. The user can specialize it, or write his
 * own implementation of the {@link JpxTraceItemProcessor} interface.
 */
public class JpxDefaultTraceItemProcessor
implements JpxTraceItemProcessor
{
	/**
	 * Read once per class load. It joins a backtracking item's line to the line it resumes from.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");

	private int indentBy;
	private int itemNumberWidth;
	private int callLevelWidth;
	private String promptString;
	private PrintWriter output;
	/**
	 * The writer over System.out. It is only flushed, never closed, when another writer replaces it.
	 */
	private PrintWriter consoleOutput;

	/**
	 * Class constructor.
	 */
	protected JpxDefaultTraceItemProcessor()
	{
		setDefaults();
	}

	/**
	 * Sets the indentation number, number widths, prompt string and output writer to their
	 * default values.
	 */
	public void setDefaults()
	{
		indentBy = 3;
		itemNumberWidth = 4;
		callLevelWidth = 1;
		promptString = ": ";
		output = consoleOutput = new PrintWriter(System.out);
	}

	/**
	 * Sets the maximum number of digits (width) which can appear in front of trace items sent
	 * to the output device. For example, set this value to 4 to have long numbers appear with
	 * preceding zeros. This property is useful if you need to make all trace item strings the
	 * same length. Valid values are in the range 0..10. A value out of range will be clamped.
	 * The default value is 4.
	 * 
	 * @param itemNumberWidth the maximum number of digits to display for the trace item
	 * number.
	 */
	public final void setItemNumberWidth(int itemNumberWidth)
	{
		// Out-of-range values are clamped rather than rejected. For example, -3 becomes 0, which
		// drops the number column entirely, and 15 becomes 10.
		if (itemNumberWidth < 0)
			itemNumberWidth = 0;
		else if (itemNumberWidth > 10)
			itemNumberWidth = 10;
		
		this.itemNumberWidth = itemNumberWidth;
	}

	/**
	 * Returns the maximum number of digits (width) which can appear in front of trace items
	 * sent to the output device. The default value is 4.
	 * 
	 * @return the maximum number of digits to use for the trace item number.
	 */
	public final int getItemNumberWidth()
	{
		return itemNumberWidth;
	}

	/**
	 * Sets the maximum number of digits (width) to display for the query resolution depth.
	 * Valid values are in the range 0..6. A value out of range will be clamped. The default
	 * value is 1.
	 * 
	 * @param callLevelWidth the maximum number of digits to display for the query resolution
	 * depth.
	 */
	public final void setCallLevelWidth(int callLevelWidth)
	{
		// Clamped the same way. A width of 0 drops the bracketed call level column.
		if (callLevelWidth < 0)
			callLevelWidth = 0;
		else if (callLevelWidth > 6)
			callLevelWidth = 6;
		
		this.callLevelWidth = callLevelWidth;
	}

	/**
	 * Gets the maximum number of digits (width) to display for the query resolution depth.
	 * The default value is 1.
	 * 
	 * @return the maximum number of digits to use for the query resolution depth.
	 */
	public final int getCallLevelWidth()
	{
		return callLevelWidth;
	}

	/**
	 * Sets the number of spaces by which to indent clauses and goals in the trace output.
	 * Valid values are in the range 0..10. A value out of range will be clamped.
	 * 
	 * @param indentBy the number of spaces by which to indent clauses and goals.
	 */
	public final void setIndentBy(int indentBy)
	{
		// Clamped the same way. A value of 0 removes all indentation, since every indent is
		// multiplied by this value.
		if (indentBy < 0)
			indentBy = 0;
		else if (indentBy > 10)
			indentBy = 10;
		
		this.indentBy = indentBy;
	}

	/**
	 * Gets the number of spaces by which to indent clauses and goals in the trace output.
	 * The default value is 3.
	 * 
	 * @return the number of spaces by which to indent clauses and goals.
	 */
	public final int getIndentBy()
	{
		return indentBy;
	}

	/**
	 * Sets the prompt string that will be displayed to the user when he needs to enter a
	 * command. If the string is null, no prompt will be issued. The default value is ": "
	 * (colon and space).
	 * 
	 * @param promptString the prompt string.
	 */
	public final void setPromptString(String promptString)
	{
		this.promptString = promptString;
	}

	/**
	 * Gets the prompt string that will be displayed to the user when he needs to enter a
	 * command. If the string is null, no prompt will be issued. The default value is ": "
	 * (colon and space).
	 * 
	 * @return the prompt string.
	 */
	public final String getPromptString()
	{
		return promptString;
	}

	/**
	 * Sets the writer to which processed trace output will be sent. The writer will be closed
	 * automatically if it is non-null at the time a new writer is assigned, unless it is the
	 * default writer over the standard output stream, which is flushed and stays open.
	 * 
	 * @param output the writer for sending trace output, or <code>null</code> to direct output
	 * to the standard output stream.
	 */
	public final void setOutput(PrintWriter output)
	{
		// The outgoing writer is closed before the new one is stored, except the one over
		// System.out, which is only flushed. Passing null selects a fresh writer over System.out.
		if (this.output == consoleOutput)
			this.output.flush();
		else if (this.output != null)
			this.output.close();

		this.output = output;
		if (this.output == null)
			this.output = consoleOutput = new PrintWriter(System.out);
	}

	/**
	 * Returns the writer to which trace output will be sent.
	 * 
	 * @return the output writer.
	 */
	public PrintWriter getOutput()
	{
		return output;
	}

	/**
	 * Sets a file to which trace output will be written.
	 * 
	 * @param file the file
	 * @param append <code>true</code> if output data is to be added to any existing contents
	 * of the file, or <code>false</code> if any existing contents in the file should
	 * be discarded.
	 */
	public final void setOutput(File file, boolean append)
	{
		FileWriter w = null;

		try
		{
			// The file is opened before setOutput runs, so if opening fails the current writer
			// stays open and in use.
			w = new FileWriter(file, append);
		}
		catch(IOException e)
		{
			// The IOException becomes unchecked, and only its message is kept.
			throw new JpxRuntimeException(e.getMessage());
		}

		setOutput(new PrintWriter(w));
	}

	/**
	 * Displays a translated version of the specified trace item on the currently-designated
	 * output device and accepts commands from the user when necessary. This method is called
	 * from within the JPX trace engine, and should not be called by user application code.
	 * 
	 * @param item the item to process.
	 * @return <code>true</code> if the search is to continue normally, or <code>false</code>
	 * if it should be terminated.
	 */
	public boolean processTraceItem(JpxTraceItem item)
	{
		// Flushed before prompting so the trace line is visible while the user is asked for input.
		output.println(traceItemToString(item));
		output.flush();

		if (promptString != null)
		{
			// Only "quit", in any letter case, ends the search. Any other line, including end of
			// input (null), continues it.
			if ("quit".equalsIgnoreCase(readUserInput()))
				return false;
		}

		return true;
	}

	/**
	 * Returns a string describing the specified trace item type.
	 * 
	 * @param opType the trace item type.
	 * @return the string equivalent of <code>opType</code>.
	 */
	protected String traceItemTypeToString(int opType)
	{
		String typeStr;

		switch (opType)
		{
			case JpxTraceItem.TYPE_SOLVE_QUERY:
				typeStr = "Solve query";
				break;

			case JpxTraceItem.TYPE_TRY_CLAUSE:
				typeStr = "Try clause";
				break;

			case JpxTraceItem.TYPE_TRY_LAST_CLAUSE:
				typeStr = "Try last clause";
				break;

			case JpxTraceItem.TYPE_QUERY_SOLVED:
				typeStr = "No more goals; query solved";
				break;

			case JpxTraceItem.TYPE_SATISFY_GOAL:
				typeStr = "Satisfy goal";
				break;

			case JpxTraceItem.TYPE_ADD_SOLUTION:
				typeStr = "Adding solution";
				break;

			case JpxTraceItem.TYPE_CALL_METHOD:
				typeStr = "Satisfy goal by calling wrapped method";
				break;

			case JpxTraceItem.TYPE_CALL_METHOD_SUCCESS:
				typeStr = "Method call successful";
				break;

			case JpxTraceItem.TYPE_CALL_METHOD_FAIL:
				typeStr = "Method call failed";
				break;

			case JpxTraceItem.TYPE_BACKTRACK_ON_SUCCESS:
				typeStr = "Backtracking...";
				break;

			case JpxTraceItem.TYPE_TRY_CLAUSE_FAIL:
				typeStr = "Failed to match clause with goal; backtracking...";
				break;

			case JpxTraceItem.TYPE_SATISFY_GOAL_FAIL:
				typeStr = "Failed to satisfy goal; backtracking...";
				break;

			case JpxTraceItem.TYPE_TRY_CLAUSE_SUCCESS:
				typeStr = "Successfully matched clause with goal";
				break;

			case JpxTraceItem.TYPE_SATISFY_GOAL_SUCCESS:
				typeStr = "Goal satisfied; proceeding to next goal...";
				break;

			case JpxTraceItem.TYPE_MAX_CALL_LEVEL_EXCEEDED:
				typeStr = "Maximum call level exceeded; terminating search";
				break;

			case JpxTraceItem.TYPE_MAX_SOLUTIONS_FOUND:
				typeStr = "Maximum solutions found; terminating search";
				break;

			case JpxTraceItem.TYPE_END_OF_SEARCH:
				typeStr = "Backtracking completed; end of search";
				break;

			default:
				// Unrecognized codes still produce a line, which carries the numeric code.
				typeStr = "Unknown trace item type: " + opType;
				break;
		}
		
		return typeStr;
	}

	/**
	 * Builds a string representation of the specified trace item by taking into account the
	 * trace item type and other state information. This method is called from within the JPX
	 * trace engine, and should not be called directly by user application code.
	 * 
	 * @param item the item to translate.
	 * @return the string representation of <code>item</code>.
	 */
	protected String traceItemToString(JpxTraceItem item)
	{
		// A null item yields an empty string rather than an exception. This also ends the
		// backtrack recursion below.
		if (item == null)
			return "";

		StringBuffer b = new StringBuffer(100);
		int opType = item.getOpType();
		int indentLevel = item.getCallLevel();

		// itemNumber, indentLevel, and opType describe the operation
		b.append(formatItemNumber(item.getItemNumber()));
		// The layout is number, level, indent, then text. With the defaults (width 4, level width
		// 1, indent 3), item 7 of type TRY_CLAUSE at level 2 starts "0007 [2] ", then 2*2*3 = 12
		// spaces, then "Try clause: ".
		b.append(formatCallLevel(indentLevel));
		b.append(spaces(indentByTypeAndLevel(opType, indentLevel)));
		b.append(traceItemTypeToString(opType));

		// Types with no case here, or with an empty case, add nothing after the type text.
		switch (opType)
		{
			case JpxTraceItem.TYPE_SOLVE_QUERY:
				b.append(": " + item.getQueryStr());
				break;

			case JpxTraceItem.TYPE_TRY_CLAUSE:
				b.append(": " + item.getClauseStr());
				break;

			case JpxTraceItem.TYPE_TRY_LAST_CLAUSE:
				b.append(": " + item.getClauseStr());
				break;

			case JpxTraceItem.TYPE_QUERY_SOLVED:
				break;

			case JpxTraceItem.TYPE_SATISFY_GOAL:
				b.append(": " + item.getGoalStr());
				break;

			case JpxTraceItem.TYPE_ADD_SOLUTION:
				b.append(": " + item.getSolutionStr());
				break;

			case JpxTraceItem.TYPE_TRY_CLAUSE_SUCCESS:
				break;

			case JpxTraceItem.TYPE_TRY_CLAUSE_FAIL:
				break;

			case JpxTraceItem.TYPE_SATISFY_GOAL_SUCCESS:
				break;

			case JpxTraceItem.TYPE_CALL_METHOD:
				b.append("; Target object: " + item.getObjectStr());
				b.append("; Method: " + item.getMethodStr());
				b.append("; Arguments: " + item.getArgListStr());
				break;

			case JpxTraceItem.TYPE_CALL_METHOD_SUCCESS:
				b.append("; Return Value: " + item.getReturnValueStr());
				b.append("; Proceeding to next goal...");
				break;

			case JpxTraceItem.TYPE_CALL_METHOD_FAIL:
				b.append("; Return Value: " + item.getReturnValueStr());
				b.append("; Backtracking...");
				break;

			case JpxTraceItem.TYPE_BACKTRACK_ON_SUCCESS:
			{
				JpxTraceItem backtrackToItem;
				backtrackToItem = item.getBacktrackToItem();

				// The item being resumed from is formatted recursively on its own line, with its
				// own number, level and indent, so a chain of backtrack items prints as several
				// lines.
				if (backtrackToItem != null)
					b.append(lineSeparator + traceItemToString(backtrackToItem));

				break;
			}

			case JpxTraceItem.TYPE_MAX_CALL_LEVEL_EXCEEDED:
				break;

			case JpxTraceItem.TYPE_MAX_SOLUTIONS_FOUND:
				break;

			case JpxTraceItem.TYPE_END_OF_SEARCH:
				break;

			case JpxTraceItem.TYPE_SATISFY_GOAL_FAIL:
			{
				JpxTraceItem backtrackToItem;
				backtrackToItem = item.getBacktrackToItem();

				if (backtrackToItem != null)
					b.append(lineSeparator + traceItemToString(backtrackToItem));

				break;
			}
		}

		return b.toString();
	}

	/**
	 * Calculates the proper amount of spacing for a line of text to be displayed in the trace,
	 * based on its operation type and indentation level in the current predicate call stack.
	 * 
	 * @param opType the trace item type.
	 * @param indentLevel the current call stack depth, in frames.
	 * @return the number of leading spaces that should be used, based on <code>opType</code>
	 * and <code>indentLevel</code>.
	 */
	protected int indentByTypeAndLevel(int opType, int indentLevel)
	{
		// The indent units chosen per type are multiplied by indentBy at the end. Types not
		// listed, such as the maximum and end-of-search items, get no indent.
		int spaces = 0;

		switch (opType)
		{
			case JpxTraceItem.TYPE_SOLVE_QUERY:
				spaces = 0;
				break;

			case JpxTraceItem.TYPE_TRY_CLAUSE:
				// Level 2 gives 4 units, which is 12 spaces at the default indent of 3.
				spaces = (indentLevel * 2);
				break;

			case JpxTraceItem.TYPE_TRY_LAST_CLAUSE:
				spaces = (indentLevel * 2);
				break;

			case JpxTraceItem.TYPE_QUERY_SOLVED:
				spaces = 1;
				break;

			case JpxTraceItem.TYPE_SATISFY_GOAL:
				spaces = (indentLevel * 2) - 1;
				break;

			case JpxTraceItem.TYPE_TRY_CLAUSE_SUCCESS:
				spaces = (indentLevel * 2) + 1;
				break;

			case JpxTraceItem.TYPE_TRY_CLAUSE_FAIL:
				spaces = (indentLevel * 2) + 1;
				break;

			case JpxTraceItem.TYPE_SATISFY_GOAL_SUCCESS:
				spaces = (indentLevel * 2) + 2;
				break;

			case JpxTraceItem.TYPE_SATISFY_GOAL_FAIL:
				spaces = (indentLevel * 2);
				break;

			case JpxTraceItem.TYPE_ADD_SOLUTION:
				spaces = 1;
				break;

			case JpxTraceItem.TYPE_CALL_METHOD:
				spaces = (indentLevel * 2) - 1;
				break;

			case JpxTraceItem.TYPE_CALL_METHOD_SUCCESS:
				spaces = (indentLevel * 2) + 2;
				break;

			case JpxTraceItem.TYPE_CALL_METHOD_FAIL:
				spaces = (indentLevel * 2);
				break;

			case JpxTraceItem.TYPE_BACKTRACK_ON_SUCCESS:
				spaces = 1;
				break;
		}

		return spaces * getIndentBy();
	}

	/**
	 * Converts the specified item number to a string, formatted according to the most recently
	 * specified number width.
	 * 
	 * @param itemNumber the number to format.
	 * @return the special-formatted version of <code>itemNumber</code>.
	 */
	protected String formatItemNumber(long itemNumber)
	{
		// A zero width omits the number and its trailing space.
		if (itemNumberWidth <= 0)
			return "";

		String itemNumberStr = "" + itemNumber;

		// This only pads: a number longer than the width is kept whole, so 12345 at width 4 prints
		// "12345 ".
		while (itemNumberStr.length() < itemNumberWidth)
			itemNumberStr = "0" + itemNumberStr;

		return itemNumberStr + " ";
	}

	/**
	 * Converts the specified query resolution depth to a string, formatted according to the
	 * most recently specified call level width value.
	 * 
	 * @param level the number to format.
	 * @return the special-formatted version of <code>level</code>.
	 */
	protected String formatCallLevel(int level)
	{
		// A zero width omits the brackets too. Level 3 at width 2 prints "[03] ".
		if (getCallLevelWidth() <= 0)
			return "";

		String s = "" + level;

		while (s.length() < callLevelWidth)
			s = "0" + s;

		return "[" + s + "] ";
	}

	/**
	 * Generates a string of spaces based on the specified length.
	 * 
	 * @param length the length of the resulting string.
	 * @return the generated string.
	 */
	private String spaces(int length)
	{
		StringBuffer b = new StringBuffer(length);

		for (int i = 0; i < length; i++)
			b.append(' ');

		return b.toString();
	}

	/**
	 * Issues a prompt and retrieves a single line from the standard input stream.
	 * 
	 * @return the text that was read, or <code>null</code> at the end of the input stream.
	 */
	private String readUserInput()
	{
		String userInput = null;
		BufferedReader stdIn = BuiltInMisc.standardInput();

		try
		{
			// The prompt always goes to System.out, not to the trace writer, so it stays on the
			// console when trace output goes to a file.
			System.out.print(promptString);
			userInput = stdIn.readLine();
		}
		catch (IOException ie)
		{
			// A read failure becomes an unchecked internal error, so this method does not return
			// normally in that case.
			JpxRuntimeException.throwInternalErrorDetail(Messages.ERROR_CODE_903, ie.toString());
		}

		return userInput;
	}
}

package com.syralio.jpx;

/**
 * Models an operation step in the process of resolving a {@link JpxQuery}.
 */
public interface JpxTraceItem
{
	/**
	 * These codes serve as case labels in switch statements, so they must stay distinct
	 * compile-time constants. A code with no matching case is shown as unknown with its number,
	 * and gets no indent or detail text.
	 */
	int TYPE_SOLVE_QUERY = 5;
	int TYPE_TRY_CLAUSE = 10;
	int TYPE_TRY_LAST_CLAUSE = 15;
	int TYPE_QUERY_SOLVED = 20;
	int TYPE_SATISFY_GOAL = 25;
	int TYPE_ADD_SOLUTION = 35;
	int TYPE_CALL_METHOD = 40;
	int TYPE_CALL_METHOD_SUCCESS = 45;
	int TYPE_CALL_METHOD_FAIL = 50;
	int TYPE_BACKTRACK_ON_SUCCESS = 55;
	int TYPE_TRY_CLAUSE_FAIL = 60;
	int TYPE_SATISFY_GOAL_FAIL = 65;
	int TYPE_TRY_CLAUSE_SUCCESS = 70;
	int TYPE_SATISFY_GOAL_SUCCESS = 75;
	int TYPE_MAX_CALL_LEVEL_EXCEEDED = 80;
	int TYPE_MAX_SOLUTIONS_FOUND = 85;
	int TYPE_END_OF_SEARCH = 90;

	/**
	 * Returns the trace item operation type code.
	 * 
	 * @return the operation code.
	 */
	int getOpType();

	/**
	 * Returns the current level of search depth at the time this trace item occurred.
	 * 
	 * @return the depth of the search, in number of nested resolution calls.
	 */
	int getCallLevel();

	/**
	 * Returns the sequential item number of this trace item.
	 * 
	 * @return the item's sequential number.
	 */
	long getItemNumber();

	/**
	 * Returns a string version of the current query.
	 * 
	 * @return the query as a string.
	 */
	String getQueryStr();

	/**
	 * Returns a string version of the current goal.
	 * 
	 * @return the goal as a string.
	 */
	String getGoalStr();

	/**
	 * Returns a string version of the current clause.
	 * 
	 * @return the clause as a string.
	 */
	String getClauseStr();

	/**
	 * Returns a string version of the target object of a wrapped method call.
	 * 
	 * @return the target object as a string.
	 */
	String getObjectStr();

	/**
	 * Returns a string version of the name of the wrapped method that was called.
	 * 
	 * @return the wrapped method name as a string.
	 */
	String getMethodStr();

	/**
	 * Returns a string version of the list of arguments that were used to invoke a wrapped
	 * method call.
	 * 
	 * @return the wrapped method argument list as a string.
	 */
	String getArgListStr();

	/**
	 * Returns a string version of the current solution.
	 * 
	 * @return the solution as a string.
	 */
	String getSolutionStr();

	/**
	 * Returns a string version of the return value of an invoked method.
	 * 
	 * @return the return value as a string.
	 */
	String getReturnValueStr();

	/**
	 * Gets the trace item that backtracking will resume from.
	 * 
	 * @return the trace item to resume.
	 */
	JpxTraceItem getBacktrackToItem();
}

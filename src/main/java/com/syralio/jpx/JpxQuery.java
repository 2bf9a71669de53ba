package com.syralio.jpx;

/**
 * Represents a logic query.
 */
public interface JpxQuery
{
	/**
	 * Returns a reference to the query's associated knowledge base.
	 * 
	 * @return the knowledge base.
	 */
	JpxKnowledgeBase getKnowledgeBase();

	/**
	 * Gets the limit set on the number of solutions that will be returned by
	 * {@link #solve} and {@link #solveNext}.
	 * 
	 * @return the maximum number of solutions.
	 */
	int getMaxSolutions();

	/**
	 * Sets the maximum number of solutions to be returned when {@link #solve} and
	 * {@link #solveNext} are used.
	 * 
	 * @param maxSolns the maximum number of solutions.
	 */
	void setMaxSolutions(int maxSolns);

	/**
	 * Sets/clears a flag that determines whether tracing is enabled. If set, <code>solve</code>
	 * or <code>solveNext</code> will send output to the current trace device, updating it each
	 * time a new step in the process is taken. Use the {@link JpxKnowledgeBase#setTraceItemProcessor(JpxTraceItemProcessor)}
	 * method to intercept the trace output and perform any desired custom processing.
	 * 
	 * @param traceEnabled <code>true</code> to turn query tracing on or <code>false</code> to
	 * turn it off.
	 */
	void trace(boolean traceEnabled);

	/**
	 * Asks the query to satisfy its current set of goals. Finds all solutions unless a maximum
	 * has been set with {@link #setMaxSolutions}.
	 * 
	 * @return the solutions to the query.
	 */
	JpxSolutionSet solve();

	/**
	 * Asks the query to satisfy its current set of goals, finding all solutions unless the
	 * specified limit is hit.
	 * 
	 * @param maxSolns the number of allowable solutions.
	 * @param traceEnabled <code>true</code> if trace output is to be produced during the
	 * search, or <code>false</code> to perform the search quietly
	 * @return the solutions to the query.
	 */
	JpxSolutionSet solve(int maxSolns, boolean traceEnabled);

	/**
	 * Asks the query to satisfy its current set of goals, returning the next solution found.
	 * 
	 * @return the solution found.
	 */
	JpxSolution solveNext();

	/**
	 * Asks the query to satisfy its current set of goals, returning the next solution found.
	 * 
	 * @param maxSolns the maximum number of solutions.
	 * @param traceEnabled <code>true</code> if trace output is to be produced during the
	 * search, or <code>false</code> to perform the search quietly
	 * @return the solution found.
	 */
	JpxSolution solveNext(int maxSolns, boolean traceEnabled);

	/**
	 * Returns the query as a human-readable string.
	 * 
	 * @return the query as a string.
	 */
	String toString();
}

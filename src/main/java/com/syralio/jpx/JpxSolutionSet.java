package com.syralio.jpx;

/**
 * Contains the set of solutions found by the logic engine in response to a {@link JpxQuery}.
 */
public interface JpxSolutionSet
{
	/**
	 * Returns the {@link JpxQuery} that this solution set is the result for.
	 * 
	 * @return the query object.
	 */
	JpxQuery getQuery();

	/**
	 * Gets a flag indicating whether {@link JpxQuery#solve()} successfully found at least one
	 * solution to the query.
	 * 
	 * @return <code>true</code> if the query was solved, or <code>false</code> if not.
	 */
	boolean querySolved();

	/**
	 * Accesses the array of solution objects embedded in this solution set.
	 * 
	 * @return the array of solutions.
	 */
	JpxSolution[] getSolutions();

	/**
	 * Returns the current number of elements in the solution set.
	 * 
	 * @return the number of solutions contained in the set.
	 */
	int size();

	/**
	 * Outputs a textual representation of all solutions in the set.
	 * 
	 * @return the string representation of all solutions in the set.
	 */
	String toString();
}

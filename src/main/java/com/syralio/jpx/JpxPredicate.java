package com.syralio.jpx;

/**
 * Provides read-only access to a predicate in a {@link JpxKnowledgeBase}.
 */
public interface JpxPredicate
{
	/**
	 * Retrieves a reference to the knowledge base to which this predicate applies.
	 * 
	 * @return the knowledge base.
	 */
	JpxKnowledgeBase getKnowledgeBase();

	/**
	 * Removes the specified clause from the predicate's internal clause list.
	 * 
	 * @param clause the clause to remove.
	 * @return <code>true</code> if <code>clause</code> was successfully removed, or
	 * <code>false</code> if not.
	 */
	boolean removeClause(JpxClause clause);

	/**
	 * Removes all clauses associated with this predicate from the knowledge base.
	 */
	void removeAllClauses();

	/**
	 * Returns the name of the predicate.
	 * 
	 * @return the predicate name.
	 */
	String getName();

	/**
	 * Gets the arity (the number of arguments) required by the predicate.
	 * 
	 * @return the predicate arity value.
	 */
	int getArity();

	/**
	 * Returns the name of this predicate with the arity appended.
	 * 
	 * @return the name and arity as a string.
	 */
	String getNameWithArity();

	/**
	 * Returns the string representation of the predicate.
	 * 
	 * @return the predicate as a string.
	 */
	String toString();

	/**
	 * Retrieves the set of clauses of this predicate.
	 * 
	 * @return an array of this predicate's clauses.
	 */
	JpxClause[] getClauses();
}

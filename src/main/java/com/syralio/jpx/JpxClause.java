package com.syralio.jpx;

/**
 * Provides read-only access to a clause in a {@link JpxKnowledgeBase}.
 */
public interface JpxClause
{
	/**
	 * Determines whether this clause is a fact.
	 * 
	 * @return <code>true</code> if this clause is a fact, otherwise <code>false</code>.
	 */
	boolean isFact();

	/**
	 * Determines whether this clause is a rule.
	 * 
	 * @return <code>true</code> if this clause is a rule, otherwise <code>false</code>.
	 */
	boolean isRule();

	/**
	 * Returns the predicate with which this clause is associated.
	 * 
	 * @return the predicate.
	 */
	JpxPredicate getPredicate();

	/**
	 * Returns a human-readable string representation of this clause.
	 * 
	 * @return the string representation.
	 */
	String toString();
}

package com.syralio.jpx;

import java.lang.reflect.Method;

/**
 * Models a knowledge base for an application. A knowledge base consists of any number of
 * clauses and predicates specified by the user, and is referenced in a query.
 */
public interface JpxKnowledgeBase
{
	/**
	 * Adds the methods wrapped by the specified extender to the knowledge base as predicates.
	 * 
	 * @param extender the extender to extend the knowledge base with.
	 * @throws JpxException if the extender cannot be added.
	 */
	void extend(JpxExtender extender)
	throws JpxException;

	/**
	 * Adds a clause to the knowledge base.
	 * 
	 * @param clauseStr a string version of the clause to add.
	 * @return an object that represents the clause.
	 * @exception JpxParseException if a syntax error occurs while parsing the clause.
	 */
	JpxClause addClause(String clauseStr)
	throws JpxParseException;

	/**
	 * Gets a reference to the specified clause in the knowledge base.
	 * 
	 * @param clauseStr a string version of the clause to be located.
	 * @return the located <code>JpxClause</code> object, or <code>null</code> if the clause
	 * was not found.
	 * @exception JpxParseException if a syntax error occurs while parsing the clause.
	 */
	JpxClause getClause(String clauseStr)
	throws JpxParseException;

	/**
	 * Adds a fact to the knowledge base.
	 * 
	 * @param predicate the predicate that is associated with the fact.
	 * @param args an array of values representing the fact's argument list.
	 * @exception JpxException if the fact cannot be added.
	 */
	JpxClause addFact(JpxPredicate predicate, Object[] args)
	throws JpxException;

	/**
	 * Adds a predicate to the knowledge base. To add a clause to that predicate, call
	 * {@link #addClause}.
	 * 
	 * @param predicateName the name of the predicate to add; a string of the form
	 * <code><i>predicateName</i>/<i>numberOfArguments</i></code>; for example, <code>"foo/1"</code>.
	 * @return an object that represents <code>predicateName</code>
	 * @throws JpxException if the predicate cannot be added.
	 * @throws JpxParseException if a parse error occurs
	 */
	JpxPredicate addPredicate(String predicateName)
	throws JpxException, JpxParseException;

	/**
	 * Adds a predicate to the knowledge base whose execution will result in a call to the
	 * method with the specified class and method name.
	 * 
	 * @param predicateStr the name of the predicate to add;
	 * @param parentClass a Class object representing the class containing <code>methodName</code>.
	 * @param methodName the name of the method.
	 * @return an object that represents <code>predicateStr</code>.
	 * @throws JpxParseException if <code>predicateStr</code> does not represent a valid
	 * predicate string.
	 * @throws JpxException if the predicate cannot be added.
	 */
	JpxPredicate addPredicateForMethod(String predicateStr, Class parentClass,
			String methodName)
	throws JpxParseException, JpxException;

	/**
	 * Adds a predicate to the knowledge base for the specified method.
	 * 
	 * @param predicateStr the name of the predicate to add;
	 * @param method the Method object representing the target method.
	 * @return an object that represents this newly-created predicate.
	 * @throws JpxException if the predicate cannot be added.
	 */
	JpxPredicate addPredicateForMethod(String predicateStr, Method method)
	throws JpxException;

	/**
	 * Set/clear a flag that determines whether to automatically declare a predicate when a
	 * reference to it is found during a search operation.
	 * 
	 * @param autoDeclare <code>true</code> to auto-declare predicates, or <code>false</code>
	 * to turn the feature off.
	 */
	void autoDeclarePredicates(boolean autoDeclare);

	/**
	 * Set/clear a flag that determines if strings are to be registered automatically.
	 * 
	 * @param autoRegister <code>true</code> to auto-register strings, or <code>false</code>
	 * to turn the feature off.
	 */
	void autoRegisterStrings(boolean autoRegister);

	/**
	 * Creates a new query to be used for searching for an arbitrary goals in this knowledge base.
	 * 
	 * @param queryStr the sequence of goals to satisfy in the process of carrying out the
	 * query.
	 * @return a query object.
	 * @throws JpxParseException if <code>queryStr</code> has a syntax error.
	 */
	JpxQuery createQuery(String queryStr)
	throws JpxParseException;

	/**
	 * Removes the specified predicate and all of its clauses from the knowledge base,
	 * if it is present.
	 * 
	 * @param predicate the predicate to remove.
	 * @return <code>true</code> if <code>predicate</code> was removed successfully, or
	 * <code>false</code> if not.
	 */
	boolean removePredicate(JpxPredicate predicate);

	/**
	 * Removes the specified clause from the knowledge base, if it is present.
	 * 
	 * @param clause the clause to remove.
	 * @return <code>true</code> if the clause was removed successfully, or
	 * <code>false</code> if not.
	 */
	boolean removeClause(JpxClause clause);

	/**
	 * Returns the flag that indicates whether to auto-declare predicates.
	 * 
	 * @return auto-declare predicates flag.
	 */
	boolean isAutoDeclarePredicates();

	/**
	 * Returns the flag that indicates whether strings will be registered automatically.
	 * 
	 * @return auto-register strings flag.
	 */
	boolean isAutoRegisterStrings();

	/**
	 * Retrieves all clauses in the knowledge base.
	 * 
	 * @return an array of all clauses in the KB.
	 */
	JpxClause[] getClauses();

	/**
	 * Retrieves the set of registered object handles in the knowledge base.
	 * 
	 * @return an array of object handles.
	 */
	String[] getObjectHandles();

	/**
	 * Returns the object associated with the specified handle.
	 * 
	 * @param objHandle the object handle.
	 * @return the associated object.
	 */
	Object getObjectByHandle(String objHandle);

	/**
	 * Returns a Java object's associated handle in the knowledge base.
	 * 
	 * @param obj the object in question.
	 * @return the object's handle, or <code>null</code> if it is not in the KB.
	 */
	String getHandleForObject(Object obj);

	/**
	 * Retrieves all of the predicates that have been installed in the knowledge base.
	 * 
	 * @return an array of the installed predicates.
	 */
	JpxPredicate[] getPredicates();

	/**
	 * Retrieves the specified predicate from the knowledge base.
	 * 
	 * @param predicateStr a string of the form <code>predicateName/<i>arity</i></code>
	 * identifying the predicate to retrieve.
	 * @return the desired predicate, or <code>null</code> if it is not in the knowledge base.
	 * @throws JpxParseException if there is ill-formed text in <code>predicateStr</code>
	 */
	JpxPredicate getPredicate(String predicateStr)
	throws JpxParseException;

	/**
	 * Retrieves a predicate from the knowledge base.
	 * 
	 * @param predicateName the identifying name of the predicate to search for.
	 * @param arity the arity (number of arguments) of the predicate.
	 * @return the desired predicate, or <code>null</code> if it is not in the knowledge base.
	 */
	JpxPredicate getPredicate(String predicateName, int arity);

	/**
	 * Retrieves the most recently specified maximum number of solutions that will be returned
	 * by {@link JpxQuery#solve()} and {@link JpxQuery#solveNext()}. This is a global property.
	 * 
	 * @return the maximum solutions property.
	 */
	int getMaxSolutions();

	/**
	 * Returns an array containing the names of all packages that are currently in use by the
	 * knowledge base.
	 * 
	 * @return an array of package names.
	 */
	String[] getPackageNames();
	
	/**
	 * Gets the current trace item processor. Specialize {@link JpxDefaultTraceItemProcessor}
	 * or provide your own {@link JpxTraceItemProcessor} interface implementation for your own
	 * trace display requirements.
	 * 
	 * @return the current trace item processor.
	 * @see #setTraceItemProcessor
	 */
	JpxTraceItemProcessor getTraceItemProcessor();

	/**
	 * Registers an arbitrary object in the knowledge base so that predicates that have been
	 * wrapped using the <code>JpxExtender</code> class invocation mechanism can operate on it.
	 * 
	 * @param obj the object to add.
	 * @param objHandle the string identifier for getting a reference to the object later.
	 * @return the registered object.
	 */
	Object registerObject(Object obj, String objHandle)
	throws JpxException;

	/**
	 * Registers the specified integer value in the knowledge base.
	 * 
	 * @param value the value to store.
	 * @param objHandle the string identifier for getting a reference to the value later.
	 * @return the registered object.
	 */
	Object registerObject(int value, String objHandle)
	throws JpxException;

	/**
	 * Registers the specified floating point value in the knowledge base.
	 * 
	 * @param value the value to store.
	 * @param objHandle the string identifier for getting a reference to the value later.
	 * @return the registered object.
	 */
	Object registerObject(double value, String objHandle)
	throws JpxException;

	/**
	 * Removes the specified object from the knowledge base.
	 * 
	 * @param obj the object to remove.
	 */
	void unregisterObject(Object obj);

	/**
	 * Removes the object associated with the specified handle from the knowledge base.
	 * 
	 * @param objHandle the handle of the object to remove.
	 */
	void unregisterObjectByHandle(String objHandle);

	/**
	 * Sets the maximum number of solutions to be returned by calls to {@link JpxQuery#solve()}
	 * and {@link JpxQuery#solveNext()}. This is a global property.
	 * 
	 * @param maxSolutions the maximum solutions property.
	 */
	void setMaxSolutions(int maxSolutions);

	/**
	 * Specifies the maximum depth of predicate calls to prevent runaway infinite recursion.
	 * This is a global property.
	 * 
	 * @param maxCallLevel the maximum depth of predicate calls.
	 */
	void setMaxCallLevel(int maxCallLevel);

	/**
	 * Returns the maximum depth of predicate calls.
	 * 
	 * @return the maximum call level.
	 */
	int getMaxCallLevel();

	/**
	 * Sets a trace item processor. Specialize {@link JpxDefaultTraceItemProcessor} or provide
	 * your own {@link JpxTraceItemProcessor} interface implementation for your own trace
	 * display requirements.
	 * 
	 * @param processor the trace item processor to use.
	 */
	void setTraceItemProcessor(JpxTraceItemProcessor processor);

	/**
	 * Loads and installs any built-in predicates that belong to the specified library package.
	 * 
	 * @param packageName the package name.
	 */
	void usePackage(String packageName);

	/**
	 * Loads and installs any built-in predicates that belong to the specified library package.
	 * 
	 * @param pack the Package object to use.
	 */
	void usePackage(Package pack);
}

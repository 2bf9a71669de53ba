package com.syralio.jpx;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a way to add user-defined predicates to the JPX system by wrapping native Java
 * methods. The user creates an object that is a subclass of <code>JpxExtender</code> and adds
 * Java methods to it. Then a new predicate can be created, which corresponds to any of the
 * extender object's methods, by means of a call to the
 * {@link JpxKnowledgeBase#addPredicateForMethod(String, Class, String)} method.
 */
public abstract class JpxExtender
{
	/**
	 * Maps a predicate key (an alias or a method name) to its reflected Method. A repeated key
	 * replaces the earlier entry.
	 */
	private HashMap wrappedMethods;

	/**
	 * Class constructor.
	 */
	public JpxExtender()
	{
		wrappedMethods = new HashMap();
	}

	/**
	 * Adds a specific method to this <code>JpxExtender</code>. This method is meant for
	 * internal use. This method must be public.
	 * 
	 * @param alias the name that will be associated with <code>methodName</code>, overriding
	 * the normal behavior, which uses the actual name of the method as the key.
	 * @param methodName the name of the method to add.
	 * @param paramTypes an array of parameter types which defines the signature of the method
	 * to add.
	 */
	public final void wrapMethod(String alias, String methodName, Class[] paramTypes)
	{
		Class clazz = this.getClass();
		Method m;

		try
		{
			// getMethod finds public methods only, including inherited ones. If none matches, the
			// stack trace is printed and nothing is stored.
			m = clazz.getMethod(methodName, paramTypes);
			wrappedMethods.put(alias, m);
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds all public methods in the derived <code>JpxExtender</code> for possible use in
	 * predicates. This method is meant for internal use.
	 */
	public final void wrapPublicMethods()
	{
		wrapPublicMethods(true, true);
	}

	/**
	 * Adds all public methods that meet the criteria in the derived <code>JpxExtender</code>
	 * for possible use in predicates. This method is meant for internal use.
	 * 
	 * @param wrapInstance whether to include instance methods as predicates.
	 * @param wrapStatic whether to include static methods as predicates.
	 */
	public final void wrapPublicMethods(boolean wrapInstance, boolean wrapStatic)
	{
		Class clazz = this.getClass();
		// getDeclaredMethods lists only methods declared by the concrete subclass, so inherited
		// public methods, including those of JpxExtender itself, are not wrapped.
		Method[] methods = clazz.getDeclaredMethods();
		Method m;
		int modifiers;

		for (int i = 0; i < methods.length; i++)
		{
			m = methods[i];
			modifiers = m.getModifiers();

			if (Modifier.isPublic(modifiers))
			{
				if ((!wrapInstance && !Modifier.isStatic(modifiers)) ||
					(!wrapStatic && Modifier.isStatic(modifiers)))
						continue;

				// Overloads share one key, so only one of them survives. Which one depends on the
				// order getDeclaredMethods returns, and that order is unspecified.
				wrapMethod(m.getName(), m.getName(), m.getParameterTypes());
			}
		}
	}

	/**
	 * Throws an exception if the specified argument is null.
	 * 
	 * @param argNum the position of the argument in the argument list (first argument is 1).
	 * @param arg the object reference to examine.
	 * @param predicateName the name of the predicate where the argument was found.
	 * @throws JpxRuntimeException if <code>arg</code> is null.
	 */
	public final void assertArgNotNull(int argNum, Object arg, String predicateName)
	throws JpxRuntimeException
	{
		if (arg == null)
		{
			// The argument position is rendered as an ordinal in the message, for example for
			// argument 1 of "print/1".
			throw new JpxRuntimeException(Messages.formatMessage(
				Messages.MSG_NULL_ARGUMENT,
				predicateName, Messages.ordinalSuffix(argNum)));
		}
	}

	/**
	 * Verifies that the specified boolean condition is true.
	 * 
	 * @param cond the condition to test for.
	 * @param predicateName the name of the predicate where the condition originated.
	 * @param msg a message indicating the type of error.
	 * @throws JpxRuntimeException if <code>cond</code> is not <code>true</code>.
	 */
	public final void assertTrue(boolean cond, String predicateName, String msg)
	throws JpxRuntimeException
	{
		if (!cond)
			throwIllegalCall(predicateName, msg);
	}

	/**
	 * Verifies that the specified boolean condition is false.
	 * 
	 * @param cond the condition to test for.
	 * @param predicateName the name of the predicate where the condition originated.
	 * @param msg a message indicating the type of error.
	 * @throws JpxRuntimeException if <code>cond</code> is not <code>false</code>.
	 */
	public final void assertFalse(boolean cond, String predicateName, String msg)
	throws JpxRuntimeException
	{
		if (cond)
			throwIllegalCall(predicateName, msg);
	}

	/**
	 * Throws a runtime exception indicating an illegal call to a predicate.
	 * 
	 * @param predicateName the name of the predicate where the condition occurred.
	 * @param msg a message indicating the type of error.
	 * @throws JpxRuntimeException when called
	 */
	private final void throwIllegalCall(String predicateName, String msg)
	throws JpxRuntimeException
	{
		throw new JpxRuntimeException(Messages.formatMessage(
			Messages.MSG_PREDICATE_CALL, predicateName, msg));
	}

	/**
	 * Provides access to all methods in this <code>JpxExtender</code> that were wrapped.
	 * This method is for internal use.
	 * 
	 * @return map containing the wrapped methods.
	 */
	Map getWrappedMethods()
	{
		// Returns the live map held by this extender, not a copy.
		return wrappedMethods;
	}
}

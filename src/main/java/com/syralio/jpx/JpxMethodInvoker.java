package com.syralio.jpx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invokes a method from another class using reflection.
 */
class JpxMethodInvoker implements WamInstructions
{
	/**
	 * Calls the indicated method and returns the object obtained from it.
	 * 
	 * @param o the object on which to invoke the method. This parameter will be <code>null</code>
	 * if <code>m</code> is static.
	 * @param m the reference to a Java method.
	 * @param args the list of arguments to be passed to the method.
	 * @return the object returned from the method.
	 */
	Object invoke(Object o, Method m, Object[] args)
	{
		try
		{
			return m.invoke(o, args);
		}
		catch (IllegalAccessException e)
		{
			throw new JpxRuntimeException(e);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			
			// A JpxRuntimeException thrown by the method is rethrown unchanged, so its message and
			// query survive. Any other cause is wrapped.
			if (cause instanceof JpxRuntimeException)
				throw (JpxRuntimeException)cause;
			else
				throw new JpxRuntimeException(cause);
		}
		catch (Exception e)
		{
			// Catches the remaining reflection failures as unchecked, such as wrong argument types
			// or a null target for an instance method.
			throw new JpxRuntimeException(e);
		}
	}
}

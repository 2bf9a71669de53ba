package com.syralio.jpx;

/**
 * Factory class for retrieving root-level objects.
 */
public final class JpxRoot
{
	/**
	 * Class constructor. Prevents applications from instantiating this class.
	 */
	private JpxRoot()
	{
	}

	/**
	 * Creates a new knowledge base for use in your application.
	 * 
	 * @return a reference to the new knowledge base object.
	 */
	public static JpxKnowledgeBase createKnowledgeBase()
	{
		// Each call returns a new, independent knowledge base; nothing is shared or cached here.
		return new KnowledgeBaseImpl();
	}

	/**
	 * Creates a new knowledge base with the specified settings.
	 * 
	 * @param autoDeclarePredicates <code>true</code> if predicates are to be declared
	 * automatically when a reference to them is found.
	 * @param autoRegisterStrings <code>true</code> if strings are to be registered
	 * automatically, <code>false</code> otherwise.
	 * @return a reference to the new knowledge base object.
	 */
	public static JpxKnowledgeBase createKnowledgeBase(
			boolean autoDeclarePredicates, boolean autoRegisterStrings)
	{
		// Both flags are set at construction and can be changed later through the knowledge base's
		// setters.
		return new KnowledgeBaseImpl(autoRegisterStrings, autoDeclarePredicates);
	}
}

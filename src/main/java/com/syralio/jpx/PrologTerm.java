/*
 * A node of the parsed program tree, used for queries, clauses, goals, lists and constants alike.
 * type selects what the other fields mean. left and right are child links, and sequences such as
 * argument lists and clause bodies are chains whose left holds an element and whose right holds
 * the next link. text, the numeric fields and objectValue carry leaf data, while CodeGenerator
 * reads or copies label, negated, index and arity. render turns a tree back into Prolog-like text
 * by recursing through the same links.
 */
package com.syralio.jpx;

class PrologTerm {

    /**
     * Node kinds. render and CodeGenerator branch on these values.
     */
    static final int TYPE_NO_TYPE = 0;
    static final int TYPE_QUERY = 1;
    static final int TYPE_TERM = 2;
    static final int TYPE_LIST = 3;
    static final int TYPE_VARIABLE = 4;
    static final int TYPE_PREDICATE = 5;
    static final int TYPE_CLAUSE = 6;
    static final int TYPE_HEAD = 7;
    static final int TYPE_BODY = 8;
    static final int TYPE_CALL = 9;
    static final int TYPE_CALL_METHOD = 10;
    static final int TYPE_NOT_CALL = 11;
    static final int TYPE_UNIFY = 12;
    static final int TYPE_IDENTITY = 13;
    static final int TYPE_ASSIGN = 14;
    static final int TYPE_COMPARE = 15;
    static final int TYPE_STRUCTURE = 16;
    static final int TYPE_CUT = 17;
    static final int TYPE_STRING = 18;
    static final int TYPE_LONG = 19;
    static final int TYPE_DOUBLE = 20;
    static final int TYPE_OBJECT = 21;
    static final int TYPE_PROLOG_LIST = 22;

    int type;

    /**
     * Child links whose role depends on type. For TYPE_CLAUSE, left is the head and right is the
     * body, which is null for a fact. For TYPE_ASSIGN and TYPE_COMPARE, the right side is an
     * arithmetic Term.
     */
    PrologTerm left;
    PrologTerm right;
    /**
     * Read for TYPE_UNIFY and TYPE_IDENTITY in render, where it prints "\=" or "\==".
     * CodeGenerator copies it onto the emitted instruction.
     */
    boolean negated = false;

    /**
     * Holds a name, an operator or a string value, depending on type. TYPE_COMPARE keeps its
     * operator text here.
     */
    String text;
    /**
     * Copied onto the instruction emitted for calls, is, comparisons and unifications.
     */
    String label;
    String alias;

    long longValue;
    double doubleValue;
    Object objectValue;

    /**
     * For TYPE_PREDICATE, render prints predicate.name when useText is false. Calls to wrapped
     * methods read predicate.wrappedMethod.
     */
    Predicate predicate;

    int argIndex;
    /**
     * On a clause head, index is the clause's position counted from 1 and arity is the predicate's
     * clause count. compilePredicate sets both just before the clause is compiled.
     */
    int index;
	int arity;

    /**
     * Builds an untyped node with empty text. The other constructor sets only type and text and
     * leaves every other field at its Java default, so label, left, right and predicate start out
     * null.
     */
    PrologTerm() {
        type = TYPE_NO_TYPE;
        negated = false;
        left = null;
        right = null;

        text = "";
        longValue = 0;
        doubleValue = 0.0;
        objectValue = null;
        predicate = null;
        argIndex = 0;
    }

    PrologTerm(int type, String text) {

        this.type = type;
        this.text = text;
    }

    /**
     * Returns a readable name for the node kind. Constants report their Java type name, such as
     * "java.lang.String", "long" or "double", and TYPE_OBJECT needs a non-null objectValue.
     */
    String typeName() {

        if (type == TYPE_NO_TYPE)
            return "[no type]";
        else if (type == TYPE_QUERY)
            return "Query";
        else if (type == TYPE_TERM)
            return "Term";
        else if (type == TYPE_LIST)
            return "List";
        else if (type == TYPE_PROLOG_LIST)
            return "Prolog List";
        else if (type == TYPE_VARIABLE)
            return "Variable";
        else if (type == TYPE_PREDICATE)
            return "Predicate";
        else if (type == TYPE_CLAUSE)
            return "Clause";
        else if (type == TYPE_HEAD)
            return "Head";
        else if (type == TYPE_BODY)
            return "Body";
        else if (type == TYPE_CALL)
            return "Call";
        else if (type == TYPE_CALL_METHOD)
            return "Call Method";
        else if (type == TYPE_NOT_CALL)
            return "Not Call";
        else if (type == TYPE_UNIFY)
            return "Unify";
        else if (type == TYPE_ASSIGN)
            return "Assign";
        else if (type == TYPE_COMPARE)
            return "Compare";
        else if (type == TYPE_STRUCTURE)
            return "Prolog Structure";
        else if (type == TYPE_CUT)
            return "Cut";
        else if (type == TYPE_STRING)
            return String.class.getName();
        else if (type == TYPE_LONG)
            return Long.TYPE.getName();
        else if (type == TYPE_DOUBLE)
            return Double.TYPE.getName();
        else if (type == TYPE_OBJECT)
            return objectValue.getClass().getName();
        else
            return "[unknown type]";
    }

    public String toString() {

        return render(true);
    }

    /**
     * Renders the subtree as source text and passes useText down to every child. useText matters
     * only for TYPE_PREDICATE, where it chooses text over predicate.name.
     */
    String render(boolean useText) {

        if (type == TYPE_NO_TYPE)
            return "[no type]";
        else if (type == TYPE_QUERY)
            return right.render(useText);
        else if (type == TYPE_TERM) {

            if (right == null)
                return left.render(useText);
            else
                return left.render(useText) + "(" + right.render(useText) + ")";
        } else if (type == TYPE_LIST) {

            // An argument list prints comma-separated by recursing on the right chain, so the
            // elements a, b and c become "a,b,c".
            if (left == null)
                return "";
            else if (right == null)
                return left.render(useText);
            else
                return left.render(useText) + "," + right.render(useText);
        } else if (type == TYPE_PROLOG_LIST) {
            // For a Prolog list, left is the head and right is the tail. Two cells holding a and b
            // print as "[a|[b]]": the inner cell has no tail and prints "[b]", and the outer cell
            // wraps it after the bar.
            if (left == null)
                return "[]";
            else if (right == null)
                return "[" + left.render(useText) + "]";
            else
                return "[" + left.render(useText) + "|" + right.render(useText) + "]";
        } else if (type == TYPE_VARIABLE)
            return text;
        else if (type == TYPE_PREDICATE) {

            if (useText)
                return text;

            return predicate.name;
        } else if (type == TYPE_CLAUSE) {

            // A fact prints as "foo(a)." and a rule as "foo(X) :- bar(X).", with the body's goals
            // joined by commas.
            if (right == null)
                return left.render(useText) + ".";
            else
                return left.render(useText) + " :- " + right.render(useText) + ".";
        } else if (type == TYPE_HEAD) {

            if (right == null)
                return left.render(useText);
            else
                return left.render(useText) + "(" + right.render(useText) + ")";
        } else if (type == TYPE_BODY) {

            if (right == null)
                return left.render(useText);
            else
                return left.render(useText) + "," + right.render(useText);
        } else if (type == TYPE_CALL || type == TYPE_CALL_METHOD) {

            if (right == null)
                return (left.render(useText));
            else
                return (left.render(useText) + "(" + right.render(useText) + ")");
        } else if (type == TYPE_NOT_CALL) {

            if (right == null)
                return "not " + left.render(useText);
            else
                return "not " + left.render(useText) + "(" + right.render(useText) + ")";
        } else if (type == TYPE_UNIFY) {

            if (negated)
                return left.render(useText) + " \\= " + right.render(useText);

            return left.render(useText) + " = " + right.render(useText);
        } else if (type == TYPE_IDENTITY) {

            // the identity goal, which the parser gives this type
            if (negated)
                return left.render(useText) + " \\== " + right.render(useText);

            return left.render(useText) + " == " + right.render(useText);
        } else if (type == TYPE_ASSIGN) {

            return left.render(useText) + " is " + right.render(useText);
        } else if (type == TYPE_COMPARE) {

            // The comparison operator comes from text, so a node can print as "X > 1".
            return left.render(useText) + " " + text + " " + right.render(useText);
        } else if (type == TYPE_STRUCTURE) {
            if (right == null)
                return left.render(useText);
            else
                return left.render(useText) + "(" + right.render(useText) + ")";
        } else if (type == TYPE_CUT)
            return "!";
        else if (type == TYPE_STRING)
            return text;
        else if (type == TYPE_LONG)
            return "" + longValue;
        else if (type == TYPE_DOUBLE)
            return "" + doubleValue;
        else if (type == TYPE_OBJECT)
            return objectValue.toString();
        else if (this instanceof Term)
            // arithmetic (Term's TYPE_COMPOUND, TYPE_NEGATION and TYPE_PREFIX) prints through its toString
            return toString();
        else
            return "[unknown type]";
    }
	
	static Class stringClass;
	
	/**
	 * Uses the same wrapping as ClassLiterals: a missing class becomes a NoClassDefFoundError
	 * carrying the exception's message.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			
			Error err = new NoClassDefFoundError(e.getMessage());
			
			throw err;
		}
	}
}

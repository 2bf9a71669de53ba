/*
 * Builds expression terms on top of PrologTerm: each constructor fills the type, subterms and
 * value for its kind and zeroes the rest, and toString renders the term back to text.
 */
package com.syralio.jpx;

/**
 * A term is either a leaf holding a long (TYPE_LONG), a double (TYPE_DOUBLE) or text
 * (TYPE_VARIABLE), or a node built from a type code, text and up to two subterms.
 */
class Term extends PrologTerm {    
    
    
    /**
     * Node type codes: a compound node joins two subterms with its text as the operator, a
     * negation wraps one subterm, and a prefix node applies its text to one subterm.
     */
    static final int 
      TYPE_COMPOUND = 202,
      TYPE_NEGATION = 203,
      TYPE_PREFIX = 204;
   
    Term(long n) {
      type = TYPE_LONG;
      left = right = null;
      objectValue = null;
      longValue = n;
      doubleValue = 0.0;
      text = null;
    }

    Term(double n) {
      type = TYPE_DOUBLE;
      left = right = null;
      objectValue = null;
      longValue = 0L;
      doubleValue = n;
      text = null;
    }

    Term(String s) {
      type = TYPE_VARIABLE;
      left = right = null;
      objectValue = null;
      longValue = 0L;
      doubleValue = 0.0;
      text = s;
    }
    
    Term(int type, String text, Term left, Term right) {
      this.type = type;
      this.left = left;
      this.right = right;
      objectValue = null;
      longValue = 0L;
      doubleValue = 0.0;
      this.text = text;
    }

    public String toString() {
        switch (type) {
            case TYPE_VARIABLE:
            case TYPE_STRING:
                return text;
            case TYPE_LONG:
                return "" + longValue;
            case TYPE_DOUBLE:
                return "" + doubleValue;
            case TYPE_OBJECT:
                return objectValue.toString();
            case TYPE_COMPOUND:
                // Compound nodes are fully parenthesized, so a "+" node over 1 and 2 renders as
                // (1+2).
                return "(" + left.toString() + text + right.toString() + ")";
            case TYPE_NEGATION:
                return "(-" + left.toString() + ")";
            case TYPE_PREFIX:
                return text + "(" + left.toString() + ")";
            default:
                // Types without a case here render as null.
                return null;
        }
    }
    
}

package com.syralio.jpx;

/**
 * A term is either a leaf holding a long (type 19), a double (type 20) or text (type 4), or a node
 * built from a type code, text and up to two subterms.
 */
class Term extends PrologTerm {    
    
    
    static final int 
      TYPE_COMPOUND = 202,
      TYPE_PARENS = 203,
      TYPE_PREFIX = 204;
   
    Term(long n) {
      type = 19;
      left = right = null;
      objectValue = null;
      longValue = n;
      doubleValue = 0.0;
      text = null;
    }

    Term(double n) {
      type = 20;
      left = right = null;
      objectValue = null;
      longValue = 0L;
      doubleValue = n;
      text = null;
    }

    Term(String s) {
      type = 4;
      left = right = null;
      objectValue = null;
      longValue = 0L;
      doubleValue = 0.0;
      text = s;
    }
    
    Term(int ttype, String ttext, Term left, Term right) {
      this.type = ttype;
      this.left = left;
      this.right = right;
      objectValue = null;
      longValue = 0L;
      doubleValue = 0.0;
      text = ttext;
    }

    /**
     * Compound terms render infix with brackets, so left "a", text "+" and right "b" give "(a+b)".
     * Unknown type codes give null.
     */
    public String toString() {
        switch (type) {
            case 4:
            case 18:
                return text;
            case 19:
                return "" + longValue;
            case 20:
                return "" + doubleValue;
            case 21:
                return objectValue.toString();
            case TYPE_COMPOUND:
                return "(" + left.toString() + text + right.toString() + ")";
            case TYPE_PARENS:
                return "(" + left.toString() + ")";
            case TYPE_PREFIX:
                return text + "(" + left.toString() + ")";
            default:
                return null;
        }
    }
    
}

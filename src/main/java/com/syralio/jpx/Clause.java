/*
 * Wraps a parsed clause term together with its predicate and its 1-based position in that
 * predicate. A clause counts as a fact when the term has no right-hand side, and as a rule
 * otherwise.
 */
package com.syralio.jpx;

class Clause implements JpxClause {
    
    PrologTerm source;
    Predicate predicate;
    int index;
    
    Clause(PrologTerm source) {
        this.predicate = source.predicate;
        this.source = source;
    }

    public boolean isFact() {
        return this.source.right == null;
    }
    
    public boolean isRule() {
        return !this.isFact();
    }

    public JpxPredicate getPredicate() {
        return this.predicate;
    }

    void setPredicate(Predicate predicate) {
        this.predicate = predicate;
    }
    
    public String toString() {
        return this.source.render(false);
    }
}

/*
 * Keeps compiled code in a list whose slot 0 holds the current query. It also maps each predicate,
 * and each name/arity string, to that predicate's code. Clauses are compiled into, or removed
 * from, the code already registered for their predicate, so addPredicate must run before addClause
 * for that predicate. Removing a predicate drops its code from the list and from both maps. Calls
 * in any code are resolved against the name/arity map through getPredicateCode.
 */
package com.syralio.jpx;

import java.util.ArrayList;
import java.util.HashMap;

class Engine  implements WamInstructions, IConstants {
    
    ArrayList stack;
    HashMap predicateMap;
    /**
     * Keyed by the Predicate object itself, while predicateMap is keyed by its name/arity string,
     * for example "foo/2".
     */
    HashMap predicateCode;
    boolean tracing = false;
    String currentQuery;
    
    
    Engine() {
        this.stack = new ArrayList();
        this.predicateMap = new HashMap();
        this.predicateCode = new HashMap();
        // slot 0 holds the current query's code
        CompiledCode code = new CompiledCode();
        code.setMachine(this);
        Instruction nextInstruction = new Instruction(queryName, OP_HALT, "");
        code.addInstruction(nextInstruction);
        this.stack.add(code);
    }
    

    void addPredicate(Predicate predicate) {
        CompiledCode code = new CompiledCode(predicate);    
        // pushCode reads code.predicate, which the constructor has already set, to build the
        // name/arity key.
        this.pushCode(code) ;
        code.setMachine(this);
        this.predicateCode.put(predicate, code);
        // Calls compiled while a removed predicate held this name/arity are pointed at this code.
        for (int i = 1; i < this.stack.size(); i++) {
            ((CompiledCode)this.stack.get(i)).resolveLabels();
        }
    }
    

    void addClause(Clause clause) {
        // Null when the predicate was never added, and the next line then throws
        // NullPointerException.
        CompiledCode code = this.getCode(clause.predicate);
        code.compileClause(clause);
    }
   
   
    void removeClause(Clause clause) {
        CompiledCode code = this.getCode(clause.predicate);
        code.removeClauseCode(clause);
    }
   
   
    void removePredicate(Predicate predicate) {
        CompiledCode code = this.getCode(predicate);
        this.stack.remove(code);
        this.predicateCode.remove(predicate);
        this.predicateMap.remove(predicate.getNameWithArity());
    }
    
    
    private CompiledCode getCode(Predicate predicate) {
        return (CompiledCode)this.predicateCode.get(predicate);
    }
    

    void pushCode(CompiledCode code) {
        this.stack.add(code);
        this.predicateMap.put(code.predicate.getNameWithArity(), code);
    }
    
    
    void clearCurrent() {
        // The slot stays in the list as null, so the positions of predicate code do not shift;
        // toString skips it.
        this.stack.set(0, null);
    }
    
    
    void setCurrentQuery(CompiledCode code) {
        code.setMachine(this);
        // In that case the code becomes slot 0 without its label being recorded as currentQuery.
        if (this.stack.isEmpty()) {
            this.stack.add(code);
            return;
        }
        this.currentQuery = code.label;
        this.stack.set(0, code);
    }
    
    
    CompiledCode getPredicateCode(String predicateKey) {
        return (CompiledCode)(this.predicateMap.get(predicateKey));
    }

    
    void setTrace(boolean t) {
        tracing = t;
    }
    
     
    /**
     * Each code listing is followed by a line separator. A slot cleared by clearCurrent is skipped.
     */
    public String toString() {
        StringBuffer result = new StringBuffer(1000);
        for (int i = 0; i < this.stack.size(); i++) {
            if (this.stack.get(i) != null) {
                result.append(((CompiledCode)this.stack.get(i)).toString() + IConstants.lineSeparator);
            }
        }
        return result.toString();
    }
}

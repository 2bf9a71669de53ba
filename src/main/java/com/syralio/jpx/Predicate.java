/*
 * Describes a predicate by its name, its argument classes and an ordered list of clauses, with
 * arity kept equal to the number of arguments added. Clauses are appended with a 1-based index and
 * this predicate set on them. Removing a clause renumbers the rest and then, only when the clause
 * was in the list, has the knowledge base's engine drop its compiled code. Argument records are
 * inner instances that each hold one Java class.
 */
package com.syralio.jpx;

import java.lang.reflect.Method;
import java.util.ArrayList;

class Predicate implements JpxPredicate, IConstants {

    String name = null;
    KnowledgeBaseImpl knowledgeBase = null;
    int arity = 0;
    Method wrappedMethod = null; 
    ArrayList arguments = null;    
    ArrayList clauses = null;
    boolean indexed;
    String docString = null;
    boolean dynamic = false;
    
    
    Predicate(String name) {
        this.name = name;
        this.arguments = new ArrayList();
        this.arity = 0;
        this.wrappedMethod = null;
        this.indexed = false;
        this.docString = null;
        this.dynamic = false;
        this.clauses = new ArrayList(10);
    }   

    Predicate.Argument addArgument(Class c) {
        Predicate.Argument a = new Predicate.Argument(c);
        this.arguments.add(a);
        // Arity grows with each argument, so a predicate built with two addArgument calls is
        // name/2.
        this.arity = this.arity + 1;
        return a;
    } 
    
    /**
     * The index is the list size after appending. Removing a clause renumbers the clauses left
     * behind, so the indices always run from 1 to the list size.
     */
    void addClause(Clause c) {
        this.clauses.add(c);
        // clause indices start at 1
        c.index = clauses.size();
        c.setPredicate(this);
    }
    
    public boolean removeClause(JpxClause clause) {
        // The renumbering below also runs when nothing was removed, and then it rewrites the same
        // indices.
        boolean removed = this.clauses.remove(clause);
        for (int i = 0; i < this.clauses.size(); i++) {
            ((Clause)this.clauses.get(i)).index = i + 1;
        }
        // Runs after renumbering, because removeClauseCode recompiles the remaining clauses from
        // their new indices; knowledgeBase must be set by then.
        if (removed) knowledgeBase.predicateStore.removeClause((Clause)clause);
        return removed;
    }

    public void removeAllClauses() {
        int size = this.clauses.size();
        // Going backwards keeps position i valid after each removal, since only later positions
        // shift.
        for (int i = size - 1; i >= 0; i--) {
            this.removeClause((Clause)this.clauses.get(i));
        }
    }
    
    public String getName()  { 
        return this.name;
    }

    public JpxKnowledgeBase getKnowledgeBase()  { 
        return this.knowledgeBase;
    }

    public int getArity() {
        return this.arity;
    }

    public String getNameWithArity() {
        // For name "foo" with two arguments this gives "foo/2", the key Engine uses in its name
        // map.
        return this.name + "/" + this.arity;
    }
    
    Clause[] getClauseArray() {
        Clause[] clauseArray = new Clause[this.clauses.size()];
        for (int i = 0; i < clauseArray.length; i++) {
            clauseArray[i] = (Clause) this.clauses.get(i); 
        }
        return clauseArray;
    }

    public JpxClause[] getClauses() {
        JpxClause[] clauseArray = new JpxClause[this.clauses.size()];
        for (int i = 0; i < clauseArray.length; i++) {
            clauseArray[i] = (JpxClause) this.clauses.get(i); 
        }
        return clauseArray;
    }

    public void setKnowledgeBase(JpxKnowledgeBase knowledgeBase)  { 
        this.knowledgeBase = (KnowledgeBaseImpl)knowledgeBase;
    }

    Argument getArgument(int i) {
        return (Argument)arguments.get(i);
    }
    
    public String toString() {
        StringBuffer result = new StringBuffer(200);
        // Arguments render as class names, so p with Integer and String arguments gives
        // p(java.lang.Integer,java.lang.String).
        result.append(this.name + "(");
        if (this.arguments.size() > 0) {
            result.append(this.arguments.get(0));
        }
        for (int i = 1; i < this.arguments.size(); i++) {
            result.append("," + this.arguments.get(i));
        }
        result.append(")");
        if (this.wrappedMethod != null) {
            result.append(" wraps '" + this.wrappedMethod + "'");
        }
        return result.toString();
    }     

    
    class Argument {
    
        Class argClass;
        
        Argument(Class c) {
            this.argClass = c;
        }
        
        public String toString() {
            return this.argClass.getName();
        }
    }

}

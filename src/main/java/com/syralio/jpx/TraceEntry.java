/*
 * Records one step of an execution trace: a sequence number, an operation type, the instruction
 * and the call depth. It can also hold text for the query, clause, goal, solution or Java method
 * call involved. Entries link forward through next and to another entry through backtrack, and
 * both links are set after construction. Detail strings stay null until their setters run.
 */
package com.syralio.jpx;

import java.lang.reflect.Method;

class TraceEntry implements JpxTraceItem, IConstants {
    
    private long itemNumber = 0L;
    private TraceEntry next = null;
    private TraceEntry backtrack = null;
    private Instruction instruction;
    private int callLevel = 0;  
    private int opType = 0;
    private String queryStr = null;
    private String clauseStr = null;
    private String goalStr = null;
    private Bindings solution = null;
    private String objectStr = null;
    private String methodStr = null;
    private String argListStr = null;
    private String returnValueStr = null;
    
    


    public JpxTraceItem getBacktrackToItem() {
        return this.backtrack;
    }
    

    public JpxTraceItem getNextItem() {
        return this.next;
    }
    

    void setNext(TraceEntry next) {
        this.next = next;
    }
    
        
    void setBacktrack(TraceEntry bkto) {
        this.backtrack = bkto;
    }
        
    public Instruction getInstruction() {
        return this.instruction;
    }
    
    public long getItemNumber() {
        return this.itemNumber;
    }
    
    public int getOpType() {
        return this.opType;
    }
   
    public String getQueryStr() {
        return this.queryStr;
    }

    void setQueryStr(String s) {
        this.queryStr = s;
    }
    
    public String getGoalStr() {
        return this.goalStr;
    }

    void setGoalStr(String s) {
        this.goalStr = s;
    }
    
    /**
     * Returns null until setSolution has been called, like the other detail getters.
     */
    public String getSolutionStr() {
        // The solution is rendered each time this is called, not when it is set.
        return this.solution == null ? null : this.solution.toString();
    }
    
    void setCallLevel(int level) {
        this.callLevel = level;
    }
    
    public int getCallLevel() {
        return this.callLevel;
    }
   
    public String getClauseStr() {
        return this.clauseStr;
    }

    void setClauseStr(String s) {
        this.clauseStr = s;
    }

    public String getObjectStr() {
        return this.objectStr;
    }

    public String getMethodStr() {
        return this.methodStr;
    }

    public String getArgListStr() {
        return this.argListStr;
    }

    public String getReturnValueStr() {
        return this.returnValueStr;
    }

    
    /**
     * callLevel, next and backtrack keep their defaults of 0 and null until their setters run.
     */
    TraceEntry(long n, int opType, Instruction instruction) {
        this.itemNumber = n;
        this.opType = opType;
        this.instruction = instruction;
        this.goalStr = null;
        this.queryStr = null;
        this.clauseStr = null;
        this.solution = null;
        this.objectStr = null;
        this.methodStr = null;
        this.argListStr = null;
        this.returnValueStr = null;
    }  
   
    
    void setOpType(int opType) {
        this.opType = opType;
    }    
    
    
    void setSolution(Bindings solution) {
        this.solution = solution;
    }
    
    
    void setObject(Object obj) {
        // Concatenating with an empty string stores a null object as the text "null" instead of
        // throwing.
        this.objectStr = "" + obj;
    }
    
    
    void setMethod(Method method) {
        this.methodStr = "" + method;
    }
    
    
    void setArgList(Object[] args) {
        String sep = "";
        for (int i = 0; i < args.length; i++) {
            // The first element resets the text, so a second call replaces the earlier list; args
            // 1 and "a" give "1, a", and an empty array leaves the previous value, which is null
            // if never set.
            this.argListStr = (i == 0 ? "" : this.argListStr) + sep + args[i];
            sep = ", ";
        }
    }
    
    
    void setReturnValue(Object returnValue) {
        // Stores a null return value as the text "null", as setObject does for a null object.
        if (returnValue != null) { 
            this.returnValueStr = "" + returnValue;
        } else {
            this.returnValueStr = "null";
        }
    }
}

/*
 * Holds a parsed query term with its compiled program and runs that program on the knowledge
 * base's engine. solve installs the program as the current query, resolves its labels against the
 * registered predicates and collects solutions into a set in one call. solveNext does the same
 * setup but fetches one solution at a time, telling the engine whether this is the first call.
 * Labels are resolved again on every call, so predicates added after the query was built are still
 * found.
 */
package com.syralio.jpx;

import java.util.ArrayList;

class Query implements JpxQuery, IConstants {
    
    private PrologTerm rootTerm;
    private KnowledgeBaseImpl knowledgeBase;
    private CompiledCode program;
    private boolean firstCall;
    private boolean trace = false;
    private int maxSolutions = 0;

    
    Query(KnowledgeBaseImpl knowledgeBase, PrologTerm rootTerm, CompiledCode program) {
        this.knowledgeBase = knowledgeBase;
        this.rootTerm = rootTerm;
        this.program = program;
        this.firstCall = true;
        // The limit is copied here, so later changes to the knowledge base's limit do not reach
        // this query.
        this.maxSolutions = knowledgeBase.getMaxSolutions();
    }
    
    
    public JpxKnowledgeBase getKnowledgeBase() {
        return this.knowledgeBase;
    }
    
    
    public int getMaxSolutions() {
        return this.maxSolutions;
    }
    
    
    public void setMaxSolutions(int maxSolutions) {
        this.maxSolutions = maxSolutions;
    }
    
    
    public void trace(boolean f) {
        this.trace = f;
    }
   
      
    public JpxSolutionSet solve() {
        return solve(this.maxSolutions, this.trace);
    }

      
    public JpxSolutionSet solve(int maxSolutions, boolean trace) {
        QuerySolutionSet solutions = new QuerySolutionSet(this, 0);
        Engine machine = this.knowledgeBase.predicateStore;
        machine.setTrace(trace);
        // Must come before resolveLabels, because setCurrentQuery gives the program the engine it
        // uses to look up other predicates.
        machine.setCurrentQuery(this.program);
        this.program.resolveLabels();
        if (this.knowledgeBase.debugEnabled) {
            this.knowledgeBase.printDatabase();
        }
        this.knowledgeBase.engine.solve(machine, maxSolutions, solutions);
        return solutions;
    }

   
    public JpxSolution solveNext() {
        // Tracing is off here whatever trace(true) set; only solve() uses the stored flag.
        return solveNext(this.maxSolutions, false);
    }
   
   
    public JpxSolution solveNext(int maxSolutions, boolean trace) {
        Engine machine = this.knowledgeBase.predicateStore;
        machine.setCurrentQuery(this.program);
        this.program.resolveLabels();
        Bindings nextSolution = this.knowledgeBase.engine.nextSolution(machine, this.firstCall, maxSolutions, trace);
        // Cleared after the first fetch, so only the first solveNext passes true to the engine.
        this.firstCall = false;
        return nextSolution;
    }

      
    /**
     * Names come out in program order, one for each OP_CREATE_VARIABLE instruction.
     */
    public String[] getVariableNames() {
        ArrayList varList = new ArrayList(10);
        for (int i = 0; i < this.program.instructions.size(); i++) {
            Instruction nextInstruction = (Instruction)this.program.instructions.get(i);
            if (nextInstruction.opcode == WamInstructions.OP_CREATE_VARIABLE) {
                varList.add(nextInstruction.varName);
            }
        }
        String[] varNames = new String[varList.size()];
        for (int i = 0; i < varNames.length; i++) {
            varNames[i] = (String)varList.get(i);
        }
        return varNames;
    }
      
    public String toString() {
        return this.rootTerm.render(false);
    }
    
}

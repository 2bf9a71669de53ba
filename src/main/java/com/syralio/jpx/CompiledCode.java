package com.syralio.jpx;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All clauses of one predicate or query sit in one flat instruction list. labels maps each label
 * to an index, and clauseCode maps each clause to its first instruction.
 */
class CompiledCode implements WamInstructions, IConstants {
    
    ArrayList instructions = new ArrayList();
    Predicate predicate;
    public HashMap labels = new HashMap();
    public Engine machine;
    public HashMap clauseCode = new HashMap();
    private Instruction lastChoice;

    String label;
    
    public CompiledCode(Predicate predicate) {
        this();
        setPredicate(predicate);
    }
    
    
    void compileClause(Clause clause) {
        Predicate pred = clause.predicate;
        PrologTerm pterm = clause.source;
        PrologTerm headTerm = pterm.left;
        // The head term gets the clause index and the current clause count before compiling.
        headTerm.index = clause.index;
        headTerm.arity = pred.clauses.size();
        CodeGenerator generator = new CodeGenerator(pred.knowledgeBase, 'Y');
        CompiledCode code = generator.compileTerm(pterm);
        this.appendCode(code);
        Instruction start = code.getInstruction(0);
        this.clauseCode.put(clause, start);
        // Labels are rebuilt because the appended code brings new labels and jumps to resolve.
        this.resolveLabels();
    }

    /**
     * This does nothing for a clause with no recorded code. Otherwise the clauses left in the
     * predicate, already renumbered, are compiled afresh, so their labels and their choice chain
     * follow their new positions.
     */
    void removeClauseCode(Clause clause) {
        Instruction start = (Instruction)clauseCode.get(clause);
        if (start == null) {
            return;
        }
        clauseCode.clear();
        instructions.clear();
        lastChoice = null;
        for (int i = 0; i < predicate.clauses.size(); i++) {
            compileClause((Clause)predicate.clauses.get(i));
        }
        // Every stored index is recomputed, also when no clause is left.
        this.resolveLabels();
    }
    
    
    CompiledCode() {
    }
    
    
    void setMachine(Engine machine) {
        this.machine = machine;
    }
    
    
    void setPredicate(Predicate predicate) {
        this.predicate = predicate;
    }
    
    
    /**
     * Each OP_TRUST_ME instruction turns the previous one into OP_TRY_ME_ELSE jumping to its
     * label, and only the last keeps OP_TRUST_ME. After appending clauses A, B and C, A jumps to B,
     * B jumps to C, and C stays OP_TRUST_ME. lastChoice survives between calls, so the chain spans clauses appended
     * separately.
     */
    void appendCode(CompiledCode code) {
        if (code == null) return;
        Instruction nextInstruction;
        int endL = code.size();
        for  (int l = 0; l < endL; l++) {
            nextInstruction = code.getInstruction(l);
            if (nextInstruction.opcode == OP_TRUST_ME) {
                if (this.lastChoice != null) {
                    this.lastChoice.opcode = OP_TRY_ME_ELSE;
                    this.lastChoice.targetLabel = nextInstruction.label;
                } 
                this.lastChoice = nextInstruction;
            }
            this.addInstruction(nextInstruction);
        }
    }
    
    
    void addInstruction(Instruction nextInstruction) {
        String str = nextInstruction.getLabel();
        if (str.length() > 0) {
            // The current size is the index the instruction is about to take.
            this.putLabel(str, this.instructions.size());
        }
        this.instructions.add(nextInstruction);
    }
    
    private void putLabel(String label, int location) throws JpxRuntimeException {
        this.labels.put(label, new Integer(location));
    }
   
   
    /**
     * This leaves labels untouched, so resolveLabels must run before stored indices are used
     * again.
     */
    void insertInstruction(Instruction newInstruction, int startIndex) {
        this.instructions.add(startIndex, newInstruction);
    }
    
    
    private int size() {
        return this.instructions.size();
    }
    
    
    /**
     * An index past the end gives null.
     */
    Instruction getInstruction(int n) {
        if (n < this.instructions.size()) {
            return (Instruction)(this.instructions.get(n));
        }
        return null;
    }
    
    
    /**
     * The map is rebuilt from scratch, and a repeated label keeps its last index. OP_CALL,
     * OP_NOT_CALL and OP_TRY_ME_ELSE carry targets. A label found here gives this code and its index. Any other label is
     * looked up by name on the engine, which must be set, and gets address 0, or -1, which fails,
     * when no predicate holds that name.
     */
    void resolveLabels() {
        this.labels = new HashMap();
        int maxL = this.instructions.size();

        for (int i = 0; i < maxL; i++) {
            String str = ((Instruction)(this.instructions.get(i))).getLabel();
            if (str.length() > 0) {
                this.labels.put(str, new Integer(i));
            }
        }
        Instruction nextInstruction;
        // local labels resolve to an address here, others to another predicate's code
        for (int i = 0; i < maxL; i++) {
            nextInstruction = (Instruction)(this.instructions.get(i));
            if (nextInstruction.opcode == OP_CALL 
                    || nextInstruction.opcode == OP_NOT_CALL
                    || nextInstruction.opcode == OP_TRY_ME_ELSE) {
                String entry = nextInstruction.targetLabel;
                nextInstruction.setTargetAddress(-1);
                if (labels.containsKey(entry)) {
                    nextInstruction.setTargetCode(this);
                    nextInstruction.setTargetAddress(((Integer)labels.get(entry)).intValue());
                } else {
                    CompiledCode callCode =
                          machine.getPredicateCode(entry);
                    nextInstruction.setTargetAddress(callCode == null ? -1 : 0);
                    nextInstruction.setTargetCode(callCode);
                }
            }
        }
    }
    
    
    String getPredicateKey() {
        if (this.predicate == null) {
            return "null";
        }
        return this.predicate.getNameWithArity();
    }
    
    
    /**
     * Indices are zero-padded to four digits, so 7 gives "(0007)  ". From 1000 on there is no
     * padding.
     */
    public String toString() {
        String s = "";
        String prefix;
        for (int i = 0; i < instructions.size(); i++) {
            prefix = "(";
            if (i < 1000) prefix += "0";
            if (i < 100) prefix += "0";
            if (i < 10) prefix += "0";
            prefix += i + ")  ";
            s = s + prefix + ((Instruction)instructions.get(i)).toString() + IConstants.lineSeparator;

        }
        return s;
    }

    
}

package com.syralio.jpx;

/**
 * One machine instruction. String operands fill arg1..arg4 in order; a long, double or object
 * operand goes to longArg, floatArg or objArg, with its register in arg2. key keeps the label the
 * instruction was made with, while label may later be replaced by the goal's source text.
 */
class Instruction implements WamInstructions {

    /**
     * Op names indexed by opcode, with gaps where no opcode is emitted.
     */
    private static final String[] opNames = {
        null, allocateOp, callOp, createVariableOp, cutOp, deallocateOp, getValueOp,
        getVariableOp, haltOp, isOp, getLevelOp, noopOp, proceedOp, putValueOp, putVariableOp,
        null, trustMeOp, tryMeElseOp, unifyListOp, unifyStrucOp, unifyVariableOp, null, null,
        null, compareGtOp, compareLtOp, compareGeOp, compareLeOp, compareEqOp, compareNeOp,
        notCallOp, invokeMethodOp, callMethodOp, mathInfixOp, mathInfixAltOp, getStringOp,
        getLongOp, getDoubleOp, getObjectOp, putStringOp, putLongOp, putDoubleOp, putObjectOp,
        null, jumpToOp, backtrackOp };

    int opcode;
    String label;
    String key;
    String arg1;
    String arg2;
    String arg3;
    String arg4;
    long longArg;
    double floatArg;
    Object objArg;
    boolean negated = false;
    /**
     * The label a call, not-call or try-me-else resolves to, for example "foo/2" or "foo/2~3".
     */
    String targetLabel;
    int intArg;
    CompiledCode subCode;
    /**
     * The query variable that an OP_CREATE_VARIABLE instruction creates.
     */
    String varName;

    Instruction(String label, int opcode, String arg1) {
        this.label = label;
        this.key = label;
        this.opcode = opcode;
        this.arg1 = arg1;
        this.targetLabel = arg1;
    }

    Instruction(String label, int opcode, String arg1, String arg2) {
        this(label, opcode, arg1);
        this.arg2 = arg2;
        this.varName = arg2;
    }

    Instruction(String label, int opcode, String arg1, String arg2, String arg3) {
        this(label, opcode, arg1, arg2);
        this.arg3 = arg3;
    }

    Instruction(String label, int opcode, String arg1, String arg2, String arg3, String arg4) {
        this(label, opcode, arg1, arg2, arg3);
        this.arg4 = arg4;
    }

    Instruction(String label, int opcode, long longArg, String arg2) {
        this(label, opcode, null, arg2);
        this.longArg = longArg;
    }

    Instruction(String label, int opcode, double floatArg, String arg2) {
        this(label, opcode, null, arg2);
        this.floatArg = floatArg;
    }

    Instruction(String label, int opcode, Object objArg, String arg2) {
        this(label, opcode, null, arg2);
        this.objArg = objArg;
    }

    String getLabel() {
        return this.key;
    }

    void setTargetAddress(int address) {
        this.intArg = address;
    }

    void setTargetCode(CompiledCode code) {
        this.subCode = code;
    }

    /**
     * One listing line: the label, the op name and the operands, for example
     * "foo/2~2  try_me_else  foo/2~3".
     */
    public String toString() {
        String name = opcode < opNames.length && opNames[opcode] != null ? opNames[opcode] : "op_" + opcode;
        String s = label + "  " + name + " ";
        if (opcode == OP_GET_LONG || opcode == OP_PUT_LONG) {
            s += " " + longArg;
        } else if (opcode == OP_GET_DOUBLE || opcode == OP_PUT_DOUBLE) {
            s += " " + floatArg;
        } else if (opcode == OP_CALL_METHOD || opcode == OP_GET_OBJECT || opcode == OP_PUT_OBJECT) {
            s += " " + objArg;
        }
        // a try-me-else shows where it goes, also when appendCode turned it from a trust-me
        String[] args = {opcode == OP_TRY_ME_ELSE ? targetLabel : arg1, arg2, arg3, arg4};
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && args[i].length() > 0) {
                s += " " + args[i];
            }
        }
        return negated ? s + "  (negated)" : s;
    }
}

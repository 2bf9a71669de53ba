package com.syralio.jpx;

/**
 * Instruction names and constants shared by the compiler. CodeGenerator implements this interface
 * to use them unqualified.
 */
interface WamInstructions {
	
	/**
	 * Computed from IConstants' package when the interface is initialised. In com.syralio.jpx,
	 * solutionSignature is "processSolution(com.syralio.jpx.JpxSolution)".
	 */
	String packageName = IConstants.class.getPackage().getName();
	String traceItemSignature = "processTraceItem(" + packageName + ".JpxTraceItem)";
	String solutionSignature = "processSolution(" + packageName + ".JpxSolution)";

	String SEPARATOR = "_";

	String allocateOp = "allocate";
	String callOp = "call";
	String callMethodOp = "call_method";
	String cutOp = "cut";
	String compareGeOp = "compare_ge";
	String compareGtOp = "compare_gt";
	String compareLeOp = "compare_le";
	String compareLtOp = "compare_lt";
	String compareNeOp = "compare_ne";
	String compareEqOp = "compare_eq";
	String createVariableOp = "create_variable";
	String deallocateOp = "deallocate";
	String getLevelOp = "get_level";
	String getValueOp = "get_value";
	String getVariableOp = "get_variable";
	String haltOp = "halt";
	String mathInfixOp = "math_infix";
	String mathInfixAltOp = "math_infix";
	String invokeMethodOp = "invoke_method";
	String isOp = "is";
	String noopOp = "noop";
	String nopOp = "nop";
	String notCallOp = "not_call";
	String proceedOp = "proceed";
	String putValueOp = "put_value";
	String putVariableOp = "put_variable";
	String tryMeElseOp = "try_me_else";
	String trustMeOp = "trust_me";
	String unifyListOp = "unify_list";
	String unifyStrucOp = "unify_struc";
	String unifyVariableOp = "unify_variable";

	String getStringOp = "get_string";
	String getLongOp = "get_long";
	String getDoubleOp = "get_double";
	String getObjectOp = "get_object";
	String putStringOp = "put_string";
	String putLongOp = "put_long";
	String putDoubleOp = "put_double";
	String putObjectOp = "put_object";

	String jumpToOp = "jump_to";
	String backtrackOp = "backtrack";

	int MODE_0 = 0;
	int MODE_1 = 1;
	int MODE_2 = 2;
	int MODE_3 = 3;
	int MODE_4 = 4;
	int MODE_5 = 5;
	int MODE_6 = 6;
	int MODE_7 = 7;

	String queryName = "query$";

	int SLOT_1 = 1;
	int SLOT_2 = 2;
	int SLOT_3 = 3;
	int SLOT_4 = 4;
	int SLOT_5 = 5;
	int SLOT_6 = 6;

	/**
	 * Opcode numbers emitted by CodeGenerator. The sequence has no OP_15, so a table indexed by
	 * these values has a gap at 15.
	 */
	int OP_1 = 1;
	int OP_2 = 2;
	int OP_3 = 3;
	int OP_4 = 4;
	int OP_5 = 5;
	int OP_6 = 6;
	int OP_7 = 7;
	int OP_8 = 8;
	int OP_9 = 9;
	int OP_10 = 10;
	int OP_11 = 11;
	int OP_12 = 12;
	int OP_13 = 13;
	int OP_14 = 14;
	int OP_16 = 16;
	int OP_17 = 17;
	int OP_18 = 18;
	int OP_19 = 19;
	int OP_20 = 20;
	int OP_21 = 21;
	int OP_22 = 22;
	int OP_23 = 23;
	int OP_24 = 24;
	int OP_25 = 25;
	int OP_26 = 26;
	int OP_27 = 27;
	int OP_28 = 28;
	int OP_29 = 29;
	int OP_30 = 30;
	int OP_31 = 31;
	int OP_32 = 32;
	int OP_33 = 33;
	int OP_34 = 34;
	int OP_35 = 35;
	int OP_36 = 36;
	int OP_37 = 37;
	int OP_38 = 38;
	int OP_39 = 39;
	int OP_40 = 40;
	int OP_41 = 41;
	int OP_42 = 42;
	int OP_43 = 43;
	int OP_44 = 44;
	int OP_45 = 45;

	/**
	 * Function names for arithmetic terms. ceil and ceiling are separate names, so each needs its
	 * own entry where they are matched.
	 */
	String absFunc = "abs";
	String acosFunc = "acos";
	String asinFunc = "asin";
	String atanFunc = "atan";
	String ceilFunc = "ceil";
	String ceilingFunc = "ceiling";
	String cosFunc = "cos";
	String expFunc = "exp";
	String toFloatFunc = "to_float";
	String floatFractionalPartFunc = "float_fractional_part";
	String floatIntegerPartFunc = "float_integer_part";
	String floorFunc = "floor";
	String logFunc = "log";
	String roundFunc = "round";
	String signFunc = "sign";
	String sinFunc = "sin";
	String sqrtFunc = "sqrt";
	String tanFunc = "tan";
	String truncateFunc = "truncate";
}

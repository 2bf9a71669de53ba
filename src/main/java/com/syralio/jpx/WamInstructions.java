/*
 * Holds the constants shared by the instruction set: mnemonic strings, numeric opcodes, arithmetic
 * function names, and small mode and slot numbers. Classes take these names by implementing the
 * interface, as CodeGenerator does, and every field is implicitly public static final. The
 * signature strings depend on the package of IConstants and are computed when the interface is
 * initialised.
 */
package com.syralio.jpx;

interface WamInstructions {
	
	/**
	 * Computed from IConstants' package when the interface is initialised. In com.syralio.jpx,
	 * solutionSignature is "processSolution(com.syralio.jpx.JpxSolution)".
	 */
	String packageName = IConstants.class.getPackage().getName();
	/**
	 * traceItemSignature follows the same pattern as solutionSignature, giving
	 * "processTraceItem(com.syralio.jpx.JpxTraceItem)" in this package.
	 */
	String traceItemSignature = "processTraceItem(" + packageName + ".JpxTraceItem)";
	String solutionSignature = "processSolution(" + packageName + ".JpxSolution)";

	String SEPARATOR = "_";

	/**
	 * Mnemonic text for the operations, one string per name.
	 */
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
	/**
	 * Holds the same text as mathInfixOp, "math_infix".
	 */
	String mathInfixAltOp = "math_infix";
	String invokeMethodOp = "invoke_method";
	String isOp = "is";
	/**
	 * noopOp and nopOp are two different strings, "noop" and "nop".
	 */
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

	/**
	 * Each MODE_ constant equals its numeric suffix, from 0 to 7.
	 */
	int MODE_0 = 0;
	int MODE_1 = 1;
	int MODE_2 = 2;
	int MODE_3 = 3;
	int MODE_4 = 4;
	int MODE_5 = 5;
	int MODE_6 = 6;
	int MODE_7 = 7;

	String queryName = "query$";

	/**
	 * Each SLOT_ constant equals its numeric suffix, from 1 to 6.
	 */
	int SLOT_1 = 1;
	int SLOT_2 = 2;
	int SLOT_3 = 3;
	int SLOT_4 = 4;
	int SLOT_5 = 5;
	int SLOT_6 = 6;

	/**
	 * Opcode numbers emitted by CodeGenerator. No opcode has the value 15, so a table indexed by
	 * these values has a gap at 15.
	 */
	int OP_ALLOCATE = 1;
	int OP_CALL = 2;
	int OP_CREATE_VARIABLE = 3;
	int OP_CUT = 4;
	int OP_DEALLOCATE = 5;
	int OP_GET_VALUE = 6;
	int OP_GET_VARIABLE = 7;
	int OP_HALT = 8;
	int OP_IS = 9;
	int OP_GET_LEVEL = 10;
	int OP_NOOP = 11;
	int OP_PROCEED = 12;
	int OP_PUT_VALUE = 13;
	int OP_PUT_VARIABLE = 14;
	int OP_TRUST_ME = 16;
	int OP_TRY_ME_ELSE = 17;
	/**
	 * The numbering jumps from OP_PUT_VARIABLE at 14 straight to OP_TRUST_ME at 16, and every
	 * later opcode is one more than the one before it, up to 45.
	 */
	int OP_UNIFY_LIST = 18;
	int OP_UNIFY_STRUC = 19;
	int OP_UNIFY_VARIABLE = 20;
	int OP_21 = 21;
	int OP_22 = 22;
	int OP_23 = 23;
	int OP_COMPARE_GT = 24;
	int OP_COMPARE_LT = 25;
	int OP_COMPARE_GE = 26;
	int OP_COMPARE_LE = 27;
	int OP_COMPARE_EQ = 28;
	int OP_COMPARE_NE = 29;
	int OP_NOT_CALL = 30;
	int OP_INVOKE_METHOD = 31;
	int OP_CALL_METHOD = 32;
	int OP_MATH_INFIX = 33;
	int OP_MATH_FUNCTION = 34;
	int OP_GET_STRING = 35;
	int OP_GET_LONG = 36;
	int OP_GET_DOUBLE = 37;
	int OP_GET_OBJECT = 38;
	int OP_PUT_STRING = 39;
	int OP_PUT_LONG = 40;
	int OP_PUT_DOUBLE = 41;
	int OP_PUT_OBJECT = 42;
	int OP_IDENTICAL = 43;
	int OP_JUMP_TO = 44;
	int OP_BACKTRACK = 45;

	/**
	 * Names of arithmetic functions, kept as plain strings. "ceil" and "ceiling" are separate
	 * entries, as are "to_float" and the two float part names.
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

/*
 * Compiles parsed clause and query trees into lists of instructions that use the WamInstructions
 * opcodes, then gathers one CompiledCode per predicate into an Engine. compilePredicates drives
 * compilePredicate, which feeds each clause to compileTerm. compileTerm recurses through the tree
 * and hands arithmetic Term nodes to compileNumber. All three share two pieces of state: the
 * variables list, which maps each variable name to a register named by the prefix and its list
 * position, and lastRegister, which holds the register of the term just compiled so a parent can
 * read it straight after each recursive call. Clause compilation resets the register list per
 * clause, while a query generator (prefix 'Q') keeps one list from construction.
 */
package com.syralio.jpx;

class CodeGenerator implements IConstants, WamInstructions {
    KnowledgeBaseImpl program;
    /**
     * Letter that starts every register name this generator creates. The value 'Q' also selects
     * query handling: the variables list is created in the constructor, and OP_CREATE_VARIABLE is
     * emitted on a variable's first use.
     */
    private char registerPrefix;
    /**
     * Position i holds a JpxNameValuePair of a variable name and its register name, prefix plus i.
     * Temps and anonymous entries also take positions, so the numbering stays dense. A new list is
     * made at each TYPE_CLAUSE.
     */
    private java.util.ArrayList variables;
    /**
     * Register holding the result of the most recently compiled term. Callers must read it right
     * after each compile call, because the next call overwrites it.
     */
    private String lastRegister;
    /**
     * Counts the calls made in the current clause body. It is reset together with variables at
     * each clause.
     */
    private int unifyCount;

    CodeGenerator(KnowledgeBaseImpl program, char registerPrefix) {

        this.program = program;
        this.registerPrefix = registerPrefix;

        // Only a query generator gets its list here. Clause compilation creates a fresh list at
        // each TYPE_CLAUSE.
        if (this.registerPrefix == 'Q')
            variables = new java.util.ArrayList();
    }

    /**
     * Compiles an arithmetic Term so that its value ends up in lastRegister; null input gives
     * null. Each constant is loaded into a fresh register. An operator compiles its operands left
     * to right and writes the result into a new temp. Example with prefix Q and an empty list, X +
     * 1: OP_CREATE_VARIABLE Q0 X, OP_PUT_LONG 1 Q1, OP_CREATE_VARIABLE Q2 _, then OP_MATH_INFIX Q2
     * with t.text, Q0 and Q1.
     */
    CompiledCode compileNumber(Term t) {

        if (t == null)
            return null;

        CompiledCode compiledCode = new CompiledCode();

        if (t.type == Term.TYPE_STRING)
            compiledCode.addInstruction(new Instruction("", OP_PUT_STRING, t.text, varRegister("")));
        else if (t.type == Term.TYPE_LONG)
            compiledCode.addInstruction(new Instruction("", OP_PUT_LONG, t.longValue, varRegister("")));
        else if (t.type == Term.TYPE_DOUBLE)
            compiledCode.addInstruction(new Instruction("", OP_PUT_DOUBLE, t.doubleValue, varRegister("")));
        else if (t.type == Term.TYPE_OBJECT)
            compiledCode.addInstruction(new Instruction("", OP_PUT_OBJECT, t.objectValue, varRegister("")));
        else if (t.type == Term.TYPE_VARIABLE) {

            // In a query, a variable's first appearance emits OP_CREATE_VARIABLE to create it under
            // its name. Later appearances reuse the register without an instruction.
            if (registerPrefix == 'Q' && isFirstOccurrence(t.text))
				compiledCode.addInstruction(new Instruction("", OP_CREATE_VARIABLE, varRegister(t.text), t.text));
			
			// Repeats the lookup so that lastRegister names the variable's register even when no
			// instruction was emitted. A later use of X finds Q0 again.
			varRegister(t.text);
        } else if (t.type == Term.TYPE_COMPOUND) {
            compiledCode.appendCode(compileNumber((Term) t.left));
            // reg1 must be saved before the right operand is compiled, because that compilation
            // moves lastRegister.
            String reg1 = lastRegister;

            compiledCode.appendCode(compileNumber((Term) t.right));
            String reg2 = lastRegister;

            // newTempRegister sets lastRegister to the new temp, so the OP_MATH_INFIX on the next
            // line writes its result there.
            compiledCode.addInstruction(new Instruction("", OP_CREATE_VARIABLE, newTempRegister(), "_"));
            compiledCode.addInstruction(new Instruction("", OP_MATH_INFIX, lastRegister, t.text, reg1, reg2));

        } else if (t.type == Term.TYPE_NEGATION) {
            // TYPE_NEGATION compiles as 0 minus the operand. For -X that gives a register holding
            // 0, X's register, then OP_MATH_INFIX "-" into a new temp.
            compiledCode.appendCode(compileNumber(new Term(0L)));
            String reg1 = lastRegister;

            compiledCode.appendCode(compileNumber((Term) t.left));
            String reg2 = lastRegister;

            compiledCode.addInstruction(new Instruction("", OP_CREATE_VARIABLE, newTempRegister(), "_"));
            compiledCode.addInstruction(new Instruction("", OP_MATH_INFIX, lastRegister, "-", reg1, reg2));
        } else if (t.type == Term.TYPE_PREFIX) {
            // A prefix operator has a single operand. OP_MATH_FUNCTION applies the function named
            // by t.text to that operand's register and stores the result in a new temp.
            compiledCode.appendCode(compileNumber((Term) t.left));
            String reg = lastRegister;

            compiledCode.addInstruction(new Instruction("", OP_CREATE_VARIABLE, newTempRegister(), "_"));
            compiledCode.addInstruction(new Instruction("", OP_MATH_FUNCTION, lastRegister, t.text, reg));
        }

        return compiledCode;
    }

    /**
     * Compiles any parsed node according to its type and returns its instruction list. When the
     * node produces a value, its register is left in lastRegister. Most branches compile left and
     * then right, and combine the two lastRegister values. A null node, a query without a goal, or
     * a list whose part compiles to null all give null.
     */
    CompiledCode compileTerm(PrologTerm t) {

        // numeric and arithmetic terms are compiled separately
        if (t instanceof Term)
            return compileNumber((Term) t);

        if (t == null)
            return null;

        CompiledCode compiledCode = new CompiledCode();

        // A goal loads its arguments into A0, A1 and so on in order. It then emits one call
        // instruction that carries the goal's label.
        if (t.type == PrologTerm.TYPE_CALL || t.type == PrologTerm.TYPE_CALL_METHOD || t.type == PrologTerm.TYPE_NOT_CALL) {
            // Counted so that a clause whose body makes any call gets the OP_ALLOCATE/OP_DEALLOCATE
            // pair even when it has no variables.
            unifyCount++;

            if (t.right != null) {
                // Arguments form a chain: each link's left is the argument and its right is the
                // next link.
                PrologTerm param = t.right;
                int paramCount = 0;

                do {
                    if (param.left.type == PrologTerm.TYPE_STRING) {
                        compiledCode.addInstruction(new Instruction("", OP_PUT_STRING, param.left.text, "A" + paramCount));
                    } else if (param.left.type == PrologTerm.TYPE_LONG) {
                        compiledCode.addInstruction(new Instruction("", OP_PUT_LONG, param.left.longValue, "A" + paramCount));
                    } else if (param.left.type == PrologTerm.TYPE_DOUBLE) {
                        compiledCode.addInstruction(new Instruction("", OP_PUT_DOUBLE, param.left.doubleValue, "A" + paramCount));
                    } else if (param.left.type == PrologTerm.TYPE_OBJECT) {
                        compiledCode.addInstruction(new Instruction("", OP_PUT_OBJECT, param.left.objectValue, "A" + paramCount));
                    } else if (param.left.type == PrologTerm.TYPE_VARIABLE) {
						// Only a query creates the variable here. In a clause, a first use in a
						// goal just receives a register.
						if (registerPrefix == 'Q' && isFirstOccurrence(param.left.text)) {
                             compiledCode.addInstruction(new Instruction("", OP_CREATE_VARIABLE, varRegister(param.left.text), param.left.text));
						}
						compiledCode.addInstruction(new Instruction("", OP_PUT_VALUE, varRegister(param.left.text), "A" + paramCount));
                    } else {
                        // Any other argument, such as a structure or a list, is built first and
                        // its result register is passed.
                        compiledCode.appendCode(compileTerm(param.left));
                        compiledCode.addInstruction(new Instruction("", OP_PUT_VALUE, lastRegister, "A" + paramCount));
                    }

                    paramCount++;
                    param = param.right;
                } while (param != null);
            }

            if (t.type == PrologTerm.TYPE_CALL) {
                Instruction instr = new Instruction("", OP_CALL, t.left.text);
                instr.label = t.label;
                compiledCode.addInstruction(instr);
            } else if (t.type == PrologTerm.TYPE_CALL_METHOD) {
                // This call carries the predicate's wrapped method instead of a name.
                Instruction instr = new Instruction("", OP_CALL_METHOD, t.left.predicate.wrappedMethod, "");
                instr.label = t.label;
                compiledCode.addInstruction(instr);
            } else {
                Instruction instr = new Instruction("", OP_NOT_CALL, t.left.text);
                instr.label = t.label;
                compiledCode.addInstruction(instr);
            }

        } else if (t.type == PrologTerm.TYPE_HEAD) {
            // label marks this clause's entry point. name is the bare predicate name, which is
            // used to build the next clause's label.
            String name = t.left.text;
            String label = name;

            // Clauses of one predicate are chained by label. With 3 clauses foo has indexes 1..3:
            // "foo" emits OP_TRY_ME_ELSE to "foo~2", "foo~2" to "foo~3", and "foo~3" ends with
            // OP_TRUST_ME.
            if (t.index > 1) label += "~" + t.index;

            // t.arity holds the clause count here, set in compilePredicate. So the last clause,
            // including a predicate's only clause (index 1, count 1), gets OP_TRUST_ME.
            if (t.index < t.arity)
                compiledCode.addInstruction(new Instruction(label, OP_TRY_ME_ELSE, name + "~" + (t.index + 1)));
            else
                compiledCode.addInstruction(new Instruction(label, OP_TRUST_ME, ""));

            if (t.right != null) {
                PrologTerm param = t.right;
                int paramCount = 0;

                do {
                    // Head arguments are matched against A0, A1 and so on with get instructions,
                    // instead of being loaded with put instructions.
                    if (param.left.type == PrologTerm.TYPE_STRING) {
                        compiledCode.addInstruction(new Instruction("", OP_GET_STRING, param.left.text, "A" + paramCount));
                    } else if (param.left.type == PrologTerm.TYPE_LONG) {
                        compiledCode.addInstruction(new Instruction("", OP_GET_LONG, param.left.longValue, "A" + paramCount));
                    } else if (param.left.type == PrologTerm.TYPE_DOUBLE) {
                        compiledCode.addInstruction(new Instruction("", OP_GET_DOUBLE, param.left.doubleValue, "A" + paramCount));
                    } else if (param.left.type == PrologTerm.TYPE_OBJECT) {
                        compiledCode.addInstruction(new Instruction("", OP_GET_OBJECT, param.left.objectValue, "A" + paramCount));
                    } else if (param.left.type == PrologTerm.TYPE_VARIABLE) {
						// This check must run before varRegister, because varRegister records the
						// name. A repeated head variable, as in foo(X, X), gives OP_GET_VARIABLE
						// and then OP_GET_VALUE on the same register.
						if (isFirstOccurrence(param.left.text)) {
                             compiledCode.addInstruction(new Instruction("", OP_GET_VARIABLE, varRegister(param.left.text), "A" + paramCount));
						}
						else {
							compiledCode.addInstruction(new Instruction("", OP_GET_VALUE, varRegister(param.left.text), "A" + paramCount));
						}
                    } else {
                        // A structured argument is first stored in a fresh register, then compiled
                        // and unified with it by OP_UNIFY_VARIABLE.
                        String reg = varRegister("");
                        compiledCode.addInstruction(new Instruction("", OP_GET_VARIABLE, reg, "A" + paramCount));
                        compiledCode.appendCode(compileTerm(param.left));
                        compiledCode.addInstruction(new Instruction("", OP_UNIFY_VARIABLE, reg, lastRegister));
                    }

                    paramCount++;
                    param = param.right;
                } while (param != null);
            }
        } else if (t.type == PrologTerm.TYPE_BODY) {
            // Goals form a chain of right links, and each goal is compiled in order.
            PrologTerm body = t;

            do {
                // The cut's OP_GET_LEVEL is inserted at the start of the body code so its register
                // is set before any goal runs. OP_CUT stays at the cut's own position.
                if (body.left.type == PrologTerm.TYPE_CUT) {
                    String r = varRegister("");
                    compiledCode.insertInstruction(new Instruction("", OP_GET_LEVEL, r), 0);
					compiledCode.addInstruction(new Instruction("", OP_CUT, r));
                } else
                    compiledCode.appendCode(compileTerm(body.left));

                body = body.right;
            } while (body != null);
        } else if (t.type == PrologTerm.TYPE_CLAUSE) {

            // A predicate backed by a wrapped method gets no clause code, so this branch returns
            // an empty list.
            if (t.predicate == null || t.predicate.wrappedMethod == null) {
                // when compiling a clause, the local variable
                // list should be initialized

                variables = new java.util.ArrayList();
                // unifyCount is reset together with the variables list, so calls counted in
                // earlier clauses cannot add an allocate here.
                unifyCount = 0;

                compiledCode.appendCode(compileTerm(t.left));

                compiledCode.appendCode(compileTerm(t.right));

                // Example: the fact foo(a) uses no register and makes no call, so it compiles to
                // its head code plus OP_PROCEED. Any variable, temp or call adds the
                // OP_ALLOCATE/OP_DEALLOCATE pair.
                if (variables.size() > 0 || unifyCount > 0) {
                    // Inserted at position 1, after the head's labelled OP_TRY_ME_ELSE/OP_TRUST_ME, so
                    // the label still marks the clause's first instruction.
                    compiledCode.insertInstruction(new Instruction("", OP_ALLOCATE, ""), 1);
                    compiledCode.addInstruction(new Instruction("", OP_DEALLOCATE, ""));
                }
                compiledCode.addInstruction(new Instruction("", OP_PROCEED, ""));
            }
        } else if (t.type == PrologTerm.TYPE_QUERY) {

            // A query with no goal compiles to nothing.
            if (t.left == null)
                return null;

            compiledCode.appendCode(compileTerm(t.left));

            if (t.right != null) {
                compiledCode.appendCode(compileTerm(t.right));
            }

            // OP_HALT ends query code, where a clause would end with OP_PROCEED.
            compiledCode.addInstruction(new Instruction("", OP_HALT, ""));
        } else if (t.type == PrologTerm.TYPE_VARIABLE) {
			
            if (registerPrefix == 'Q' && isFirstOccurrence(t.text))
                compiledCode.addInstruction(new Instruction("", OP_CREATE_VARIABLE, varRegister(t.text), t.text));
			
			varRegister(t.text);
        } else if (t.type == PrologTerm.TYPE_STRING)
            compiledCode.addInstruction(new Instruction("", OP_PUT_STRING, t.text, varRegister("")));
        else if (t.type == PrologTerm.TYPE_LONG)
            compiledCode.addInstruction(new Instruction("", OP_PUT_LONG, t.longValue, varRegister("")));
        else if (t.type == PrologTerm.TYPE_DOUBLE)
            compiledCode.addInstruction(new Instruction("", OP_PUT_DOUBLE, t.doubleValue, varRegister("")));
        else if (t.type == PrologTerm.TYPE_OBJECT)
            compiledCode.addInstruction(new Instruction("", OP_PUT_OBJECT, t.objectValue, varRegister("")));
        else if (t.type == PrologTerm.TYPE_STRUCTURE) {
            // The functor part and the argument part are compiled first. OP_UNIFY_STRUC then joins
            // their two registers into a new register.
            compiledCode.appendCode(compileTerm(t.left));
            String left = lastRegister;
            compiledCode.appendCode(compileTerm(t.right));
            String right = lastRegister;
            compiledCode.addInstruction(new Instruction("", OP_UNIFY_STRUC, varRegister(""), left, right));
        } else if (t.type == PrologTerm.TYPE_ASSIGN) {
            PrologTerm left = t.left;

            // The right side must be a Term, or the cast throws. It is compiled first, so its
            // value is ready before the left side's register is known. OP_IS then receives the
            // left register followed by the right one.
            compiledCode.appendCode(compileTerm((Term) t.right));
            String right = lastRegister;

            compiledCode.appendCode(compileTerm(left));

            Instruction instr = new Instruction("", OP_IS, lastRegister, right);
            instr.negated = t.negated;
            instr.label = t.label;

            compiledCode.addInstruction(instr);
        } else if (t.type == PrologTerm.TYPE_COMPARE) {
            PrologTerm left = t.left;
            // Same order as for is: right side first, then left. The operator text selects the
            // comparison opcode.
            compiledCode.appendCode(compileTerm((Term) t.right));
            String right = lastRegister;
            compiledCode.appendCode(compileTerm(left));
            String leftRegister = lastRegister;

            int op = comparisonOpcode(t.text);

            Instruction instr = new Instruction("", op, leftRegister, right);
            instr.negated = t.negated;
            instr.label = t.label;

            compiledCode.addInstruction(instr);
        } else if (t.type == PrologTerm.TYPE_UNIFY) {
            compiledCode.appendCode(compileTerm(t.left));
            String left = lastRegister;

            compiledCode.appendCode(compileTerm(t.right));
            String right = lastRegister;

            // Unification reuses OP_UNIFY_VARIABLE. negated carries the \= form over to the
            // instruction.
            Instruction instr = new Instruction("", OP_UNIFY_VARIABLE, left, right);
            instr.negated = t.negated;
            instr.label = t.label;

            compiledCode.addInstruction(instr);
        } else if (t.type == PrologTerm.TYPE_IDENTITY) {
            compiledCode.appendCode(compileTerm(t.left));
            String left = lastRegister;

            compiledCode.appendCode(compileTerm(t.right));
            String right = lastRegister;

            Instruction instr = new Instruction("", OP_IDENTICAL, left, right);
            instr.negated = t.negated;
            instr.label = t.label;

            compiledCode.addInstruction(instr);
        }
        else if (t.type == PrologTerm.TYPE_LIST || t.type == PrologTerm.TYPE_PROLOG_LIST) {
            // A list cell: OP_UNIFY_LIST combines the head register and the tail register into a
            // new register. An empty list is just the string "[]". Example [X] with an empty query
            // list: OP_CREATE_VARIABLE Q0 X, OP_PUT_STRING "[]" Q1, then OP_UNIFY_LIST Q2 Q0 Q1.
            if (t.left != null) {
                CompiledCode leftCode = compileTerm(t.left);

                if (leftCode == null)
                    return null;

                compiledCode.appendCode(leftCode);

                String left;
                // A variable head takes its register by name lookup instead of from lastRegister.
                if (t.left.type == PrologTerm.TYPE_VARIABLE)
                    left = varRegister(t.left.text);
                else
                    left = lastRegister;

                String right;
                // A missing tail is loaded as the string "[]" before OP_UNIFY_LIST builds the cell.
                if (t.right == null) {
                    right = varRegister("");
                    compiledCode.addInstruction(new Instruction("", OP_PUT_STRING, "[]", right));
                } else {
                    CompiledCode rightCode = compileTerm(t.right);

                    if (rightCode == null)
                        return null;

                    compiledCode.appendCode(rightCode);
                    right = lastRegister;
                }

                compiledCode.addInstruction(new Instruction("", OP_UNIFY_LIST, varRegister(""), left, right));
            } else
                compiledCode.addInstruction(new Instruction("", OP_PUT_STRING, "[]", varRegister("")));
        }

        return compiledCode;
    }

    /**
     * Reports whether a name has no register yet, without recording the name. An empty name or "_"
     * always counts as a first occurrence, so each anonymous use is fresh.
     */
    boolean isFirstOccurrence(String name) {

        if (name.length() > 0 && !name.equals("_")) {
            for (int i = 0; i < variables.size(); i++) {
                if (name.equals(((JpxNameValuePair) variables.get(i)).name))
                    return false;
            }
        }

        return true;
    }

    /**
     * Returns the register for a named variable and creates prefix plus the current list size when
     * the name is new. An empty name or "_" never matches, so it always gets a new register.
     * Example with prefix Q and two entries: varRegister("Y") adds Y and returns Q2, and a second
     * varRegister("Y") returns Q2 again.
     */
    String varRegister(String name) {

        if (name.length() > 0 && !name.equals("_")) {
            for (int i = 0; i < variables.size(); i++) {
                if (name.equals(((JpxNameValuePair) variables.get(i)).name)) {
                    lastRegister = ((JpxNameValuePair) variables.get(i)).stringValue;
                    return lastRegister;
                }
            }
        }

        String newName = "" + registerPrefix + variables.size();

        variables.add(new JpxNameValuePair(name, newName));
        lastRegister = newName;

        return newName;
    }

    /**
     * Reserves the next register without a name. Lookups never match it, because they only compare
     * non-empty names.
     */
    String newTempRegister() {

        lastRegister = "" + registerPrefix + variables.size();
        variables.add(new JpxNameValuePair("", null));

        return lastRegister;
    }

    /**
     * Builds an Engine that holds one compiled block per predicate, in array order. Each element
     * must be a Predicate.
     */
    public Engine compilePredicates(JpxPredicate[] predicates) {

        Engine machine = new Engine();
        CompiledCode compiledCode = null;

        for (int j = 0; j < predicates.length; j++) {
            compiledCode = compilePredicate(machine, (Predicate) predicates[j]);

            machine.pushCode(compiledCode);
        }

        // resolve all the unresolved labels
        for (int i = 1; i < machine.stack.size(); i++)
            ((CompiledCode) machine.stack.get(i)).resolveLabels();

        return machine;
    }

    /**
     * Compiles all clauses of one predicate into one block tied to machine. Before compiling each
     * clause, it gives the clause's head the clause index and the total clause count, which
     * TYPE_HEAD uses to chain the try_me_else and trust_me labels.
     */
    public CompiledCode compilePredicate(Engine machine, Predicate head) {

        CompiledCode compiledCode = new CompiledCode(head);
        compiledCode.setMachine(machine);

        JpxClause[] clause_array = head.getClauses();

        for (int i = 0; i < clause_array.length; i++) {
            Clause clauseTerm = (Clause) clause_array[i];

            PrologTerm clause = clauseTerm.source;
            PrologTerm clause_head = clause.left;
			
			clause_head.index = clauseTerm.index;
			clause_head.arity = head.clauses.size();

            compiledCode.appendCode(compileTerm(clause));
        }

        return compiledCode;
    }

    /**
     * Maps comparison text such as ">=" to its opcode. An unrecognised text goes to
     * JpxRuntimeException, and the return of 0 is reached only if that call returns.
     */
    private int comparisonOpcode(String compareOp) {

        if (compareOp.equals(">"))
            return OP_COMPARE_GT;
        else if (compareOp.equals("<"))
            return OP_COMPARE_LT;
        else if (compareOp.equals(">="))
            return OP_COMPARE_GE;
        else if (compareOp.equals("<="))
            return OP_COMPARE_LE;
        else if (compareOp.equals("!="))
            return OP_COMPARE_NE;
        else if (compareOp.equals("=:="))
            return OP_COMPARE_EQ;
        else {
            JpxRuntimeException.throwInternalErrorDetail(Messages.ERROR_CODE_902, compareOp);
            return 0;
        }
    }
}

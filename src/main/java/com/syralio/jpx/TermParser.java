/*
 * Turns Prolog-like clause text into trees of PrologTerm nodes by recursive descent, after
 * tokenize has split the text into names, numbers, quoted strings and operator tokens. parseClause
 * reads a head through parsePredicateGoal and then either a final "." or ":-" followed by a
 * comma-separated goal chain from parseGoalList. Each goal is matched by parseGoal, which tries
 * comparison, "is", predicate call, unification, identity and cut in that order. All methods share
 * the JpxTokenList position: an alternative that fails restores the position it saved, but once a
 * construct is committed, failExpected throws JpxParseException. Predicate names are resolved, or
 * auto-declared, through knowledgeBase, and arguments are checked against the predicate's Java
 * argument classes.
 */
package com.syralio.jpx;

import java.util.ArrayList;

abstract class TermParser implements IConstants {



    /**
     * Expression reading is handed to a new ExpressionParser built on the same knowledge base for
     * every call. Callers carry on from whatever token position it leaves, as parseNamedGoal does
     * when it looks for an operator right after the left operand.
     */
    Term readTerm(JpxTokenList tokens) throws JpxParseException{
        ExpressionParser parser = new ExpressionParser(knowledgeBase);
        return parser.parseExpression(tokens);
    }

    /**
     * Only a name starting with a lowercase ASCII letter matches. It becomes a TYPE_PREDICATE
     * node, and one token is consumed only on success, so a false result leaves the position
     * unchanged.
     */
    boolean parseAtom(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        if (tokens.atEnd()) {
            return false;
        }
        String token = tokens.currentToken();
        if (isAtomName(token)) {
            term.type = PrologTerm.TYPE_PREDICATE;
            term.text = token;
            tokens.advance();
            return true;
        }
        return false;
    }

    /**
     * The order of the alternatives matters. A name followed by "(" must be tried as a structure
     * before parseTerm, which would otherwise take the bare name as an object handle and stop
     * before the parenthesis. An empty "[]" is caught by parseTerm before the bracket-list branch
     * is reached.
     */
    boolean parseArgument(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        if (tokens.atEnd()) {
            return false;
        }
        int index = tokens.getPosition();
        // A leading sign goes to parseTerm first, so that parseNumber can join "-" with the
        // following digits, for example "-", "5" becoming the long -5.
        if ((tokens.currentToken().equals("-") || tokens.currentToken().equals("+"))
                && parseTerm(tokens, term)) {
            return true;
        }
        if (parseStructure(tokens, term)) {
            return true;
        }
        if (parseVariable(tokens, term)) {
            return true;
        }
        if (parseTerm(tokens, term)) {
            return true;
        }
        // After "[" has been consumed with a non-empty element list, a missing "]" or a bad
        // element throws instead of backtracking.
        if (accept(tokens, "[")) {
            ArrayList list = new ArrayList();
            if (parseListTail(tokens, term, list)) {
                if (accept(tokens, "]")) {
                    return true;
                } else {
                    failExpected(tokens, "']'");
                }
            } else {
                failExpected(tokens, listExpectation);
            }
        }
        // Every alternative has failed, so the position saved on entry is restored for the
        // caller's next choice.
        tokens.setPosition(index);
        return false;
    }

    /**
     * Covers the constant forms: a number, a lowercase name taken as an object handle, a quoted
     * string, and the empty list "[]".
     */
    boolean parseTerm(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        if (tokens.atEnd()) {
            return false;
        }
        int index = tokens.getPosition();
        if (parseNumber(tokens, term)) {
            return true;
        }
        // parseNumber may already have moved past a "-" before failing, so the position is
        // restored before the token is examined again.
        tokens.setPosition(index);
        String token = tokens.currentToken();
        if (isAtomName(token)) {
            // Registered object handle
            term.type = PrologTerm.TYPE_OBJECT;
            term.text = null;
            term.objectValue = knowledgeBase.getObjectByHandle(token);
            // When no object is registered under the handle and auto-registration is on, the name
            // is registered as its own value and then falls into the String case below. For
            // example, an unknown token abc becomes TYPE_STRING with text "abc". Without
            // auto-registration an unregistered handle is a parse error.
            if (term.objectValue == null) {
                if (this.knowledgeBase.isAutoRegisterStrings()) {
                    try {
                        knowledgeBase.registerObject(token, token);
                    } catch (JpxException e) {
                    }
                    term.objectValue = token;
                } else {
                    throw new JpxParseException(tokens, Messages.formatMessage(Messages.MSG_UNREGISTERED_HANDLE, token));
                }
            }
            // Boxed strings and the four numeric wrappers are unwrapped into the same shapes a
            // literal gives (TYPE_STRING, TYPE_LONG and TYPE_DOUBLE). Any other object stays
            // TYPE_OBJECT with objectValue set.
            if (term.objectValue instanceof String) {
                term.type = PrologTerm.TYPE_STRING;
                term.text = (String) term.objectValue;
                term.objectValue = null;
            } else if (term.objectValue instanceof Number) {
                if (term.objectValue instanceof Integer) {
                    term.type = PrologTerm.TYPE_LONG;
                    term.longValue = ((Integer) term.objectValue).longValue();
                    term.objectValue = null;
                } else if (term.objectValue instanceof Long) {
                    term.type = PrologTerm.TYPE_LONG;
                    term.longValue = ((Long) term.objectValue).longValue();
                    term.objectValue = null;
                } else if (term.objectValue instanceof Float) {
                    term.type = PrologTerm.TYPE_DOUBLE;
                    term.doubleValue = ((Float) term.objectValue).doubleValue();
                    term.objectValue = null;
                } else if (term.objectValue instanceof Double) {
                    term.type = PrologTerm.TYPE_DOUBLE;
                    term.doubleValue = ((Double) term.objectValue).doubleValue();
                    term.objectValue = null;
                }
            }
            tokens.advance();
            return true;
        }
        // The quotes are stripped. For example, the token 'abc' gives text abc, and the same text
        // is kept in objectValue.
        if (isQuotedString(token)) {
            term.type = PrologTerm.TYPE_STRING;
            term.text = token.substring(1, token.length() - 1);
            term.objectValue = term.text;
            tokens.advance();
            return true;
        }
        index = tokens.getPosition();
        // Both brackets must follow each other. If only "[" matches, the position is reset so that
        // parseArgument can go on to read a bracket list.
        if (accept(tokens, "[") && accept(tokens, "]")) {
            term.type = PrologTerm.TYPE_STRING;
            term.text = "[]";
            return true;
        }
        tokens.setPosition(index);
        return false;
    }

    /**
     * A "-" token is merged with the token after it, so "-", "12" gives "-12". A long is tried
     * before a double: "12" becomes TYPE_LONG, while "1.5" or "2e3" becomes TYPE_DOUBLE. text
     * keeps the source spelling. If parsing fails after the "-" has been consumed, the position
     * stays past it and callers restore it.
     */
    boolean parseNumber(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        if (tokens.atEnd()) {
            return false;
        }
        String token = tokens.currentToken();
        if (token.equals("-")) {
            tokens.advance();
            token = "-" + tokens.currentToken();
        }
        //       
        // Try to parse a number...
        //    
        Long lng = parseLong(token);
        // Long.parseLong rejects values outside the long range, so "9223372036854775808" is not
        // matched here and falls through to become a double.
        if (lng != null) {
            tokens.advance();
            term.type = PrologTerm.TYPE_LONG;
            term.text = token;
            term.longValue = lng.longValue();
            term.objectValue = null;
            return true;
        }
        Double dbl = parseDouble(token);
        if (dbl != null) {
            tokens.advance();
            term.type = PrologTerm.TYPE_DOUBLE;
            term.text = token;
            term.doubleValue = dbl.doubleValue();
            term.objectValue = null;
            return true;
        }
        return false;
    }

    /**
     * A variable is either "_" or a name that starts with an uppercase letter, as checked by
     * isVariableName. It consumes one token on a match.
     */
    boolean parseVariable(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        if (tokens.atEnd()) {
            return false;
        }
        String token = tokens.currentToken();
        if (isVariableName(token)) {
            term.type = PrologTerm.TYPE_VARIABLE;
            term.text = token;
            tokens.advance();
            return true;
        }
        return false;
    }

    /**
     * For name "(" args ")", left holds the functor, right holds the TYPE_LIST argument chain, and
     * argIndex holds the arity. For example, "f(a, X)" gives argIndex 2. Once the name and "("
     * have both matched, a bad argument list or a missing ")" throws.
     */
    boolean parseStructure(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        if (tokens.atEnd()) {
            return false;
        }
        int index = tokens.getPosition();
        term.left = new PrologTerm();
        term.right = new PrologTerm();
        term.type = PrologTerm.TYPE_STRUCTURE;
        ArrayList list = new ArrayList();
        if (parseAtom(tokens, term.left) && accept(tokens, "(")) {
            if (parseArgumentList(tokens, term.right, list)) {
                if (accept(tokens, ")")) {
                    term.argIndex = list.size();
                    // The functor is retyped from TYPE_PREDICATE to TYPE_STRING, because here it
                    // names a data structure and not a goal.
                    term.left.type = PrologTerm.TYPE_STRING;
                    return true;
                }
                failExpected(tokens, "')'");
            }
            failExpected(tokens, this.listExpectation);
        }
        tokens.setPosition(index);
        // A variable functor such as "F(X)" is also accepted. In that case the functor stays
        // TYPE_VARIABLE and argIndex is not assigned.
        if (parseVariable(tokens, term.left) && accept(tokens, "(")
                && parseArgumentList(tokens, term.right, list) && accept(tokens, ")")) {
            return true;
        }
        tokens.setPosition(index);
        return false;
    }
    /**
     * These phrases are passed to failExpected and become the "expected ..." part of syntax error
     * messages.
     */
    static final String variableOrConstantExpectation = "variable or constant";
    static final String listExpectation = "list of elements";
    static final String predicateNameExpectation = "predicate name";

    /**
     * A rule such as "p(X) :- q(X)." gets a TYPE_BODY chain in right. A fact such as "p(a)." gets
     * right set to null. Any other token after the head throws.
     */
    void parseClause(JpxTokenList tokens, PrologTerm clause) throws JpxParseException {
        clause.type = PrologTerm.TYPE_CLAUSE;
        clause.left = new PrologTerm();
        clause.right = new PrologTerm();
        //       
        // First parse the head...
        //    
        parsePredicateGoal(tokens, clause.left);
        if (accept(tokens, ":-")) {
            // clause (not an assertion since ":-" found)...
            parseGoalList(tokens, clause.right);
            if (accept(tokens, ".")) {
                return;
            }
            // The body was read, but no "." ends the clause.
            failExpected(tokens, "'.'");
        } else if (accept(tokens, ".")) {
            // assertion...
            clause.right = null;
            return;
        }
        failExpected(tokens, "'.' or ':-'");
    }

    /**
     * The body is a right-recursive chain: "a, b, c" gives three TYPE_BODY nodes, and the last one
     * has right == null.
     */
    void parseGoalList(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        // The goal node is term.left; term.right either continues the chain or is null.
        term.type = PrologTerm.TYPE_BODY;
        term.left = new PrologTerm();
        term.right = new PrologTerm();
        boolean requireClosingParen = false;
        // "not" is also what the tokenizer produces for "\+". The negated flag is set on the goal
        // node before the goal is parsed, so that parseCallGoal and the unify and identity parsers
        // can read or toggle it. For "not(", the matching ")" becomes mandatory.
        if (accept(tokens, "not")) {
            term.left.negated = true;
            if (accept(tokens, "(")) {
                requireClosingParen = true;
            }
        }
        parseGoal(tokens, term.left);
        if (requireClosingParen && !accept(tokens, ")")) {
            failExpected(tokens, "')'");
        }
        // A comma means that another goal must follow, and it is parsed into right by recursion.
        if (accept(tokens, ",")) {
            //           
            // Parse an additional goal, adding it to the bottom 
            // of a recursively grown list...
            //        
            parseGoalList(tokens, term.right);
        } else {
            term.right = null;
        }
    }

    static final String termExpectation = "object handle, variable, number, string, list, or structure";

    /**
     * Each alternative starts from the same saved position and may overwrite term.left and
     * term.right, so a later one replaces what an earlier one left. An alternative that throws
     * ends the whole choice instead of falling through to the next one. For example, "X = Y" is
     * not a comparison, "is" goal or known call, and so is taken by parseUnifyGoal.
     */
    void parseGoal(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        int index = tokens.getPosition();
        //       
        // Comparison goal, infix or prefix form...
        //    
        if (parseNamedGoal(tokens, term)) {
            return;
        }
        tokens.setPosition(index);
        //
        // Arithmetic evaluation with "is"...
        //
        if (parseIsGoal(tokens, term)) {
            return;
        }
        tokens.setPosition(index);
        //
        // Predicate goal...
        //
        if (parseCallGoal(tokens, term)) {
            return;
        }
        tokens.setPosition(index);
        //       
        // Unification and identity goals...
        //    
        if (parseUnifyGoal(tokens, term)) {
            return;
        }
        tokens.setPosition(index);
        if (parseIdentityGoal(tokens, term)) {
            return;
        }
        tokens.setPosition(index);
        //    
        // Cut...
        //    
        if (accept(tokens, "!")) {
            term.type = PrologTerm.TYPE_CUT;
        } else {
            tokens.setPosition(index);
            failExpected(tokens, "goal");
        }
    }

    /**
     * "=" is not in operators, so a unification is rejected here and reaches parseUnifyGoal.
     */
    private boolean parseNamedGoal(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        int start = tokens.getPosition();
        // Infix form first: Left op Right
        boolean isArithmeticBinaryOperator = true;
        // The infix form is tried first. An exception while reading the left operand, as when the
        // goal starts with an operator as in "<(A, B)", only switches to the prefix attempt. A
        // failure while reading the right operand is not caught.
        try {
            term.left = readTerm(tokens);
        } catch (JpxParseException e) {
            isArithmeticBinaryOperator = false;
        }
        if (isArithmeticBinaryOperator) {
            String operator = tokens.currentToken();
            if (isOperator(operator)) {
                term.type = PrologTerm.TYPE_COMPARE;
                term.text = operator;
                tokens.advance();
                term.right = readTerm(tokens);

                // Every goal parser records label in the same way once the whole goal has matched.
                term.label = tokens.textFrom(start);
                return true;
            }
        }
        // Prefix form: op(Left, Right)
        tokens.setPosition(start);
        String operator = tokens.currentToken();
        // Prefix form op(Left, Right). Once the operator has matched, each missing "(", "," or ")"
        // throws.
        if (isOperator(operator)) {
            term.type = PrologTerm.TYPE_COMPARE;
            term.text = operator;
            tokens.advance();
            if (!accept(tokens, "(")) {
                failExpected(tokens, "(");

            }
            term.left = readTerm(tokens);
            if (!accept(tokens, ",")) {
                failExpected(tokens, ",");

            }
            term.right = readTerm(tokens);
    
            if (!accept(tokens, ")")) {
                failExpected(tokens, ")");

            }
            term.label = tokens.textFrom(start);
            return true;
        }
        // Returns false if this is not a comparison...
        return false;
    }

    /**
     * Two spellings are accepted: "is(N1, Expr)" and "N1 is Expr". The left side may only be a
     * variable or a constant, while the right side is read as a full expression by readTerm.
     */
    private boolean parseIsGoal(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        term.left = new PrologTerm();
        term.right = new PrologTerm();
        int start = tokens.getPosition();
        if (accept(tokens, "is")) {
            term.type = PrologTerm.TYPE_ASSIGN;
            if (!accept(tokens, "(")) {
                failExpected(tokens, "(");
            }
            // The then-branch is empty on purpose, because the parse into term.left is all that is
            // needed. Only the case where neither form matches is handled, by throwing.
            if (parseVariable(tokens, term.left) || parseTerm(tokens, term.left)) {
            } else {
                failExpected(tokens, TermParser.variableOrConstantExpectation);
            }
            if (!accept(tokens, ",")) {
                failExpected(tokens, ",");
            }
            term.right = readTerm(tokens);
            if (!accept(tokens, ")")) {
                failExpected(tokens, ")");
            }
            term.label = tokens.textFrom(start);
            return true;
        }

        // Alternative assignment syntax...
        if (tokens.peekToken().equals("is")) {
            if (parseVariable(tokens, term.left)
                    || parseTerm(tokens, term.left)) {
            } else {
                failExpected(tokens, TermParser.variableOrConstantExpectation);
            }
            tokens.advance();
            term.right = readTerm(tokens);
            term.type = PrologTerm.TYPE_ASSIGN;
            term.label = tokens.textFrom(start);
            return true;
        }
        return false;
    }

    /**
     * The name and its arity select the predicate. For example, "foo(a, X)" resolves foo/2. If the
     * predicate cannot be resolved, false is returned so that parseGoal can still try unification
     * and identity.
     */
    private boolean parseCallGoal(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        term.left = new PrologTerm();
        term.right = new PrologTerm();
        //       
        // A predicate name, optionally followed by its arguments in parens.
        //    
        int start = tokens.getPosition();
        // The negated flag set by parseGoalList picks TYPE_NOT_CALL over TYPE_CALL.
        boolean found = parseAtom(tokens, term.left);
        if (found) {
            ArrayList list = new ArrayList();
            if (term.negated) {
                term.type = PrologTerm.TYPE_NOT_CALL;
            } else {
                term.type = PrologTerm.TYPE_CALL;
            }
            // Once "(" has been consumed, arguments are mandatory: an empty "()" makes
            // parseArgumentList return false and throws.
            if (accept(tokens, "(")) {
                if (!parseArgumentList(tokens, term.right, list)) {
                    failExpected(tokens, this.listExpectation);
                }
                if (!accept(tokens, ")")) {
                    failExpected(tokens, "',' or ')'");
                }
                term.left.argIndex = list.size();
            } else {
                // The predicate has no arguments...
                term.right = null;
                term.left.argIndex = 0;
            }
            found = resolvePredicate(term.left, tokens, start);
            if (found) {
                // A predicate backed by a Java method gets TYPE_CALL_METHOD, which replaces the
                // other two.
                if (term.left.predicate.wrappedMethod != null) {
                    term.type = PrologTerm.TYPE_CALL_METHOD;
                }
                // Argument types are checked against the resolved predicate only after the
                // TYPE_CALL_METHOD decision.
                checkArgumentTypes(term.left.predicate, list, tokens, start);
                term.label = tokens.textFrom(start);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles "A = B", "A \= B", and the prefix form "=(A, B)". "\=" toggles the negated flag
     * rather than setting it, so "not X \= Y" ends up not negated.
     */
    private boolean parseUnifyGoal(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        term.left = new PrologTerm();
        term.right = new PrologTerm();
        int start = tokens.getPosition();
        if (parseArgument(tokens, term.left) && (peekIs(tokens, "=") || peekIs(tokens, "\\="))) {
            if (peekIs(tokens, "\\=")) {
                term.negated = !term.negated;
            }
            tokens.advance();
            if (parseArgument(tokens, term.right)) {
                term.type = PrologTerm.TYPE_UNIFY;
                term.label = tokens.textFrom(start);
                return true;
            }
            // The right side is missing after the operator, so the error is placed back at the
            // start of the goal.
            tokens.setPosition(start);
            failExpected(tokens, termExpectation);
        }
        tokens.setPosition(start);
        String token = tokens.currentToken();
        if (token.equals("=") || token.equals("\\=")) {
            // The operator is still the current token at this point, so peekIs tests the operator
            // itself before advance() consumes it.
            if (peekIs(tokens, "\\=")) {
                term.negated = !term.negated;
            }
            term.type = PrologTerm.TYPE_UNIFY;
            term.text = token;
            tokens.advance();
            if (!accept(tokens, "(")) {
                failExpected(tokens, "(");
            }
            if (!parseArgument(tokens, term.left)) {
                failExpected(tokens, termExpectation);
            }
            if (!accept(tokens, ",")) {
                failExpected(tokens, ",");
            }
            if (!parseArgument(tokens, term.right)) {
                failExpected(tokens, termExpectation);
            }
            if (!accept(tokens, ")")) {
                failExpected(tokens, ")");
            }
            term.label = tokens.textFrom(start);
            return true;
        }
        // return false if this is not a unification goal
        return false;
    }

    /**
     * Mirrors parseUnifyGoal for "==" and "\==", producing TYPE_IDENTITY. "\==" toggles negated in
     * the same way.
     */
    private boolean parseIdentityGoal(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        term.left = new PrologTerm();
        term.right = new PrologTerm();
        int start = tokens.getPosition();
        if (parseArgument(tokens, term.left) && (peekIs(tokens, "==") || peekIs(tokens, "\\=="))) {
            if (peekIs(tokens, "\\==")) {
                term.negated = !term.negated;
            }
            tokens.advance();
            if (parseArgument(tokens, term.right)) {
                term.type = PrologTerm.TYPE_IDENTITY;
                term.label = tokens.textFrom(start);
                return true;
            }
            tokens.setPosition(start);
            failExpected(tokens, termExpectation);
        }
        tokens.setPosition(start);
        String token = tokens.currentToken();
        if (token.equals("==") || token.equals("\\==")) {
            if (peekIs(tokens, "\\==")) {
                term.negated = !term.negated;
            }
            term.type = PrologTerm.TYPE_IDENTITY;
            term.text = token;
            tokens.advance();
            if (!accept(tokens, "(")) {
                failExpected(tokens, "(");
            }
            if (!parseArgument(tokens, term.left)) {
                failExpected(tokens, termExpectation);
            }
            if (!accept(tokens, ",")) {
                failExpected(tokens, ",");
            }
            if (!parseArgument(tokens, term.right)) {
                failExpected(tokens, termExpectation);
            }
            if (!accept(tokens, ")")) {
                failExpected(tokens, ")");
            }
            term.label = tokens.textFrom(start);
            return true;
        }
        // return false if this wasn't identity goal...
        return false;
    }

    /**
     * Parses a clause head: a name with an optional argument list in parentheses. The head must
     * resolve to a predicate, or be auto-declared, otherwise it is a syntax error. Its arguments
     * are type-checked like those of a call.
     */
    void parsePredicateGoal(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        int start = tokens.getPosition();
        term.type = PrologTerm.TYPE_HEAD;
        term.left = new PrologTerm();
        term.right = new PrologTerm();
        if (!parseAtom(tokens, term.left)) {
            tokens.setPosition(start);
            failExpected(tokens, predicateNameExpectation);
        }
        ArrayList list = new ArrayList();
        if (accept(tokens, "(")) {
            if (!parseArgumentList(tokens, term.right, list)) {
                failExpected(tokens, this.listExpectation);
            }
            if (!accept(tokens, ")")) {
                failExpected(tokens, ")");
            }
            term.left.argIndex = list.size();
        } else {
            // A head without parentheses has arity 0 and no argument chain.
            term.right = null;
            term.left.argIndex = 0;
        }
        if (!resolvePredicate(term.left, tokens, start)) {
            failExpected(tokens, predicateNameExpectation);
        }
        checkArgumentTypes(term.left.predicate, list, tokens, start);
    }

    /**
     * The lookup uses both name and arity, so foo/1 and foo/2 are different predicates. text is
     * rewritten to "name/arity", for example "foo/2", before success is known, so it has this form
     * even when false is returned. On failure the position goes back to tokenIndex, the start of
     * the goal.
     */
    private boolean resolvePredicate(PrologTerm term, JpxTokenList tokens, int tokenIndex) throws JpxParseException {
        String predicateName = term.text;
        term.predicate = (Predicate) this.knowledgeBase.getPredicate(predicateName, term.argIndex);
        term.text = predicateName + "/" + term.argIndex;
        if (term.predicate != null) {
            return true;
        }
        // A new predicate is created only when autoDeclarePredicates is set on the knowledge base.
        if (this.knowledgeBase.autoDeclarePredicates) {
            term.predicate = this.knowledgeBase.declarePredicate(predicateName, term.argIndex);
        }
        if (term.predicate != null) {
            return true;
        }
        tokens.setPosition(tokenIndex);
        return false;
    }

    /**
     * Comma-separated, right-recursive list of TYPE_LIST nodes. Each argument is also appended to
     * collectTerms, whose size becomes the arity and whose items are type-checked. After a comma
     * another argument is required.
     */
    boolean parseArgumentList(JpxTokenList tokens, PrologTerm term, ArrayList collectTerms) throws JpxParseException {
        int index = tokens.getPosition();
        term.type = PrologTerm.TYPE_LIST;
        term.left = new PrologTerm();
        term.right = new PrologTerm();
        // If the first argument does not parse, the position is restored and false is returned.
        // This is how an empty "()" reaches the callers' listExpectation error.
        if (parseArgument(tokens, term.left)) {
            collectTerms.add(term.left);
            if (!accept(tokens, ",")) {
                term.right = null;
                return true;
            }
            if (parseArgumentList(tokens, term.right, collectTerms)) {
                return true;
            }
            failExpected(tokens, termExpectation);
        }
        tokens.setPosition(index);
        return false;
    }

    /**
     * Parses the inside of a bracket list. "[a, b]" gives two TYPE_PROLOG_LIST nodes, and the last
     * has right == null. In "[H|T]", the tail T is stored directly in right as an argument, not as
     * another list node. Only one argument may follow "|", and the caller then requires "]".
     */
    boolean parseListTail(JpxTokenList tokens, PrologTerm term, ArrayList collectTerms) throws JpxParseException {
        int index = tokens.getPosition();
        term.type = PrologTerm.TYPE_PROLOG_LIST;
        term.left = new PrologTerm();
        term.right = new PrologTerm();
        if (parseArgument(tokens, term.left)) {
            collectTerms.add(term.left);
            if (accept(tokens, "|")) {
                if (parseArgument(tokens, term.right)) {
                    return true;
                }
                failExpected(tokens, termExpectation);
            } else if (!accept(tokens, ",")) {
                term.right = null;
                return true;
            } else {
                if (parseListTail(tokens, term.right, collectTerms)) {
                    return true;
                }
                failExpected(tokens, termExpectation);
            }
        }
        tokens.setPosition(index);
        return false;
    }

    /**
     * Checks whether text is one of the comparison operators in the operators field.
     */
    private boolean isOperator(String text) {
        if (text.equals("")) {
            return false;
        }
        for (int i = 0; i < operators.length; i++) {
            if (text.equals(operators[i])) {
                return true;
            }
        }
        return false;
    }
    /**
     * These are the comparison tokens after tokenizing. "=<" and "=\=" are rewritten to "<=" and
     * "!=", so those spellings match too.
     */
    String[] operators = {"<", ">", "<=", ">=", "!=", "=:="};

    /**
     * Tests the current token without consuming it, and is false at the end of input.
     */
    boolean peekIs(JpxTokenList tokens, String token) throws JpxParseException {
        if (tokens.atEnd()) {
            return false;
        }
        if (token.equals(tokens.currentToken())) {
            return true;
        }
        return false;
    }

    /**
     * Consumes the token only when it matches. This is what lets callers chain accept calls and
     * fall back to a saved position.
     */
    boolean accept(JpxTokenList tokens, String token) throws JpxParseException {
        if (tokens.atEnd()) {
            return false;
        }
        if (token.equals(tokens.currentToken())) {
            tokens.advance();
            return true;
        }
        return false;
    }

    /**
     * Tries a constant first and then a variable.
     */
    boolean parseSimpleTerm(JpxTokenList tokens, PrologTerm term) throws JpxParseException {
        if (parseTerm(tokens, term)) {
            return true;
        }
        if (parseVariable(tokens, term)) {
            return true;
        }
        return false;
    }

    /**
     * For example, "p(X) :- X >= 10." gives p, (, X, ), :-, X, >=, 10 and ".". Multi-character
     * operators are matched before single characters, and some spellings are normalised so the
     * parser sees one form.
     */
    JpxTokenList tokenize(String text) {
        // The appended space ends a trailing name through the space branch and gives the lookahead
        // a real character.
        text += " ";
        JpxTokenList list = new JpxTokenList();
        // Past the end of the text, the lookahead characters default to a space.
        char ch, nextCh, nextNextCh = ' ';
        String token = "";
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            nextCh = ' ';
            nextNextCh = ' ';
            if (i < text.length() - 1) {
                nextCh = text.charAt(i + 1);
                if (i < text.length() - 2) {
                    nextNextCh = text.charAt(i + 2);
                }
            }
            // A pending name ends where an operator starts, so "X==Y" gives "X", "==" and "Y",
            // and "go:-" gives "go" and ":-".
            if (token.length() > 0 && ((ch == ':' && nextCh == '-') || (ch == '!' && nextCh == '=')
                    || ch == '=' || ch == '<' || ch == '>' || ch == '*' || ch == '/' || ch == '\\')) {
                list.add(token);
                token = "";
            }
            // A quoted string runs up to and including the next quote of the same kind, so "'a b'"
            // is a single token. Any pending name is flushed first.
            if (ch == '\'' || ch == '\"') {
                char quoteChar = ch;
                if (token.length() > 0) {
                    list.add(token);
                }
                token = "" + quoteChar;
                for (i++; i < text.length(); i++) {
                    token += text.charAt(i);
                    if (text.charAt(i) == quoteChar) {
                        break;
                    }
                }
                // Quoted constant...
                list.add(token);
                token = "";
            } else if (token.equals("") && Character.isDigit(ch)) {
                if (token.length() > 0) {
                    list.add(token);
                }
                token = "" + ch;
                for (i++; i < text.length(); i++) {
                    if (Character.isDigit(text.charAt(i))) {
                        token += text.charAt(i);
                    } else {
                        break;
                    }
                }
                // A fraction is taken only when "." is followed by a digit. In "X is 3." the
                // clause-ending "." therefore stays a separate token.
                if (i < text.length() && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
                    token += text.charAt(i);
                    for (i++; i < text.length(); i++) {
                        if (Character.isDigit(text.charAt(i))) {
                            token += text.charAt(i);
                        } else {
                            break;
                        }
                    }
                }
                // An exponent is an 'e' or 'E', an optional sign and digits, as in "1.5e-3".
                if (i < text.length() && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    token += text.charAt(i);
                    i++;
                    if (i < text.length() && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
                        token += text.charAt(i);
                        i++;
                    }
                    for (; i < text.length(); i++) {
                        if (Character.isDigit(text.charAt(i))) {
                            token += text.charAt(i);
                        } else {
                            break;
                        }
                    }
                }
                // The for loop's i++ will step past the character that ended the number, so i is
                // moved back one to let that character be scanned again.
                if (i < text.length()) {
                    i--;
                }
                list.add(token);
                token = "";
            } else if (ch == '\\' && nextCh == '+') {
                i++;
                list.add("not");
                token = "";
            } else if ((ch == '=' && nextCh == '<') || (ch == '<' && nextCh == '=')) {
                i++;
                list.add("<=");
                token = "";
            } else if ((ch == '=' && nextCh == '\\' && nextNextCh == '=') || (ch == '!' && nextCh == '=')) {
                i++;
                if (ch == '=') {
                    i++;
                }
                list.add("!=");
                token = "";
            } else if (ch == '=' && nextCh == ':' && nextNextCh == '=') {
                i += 2;
                list.add("=:=");
                token = "";
            } else if (ch == '\\' && nextCh == '=' && nextNextCh == '=') {
                i += 2;
                list.add("\\==");
                token = "";
            } else if ((ch == ':' && nextCh == '-') || (ch == '>' && nextCh == '=') || (ch == '*' && nextCh == '*') || (ch == '/' && nextCh == '/') || (ch == '=' && nextCh == '=') || (ch == '\\' && nextCh == '=')) {
                i++;
                list.add("" + ch + nextCh);
                token = "";
            } else if (ch == ' ') {
                if (token.length() > 0) {
                    list.add(token);
                }
                token = "";
            } else if (ch == '(' || ch == ')' || ch == '[' || ch == ']' || ch == ',' || ch == '.' || ch == '|' || ch == '=' || ch == '<' || ch == '>' || ch == '%' || ch == '\\' || ch == '+' || ch == '-' || ch == '*' || ch == '/') {
                if (token.length() > 0) {
                    list.add(token);
                }
                token = "";
                // Special character...
                list.add(token + ch);
            } else {
                //
                // Accumulate the characters of a name...
                //
                token += ch;
            }
        }
        // flush the last token...
        if (token.length() > 0) {
            list.add(token);
        }
        return list;
    }

    /**
     * Always throws, so callers do not expect it to return and need no code after the call.
     */
    void failExpected(JpxTokenList tokens, String expectedString) throws JpxParseException {
        throw new JpxParseException(tokens, Messages.formatMessage(Messages.MSG_SYNTAX_EXPECTED, expectedString));
    }

    void failExtraneousText(JpxTokenList tokens) throws JpxParseException {
        throw new JpxParseException(tokens, Messages.MSG_SYNTAX_EXTRANEOUS);
    }

    void failUnexpectedEnd(JpxTokenList tokens) throws JpxParseException {
        throw new JpxParseException(tokens, Messages.MSG_SYNTAX_END_OF_INPUT);
    }

    /**
     * Returns null instead of throwing when the text is not a long, including values outside the
     * long range.
     */
    Long parseLong(String token) {
        Long lng = null;
        try {
            lng = new Long(Long.parseLong(token));
        } catch (NumberFormatException e) {
        }
        return lng;
    }

    /**
     * Returns null when Double.parseDouble rejects the text.
     */
    Double parseDouble(String token) {
        Double dbl = null;
        try {
            dbl = new Double(Double.parseDouble(token));
        } catch (NumberFormatException e) {
        }
        return dbl;
    }

    /**
     * Compares each actual argument with the predicate's declared argument class at the same
     * position. On the first mismatch, the position is reset to the start of the goal and the
     * message names the ordinal, the term, its type and the predicate's name with arity.
     */
    void checkArgumentTypes(Predicate pred, ArrayList actualArgs,
            JpxTokenList tokens, int tokenIndex)
            throws JpxParseException {
        for (int i = 0; i < actualArgs.size(); i++) {
            Class goalArgClass = pred.getArgument(i).argClass;
            PrologTerm term = (PrologTerm) actualArgs.get(i);
            if (!this.isArgumentTypeCompatible(term, goalArgClass)) {
                tokens.setPosition(tokenIndex);
                String actualType = term.typeName();
                String argIndex = Messages.ordinalSuffix(i + 1);
                String goalString = term.toString();
                String goalName = pred.getNameWithArity();
                String message = Messages.formatMessage(Messages.MSG_GOAL_ARGUMENT_TYPE, argIndex, goalString, actualType, goalName);
                throw new JpxParseException(tokens, message);
            }
        }
    }

    /**
     * Check the actual type of the goal (just parsed) and check
     * whether or not it will fit into a Java primitive or class
     * method argument with the given type.
     */
    boolean isArgumentTypeCompatible(PrologTerm term, Class goalArgClass) {
        // An Object parameter accepts every term kind, including structures and lists.
        if (goalArgClass == Object.class) {
            return true;
        }
        // Unification variables can be anything...
        if (term.type == PrologTerm.TYPE_VARIABLE) {
            return true;
        }
        // Any number fits any of the four numeric classes. For example, the literal 2.5 passes for
        // an int parameter. Object handles holding an Integer or Double reach this branch as well,
        // because parseTerm unwraps them into TYPE_LONG or TYPE_DOUBLE.
        if (term.type == PrologTerm.TYPE_DOUBLE || term.type == PrologTerm.TYPE_LONG) {
            return isNumericClassCompatible(goalArgClass);
        }
        if (term.type == PrologTerm.TYPE_OBJECT) {
            // isInstance is always false for a primitive class such as int.class, so a handle
            // object that was not unwrapped never fits a primitive parameter.
            if (goalArgClass.isInstance(term.objectValue)) {
                return true;
            }
        } else if (term.type == PrologTerm.TYPE_STRING) {
            // A string fits only a class of which a String is an instance, such as String or
            // CharSequence.
            if (goalArgClass.isInstance(term.text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only Double, Float, Long and Integer, in boxed or primitive form, are accepted. Short, Byte
     * and other Number types give false.
     */
    boolean isNumericClassCompatible(Class goalArgClass) {
        if (goalArgClass == Double.class
                || goalArgClass == double.class) {
            return true;
        }
        if (goalArgClass == Float.class
                || goalArgClass == float.class) {
            return true;
        }
        if (goalArgClass == Long.class
                || goalArgClass == long.class) {
            return true;
        }
        if (goalArgClass == Integer.class
                || goalArgClass == int.class) {
            return true;
        }
        return false;
    }

    /**
     * For example, "X1" and "_" are variables, but "_X" is not, because it starts with '_' without
     * being exactly "_".
     */
    static boolean isVariableName(String name) {
        if (name.equals("_")) {
            return true;
        }
        char ch = name.charAt(0);
        if (ch >= 'A' && ch <= 'Z') {
            for (int i = 1; i < name.length(); i++) {
                ch = name.charAt(i);
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_') {
                    continue;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * A lowercase ASCII letter followed by ASCII letters, digits or '_'. For example, "fooBar"
     * matches and "Foo" does not.
     */
    static boolean isAtomName(String name) {
        char ch = name.charAt(0);
        if (ch >= 'a' && ch <= 'z') {
            for (int i = 1; i < name.length(); i++) {
                ch = name.charAt(i);
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_') {
                    continue;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The token must start and end with the same quote character, which is how tokenize emits
     * quoted constants.
     */
    static boolean isQuotedString(String name) {
        char startQuote = name.charAt(0);
        if (startQuote == '\'' && name.charAt(name.length() - 1) == '\'') {
            return true;
        }
        if (startQuote == '\"' && name.charAt(name.length() - 1) == '\"') {
            return true;
        }
        return false;
    }
    PrologEngine engine;
    /**
     * Supplies object handles, predicate lookup and declaration, and the auto-registration and
     * auto-declaration flags consulted during parsing.
     */
    KnowledgeBaseImpl knowledgeBase;
    char registerPrefix;

    /**
     * engine is taken from the knowledge base's own engine field.
     */
    TermParser(KnowledgeBaseImpl knowledgeBase) {
        this.knowledgeBase = knowledgeBase;
        this.engine = knowledgeBase.engine;
    }
}

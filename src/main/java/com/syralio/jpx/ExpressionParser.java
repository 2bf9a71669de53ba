/*
 * Parses arithmetic expression tokens into a tree of Term nodes by recursive descent, one method
 * per precedence level. Control runs from parseExpression down through additive, multiplicative,
 * power and unary levels to parsePrimary, which parses a parenthesised expression by starting
 * again at parseExpression. The two fixed tables built once at class load decide which tokens are
 * unary functions and which are binary operators at each level. Object handles are resolved to
 * numbers through the knowledge base passed to the constructor.
 */
package com.syralio.jpx;

import java.util.HashSet;

class ExpressionParser
  extends TermParser
  implements WamInstructions
{
  /**
   * Names accepted before '(' in parsePrimary; each becomes a TYPE_PREFIX term with a single
   * operand.
   */
  private static HashSet unaryFunctions;
  /**
   * Indexed by the three level constants below; nextIsOperator tests the current token against one
   * set.
   */
  private static HashSet[] operatorSets;
  private static int ADDITIVE_LEVEL = 0;
  private static int MULTIPLICATIVE_LEVEL = 1;
  private static int POWER_LEVEL = 2;

  static
  {
    unaryFunctions = new HashSet();
    unaryFunctions.add("abs");
    unaryFunctions.add("acos");
    unaryFunctions.add("asin");
    unaryFunctions.add("atan");
    unaryFunctions.add("ceil");
    unaryFunctions.add("ceiling");
    unaryFunctions.add("cos");
    unaryFunctions.add("exp");
    unaryFunctions.add("to_float");
    unaryFunctions.add("float_fractional_part");
    unaryFunctions.add("float_integer_part");
    unaryFunctions.add("floor");
    unaryFunctions.add("log");
    unaryFunctions.add("round");
    unaryFunctions.add("sign");
    unaryFunctions.add("sin");
    unaryFunctions.add("sqrt");
    unaryFunctions.add("tan");
    unaryFunctions.add("truncate");
  
    // Sizes 2, 6 and 1 match the number of operators added to each level.
    operatorSets = new HashSet[3];
    operatorSets[ADDITIVE_LEVEL] = new HashSet(2);
    operatorSets[ADDITIVE_LEVEL].add("+");
    operatorSets[ADDITIVE_LEVEL].add("-");
    operatorSets[MULTIPLICATIVE_LEVEL] = new HashSet(6);
    operatorSets[MULTIPLICATIVE_LEVEL].add("*");
    operatorSets[MULTIPLICATIVE_LEVEL].add("/");
    operatorSets[MULTIPLICATIVE_LEVEL].add("//");
    operatorSets[MULTIPLICATIVE_LEVEL].add("%");
    operatorSets[MULTIPLICATIVE_LEVEL].add("mod");
    operatorSets[MULTIPLICATIVE_LEVEL].add("rem");
    operatorSets[POWER_LEVEL] = new HashSet(1);
    operatorSets[POWER_LEVEL].add("**");
  }

  ExpressionParser(KnowledgeBaseImpl knowledgeBase)
  {
    super(knowledgeBase);
  }
    
  Term parseExpression(JpxTokenList tokens) throws JpxParseException
  {
    return parseAdditive(tokens, null);
  }

  /**
   * Builds left-associative chains: each operator node is created with only its left side, and the
   * recursive call fills its right side. For "a - b - c" the first node is -(a, ?), the call sets
   * its right to b, then wraps it as -(-(a, b), ?) and sets c, returning ((a - b) - c).
   */
  private Term parseAdditive(JpxTokenList tokens, Term left)
    throws JpxParseException
  {
    // The operand is parsed at the next tighter level, so "a + b * c" keeps b * c together as the
    // right side of '+'.
    Term expression = parseMultiplicative(tokens, null);
    if (left == null)
      left = expression;
    else
      left.right = expression;
    if (nextIsOperator(tokens, ADDITIVE_LEVEL))
    {
      Term operator = new Term(Term.TYPE_COMPOUND, tokens.currentToken(), left, null);
      tokens.advance();
      // The node just created becomes 'left' for the call, which is how its right side gets
      // filled.
      return parseAdditive(tokens, operator);
    }
    
    return left;
  }
  
  /**
   * Same chaining as parseAdditive for '*', '/', '//', '%', 'mod' and 'rem', giving left
   * associativity, so "8 / 4 / 2" is ((8 / 4) / 2).
   */
  private Term parseMultiplicative(JpxTokenList tokens, Term left)
    throws JpxParseException
  {
    Term expression = parsePower(tokens);
    if (left == null)
      left = expression;
    else
      left.right = expression;
    if (nextIsOperator(tokens, MULTIPLICATIVE_LEVEL))
    {
      Term operator = new Term(Term.TYPE_COMPOUND, tokens.currentToken(), left, null);
      tokens.advance();
      return parseMultiplicative(tokens, operator);
    }
    
    return left;
  }
  
  /**
   * Recursing on the right side makes '**' right-associative: "2 ** 3 ** 2" parses as 2 ** (3 **
   * 2).
   */
  private Term parsePower(JpxTokenList tokens)
    throws JpxParseException
  {
    // The base comes from parseUnary, so a leading minus binds tighter than '**': "-2 ** 2" parses
    // as (-2) ** 2.
    Term left = parseUnary(tokens);
    if (nextIsOperator(tokens, POWER_LEVEL))
    {
      String name = tokens.currentToken();
      tokens.advance();
      Term right = parsePower(tokens);
      return new Term(Term.TYPE_COMPOUND, name, left, right);
    }
    
    return left;
  }

  /**
   * Nested minus signs recurse, so "- - x" yields a negation of a negation.
   */
  private Term parseUnary(JpxTokenList tokens)
    throws JpxParseException
  {
    if (acceptToken(tokens, "-"))
    {
      Term operand = parseUnary(tokens);
      return new Term(Term.TYPE_NEGATION, "_", operand, null);
    }

    return parsePrimary(tokens);
  }
  
  /**
   * Alternatives are tried in order: parenthesised expression, integer literal, floating literal,
   * unary function call, variable, then object handle. Integer parsing comes first so "3" becomes
   * a long term rather than a double.
   */
  private Term parsePrimary(JpxTokenList tokens)
    throws JpxParseException
  {
    if (acceptToken(tokens, "("))
    {
      Term expression = parseExpression(tokens);
      if (!acceptToken(tokens, ")"))
        failExpected(tokens, "')' or arithmetic operator");

      return expression;
    }

    String token = tokens.currentToken();
    Long lngVal = parseLong(token);
    if (lngVal != null)
    {
      tokens.advance();
      return new Term(lngVal.longValue());
    }

    Double dblVal = parseDouble(token);
    if (dblVal != null)
    {
      tokens.advance();
      return new Term(dblVal.doubleValue());
    }

    if (isUnaryFunction(token))
    {
      tokens.advance();
      if (!acceptToken(tokens, "("))
        failExpected(tokens, "'('");

      Term expression = parseExpression(tokens);
      if (!acceptToken(tokens, ")"))
        failExpected(tokens, "')'");

      return new Term(Term.TYPE_PREFIX, token, expression, null);
    }

    if (isVariableName(token))
    {
      tokens.advance();
      return new Term(token);
    }

    // A handle must already be registered and bound to an Integer, Long, Float or Double; the
    // first two become long terms, the last two double terms, and any other value type or no value
    // at all raises MSG_HANDLE_NOT_NUMBER.
    if (isAtomName(token))
    {
      Object value = knowledgeBase.getObjectByHandle(token);
      if (value == null)
        throw new JpxParseException(tokens,
                                    Messages.formatMessage(Messages.MSG_HANDLE_NOT_NUMBER,
                                                           token));
      if (value instanceof Integer)
      { 
        long lngVal2 = ((Integer) value).longValue();
        tokens.advance();
        return new Term(lngVal2);
      }
        
      if (value instanceof Long)
      {
        long lngVal2 = ((Long) value).longValue();
        tokens.advance();
        return new Term(lngVal2);
      }
        
      if (value instanceof Float)
      {
        double dblVal2 = ((Float) value).doubleValue();
        tokens.advance();
        return new Term(dblVal2);
      }
        
      if (value instanceof Double)
      {
        double dblVal2 = ((Double) value).doubleValue();
        tokens.advance();
        return new Term(dblVal2);
      }
        
      throw new JpxParseException(tokens,
                                  Messages.formatMessage(Messages.MSG_HANDLE_NOT_NUMBER,
                                                         token,
                                                         value.getClass().getName()));

    }
    
    failExpected(tokens, "'(', '-', number, variable, or object handle");
    return null;
  }

  private boolean isUnaryFunction(String name)
  {
    return unaryFunctions.contains(name);
  }
  
  /**
   * Checking atEnd first keeps currentToken from being read once the tokens run out; at the end no
   * operator is found and the chain stops.
   */
  private boolean nextIsOperator(JpxTokenList tokens, int level)
    throws JpxParseException
  {
    if (tokens.atEnd())
      return false;
    
    String name = tokens.currentToken();
    return operatorSets[level].contains(name);
  }
  
  private boolean acceptToken(JpxTokenList tokens, String name)
    throws JpxParseException
  {
    if (accept(tokens, name))
      return true;

    return false;
  }
}

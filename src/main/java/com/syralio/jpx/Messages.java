/*
 * Holds the error codes and message patterns used across the package, plus helpers that fill a
 * pattern's placeholders and turn numbers into English ordinals. Each {n} in a pattern is replaced
 * by the n-th argument given to formatMessage, counting from zero.
 */
package com.syralio.jpx;

import java.text.MessageFormat;

class Messages
{
  /**
   * Passed with detail text to the internal-error path, as the constructor of KnowledgeBaseImpl
   * does with 902.
   */
  static final int ERROR_CODE_901 = 901;
  static final int ERROR_CODE_902 = 902;
  static final int ERROR_CODE_903 = 903;

  static final String MSG_UNREGISTERED_HANDLE =
    "Invalid clause or query; [{0}] is not a registered object handle";
  static final String MSG_HANDLE_NOT_NUMBER =
    "Invalid expression; object handle [{0}] is not assigned to a number";
  static final String MSG_VARIABLE_NOT_NUMBER =
    "Invalid expression; variable [{0}] is not a number";
  /**
   * {0} takes an ordinal from ordinalSuffix, such as "2nd", followed by the value, its class name
   * and the predicate's name with arity.
   */
  static final String MSG_FACT_ARGUMENT_TYPE =
    "Invalid fact; {0} argument [{1}] has wrong type [{2}]" +
    " for predicate [{3}]";
  static final String MSG_FACT_ARGUMENT_COUNT =
    "Failed to add fact for predicate [{0}]; wrong number of arguments";
  static final String MSG_GOAL_ARGUMENT_TYPE =
    "Invalid goal; {0} argument [{1}] has wrong type [{2}]" +
    " for predicate [{3}]";
  static final String MSG_INVALID_OBJECT_HANDLE =
    "Failed to register object [{0}]; invalid object handle [{1}]";
  static final String MSG_WRAPPED_METHOD_TARGET_TYPE =
    "Cannot invoke wrapped method [{0}]; target object [{1}]" +
    " has wrong type [{2}]";
  static final String MSG_UNBOUND_VARIABLE_CALL =
    "Cannot invoke wrapped method [{0}] of unbound variable [{1}]";
  static final String MSG_METHOD_PREDICATE_FAILED =
    "Failed to add predicate for method [{0}] of class [{1}]; {2}";
  static final String MSG_HANDLE_ALREADY_ASSIGNED =
    "Handle [{0}] is already assigned to object [{1}]";
  static final String MSG_WRAPPED_ARGUMENT_TYPE =
    "Illegal call to wrapped method [{0}]; {1}" +
    " argument [{2}] has wrong type [{3}]";
  static final String MSG_PREDICATE_CALL =
    "Illegal call to predicate [{0}]; {1}";
  static final String MSG_NULL_ARGUMENT =
    "Illegal call to predicate [{0}]; {1} argument is null";
  static final String MSG_INTERNAL_ERROR =
    "JPX internal error {0}; {1}";
  static final String MSG_OBJECT_ALREADY_REGISTERED =
    "Object [{0}] is already registered with handle [{1}]";
  static final String MSG_PREDICATE_EXISTS =
    "Predicate [{0}] already exists";

  
  static final String MSG_SYNTAX_EXPECTED =
    "Syntax error; expected {0}";
  static final String MSG_SYNTAX_EXTRANEOUS =
    "Syntax error; extraneous text";
  static final String MSG_SYNTAX_END_OF_INPUT =
    "Syntax error; unexpected end of input";
  
  /**
   * Each overload wraps its strings in an array for MessageFormat.format; arguments beyond the
   * pattern's highest placeholder are not shown.
   */
  static String formatMessage(String pattern, String arg)
  {
    return MessageFormat.format(pattern, new String[] {arg});
  }
  
  static String formatMessage(String pattern, String arg1, String arg2)
  {
    return MessageFormat.format(pattern, new String[] {arg1, arg2});
  }
  
  static String formatMessage(String pattern, String arg1, String arg2,
                              String arg3)
  {
    return MessageFormat.format(pattern, new String[] {arg1, arg2, arg3});
  }
  
  static String formatMessage(String pattern, String arg1, String arg2,
                              String arg3, String arg4)
  {
    return MessageFormat.format(pattern,
                                new String[] {arg1, arg2, arg3, arg4});
  }
  
  static String formatMessage(String pattern, String arg1, String arg2,
                              String arg3, String arg4, String arg5)
  {
    return MessageFormat.format(pattern,
                                new String[] {arg1, arg2, arg3, arg4, arg5});
  }
  
  /**
   * Takes 1-based positions. Examples: 1 gives "1st", 22 gives "22nd", 13 gives "13th" because of
   * the 11-to-13 check, and 112 gives "112th" since its last two digits are 12.
   */
  static String ordinalSuffix(int number)
  {
    // 11th, 12th and 13th take "th" despite their last digit
    int lastTwo = number % 100;
    if (lastTwo >= 11 && lastTwo <= 13)
      return number + "th";

    switch (number % 10)
    {
    case 1:
      return number + "st";
    case 2:
      return number + "nd";
    case 3:
      return number + "rd";
    default:
      return number + "th";
    }
  }
}

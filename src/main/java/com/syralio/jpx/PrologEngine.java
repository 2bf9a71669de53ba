package com.syralio.jpx;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This is the inference engine for JPX, a register machine in the manner of the
 * WAM (Warren Abstract Machine). All binding is done by reference. Variables are
 * either bound or unbound. When unbound they point to themselves. When they are
 * bound they refer to the root of a dereferencing chain.
 */

class PrologEngine implements IConstants, WamInstructions
{
   /**
    * The context in which this engine was created.
    */
   KnowledgeBaseImpl context;
   /**
    * This provides an access to java objects and method invocation via reflection
    */
   JpxMethodInvoker invoker;
   /**
    * Halt flag; set when the trace item processor ends the search, cleared by initialize.
    */
   boolean halted;
   /**
    * Set when a choice point goal event is traced, cleared when a plain goal
    * event is traced.
    */
   boolean retrying;
   /**
    * The current call depth of the engine.
    */
   int callDepth;
   /**
    * A user defined limit to the depth of the engine. If positive it will cause
    * the engine to stop after going the specified number of levels deep.
    */
   int maxDepth;
   /**
    * The query session that owns the engine.
    */
   QuerySolutionSet session;
   /**
    * The trace formatter for the current session.
    */
   JpxTraceItemProcessor traceItemProcessor;
   /**
    * The entry representing the last CALL event.
    */
   private TraceEntry callEvent = null;
   /**
    * The entry representing the last GOAL event.
    */
   private TraceEntry goalEvent = null;
   /**
    * The entry representing the last method invocation event.
    */
   private TraceEntry invokeEvent = null;
   /**
    * The entry representing the current QUERY event.
    */
   private TraceEntry queryEvent = null;
   /**
    * An invokable method belonging to the trace formatter interface.
    */
   Method processorMethod;
   /**
    * The pool of compiled predicates that the current KB is attached to;
    */
   Engine program;
   /*
    * Cells bound since the last choice point, unbound on backtracking.
    */
   private Trail trail;
   /**
    * Set when any failure occurs.
    */
   private boolean failed;
   /**
    * The current number of completed answers.
    */
   private int answerCount = 0;
   /**
    * List of registers that are to be written to the output.
    */
   private ArrayList outputCells = new ArrayList(100);
   /**
    * Program variables in the current query.
    */
   private ArrayList queryCells = new ArrayList(100);
   /**
    * The code at which the interpreter is currently executing.
    */
   private CompiledCode currentCode = null;
   /**
    * The instruction index (pc) in the current code at which the interpreter
    * is currently executing.
    */
   private int pc = 0;
   /**
    * Points to the code context to be re-entered after the current one
    * completes successfully.
    */
   private CompiledCode continuationCode = null;
   /**
    * Index of the instruction to be re-entered after the current one completes successfully.
    */
   private int continuationPc = 0;
   /**
    * Current choice point frame
    */
   private Frame frame = null;
   /**
    * Current cut frame
    */
   private Frame lastFrame = null;
   /**
    * Current local environment
    */
   private Environment environment = null;
   /**
    * Function argument A cells.
    */
   private ArrayList aCells;

   /**
    * Creates a new engine and attaches with the specified context.
    * @param context Context to which this engine will be atached.
    */

   PrologEngine(KnowledgeBaseImpl context)
   {
      this.context = context;
      this.program = context.predicateStore;
      invoker = new JpxMethodInvoker();
      halted = false;
      initialize();
   }

   void setProgram(Engine program)
   {
      this.program = program;
   }

   /**
    * Sets the engine to a start-up state.
    */

   void initialize()
   {
      callDepth = 0;
      halted = false;
      // A0 always exists, so a call that reads A0 finds a cell even before any register is
      // written.
      aCells = new ArrayList();
      aCells.add(new Term());
      // The root environment has no continuation code and a return pc of -1.
      environment = new Environment(null, -1, null);
      continuationCode = null;
      continuationPc = -1;
      trail = new Trail(this);
      queryCells = new ArrayList();
      outputCells.clear();
      frame = null;
      lastFrame = null;
   }

   /**
    * Clears the object values referenced by unbound argument registers.
    */

   private void clearAnswerBindings()
   {
      // A Java result is stored in objectValue of an unbound cell, and it would survive unbinding.
      // It is cleared here before backtracking, so the next answer does not report the previous
      // one's object.
      for (int i = 0; i < aCells.size(); i++)
      {
         Term cell = getCell("A" + i);
         if (cell.kind == 1)
            cell.ref.objectValue = null;
      }
   }

   JpxTraceItemProcessor getTraceItemProcessor()
   {
      if (traceItemProcessor == null)
         setTraceItemProcessor((JpxTraceItemProcessor) null);
      return traceItemProcessor;
   }

   public void print(String s)
   {
      System.out.print(s);
   }

   public void println(String s)
   {
      System.out.println(s);
   }

   /**
    * Returns the register (Term object) for the given label/number, creating
    * registers as needed.
    */

   Term getCell(String index)
   {
      if (index == null)
         return null;
      Term rval = null;
      ArrayList registers;
      // The first character selects the register bank, and the digits that follow give the index.
      // Y registers belong to the current environment, so the same label names different cells
      // after allocate or deallocate.
      switch (index.charAt(0))
      {
      case 'A':
         registers = aCells;
         break;
      case 'Y':
         registers = environment.cells;
         break;
      case 'Q':
         registers = queryCells;
         break;
      default:
         return null;
      }
      int lim = index.length();
      int i = 0;
      int indexNum = 0;
      // The digits are not checked. "A12" gives index 12, and the label "A" alone gives index 0.
      while (++i < lim)
         indexNum = indexNum * 10 + (index.charAt(i) - '0');
      int oldSize = registers.size();
      // The bank is grown with fresh unbound cells up to the index. For "A12" on an empty bank, 13
      // cells are added.
      while (oldSize++ < indexNum + 1)
         registers.add(new Term());
      rval = (Term) registers.get(indexNum);
      return rval;
   }

   /**
    * Inserts a bindable term that will be written to the session output.
    * @param index The term index.
    * @param name The name of the term.
    */

   private void recordOutputVar(String index, String name)
   {
      // The anonymous variable "_" is not reported. pc advances either way.
      if (!name.equals("_"))
      {
         Term cell = getCell(index);
         cell.name = name;
         outputCells.add(cell);
      }
      pc++;
   }

   /**
    * Maps the comparison instruction to a comparison code and compares its two arguments.
    * @param bop Instruction that specifies the comparison operation.
    */

   private void arithCompare(Instruction bop)
   {
      // The opcode-to-code pairs match the operators traced in run: '>' maps to 4, '=\=' to 5,
      // '<=' to 2, '>=' to 3, '<' to 1, and '=:=' to 6.
      int comparison = 0;
      switch (bop.opcode)
      {
      case OP_COMPARE_GT:
         comparison = 4;
         break;
      case OP_COMPARE_NE:
         comparison = 5;
         break;
      case OP_COMPARE_LE:
         comparison = 2;
         break;
      case OP_COMPARE_GE:
         comparison = 3;
         break;
      case OP_COMPARE_LT:
         comparison = 1;
         break;
      case OP_COMPARE_EQ:
         comparison = 6;
         break;
      }
      compareNumbers(bop.negated, bop.arg1, bop.arg2, comparison);
   }

   /**
    * Applies the specified numerical comparison to the two specified arguments.
    * @param negated If true, the result of the comparison is negated.
    * @param arg1 The first argument.
    * @param arg2 The second argument.
    * @param compOp Specifies the operation between the arguments
    * (1 &lt;, 2 &lt;=, 3 &gt;=, 4 &gt;, 5 !=, 6 ==).
    */

   private void compareNumbers(boolean negated, String arg1, String arg2, int compOp)
   {
      Term compTerm1 = getCell(arg1).deref();
      Term compTerm2 = getCell(arg2).deref();
      int res = 0;
      // If an operand is not a number, res stays 0. The comparison then fails, or succeeds when
      // negated.
      if ((compTerm1.kind == 3 || compTerm1.kind == 4)
         && (compTerm2.kind == 3 || compTerm2.kind == 4))
      {
         double f1 = compTerm1.kind == 3 ? (double) compTerm1.intValue : compTerm1.floatValue;
         double f2 = compTerm2.kind == 3 ? (double) compTerm2.intValue : compTerm2.floatValue;
         switch (compOp)
         {
         case 4:
            res = f1 > f2 ? 1 : 0;
            break;
         case 5:
            res = f1 != f2 ? 1 : 0;
            break;
         case 2:
            res = f1 <= f2 ? 1 : 0;
            break;
         case 3:
            res = f1 >= f2 ? 1 : 0;
            break;
         case 1:
            res = f1 < f2 ? 1 : 0;
            break;
         case 6:
            res = f1 == f2 ? 1 : 0;
            break;
         }
      }
      if (negated)
         res = res == 0 ? 1 : 0;
      if (res != 0)
      {
         if (program.tracing)
            traceExit();
         pc++;
      }
      else
         fail();
   }

   /**
    * Evaluates the two given arguments against the specified binary numerical operation.
    * @param result The cell reference where the result will be placed.
    * @param operation The arithmetic operation to apply.
    * @param arg1 The first argument.
    * @param arg2 The second argument.
    */

   private void evaluateArithmetic(String result, String operation, String arg1, String arg2)
   {
      Term op1 = getCell(arg1);
      op1 = op1.deref();
      if (op1.kind != 3 && op1.kind != 4)
         throw new JpxRuntimeException(Messages.formatMessage(Messages.MSG_VARIABLE_NOT_NUMBER, op1.name));
      Term op2 = getCell(arg2);
      op2 = op2.deref();
      if (op2.kind != 3 && op2.kind != 4)
         throw new JpxRuntimeException(Messages.formatMessage(Messages.MSG_VARIABLE_NOT_NUMBER, op2.name));
      Term result2 = getCell(result);
      result2 = result2.deref();
      // The result cell must dereference to an unbound cell, otherwise the goal fails. A
      // non-numeric operand throws instead.
      if (result2.kind != 1)
      {
         fail();
         return;
      }
      // Integer operands give an integer result, except "/" and "**", which always give a float: 7
      // // 2 is 3, 7 / 2 is 3.5, and 2 ** 3 is 8.0.
      if (op1.kind == 3 && op2.kind == 3)
         applyArithmeticOp(operation, op1, op2, result2);
      else
         applyFloatArithmetic(operation, op1, op2, result2);
   }

   private void applyArithmeticOp(String op, Term op1, Term op2, Term result)
   {
      result.kind = 3;
      // Integer "//" and "%" with a zero divisor throw ArithmeticException. Integer overflow wraps
      // silently.
      if (op.equals("+"))
         result.intValue = op1.intValue + op2.intValue;
      else if (op.equals("-"))
         result.intValue = op1.intValue - op2.intValue;
      else if (op.equals("*"))
         result.intValue = op1.intValue * op2.intValue;
      else if (op.equals("//"))
         result.intValue = op1.intValue / op2.intValue;
      else if (op.equals("/"))
      {
         result.kind = 4;
         result.floatValue = (double) op1.intValue / op2.intValue;
      }
      else if (op.equals("%") || op.equals("mod") || op.equals("rem"))
         result.intValue = op1.intValue % op2.intValue;
      else if (op.equals("**"))
      {
         result.kind = 4;
         result.floatValue = Math.pow(op1.intValue, op2.intValue);
      }
      trail.push(result);
      pc++;
   }

   private void applyFloatArithmetic(String op, Term op1, Term op2, Term result)
   {
      result.kind = 4;
      double f1, f2;
      if (op1.kind == 3)
         f1 = (double) op1.intValue;
      else
         f1 = op1.floatValue;
      if (op2.kind == 3)
         f2 = (double) op2.intValue;
      else
         f2 = op2.floatValue;
      result.kind = 4;
      if (op.equals("+"))
         result.floatValue = f1 + f2;
      else if (op.equals("-"))
         result.floatValue = f1 - f2;
      else if (op.equals("*"))
         result.floatValue = f1 * f2;
      else if (op.equals("//"))
      {
         // With a float operand, "//" still gives an integer by truncating the quotient: 7.5 // 2
         // is 3.
         result.kind = 3;
         result.intValue = (long) (f1 / f2);
      }
      else if (op.equals("/"))
         result.floatValue = f1 / f2;
      else if (op.equals("%") || op.equals("mod") || op.equals("rem"))
         result.floatValue = f1 % f2;
      else if (op.equals("**"))
         result.floatValue = Math.pow(f1, f2);
      trail.push(result);
      pc++;
   }

   /**
    * Applies the specified function to the argument and binds the unbound result cell.
    * @param result The cell that receives the function result.
    * @param operation The function to apply.
    * @param arg1 The argument.
    */

   private void evaluateFunction(String result, String operation, String arg1)
   {
      Term op1 = getCell(arg1);
      op1 = op1.deref();
      // A non-numeric argument fails here, while evaluateArithmetic throws in the same case.
      if (op1.kind != 3 && op1.kind != 4)
      {
         fail();
         return;
      }
      Term result2 = getCell(result);
      result2 = result2.deref();
      if (result2.kind != 1)
      {
         fail();
         return;
      }
      if (op1.kind == 3)
         applyIntFunction(operation, op1, result2);
      else
         applyFloatFunction(operation, op1, result2);
   }

   private void applyIntFunction(String op, Term op1, Term result)
   {
      result.kind = 3;
      long ival = op1.intValue;
      double dval = (double) ival;
      if (op.equals("abs"))
         result.intValue = Math.abs(ival);
      else if (op.equals("acos"))
      {
         result.kind = 4;
         result.floatValue = Math.acos(dval);
      }
      else if (op.equals("asin"))
      {
         result.kind = 4;
         result.floatValue = Math.asin(dval);
      }
      else if (op.equals("atan"))
      {
         result.kind = 4;
         result.floatValue = Math.atan(dval);
      }
      else if (op.equals("ceiling") || op.equals("ceil"))
      {
         result.intValue = ival;
      }
      else if (op.equals("cos"))
      {
         result.kind = 4;
         result.floatValue = Math.cos(dval);
      }
      else if (op.equals("exp"))
      {
         result.kind = 4;
         result.floatValue = Math.exp(dval);
      }
      else if (op.equals("to_float"))
      {
         result.kind = 4;
         result.floatValue = dval;
      }
      else if (op.equals("float_fractional_part"))
      {
         result.kind = 4;
         result.floatValue = dval - ival;
      }
      else if (op.equals("float_integer_part"))
         result.intValue = ival;
      else if (op.equals("floor"))
         result.intValue = ival;
      else if (op.equals("log"))
      {
         result.kind = 4;
         result.floatValue = Math.log(dval);
      }
      else if (op.equals("round"))
         result.intValue = ival;
      else if (op.equals("sign"))
      {
         if (ival == 0)
            result.intValue = 0;
         else if (ival < 0)
            result.intValue = -1;
         else
            result.intValue = 1;
      }
      else if (op.equals("sin"))
      {
         result.kind = 4;
         result.floatValue = Math.sin(dval);
      }
      else if (op.equals("sqrt"))
      {
         result.kind = 4;
         result.floatValue = Math.sqrt(dval);
      }
      else if (op.equals("tan"))
      {
         result.kind = 4;
         result.floatValue = Math.tan(dval);
      }
      else if (op.equals("truncate"))
         result.intValue = ival;
      trail.push(result);
      pc++;
   }

   private void applyFloatFunction(String op, Term op1, Term result)
   {
      result.kind = 4;
      double fval = op1.floatValue;
      long ival = (long) fval;
      if (op.equals("abs"))
         result.floatValue = Math.abs(fval);
      else if (op.equals("acos"))
         result.floatValue = Math.acos(fval);
      else if (op.equals("asin"))
         result.floatValue = Math.asin(fval);
      else if (op.equals("atan"))
         result.floatValue = Math.atan(fval);
      else if (op.equals("ceiling") || op.equals("ceil"))
      {
         result.kind = 3;
         result.intValue = (long) Math.ceil(fval);
      }
      else if (op.equals("cos"))
         result.floatValue = Math.cos(fval);
      else if (op.equals("exp"))
         result.floatValue = Math.exp(fval);
      else if (op.equals("to_float"))
         result.floatValue = fval;
      else if (op.equals("float_fractional_part"))
         result.floatValue = fval - ival;
      else if (op.equals("float_integer_part"))
      {
         result.kind = 3;
         result.intValue = ival;
      }
      else if (op.equals("floor"))
      {
         result.kind = 3;
         result.intValue = (long) Math.floor(fval);
      }
      else if (op.equals("log"))
      {
         result.floatValue = Math.log(fval);
      }
      else if (op.equals("round"))
      {
         result.kind = 3;
         result.intValue = Math.round(fval);
      }
      else if (op.equals("sign"))
      {
         result.kind = 3;
         if (fval == 0)
            result.intValue = 0;
         else if (fval < 0)
            result.intValue = -1;
         else
            result.intValue = 1;
      }
      else if (op.equals("sin"))
         result.floatValue = Math.sin(fval);
      else if (op.equals("sqrt"))
         result.floatValue = Math.sqrt(fval);
      else if (op.equals("tan"))
         result.floatValue = Math.tan(fval);
      else if (op.equals("truncate"))
      {
         result.kind = 3;
         result.intValue = ival;
      }
      trail.push(result);
      pc++;
   }

   /**
    * Unifies the value of the given number cell with that of the second.
    * @param not If true, the result of the unification is negated.
    * @param cell The first cell
    * @param cell2 The second cell
    */

   private void unifyNumbers(boolean not, String cell, String cell2)
   {
      Term cell2term = getCell(cell2);
      cell2term = cell2term.deref();
      // A non-numeric right side throws instead of failing.
      if (cell2term.kind != 3 && cell2term.kind != 4)
         throw new JpxRuntimeException(Messages.formatMessage(Messages.MSG_VARIABLE_NOT_NUMBER, cell2term.name));
      Term cell1term = getCell(cell);
      cell1term = cell1term.deref();
      // An unbound left side is bound to the value of the right side unless the test is negated,
      // in which case it fails.
      if (cell1term.kind == 1)
      {
         if (not)
            fail();
         else
         {
            cell1term.copyFrom(cell2term);
            trail.push(cell1term);
            pc++;
            if (program.tracing)
               traceExit();
         }
         return;
      }
      int res = 0;
      // Values of different kinds never match: "X is 2" fails when X is already 2.0.
      if (cell1term.kind != cell2term.kind)
         res = 0;
      else
      {
         double f1 = cell2term.kind == 3 ? (double) cell2term.intValue : cell2term.floatValue;
         double f2 = cell1term.kind == 3 ? (double) cell1term.intValue : cell1term.floatValue;
         if (f1 == f2)
            res = 1;
      }
      if (not)
         res = res == 0 ? 1 : 0;
      if (res != 0)
      {
         pc++;
         if (program.tracing)
            traceExit();
      }
      else
         fail();
   }

   /**
    * Assigns the value of one cell to another cell.
    * @param target The cell to which the value will be assigned.
    * @param source The cell from which the value will be assigned.
    */

   private void assignCell(String target, String source)
   {
      Term targetCell = getCell(target);
      Term sourceCell = getCell(source);
      // The target comes first here, but copyCell takes the source first. The copy is not trailed,
      // so backtracking does not undo it.
      targetCell.copyFrom(sourceCell);
      pc++;
   }

   /**
    * Unifies the content of the given cells.
    * @param label2 The first cell.
    * @param label1 The second cell.
    */

   private void unify(String label2, String label1)
   {
      // The labels are passed swapped. When both ends are unbound, the cell named by the
      // instruction's second argument is bound to the one named by the first.
      unifyCells(false, label1, label2);
   }

   /**
    * Dereferences the specified cell and, if unbound, binds it to the specified atom.
    * @param atom The atom to which the cell will be bound.
    * @param label1 The label of the cell to deref and bind.
    */

   private void unifyAtom(String atom, String label1)
   {
      boolean fail = true;
      Term cell1term = getCell(label1);
      cell1term = cell1term.deref();
      if (cell1term.kind == 1)
      {
         // The cell is trailed before it is bound, so backtracking resets it to unbound. Kinds
         // must match exactly: integer 1 does not unify with float 1.0.
         trail.push(cell1term);
         cell1term.kind = 2;
         cell1term.atomName = atom;
         fail = false;
      }
      else
         if (cell1term.kind == 2)
            if (atom.equals(cell1term.atomName))
               fail = false;
      if (fail)
         failAndReport();
      else
         pc++;
   }

   /**
   * Dereferences the specified cell and, if unbound, binds it to the specified long value.
   * @param intValue The value to which the cell will be bound.
   * @param label1 The label of the cell to deref and bind.
   */

   private void unifyInteger(long intValue, String label1)
   {
      boolean fail = true;
      Term cell1term = getCell(label1).deref();
      if (cell1term.kind == 1)
      {
         trail.push(cell1term);
         cell1term.kind = 3;
         cell1term.intValue = intValue;
         fail = false;
      }
      else
         if (cell1term.kind == 3)
            if (intValue == cell1term.intValue)
               fail = false;
      if (fail)
         failAndReport();
      else
         pc++;
   }

   /**
    * Dereferences the specified cell and, if unbound, binds it to the specified double value.
    * @param floatValue The value to which the cell will be bound.
    * @param label1 The label of the cell to deref and bind.
    */

   private void unifyFloat(double floatValue, String label1)
   {
      boolean fail = true;
      Term cell1term = getCell(label1).deref();
      if (cell1term.kind == 1)
      {
         trail.push(cell1term);
         cell1term.kind = 4;
         cell1term.floatValue = floatValue;
         fail = false;
      }
      else
         if (cell1term.kind == 4)
            if (floatValue == cell1term.floatValue)
               fail = false;
      if (fail)
         failAndReport();
      else
         pc++;
   }

   /**
    * Dereferences the specified cell and, if unbound, binds it to the specified object.
    * @param objArg The object to which the cell will be bound.
    * @param arg2 The label of the cell to deref and bind.
    */

   private void unifyObject(Object objArg, String arg2)
   {
      boolean fail = true;
      Term arg2Cell = getCell(arg2).deref();
      if (arg2Cell.kind == 1)
      {
         trail.push(arg2Cell);
         arg2Cell.kind = 5;
         arg2Cell.objectValue = objArg;
         fail = false;
      }
      else
         if (arg2Cell.kind == 5)
            if (objArg == arg2Cell.objectValue)
               fail = false;
      if (fail)
         failAndReport();
      else
         pc++;
   }

   private boolean termsEqual(Term cell1, Term cell2)
   {
      if (cell1 == null || cell2 == null)
         return false;
      Term end1 = cell1.deref();
      Term end2 = cell2.deref();
      // This is unification, not a pure test. If one end is unbound, it is bound to the other and
      // the binding is trailed first, so backtracking can undo it.
      if (end1 == end2)
         return true;
      if (end1.kind == 1)
      {
         // When both ends are unbound, copyFrom copies end2's self-reference, so end1 becomes a
         // reference to end2.
         trail.push(end1);
         end1.copyFrom(end2);
         return true;
      }

      if (end2.kind == 1)
      {
         trail.push(end2);
         end2.copyFrom(end1);
         return true;
      }

      if (end1.kind == 2 && end2.kind == 2)
      {
         return end1.atomName.equals(end2.atomName);
      }

      if (end1.kind == 3 && end2.kind == 3)
      {
         return end1.intValue == end2.intValue;
      }

      if (end1.kind == 4 && end2.kind == 4)
      {
         return end1.floatValue == end2.floatValue;
      }

      if (end1.kind == 5 && end2.kind == 5)
      {
         return end1.objectValue == end2.objectValue;
      }

      if ((end1.kind == 6 && end2.kind == 6)
         || (end1.kind == 7 && end2.kind == 7))
      {
         // Compound and functor terms unify only with the same kind. Their functor and argument
         // parts are unified recursively.
         return termsEqual(end1.functor, end2.functor) && termsEqual(end1.args, end2.args);
      }

      return false;
   }

   private boolean bindCompound(Term term, Term fun, Term args)
   {
      if (term.kind == 1)
      {
         trail.push(term);
         term.kind = 6;
         term.functor = fun;
         term.args = args;
         return true;
      }
      if (term.kind == 6)
      {
         if (termsEqual(fun, term.functor)
            && termsEqual(args, term.args))
            return true;
         else
            return false;
      }
      return false;
   }

   private boolean bindFunctor(Term item, Term fun, Term args)
   {
      if (item.kind == 1)
      {
         trail.push(item);
         item.kind = 7;
         item.functor = fun;
         item.args = args;
         return true;
      }
      if (item.kind == 7)
      {
         if (termsEqual(fun, item.functor)
            && termsEqual(args, item.args))
            return true;
      }
      return false;
   }

   /**
    * Tests the content of two cells for equality.
    * @param negated If true, the test result is negated.
    * @param label1 The label of the first cell.
    * @param label2 The label of the second cell.
    */

   private void unifyCells(boolean negated, String label1, String label2)
   {
      Term cell1term = getCell(label1);
      Term cell2term = getCell(label2);
      boolean res = termsEqual(cell1term, cell2term);
      if (res && negated == false || !res && negated == true)
      {
         if (program.tracing)
            traceExit();
         pc++;
      }
      else
         fail();
   }

   /**
    * Tests the content of two cells for identity.
    * @param negated If true, the test result is negated.
    * @param label1 The label of the first cell.
    * @param label2 The label of the second cell.
    */

   private void checkIdentical(boolean negated, String label1, String label2)
   {
      Term cell1term = getCell(label1);
      Term cell2term = getCell(label2);
      boolean res = identicalCells(cell1term, cell2term);
      if (res && negated == false || !res && negated == true)
         pc++;
      else
         fail();
   }

   private boolean identicalCells(Term cell1, Term cell2)
   {
      if (cell1 == null || cell2 == null)
         return false;
      Term end1 = cell1.deref();
      Term end2 = cell2.deref();
      if (end1 == end2)
         return true;
      if (end1.kind == 2 && end2.kind == 2)
      {
         return end1.atomName.equals(end2.atomName);
      }
      if (end1.kind == 5 && end2.kind == 5)
      {
         return end1.objectValue == end2.objectValue;
      }
      if ((end1.kind == 6 && end2.kind == 6)
         || (end1.kind == 7 && end2.kind == 7))
      {
         // Their parts are compared for identity too, so no variable inside them is bound.
         return identicalCells(end1.functor, end2.functor) && identicalCells(end1.args, end2.args);
      }
      // Numbers compare by value across kinds, so 1 and 1.0 are identical here, while termsEqual
      // treats them as different.
      if ((end1.kind == 3 || end1.kind == 4)
         && (end2.kind == 3 || end2.kind == 4))
      {
         double d1 = end1.kind == 3 ? (double) end1.intValue : end1.floatValue;
         double d2 = end2.kind == 3 ? (double) end2.intValue : end2.floatValue;
         return d1 == d2;
      }
      return false;
   }

   private void bindCompoundCells(String label1, String label2, String label3)
   {
      Term cell1Term = getCell(label1);
      Term cell2Term = getCell(label2);
      Term cell3Term = getCell(label3);
      if (bindCompound(cell1Term, cell2Term, cell3Term))
         pc++;
      else
         fail();
   }

   private void bindFunctorCells(String label1, String label2, String label3)
   {
      Term cell1Term = getCell(label1);
      Term cell2Term = getCell(label2);
      Term cell3Term = getCell(label3);
      if (bindFunctor(cell1Term, cell2Term, cell3Term))
         pc++;
      else
         fail();
   }

   /**
    * Assign the given string to the specified term.
    * @param text The new string value.
    * @param label1 The label of the term to receive the string.
    */

   private void setAtom(String text, String label1)
   {
      Term cell1term = getCell(label1);
      // This overwrites the cell without a binding check and without trailing, so it is meant for
      // cells being built, not for bound variables.
      cell1term.kind = 2;
      cell1term.atomName = text;
      pc++;
   }

   /**
    * Assign the given long integer to the specified term.
    * @param intArg The new integer value.
    * @param label1 The label of the term to receive the integer.
    */

   private void setInteger(long intArg, String label1)
   {
      Term cell1term = getCell(label1);
      cell1term.kind = 3;
      cell1term.intValue = intArg;
      pc++;
   }

   /**
    * Assign the given double value to the specified term.
    * @param floatArg The new double value.
    * @param label1 The label of the term to receive the value.
    */

   private void setFloat(double floatArg, String label1)
   {
      Term cell1term = getCell(label1);
      cell1term.kind = 4;
      cell1term.floatValue = floatArg;
      pc++;
   }

   /**
    * Assign the given object to the specified term.
    * @param objArg The new object.
    * @param label1 The label of the term to receive the object.
    */

   private void setObject(Object objArg, String label1)
   {
      Term cell1term = getCell(label1);
      cell1term.kind = 5;
      cell1term.objectValue = objArg;
      pc++;
   }

   /*
    * Copy the data of one cell to another.
    */

   private void copyCell(String label1, String label2)
   {
      Term cell1term = getCell(label1);
      Term a1 = getCell(label2);
      // Copies label1 into label2. Because copying an unbound cell copies its reference, the copy
      // of a fresh variable refers to that variable.
      a1.copyFrom(cell1term);
      pc++;
   }

   /*
    * Store in the given cell a reference to the object bound to another.
    */

   private void makeReference(String label1, String label2)
   {
      Term cell1term = getCell(label1);
      cell1term = cell1term.deref();
      Term a1 = getCell(label2);
      // The target becomes a reference to the end of source's chain, not to source itself. This
      // keeps chains short.
      a1.kind = 1;
      a1.ref = cell1term;
      pc++;
   }

   /*
    * Pushes a choice point frame that re-enters the current code at the given
    * pc on backtracking.
    */

   private void saveFrame(int instructionCount)
   {
      // The frame keeps copies of the A registers, the trail depth as its mark, and the current
      // continuation and depth. On backtracking, execution resumes in this code at
      // instructionCount, not at the next pc.
      Frame start = new Frame(aCells, trail.depth(), continuationPc, continuationCode, callDepth);
      start.previous = frame;
      start.cutFrame = lastFrame;
      start.callEvent = callEvent;
      start.goalEvent = goalEvent;
      frame = start;
      // The current environment is kept by reference, so Y registers written after this point are
      // not restored on backtracking.
      frame.currentCode = currentCode;
      frame.pc = instructionCount;
      frame.environment = environment;
      pc++;
   }

   /**
    * Invokes a wrapped java method with arguments taken from the A registers.
    */

   private void callJavaMethod(Method javaMethod)
   {
      int firstArgIndex = 0;
      Class cls = javaMethod.getDeclaringClass();
      Object targetObject;
      // Methods of a class registered in the extender map run on the registered object. Any other
      // method runs on the object found in A0, and that object must be an instance of the
      // declaring class.
      if (context.extenders.containsKey(cls))
         targetObject = context.extenders.get(cls);
      else
      {
         firstArgIndex = 1;
         Term objectCell = getCell("A0");
         targetObject = getValue(objectCell);
         if (targetObject == null)
            throw new JpxRuntimeException(
               Messages.formatMessage(Messages.MSG_UNBOUND_VARIABLE_CALL,
                  javaMethod.toString(),
                  objectCell.ref.name));
         if (!cls.isInstance(targetObject))
            throw new JpxRuntimeException(
               Messages.formatMessage(Messages.MSG_WRAPPED_METHOD_TARGET_TYPE,
                  javaMethod.toString(),
                  targetObject.toString(),
                  targetObject.getClass().getName()));
      }
      int i;
      /*
       * Pick up all the java parameters from the prolog context.
       */
      Class[] paramClasses = javaMethod.getParameterTypes();
      Class returnValueType = javaMethod.getReturnType();
      Object[] args = new Object[paramClasses.length];
      // The result register follows the argument registers.
      int resultIndex = firstArgIndex;
      // Worked example: an instance method with two parameters reads its target from A0 and its
      // arguments from A1 and A2, and writes its result to A3. A method of a registered extender
      // class starts at A0, so its result goes to A2.
      for (i = 0; i < args.length; i++, resultIndex++)
      {
         String registerLabel = "A" + (firstArgIndex + i);
         Term javaParam = getCell(registerLabel);
         Object param = context.engine.getValue(javaParam);
         Class paramClass = paramClasses[i];
         if (param != null && !paramClass.isInstance(param))
         {
            // A Number of the wrong type is converted when the parameter is int, long, float or
            // double (boxed or primitive). For example, a Long 5 passed to an int parameter
            // becomes Integer 5. Any other mismatch throws.
            if (param instanceof Number)
            {
               args[i] = convertNumber((Number) param, paramClass);
               if (args[i] != null)
                  continue;
            }
            String errMsg = Messages.formatMessage(Messages.MSG_WRAPPED_ARGUMENT_TYPE,
               javaMethod.toString(), Messages.ordinalSuffix(i + 1), param.toString(), param
               .getClass().getName());
            throw new JpxRuntimeException(errMsg);
         }
         else
            args[i] = param;
      }
      if (program.tracing)
      {
         invokeEvent = newEvent(JpxTraceItem.TYPE_CALL_METHOD, null);
         invokeEvent.setCallLevel(callDepth + 1);
         invokeEvent.setNext(goalEvent);
         invokeEvent.setMethod(javaMethod);
         invokeEvent.setObject(targetObject.toString());
         invokeEvent.setArgList(args);
         emit(invokeEvent);
      }
      // The trace entry above is emitted before the call, so it appears even if the invocation
      // throws.
      Object rVal = invoker.invoke(targetObject, javaMethod, args);
      boolean fail = false;
      // A void method always succeeds, and a boolean method succeeds only when it returns true. A
      // null return from any other type fails. A non-null result is stored in objectValue of the
      // cell the result register refers to, and that cell's kind stays 1.
      if (returnValueType == Void.TYPE)
         fail = false;
      else if (returnValueType == Boolean.TYPE)
         fail = !((Boolean) rVal).booleanValue();
      else if (rVal == null)
         fail = true;
      else
         getCell("A" + resultIndex).ref.objectValue = rVal;
      if (!fail)
      {
         pc++;
         if (program.tracing)
         {
            TraceEntry exitEvent = newEvent(JpxTraceItem.TYPE_CALL_METHOD_SUCCESS, null);
            exitEvent.setCallLevel(callDepth + 1);
            exitEvent.setNext(invokeEvent);
            exitEvent.setReturnValue(rVal);
            emit(exitEvent);
         }
      }
      else
      {
         if (program.tracing)
         {
            TraceEntry failEvent = newEvent(JpxTraceItem.TYPE_CALL_METHOD_FAIL, null);
            failEvent.setCallLevel(callDepth + 1);
            failEvent.setNext(invokeEvent);
            failEvent.setReturnValue(rVal);
            emit(failEvent);
         }
         fail();
      }
   }
   /*
    * Convert the given java.lang.Number object to the specified javaParamClass.
    */

   private Number convertNumber(Number numVal, Class javaParamClass)
   {
      if (javaParamClass == Integer.class
         || javaParamClass == Integer.TYPE)
         return new Integer(numVal.intValue());
      else if (javaParamClass == Long.class
         || javaParamClass == Long.TYPE)
         return new Long(numVal.longValue());
      else if (javaParamClass == Float.class
         || javaParamClass == Float.TYPE)
         return new Float(numVal.floatValue());
      else if (javaParamClass == Double.class
         || javaParamClass == Double.TYPE)
         return new Double(numVal.doubleValue());
      else
         return null;
   }

   /**
    * Re-enters the context after the last call instruction, starting execution from the
    * next instruction.
    */

   private void returnToContinuation()
   {
      if (program.tracing)
         traceCut();
      else
         callDepth--;
      // The continuation registers are left unchanged, so a deallocate must have restored the
      // caller's continuation before this return.
      pc = continuationPc;
      currentCode = continuationCode;
   }

   /**
    * Allocate a new frame of local variables.
    */

   private void allocate()
   {
      // The new environment saves the continuation, because a call inside the clause body
      // overwrites it. The environment also gives the clause a fresh, empty set of Y registers.
      environment = new Environment(continuationCode, continuationPc, environment);
      pc++;
   }

   /**
    * Return the interpreter back to the continuation saved at the last allocate instruction.
    */

   private void deallocate()
   {
      // This undoes allocate: it restores the continuation that was saved there and drops this
      // clause's Y registers.
      continuationCode = environment.code;
      continuationPc = environment.pc;
      environment = environment.parent;
      pc++;
   }

   /*
    * Enters the given code at its start, saving the current code and the next
    * pc as the continuation. A negative entry fails.
    */

   private void enterCode(CompiledCode code, int entry)
   {
      // The continuation is the instruction after this call. lastFrame records the choice point at
      // entry, and that is the barrier a cut in the called code returns to. A negative entry fails
      // without changing the continuation.
      if (entry >= 0)
      {
         continuationCode = currentCode;
         continuationPc = pc + 1;
         lastFrame = frame;
         currentCode = code;
         pc = 0;
      }
      else
         failAndReport();
   }

   /*
    * Runs the given code using the same register structure as the current instance.
    * If the code fails, the engine continues processing the current code.
    */

   private void runSubEngine(CompiledCode code, int instPointer)
   {
      // Entry points from -40 to -10 fail at once, without creating a sub-engine.
      if (instPointer <= -10 && instPointer >= -40)
      {
         fail();
         return;
      }
      PrologEngine subEngine = new PrologEngine(context);
      subEngine.currentCode = code;
      subEngine.pc = instPointer;
      // The sub-run enters the negated goal one call level down from this search and keeps its
      // call event, call limit, trace numbering and trace item processor.
      subEngine.callDepth = callDepth + 1;
      subEngine.callEvent = callEvent;
      subEngine.maxDepth = maxDepth;
      subEngine.session = session;
      subEngine.setTraceItemProcessor(getTraceItemProcessor());
      CompiledCode backTrapCode = new CompiledCode();
      backTrapCode.setMachine(program);
      // Continuation holding a single halt instruction.
      backTrapCode.addInstruction(new Instruction("", OP_HALT, ""));
      subEngine.continuationCode = backTrapCode;
      subEngine.continuationPc = 0;
      subEngine.aCells.clear();
      // The sub-engine gets its own copies of the A registers. A copy of an unbound register
      // refers to the original cell, so bindings made by the sub-run reach this engine's terms and
      // are recorded on the sub-engine's trail.
      for (int i = 0; i < aCells.size(); i++)
         subEngine.aCells.add(new Term((Term) aCells.get(i)));
      subEngine.run();
      boolean fail = subEngine.failed;
      halted = subEngine.halted;
      // Pop every choice point the sub-run left open. The final fail, made with no frame left,
      // unbinds the sub-engine's whole trail, so bindings made through references into shared
      // terms are undone whatever the outcome.
      while (subEngine.frame != null)
         subEngine.fail();
      subEngine.fail();
      // This is negation as failure: the instruction succeeds only when the sub-run failed, and
      // fails when the sub-run found a solution. Since its bindings were undone above, a success
      // leaves no bindings behind.
      if (fail)
      {
         // The sub-run left this engine's failed flag untouched, but it is cleared here so the
         // loop keeps running.
         failed = false;
         pc++;
      }
      else
         fail();
   }

   /*
    * Restores the choice point frame saved in the given cell.
    */

   private void restoreFrame(String label1)
   {
      Term cell = getCell(label1);
      // This implements a cut: every choice point pushed since the frame stored in the cell is
      // discarded.
      frame = cell.frame;
      pc++;
   }

   /**
    * Preserves the current cut frame in the given cell.
    * @param label1 The label of the cell where the frame will be saved.
    */

   private void saveCutFrame(String label1)
   {
      Term cell1Term = getCell(label1);
      // Stores the choice point that was current when this predicate was entered, for a later
      // restoreFrame to cut back to.
      cell1Term.frame = lastFrame;
      pc++;
   }

   /**
    * Indicates to the engine that it must begin trying alternates.
    */

   private void fail()
   {
      failed = true;
      if (program.tracing)
         traceFailure();
      backtrack();
   }

   /**
    * Indicates to the engine that it must create a FAIL trace event and then start trying alternates.
    */

   private void failAndReport()
   {
      failed = true;
      if (program.tracing)
      {
         TraceEntry callTrace = null;
         if (frame != null)
            callTrace = frame.callEvent;
         traceFail(callTrace);
      }
      backtrack();
   }

   private void redo()
   {
      clearAnswerBindings();
      backtrack();
      if (program.tracing)
         traceRedo(callEvent);
   }

   /**
    * Restores every machine register saved by the newest choice point, undoes the bindings trailed
    * since that point, and pops it. Its pc is the alternative that was recorded when the frame was
    * saved.
    */
   private void backtrack()
   {
      if (frame != null)
      {
         callDepth = frame.depth;
         goalEvent = frame.goalEvent;
         callEvent = frame.callEvent;
         continuationCode = frame.continuationCode;
         continuationPc = frame.continuationPc;
         currentCode = frame.currentCode;
         pc = frame.pc;
         environment = frame.environment;
         int trailMark = frame.trailMark;
         // Unbind from the newest entry down to the mark, then drop those entries, so the trail
         // only holds bindings made before the choice point.
         int i = trail.depth() - 1;
         while (i >= trailMark)
            trail.unbind(i--);
         trail.truncate(trailMark);
         // The frame's saved copies become the live A registers. The frame is popped next, so they
         // are not shared with any remaining frame.
         aCells = frame.cells;
         lastFrame = frame.cutFrame;
         frame = frame.previous;
      }
      else
      {
         // With no choice point left, every trailed binding is undone and pc becomes -1, which
         // ends the run loop.
         int i = trail.depth() - 1;
         while (i >= 0)
            trail.unbind(i--);
         pc = -1;
      }
   }

   /**
    * Base internal engine execution loop.
    */

   void run()
   {
      Instruction bop;
      // Set before the loop so that a run entered with a negative pc reports failure.
      failed = true;
      execute:
      while (pc >= 0)
      {
         failed = false;
         bop = currentCode.getInstruction(pc);
         // A positive maxDepth stops the whole run as a failure once callDepth reaches it, and so
         // does a trace item processor that asked to halt. Tracing is switched off after the
         // single depth-limit event is emitted.
         if (halted || maxDepth > 0 && callDepth >= maxDepth)
         {
            failed = true;
            if (program.tracing)
            {
               TraceEntry maxLevelEvent = newEvent(JpxTraceItem.TYPE_MAX_CALL_LEVEL_EXCEEDED, bop);
               emit(maxLevelEvent);
               program.tracing = false;
            }
            break;
         }
         if (bop == null)
         {
            fail();
            continue;
         }
         switch (bop.opcode)
         {
         case OP_CALL :
            // callDepth is raised on each call and lowered again on return, traced or not.
            callDepth++;
            if (program.tracing)
            {
               callEvent = newEvent(JpxTraceItem.TYPE_SATISFY_GOAL, bop);
               callEvent.setCallLevel(callDepth);
               callEvent.setNext(goalEvent);
               emit(callEvent);
            }
            enterCode(bop.subCode, bop.intArg);
            break;
         case OP_PROCEED :
            returnToContinuation();
            break;
         case OP_ALLOCATE :
            allocate();
            break;
         case OP_DEALLOCATE :
            deallocate();
            break;
         case OP_TRY_ME_ELSE :
            if (program.tracing)
            {
               goalEvent = newEvent(JpxTraceItem.TYPE_TRY_CLAUSE, bop);
               goalEvent.setCallLevel(callDepth);
               goalEvent.setNext(callEvent);
               emit(goalEvent);
            }
            saveFrame(bop.intArg);
            break;
         case OP_TRUST_ME :
            if (program.tracing)
            {
               int opType = JpxTraceItem.TYPE_TRY_LAST_CLAUSE;
               // The goal instruction keyed "query$" is traced as the query itself. Later answer
               // and stop events link to it.
               if (bop.key.equals(queryName))
                  opType = JpxTraceItem.TYPE_SOLVE_QUERY;
               goalEvent = newEvent(opType, bop);
               goalEvent.setCallLevel(callDepth);
               goalEvent.setNext(callEvent);
               if (bop.key.equals(queryName))
                  queryEvent = goalEvent;
               emit(goalEvent);
            }
            pc++;
            break;
         case OP_JUMP_TO :
            // This is an unconditional jump within the current code. It does not change the
            // continuation.
            pc = bop.intArg;
            break;
         case OP_NOOP :
            // No operation.
            pc++;
            break;
         case OP_HALT :
            // Halt: stop execution without failing.
            break execute;
         case OP_CUT :
            restoreFrame(bop.arg1);
            break;
         case OP_BACKTRACK :
            fail();
            break;
         case OP_GET_VARIABLE :
            assignCell(bop.arg1, bop.arg2);
            break;
         case OP_PUT_VALUE :
            copyCell(bop.arg1, bop.arg2);
            break;
         case OP_PUT_VARIABLE :
            makeReference(bop.arg1, bop.arg2);
            break;
         case OP_GET_STRING :
            unifyAtom(bop.arg1, bop.arg2);
            break;
         case OP_GET_LONG :
            unifyInteger(bop.longArg, bop.arg2);
            break;
         case OP_GET_DOUBLE :
            unifyFloat(bop.floatArg, bop.arg2);
            break;
         case OP_GET_OBJECT :
            unifyObject(bop.objArg, bop.arg2);
            break;
         case OP_GET_VALUE :
            unify(bop.arg1, bop.arg2);
            break;
         case OP_PUT_STRING :
            setAtom(bop.arg1, bop.arg2);
            break;
         case OP_PUT_LONG :
            setInteger(bop.longArg, bop.arg2);
            break;
         case OP_PUT_DOUBLE :
            setFloat(bop.floatArg, bop.arg2);
            break;
         case OP_PUT_OBJECT :
            setObject(bop.objArg, bop.arg2);
            break;
         case OP_UNIFY_LIST :
            bindCompoundCells(bop.arg1, bop.arg2, bop.arg3);
            break;
         case OP_UNIFY_STRUC :
            bindFunctorCells(bop.arg1, bop.arg2, bop.arg3);
            break;
         case OP_CREATE_VARIABLE :
            recordOutputVar(bop.arg1, bop.arg2);
            break;
         case OP_GET_LEVEL :
            saveCutFrame(bop.arg1);
            break;
         case OP_CALL_METHOD :
            callJavaMethod((Method) bop.objArg);
            break;
         case OP_NOT_CALL :
            if (program.tracing)
            {
               // A negated goal is traced like a call, so a failure after it has a goal to name.
               callEvent = newEvent(JpxTraceItem.TYPE_SATISFY_GOAL, bop);
               callEvent.setGoalStr("not " + bop.label);
               callEvent.setCallLevel(callDepth + 1);
               callEvent.setNext(goalEvent);
               emit(callEvent);
            }
            runSubEngine(bop.subCode, bop.intArg);
            break;
         case OP_UNIFY_VARIABLE :
            if (program.tracing)
               traceBuiltin(bop, "=");
            unifyCells(bop.negated, bop.arg1, bop.arg2);
            break;
         case OP_IDENTICAL :
            if (program.tracing)
               traceBuiltin(bop, "==");
            checkIdentical(bop.negated, bop.arg1, bop.arg2);
            break;
         case OP_IS :
            if (program.tracing)
               traceBuiltin(bop, " is ");
            unifyNumbers(bop.negated, bop.arg1, bop.arg2);
            break;
         case OP_COMPARE_GT :
            if (program.tracing)
               traceBuiltin(bop, ">");
            arithCompare(bop);
            break;
         case OP_COMPARE_NE :
            if (program.tracing)
               traceBuiltin(bop, "=\\=");
            arithCompare(bop);
            break;
         case OP_COMPARE_LE :
            if (program.tracing)
               traceBuiltin(bop, "<=");
            arithCompare(bop);
            break;
         case OP_COMPARE_GE :
            if (program.tracing)
               traceBuiltin(bop, ">=");
            arithCompare(bop);
            break;
         case OP_COMPARE_LT :
            if (program.tracing)
               traceBuiltin(bop, "<");
            arithCompare(bop);
            break;
         case OP_COMPARE_EQ :
            if (program.tracing)
               traceBuiltin(bop, "=:=");
            arithCompare(bop);
            break;
         case OP_MATH_INFIX :
            evaluateArithmetic(bop.arg1, bop.arg2, bop.arg3, bop.arg4);
            break;
         case OP_MATH_FUNCTION :
            evaluateFunction(bop.arg1, bop.arg2, bop.arg3);
            break;
         default :
            JpxRuntimeException.throwInternalErrorDetail(Messages.ERROR_CODE_901, bop.toString());
         }
      }
      // After a failure, discard all remaining choice points, then unbind the rest of the trail,
      // so no bindings survive a failed run.
      if (failed)
      {
         while (frame != null)
            fail();
         backtrack();
      }
   }

   /**
    * Solves the current instructions.
    * @param program The current program.
    * @param solutionLimit Zero unlimited, otherwise, the maxiumum number of solutions to return.
    * @param session The session that receives the solutions.
    */

   void solve(Engine program, int solutionLimit, QuerySolutionSet session)
   {
      this.program = program;
      answerCount = 0;
      this.session = session;
      initialize();
      currentCode = (CompiledCode) this.program.stack.get(0);
      pc = 0;
      for (;;)
      {
         // A positive solutionLimit stops the loop once that many answers have been collected.
         // Zero means no limit.
         if (solutionLimit > 0 && answerCount >= solutionLimit)
         {
            if (this.program.tracing)
            {
               TraceEntry abortEvent = newEvent(JpxTraceItem.TYPE_MAX_SOLUTIONS_FOUND, null);
               abortEvent.setCallLevel(callDepth);
               abortEvent.setNext(queryEvent);
               emit(abortEvent);
            }
            break;
         }
         run();
         if (failed)
         {
            if (this.program.tracing)
            {
               TraceEntry stopEvent = newEvent(JpxTraceItem.TYPE_END_OF_SEARCH, null);
               stopEvent.setCallLevel(callDepth);
               stopEvent.setNext(queryEvent);
               emit(stopEvent);
            }
            break;
         }
         this.session.solved = true;
         answerCount++;
         if (this.program.tracing)
         {
            TraceEntry foundEvent = newEvent(JpxTraceItem.TYPE_QUERY_SOLVED, null);
            foundEvent.setCallLevel(callDepth);
            foundEvent.setNext(queryEvent);
            emit(foundEvent);
         }
         // A query with no reported variables still counts as solved, but adds no Bindings to the
         // session.
         if (outputCells.size() > 0)
         {
            Bindings answerSet = new Bindings();
            this.session.addSolution(answerSet);
            for (int i = 0; i < outputCells.size(); i++)
            {
               Term outputTerm = (Term) outputCells.get(i);
               answerSet.bind(outputTerm.name, getValue(outputTerm));
            }
            if (this.program.tracing)
            {
               TraceEntry aEvent = newEvent(JpxTraceItem.TYPE_ADD_SOLUTION, null);
               aEvent.setSolution(answerSet);
               aEvent.setCallLevel(callDepth);
               aEvent.setNext(queryEvent);
               emit(aEvent);
            }
         }
         // Further answers exist only while a choice point remains. redo resumes at the newest
         // choice point.
         if (frame != null)
            redo();
         else
         {
            if (this.program.tracing)
            {
               TraceEntry stopEvent = newEvent(JpxTraceItem.TYPE_END_OF_SEARCH, null);
               stopEvent.setCallLevel(callDepth);
               stopEvent.setNext(queryEvent);
               emit(stopEvent);
            }
            break;
         }
      }
      initialize();
   }

   /**
    * Returns the next local solution
    * @param program The program to solve
    * @param restart If true, the entire solution set should be regenerated. If false only the next answer is needed.
    * @param solutionLimit Zero unlimited, otherwise, the maximum number of solutions to return.
    * @param trace If true, trace items are sent to the trace item processor.
    * @return Bindings object for the current reduction.
    */

   Bindings nextSolution(Engine program, boolean restart, int solutionLimit, boolean trace)
   {
      program.setTrace(trace);
      // The limit is checked before any work, so a call after the last allowed answer returns null
      // without running. A restart begins a new count.
      if (!restart && solutionLimit > 0 && answerCount >= solutionLimit)
         return null;
      // Without restart, the next answer comes from the newest choice point. If there is none,
      // there are no more answers.
      if (!restart)
      {
         if (frame != null)
         {
            redo();
         }
         else
            return null;
      }
      else
      {
         answerCount = 0;
         this.program = program;
         // A new session numbers this search's trace items from 1.
         this.session = new QuerySolutionSet(null, 0);
         initialize();
         currentCode = (CompiledCode) this.program.stack.get(0);
         pc = 0;
      }
      run();
      if (failed)
         return null;
      answerCount++;
      Bindings answerSet = new Bindings();
      for (int i = 0; i < outputCells.size(); i++)
      {
         Term outputTerm = (Term) outputCells.get(i);
         answerSet.bind(outputTerm.name, getValue(outputTerm));
      }
      return answerSet;
   }

   Object getValue(Term cell)
   {
      Object rval;
      // An unbound cell follows its chain. At a self-referencing end it yields objectValue, which
      // is where Java results are kept. Functor terms (kind 7) fall to the default and yield null.
      switch (cell.kind)
      {
      case 1:
         if (cell.ref == cell)
            rval = cell.objectValue;
         else
            rval = getValue(cell.ref);
         break;
      case 2:
         rval = cell.atomName;
         break;
      case 3:
         rval = new Long(cell.intValue);
         break;
      case 4:
         rval = new Double(cell.floatValue);
         break;
      case 5:
         rval = cell.objectValue;
         break;
      // A list is returned as its printed form, not as a structure.
      case 6:
         rval = cell.toString();
         break;
      default:
         rval = null;
         break;
      }
      return rval;
   }

   /**
    * Specifies the object responsible for outputing trace information.
    */

   public void setTraceItemProcessor(JpxTraceItemProcessor itemProcessor)
   {
      traceItemProcessor = itemProcessor;
      // A null processor is replaced by the default one. If parsing throws, processorMethod stays
      // null.
      if (traceItemProcessor == null)
         traceItemProcessor = new JpxDefaultTraceItemProcessor();
      PredicateParser parser = new PredicateParser(context);
      processorMethod = null;
      try
      {
         StringBuffer errorBuffer = new StringBuffer(100);
         processorMethod = parser.findMethod(JpxTraceItemProcessor.class, traceItemSignature, errorBuffer);
      }
      catch (JpxParseException e)
      {
      }
   }

   /** 
    * Emits a failure trace entry and, when the current goal event is a plain
    * goal, a backtrack entry referring to the given call event.
    * @param callPort The traceEntry of the corresponding CALL event.
    */
   private void traceFail(TraceEntry callPort)
   {
      TraceEntry traceEntry = newEvent(JpxTraceItem.TYPE_TRY_CLAUSE_FAIL, null);
      traceEntry.setCallLevel(callDepth);
      traceEntry.setNext(goalEvent);
      emit(traceEntry);
      if (goalEvent.getOpType() == JpxTraceItem.TYPE_TRY_LAST_CLAUSE)
      {
         traceEntry = newEvent(JpxTraceItem.TYPE_SATISFY_GOAL_FAIL, null);
         traceEntry.setCallLevel(callDepth);
         traceEntry.setNext(callEvent);
         traceEntry.setBacktrack(callPort);
         emit(traceEntry);
      }
   }

   private void traceBuiltin(Instruction inst, String type)
   {
      TraceEntry event = newEvent(JpxTraceItem.TYPE_SATISFY_GOAL, inst);
      callEvent = event;
      Term cell1 = getCell(inst.arg1);
      Term cell2 = getCell(inst.arg2);
      StringBuffer text = new StringBuffer(100);
      if (inst.negated)
         text.append("not ");
      text.append(cell1).append(type).append(cell2);
      String goalStr = text.toString();
      event.setGoalStr(goalStr);
      event.setCallLevel(callDepth + 1);
      event.setNext(goalEvent);
      emit(event);
   }

   /** 
    * Emits a FAIL trace entry for the last CALL event. A wrapped method that fails as the first
    * goal of a search leaves none, and the entry then takes the level that method was called at.
    */
   private void traceFailure()
   {
      TraceEntry traceEntry = newEvent(JpxTraceItem.TYPE_SATISFY_GOAL_FAIL, null);
      traceEntry.setNext(callEvent);
      traceEntry.setCallLevel(callEvent == null ? callDepth + 1 : callEvent.getCallLevel());
      emit(traceEntry);
   }

   /** 
    * Emits a REDO trace entry.
    * @param callPort The traceEntry of the corresponding CALL event.
    */
   private void traceRedo(TraceEntry callPort)
   {
      TraceEntry traceEntry = newEvent(JpxTraceItem.TYPE_BACKTRACK_ON_SUCCESS, null);
      traceEntry.setCallLevel(callDepth);
      traceEntry.setNext(queryEvent);
      traceEntry.setBacktrack(callPort);
      emit(traceEntry);
   }

   private void traceCut()
   {
      TraceEntry cutTrace = newEvent(JpxTraceItem.TYPE_TRY_CLAUSE_SUCCESS, null);
      // The exit entry uses the depth before the return, and the entry after it uses the lowered
      // depth.
      cutTrace.setCallLevel(callDepth--);
      cutTrace.setNext(goalEvent);
      emit(cutTrace);
      cutTrace = newEvent(JpxTraceItem.TYPE_SATISFY_GOAL_SUCCESS, null);
      cutTrace.setCallLevel(callDepth);
      cutTrace.setNext(callEvent);
      emit(cutTrace);
   }

   private void traceExit()
   {
      TraceEntry exitTrace = newEvent(JpxTraceItem.TYPE_SATISFY_GOAL_SUCCESS, null);
      exitTrace.setCallLevel(callDepth);
      exitTrace.setNext(callEvent);
      emit(exitTrace);
   }

   /** 
    * Return a trace entry of the given type for the given instruction.
    */

   private TraceEntry newEvent(int opType, Instruction inst)
   {
      long id = session.nextSolutionId();
      TraceEntry event = new TraceEntry(id, opType, inst);
      return event;
   }

   /**
    * Completes the trace entry and passes it to the trace item processor.
    * @param traceItem TraceEntry to emit
    */

   private void emit(TraceEntry traceItem)
   {
      // A processor that has answered false in this search receives no further item.
      if (halted)
         return;
      JpxTraceItemProcessor tip = getTraceItemProcessor();
      int opType = traceItem.getOpType();
      Instruction inst = traceItem.getInstruction();
      // A CALL entry without a preset goal string is given one made from the predicate name and
      // registers A0 up to its arity. An unbound register is shown by its label, for example
      // "foo(1,A1)".
      if (opType == JpxTraceItem.TYPE_SOLVE_QUERY)
         traceItem.setQueryStr(program.currentQuery);
      else if (opType == JpxTraceItem.TYPE_SATISFY_GOAL)
      {
         if (traceItem.getGoalStr() == null)
         {
            StringBuffer buffer = new StringBuffer();
            Predicate pred = lookupPredicate(inst.arg1.toString());
            buffer.append(pred.getName());
            buffer.append("(");
            int arity = pred.getArity();
            String sep = "";
            for (int i = 0; i < arity; i++)
            {
               String iStr = "A" + i;
               Term stub = getCell(iStr);
               Object val = getValue(stub);
               buffer.append(sep);
               if (val != null)
                  buffer.append(val);
               else if (stub != null)
               {
                  stub = stub.deref();
                  if (stub.toString().equals("?"))
                     buffer.append(iStr);
                  else
                     buffer.append(stub);
               }
               else
                  buffer.append("?");
               sep = ",";
            }
            buffer.append(")");
            traceItem.setGoalStr(buffer.toString());
         }
      }
      else if (traceItem.getOpType() == JpxTraceItem.TYPE_TRY_CLAUSE)
      {
         // Clause-try entries set retrying, and last-clause entries clear it.
         retrying = true;
         traceItem.setClauseStr(formatGoal(inst.key));
      }
      else if (traceItem.getOpType() == JpxTraceItem.TYPE_TRY_LAST_CLAUSE)
      {
         retrying = false;
         traceItem.setClauseStr(formatGoal(inst.key));
      }
      Object[] emitArgs = new Object[1];
      emitArgs[0] = traceItem;
      // A processor that answers false halts the search, and no further item is sent.
      if (!((Boolean) invoker.invoke(tip, processorMethod, emitArgs)).booleanValue())
      {
         halted = true;
         program.tracing = false;
      }
   }

   private String formatGoal(String key)
   {
      if (key.equals(""))
         return null;
      else
      {
         // The key has the form name/arity, optionally followed by "~n" for the n-th clause,
         // counted from 1. For example, "foo/2~3" selects foo/2's third clause, and "foo/2"
         // selects its first.
         int tildaPos = key.indexOf('~');
         String predKey = "";
         int index = 0;
         if (tildaPos == -1)
            predKey = key;
         else
         {
            predKey = key.substring(0, tildaPos);
            index = Integer.parseInt(key.substring(tildaPos + 1)) - 1;
         }
         int slashPos = predKey.indexOf('/');
         String name = predKey
            .substring(0, slashPos);
         int arity = Integer.parseInt(
            predKey.substring(slashPos + 1));
         Predicate pred = null;
         pred = (Predicate) context.getPredicate(name, arity);
         Clause clause = (Clause) pred.clauses.get(index);
         return clause.toString();
      }
   }

   private Predicate lookupPredicate(String key)
   {
      Predicate pred = null;
      String name = null;
      int arity = -1;
      // The key must contain "name/arity". The name is everything before the first slash.
      int slashPos = key.indexOf('/');
      name = key
         .substring(0, slashPos);
      arity = Integer.parseInt(
         key.substring(slashPos + 1));
      pred = (Predicate) context.getPredicate(name, arity);
      return pred;
   }

   /*
    * A location saved to make a variable binding. It is placed in the trail.
    */
   class Term
   {
      /*
       * 1 unbound or reference, 2 atom, 3 integer, 4 float, 5 object,
       * 6 compound (list) term, 7 functor term.
       */
      int kind;
      String atomName;
      long intValue;
      double floatValue;
      Object objectValue;
      Term ref;
      String name;
      Term functor;
      Term args;
      Frame frame;

      Term()
      {
         this.kind = 1;
         this.ref = this;
      }

      Term(Term term)
      {
         copyFrom(term);
      }

      void copyFrom(Term term)
      {
         // Only the field that matches the kind is copied. All other fields of this cell keep
         // their old contents.
         this.kind = term.kind;
         if (kind == 1)
            ref = term.ref;
         else if (kind == 2)
            atomName = term.atomName;
         else if (kind == 3)
            intValue = term.intValue;
         else if (kind == 4)
            floatValue = term.floatValue;
         else if (kind == 5)
            objectValue = term.objectValue;
         else
         {
            functor = term.functor;
            args = term.args;
         }

      }

      Term deref()
      {
         // The chain is followed until a bound cell or a self-referencing unbound cell is reached.
         // A fresh cell returns itself.
         if (kind == 1) //Not bound?
            if (this.ref != this) //Is chained?
            {
               Term term = this.ref;
               while (term.kind == 1 && term.ref != term)
                  term = term.ref;
               return term;
            }
         return this;
      }

      void setValue(Object value)
      {
         // This makes the cell an object and clears atomName, but leaves other value fields
         // unchanged.
         kind = 5;
         objectValue = value;
         atomName = null;
      }

      public String toString()
      {
         if (kind == 1 && ref == this)
         {
            if (name != null)
               return name;
            else
               return "?"; //? represents an unbound value
         }
         else if (kind == 2)
            return atomName;
         else if (kind == 3)
            return "" + intValue;
         else if (kind == 4)
            return "" + floatValue;
         else if (kind == 5)
            return objectValue.toString();
         else if (kind == 6)
            return "[" + argsString() + "]";
         else if (kind == 7)
            return functor.toString() + "(" + args.argsString() + ")";
         else if (kind == 1)
            return deref().toString();
         else
            return "";
      }

      private String argsString()
      {
         // A list cell holds its head in functor and its tail in args. An atom tail, or no tail,
         // ends the list, and an unbound tail prints as "|name". For example, a two-element list
         // with an open tail T prints as "1,2|T".
         if (this.kind == 6)
         {
            String str = functor.toString();
            if (args == null || args.kind == 2)
               return str;
            else
            {
               if (args.kind == 1)
                  str += "|" + args.name;
               else
                  str += "," + args.argsString();
            }
            return str;
         }
         else
            return "";
      }
   }

   /*
    * A stack frame containing the local (Y) registers.
    */
   class Environment
   {
      ArrayList cells;
      Environment parent;
      CompiledCode code;
      int pc; //Pc of the instruction to be returned to.

      Environment(CompiledCode code, int retPc, Environment parent)
      {
         this.parent = parent;
         this.code = code;
         pc = retPc;
         cells = new ArrayList();
      }
   } //End Class Environment

   /*
    * A location saved to make a choice point.
    */
   class Frame
   {
      ArrayList cells;
      int depth;
      TraceEntry callEvent = null;
      TraceEntry goalEvent = null;
      Environment environment = null;
      int continuationPc;
      CompiledCode continuationCode;
      Frame previous = null;
      Frame cutFrame;
      CompiledCode currentCode;
      int pc;
      int trailMark;

      Frame(ArrayList cells, int trailMark, int pc, CompiledCode code, int depth)
      {
         // Each A register is copied into a new cell, so later writes to the live registers do not
         // reach this snapshot.
         this.cells = new ArrayList();
         this.depth = depth;
         environment = null;
         previous = null;
         continuationPc = pc;
         continuationCode = code;
         for (int i = 0; i < cells.size(); i++)
            this.cells.add(
               new Term((Term) cells.get(i)));
         this.trailMark = trailMark;
      }
   } //End class frame

   /*
    * Binding list maintained as a list of terms that may need to be unbound.
    */
   static class Trail extends ArrayList
   {
      static final long serialVersionUID = 7526472295622776147L;
      private final PrologEngine engine;

      Trail(PrologEngine ref)
      {
         engine = ref;
      }

      int depth()
      {
         return this.size();
      }

      void truncate(int depth)
      {
         // Removes the entries at index depth and above. removeRange is protected in ArrayList,
         // but this subclass can call it.
         this.removeRange(depth, this.size());
      }

      void push(Term cell)
      {
         this.add(cell);
      }

      Term cellAt(int index)
      {
         return (Term) this.get(index);
      }

      void unbind(int index)
      {
         // Unbinding resets only kind and ref. Value fields keep their last contents, and kind
         // decides which field is read.
         Term cell = (Term) this.get(index);
         if (cell != null)
         {
            cell.kind = 1;
            cell.ref = cell;
         }
      }
   } //End class Trail

} //End class PrologEngine

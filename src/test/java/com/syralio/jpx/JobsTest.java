/*
 * JUnit 5 tests that drive the library through its public API, one test per job: knowledge base
 * flags and built-ins, declaring predicates, clauses as text, facts from Java objects, queries,
 * the language, wrapped Java methods, object handles, tracing, bounding a search, errors and the
 * compiled listing. Each test builds its own knowledge base, either from scratch or through
 * familyBase, and reads answers back with values. Recorder collects trace items so tests can count
 * them by type. Tests that redirect System.out or System.in save the originals and restore them in
 * a finally block, so later tests print and read normally.
 */
package com.syralio.jpx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * One short test for each job of the library, calling the public API the way a caller does.
 * A search that loops after a regression fails on the timeout instead of hanging the build.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class JobsTest
{
	/**
	 * Records the trace items it receives and answers false once it has seen stopAfter of them.
	 */
	static class Recorder implements JpxTraceItemProcessor
	{
		/**
		 * Holds the JpxTraceItem objects in the order the engine delivered them. Tests clear the
		 * list between searches so that counts cover one search only.
		 */
		ArrayList items = new ArrayList();
		/**
		 * Zero means never stop. With n, the nth item is still recorded but gets false back. For
		 * stopAfter 6, items 1 to 5 see a size below 6 and return true, and item 6 sees size 6 and
		 * returns false.
		 */
		int stopAfter = 0;

		/**
		 * The item is added before the check, so the item that ends the search is also kept;
		 * job9TraceASearch relies on this when it expects exactly 6 items.
		 */
		public boolean processTraceItem(JpxTraceItem item)
		{
			items.add(item);
			return stopAfter == 0 || items.size() < stopAfter;
		}

		/**
		 * Counts how many recorded items have the given op type, for example how many
		 * TYPE_ADD_SOLUTION items one search produced.
		 */
		int count(int opType)
		{
			int n = 0;
			for (int i = 0; i < items.size(); i++)
				if (((JpxTraceItem) items.get(i)).getOpType() == opType)
					n++;
			return n;
		}
	}

	/**
	 * A specialised default processor, as the documentation suggests: it only turns the prompt off.
	 */
	public static class QuietProcessor extends JpxDefaultTraceItemProcessor
	{
		public QuietProcessor()
		{
			// With a null prompt, job9TraceASearch expects the search to run to both answers while
			// printing items, though no input is supplied on System.in.
			setPromptString(null);
		}
	}

	/**
	 * Registers add under the extra name "plus", then wraps every public method under its own
	 * name. As job7 shows, a non-boolean return value binds the last argument, so plus(2, 3, R)
	 * gives R = 5, and a boolean return decides success, so positive(-3) fails.
	 */
	public static class Counter extends JpxExtender
	{
		public Counter()
		{
			wrapMethod("plus", "add", new Class[] {Long.TYPE, Long.TYPE});
			wrapPublicMethods();
		}

		public long add(long a, long b)
		{
			return a + b;
		}

		public boolean positive(double d)
		{
			return d > 0;
		}

		public long checked(Object o)
		{
			// When the query passes an unbound variable it arrives as null, and the check raises
			// "Illegal call to predicate [checked/2]; 1st argument is null".
			assertArgNotNull(1, o, "checked/2");
			// Raises when the condition is false, so checked('bad', R) fails with the message
			// "must not be bad".
			assertTrue(!"bad".equals(o), "checked/2", "must not be bad");
			// Raises when the condition is true, the mirror of assertTrue, so checked('worse', R)
			// fails with "must not be worse".
			assertFalse("worse".equals(o), "checked/2", "must not be worse");
			return 1;
		}
	}

	/**
	 * Builds the family tree shared by several tests. grandparent('tom', W) answers ann, then pat,
	 * following the order in which the parent facts were added.
	 */
	static JpxKnowledgeBase familyBase() throws JpxException
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase();
		kb.addPredicate("parent(String, String)");
		kb.addPredicate("grandparent(String, String)");
		kb.addClause("parent('tom', 'bob').");
		kb.addClause("parent('bob', 'ann').");
		kb.addClause("parent('bob', 'pat').");
		kb.addClause("grandparent(X, Z) :- parent(X, Y), parent(Y, Z).");
		return kb;
	}

	/**
	 * Joins the value of var from each solution with commas, for example "ann,pat". It gives an
	 * empty string when there are no solutions, and a value is printed as its toString.
	 */
	static String values(JpxSolutionSet set, String var)
	{
		JpxSolution[] solutions = set.getSolutions();
		String s = "";
		for (int i = 0; i < solutions.length; i++)
			s += (i == 0 ? "" : ",") + solutions[i].get(var);
		return s;
	}

	@Test
	void job1KnowledgeBaseFlagsAndBuiltIns() throws Exception
	{
		// The first flag turns on auto-declaration of predicates and the second turns on
		// auto-registration of strings, as the asserts that follow confirm; the no-argument form
		// has both off.
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase(true, false);
		assertTrue(kb.isAutoDeclarePredicates());
		assertFalse(kb.isAutoRegisterStrings());
		kb.autoDeclarePredicates(false);
		kb.autoRegisterStrings(true);
		assertFalse(kb.isAutoDeclarePredicates());
		assertTrue(kb.isAutoRegisterStrings());
		JpxKnowledgeBase plain = JpxRoot.createKnowledgeBase();
		assertFalse(plain.isAutoDeclarePredicates() || plain.isAutoRegisterStrings());

		// Each entry is name/arity, split on "/" so getPredicate can be called with the name and
		// the parsed arity.
		String[] builtIns = {"true/0", "fail/0", "nl/0", "print/1", "println/1", "write/1", "writeln/1",
			"readln/1", "toString/2", "var/1", "nonvar/1", "atom/1", "number/1", "integer/1", "float/1"};
		for (int i = 0; i < builtIns.length; i++)
		{
			String[] parts = builtIns[i].split("/");
			assertNotNull(plain.getPredicate(parts[0], Integer.parseInt(parts[1])), builtIns[i]);
		}
		// getPredicates returns none here although every built-in above is found by getPredicate,
		// so the list holds only predicates the caller declared.
		assertEquals(0, plain.getPredicates().length);
		assertTrue(plain.createQuery("true, integer(3), float(2.5), atom('a'), number(2), var(X), nonvar(1).")
			.solve().querySolved());
		// 2.5 is read as a float, so integer/1 fails on it.
		assertFalse(plain.createQuery("integer(2.5).").solve().querySolved());
		assertFalse(plain.createQuery("fail.").solve().querySolved());

		// Saved so the finally block can put them back; otherwise later tests would print into
		// this buffer and read from the fake input.
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try
		{
			System.setOut(new PrintStream(printed, true));
			// Two lines for the two readln calls; each call binds one line without its separator.
			System.setIn(new ByteArrayInputStream("a line\nnext\n".getBytes()));
			JpxSolution s = plain.createQuery(
				"readln(L), readln(M), println(L), toString(42, S), write(S), nl, print('x'), writeln('y').").solveNext();
			assertEquals("a line", s.get("L"));
			assertEquals("next", s.get("M"));
			assertEquals("42", s.get("S"));
		}
		finally
		{
			System.setOut(out);
			System.setIn(in);
		}
		String nl = IConstants.lineSeparator;
		// println(L) prints "a line" and a newline, write(S) prints "42", nl ends that line, and
		// print('x') with writeln('y') gives "xy" and a newline.
		assertEquals("a line" + nl + "42" + nl + "xy" + nl, printed.toString());
	}

	@Test
	void job2DeclarePredicates() throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase();
		JpxPredicate emp = kb.addPredicate("emp(String, int, Long, double)");
		// Short type names resolve to full class names, while primitives stay as int and double.
		assertEquals("emp(java.lang.String,int,java.lang.Long,double)", emp.toString());
		assertSame(emp, kb.getPredicate("emp", 4));
		// A lookup by signature text finds emp/4 even with other argument types, so it matches on
		// name and arity.
		assertSame(emp, kb.getPredicate("emp(Object, Object, Object, Object)"));
		assertTrue(Arrays.asList(kb.getPackageNames()).contains("java.util"));
		// Adds java.io to the packages searched, which is why File resolves to java.io.File;
		// java.util is in the list from the start.
		kb.usePackage("java.io");
		assertEquals("f(java.io.File)", kb.addPredicate("f(File)").toString());
		assertEquals(2, kb.getPredicates().length);

		// A second declaration with the same name and arity is refused, even when the argument
		// types differ.
		JpxException taken = assertThrows(JpxException.class, () -> kb.addPredicate("emp(Object, Object, Object, Object)"));
		assertEquals("Predicate [emp/4] already exists", taken.getMessage());
		JpxParseException bad = assertThrows(JpxParseException.class, () -> kb.addPredicate("g(NoSuchClass)"));
		assertEquals("Syntax error; expected class name or ')'", bad.getMessage());

		// Removal returns true the first time and false once the predicate is gone.
		assertTrue(kb.removePredicate(emp));
		assertNull(kb.getPredicate("emp", 4));
		assertFalse(kb.removePredicate(emp));
		assertEquals(1, kb.getPredicates().length);

		// a rule compiled before its callee was removed calls the callee declared anew
		kb.addPredicate("p(Object)");
		kb.addPredicate("q(Object)");
		kb.addClause("q(X) :- p(X).");
		kb.removePredicate(kb.getPredicate("p", 1));
		kb.addPredicate("p(Object)");
		kb.addClause("p(2).");
		assertEquals("2", values(kb.createQuery("q(X).").solve(), "X"));
	}

	@Test
	void job3ClausesAsText() throws Exception
	{
		JpxKnowledgeBase kb = familyBase();
		// getClause finds a clause by its text. toString gives it back without spaces between
		// arguments.
		JpxClause rule = kb.getClause("grandparent(X, Z) :- parent(X, Y), parent(Y, Z).");
		assertTrue(rule.isRule());
		assertFalse(rule.isFact());
		assertSame(kb.getPredicate("grandparent", 2), rule.getPredicate());
		assertEquals("grandparent(X,Z) :- parent(X,Y),parent(Y,Z).", rule.toString());
		assertTrue(kb.getClause("parent('bob', 'ann').").isFact());
		assertNull(kb.getClause("parent('ann', 'bob')."));
		assertEquals(4, kb.getClauses().length);

		// Without parent('bob', 'ann') only pat remains a grandchild of tom.
		assertTrue(kb.removeClause(kb.getClause("parent('bob', 'ann').")));
		assertEquals("pat", values(kb.createQuery("grandparent('tom', W).").solve(), "W"));
		JpxPredicate parent = kb.getPredicate("parent", 2);
		assertTrue(parent.removeClause(kb.getClause("parent('tom', 'bob').")));
		assertEquals(1, parent.getClauses().length);
		parent.removeAllClauses();
		assertEquals(0, parent.getClauses().length);
		assertFalse(kb.createQuery("parent(X, Y).").solve().querySolved());

		// auto-declaration
		assertThrows(JpxParseException.class, () -> kb.addClause("likes('ann', 'tea')."));
		// Without auto-declaration, a clause for an undeclared predicate is a parse error; with it
		// on, the predicate is declared with Object for each argument.
		kb.autoDeclarePredicates(true);
		kb.addClause("likes('ann', 'tea').");
		assertEquals("likes(java.lang.Object,java.lang.Object)", kb.getPredicate("likes", 2).toString());

		// a negation keeps its sign, so the text read back is the same clause
		kb.addPredicate("n(long)");
		// 5 - -2 is 7. The text read back must keep the sign of -2 so that adding it again still
		// yields 7 and not 3.
		kb.addClause("n(X) :- X is 5 - -2.");
		JpxClause negation = kb.getClause("n(X) :- X is 5 - -2.");
		negation.getPredicate().removeAllClauses();
		kb.addClause(negation.toString());
		assertEquals("7", values(kb.createQuery("n(X).").solve(), "X"));
	}

	@Test
	void job3ClauseTextShowsArithmeticAndFindsTheRightClause() throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase(true, false);
		kb.addClause("p(X, Y) :- Y is X + 1.");
		kb.addClause("p(X, Y) :- Y is X * 2.");
		// Arithmetic is shown with parentheses, (X*2), and the lookup tells this clause apart from
		// the X + 1 one.
		assertEquals("p(X,Y) :- Y is (X*2).", kb.getClause("p(X, Y) :- Y is X * 2.").toString());
		// Only the X + 1 clause is left, so p(3, Y) gives 4.
		assertTrue(kb.removeClause(kb.getClause("p(X, Y) :- Y is X * 2.")));
		assertEquals("4", values(kb.createQuery("p(3, Y).").solve(), "Y"));
		kb.addClause("s(X, Y) :- X == Y.");
		// In Java source "\\==" is the two characters of the operator \==.
		kb.addClause("s(X, Y) :- X \\== Y.");
		assertEquals("s(X,Y) :- X \\== Y.", kb.getClause("s(X, Y) :- X \\== Y.").toString());
	}

	@Test
	void job3RemovingAClauseKeepsTheOthersInOrder() throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase(true, false);
		// a broken choice chain answers forever; the limit turns that into a wrong answer
		kb.setMaxSolutions(10);
		kb.addClause("t(1).");
		kb.addClause("t(2).");
		kb.addClause("t(3).");
		// Removing the middle clause, then adding and removing a last clause, must keep the
		// remaining clauses in order: 1,3 and then 1,3,5.
		kb.removeClause(kb.getClause("t(2)."));
		assertEquals("1,3", values(kb.createQuery("t(X).").solve(), "X"));
		kb.addClause("t(4).");
		kb.removeClause(kb.getClause("t(4)."));
		kb.addClause("t(5).");
		assertEquals("1,3,5", values(kb.createQuery("t(X).").solve(), "X"));

		Recorder recorder = new Recorder();
		kb.setTraceItemProcessor(recorder);
		// The first argument 0 and the second true trace this search. Only the clause-try items
		// are kept, and their clause texts show that the removed t(2) and t(4) are never tried.
		kb.createQuery("t(X).").solve(0, true);
		String tried = "";
		for (int i = 0; i < recorder.items.size(); i++)
		{
			JpxTraceItem item = (JpxTraceItem) recorder.items.get(i);
			if (item.getOpType() == JpxTraceItem.TYPE_TRY_CLAUSE || item.getOpType() == JpxTraceItem.TYPE_TRY_LAST_CLAUSE)
				tried += item.getClauseStr();
		}
		assertEquals("t(1).t(3).t(5).", tried);
	}

	@Test
	void job4FactsFromJavaObjects() throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase();
		JpxPredicate age = kb.addPredicate("age(String, Long)");
		// An Integer is accepted for a Long argument and answers 7 like the Long given next.
		JpxClause fact = kb.addFact(age, new Object[] {"ann", Integer.valueOf(7)});
		assertTrue(fact.isFact());
		kb.addFact(age, new Object[] {"bob", Long.valueOf(9)});
		JpxSolutionSet set = kb.createQuery("age(Who, Years).").solve();
		assertEquals("ann,bob", values(set, "Who"));
		assertEquals("7,9", values(set, "Years"));

		// The wrong argument count and the wrong argument type each raise a JpxException with the
		// message shown; the position is given as an ordinal, here "2nd".
		JpxException count = assertThrows(JpxException.class, () -> kb.addFact(age, new Object[] {"pat"}));
		assertEquals("Failed to add fact for predicate [age/2]; wrong number of arguments", count.getMessage());
		JpxException type = assertThrows(JpxException.class, () -> kb.addFact(age, new Object[] {"pat", "old"}));
		assertEquals("Invalid fact; 2nd argument [old] has wrong type [java.lang.String] for predicate [age/2]",
			type.getMessage());
		JpxPredicate size = kb.addPredicate("size(Integer)");
		// A String for an Integer argument is refused as well.
		assertThrows(JpxException.class, () -> kb.addFact(size, new Object[] {"many"}));
	}

	@Test
	void job5Queries() throws Exception
	{
		JpxKnowledgeBase kb = familyBase();
		JpxSolutionSet set = kb.createQuery("grandparent('tom', W).").solve();
		assertTrue(set.querySolved());
		assertEquals(2, set.size());
		// A set prints one braced solution per line. A query with no variables prints "yes" or
		// "no" instead.
		assertEquals("{W=ann}" + IConstants.lineSeparator + "{W=pat}" + IConstants.lineSeparator, set.toString());
		assertEquals("W", set.getSolutions()[0].getVarNames()[0]);
		assertEquals("yes" + IConstants.lineSeparator, kb.createQuery("parent('tom', 'bob').").solve().toString());
		assertEquals("no" + IConstants.lineSeparator, kb.createQuery("parent('ann', 'tom').").solve().toString());

		// Each solveNext call resumes the same search. The second answer is bob/ann, so Y is ann;
		// after pat, the query returns null.
		JpxQuery query = kb.createQuery("parent(X, Y).");
		assertEquals("tom", query.solveNext().get("X"));
		assertEquals("ann", query.solveNext().get("Y"));
		assertEquals("pat", query.solveNext(0, false).get("Y"));
		assertNull(query.solveNext());

		// A query created after setMaxSolutions takes the base's limit, and solveNext also stops
		// after 2. The query's own setter then overrides the limit to 1.
		kb.setMaxSolutions(2);
		assertEquals(2, kb.getMaxSolutions());
		JpxQuery limited = kb.createQuery("parent(X, Y).");
		assertEquals(2, limited.getMaxSolutions());
		assertEquals(2, limited.solve().size());
		assertNotNull(limited.solveNext());
		assertNotNull(limited.solveNext());
		assertNull(limited.solveNext());
		limited.setMaxSolutions(1);
		assertEquals(1, limited.solve().size());
	}

	@Test
	void job6Language() throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase(true, false);
		kb.addClause("len([], 0).");
		kb.addClause("len([H|T], N) :- len(T, M), N is M + 1.");
		kb.addClause("max(X, Y, X) :- X >= Y, !.");
		kb.addClause("max(X, Y, Y).");
		kb.addClause("color('red').");
		kb.addClause("color('green').");
		kb.addClause("color('blue').");
		kb.addClause("ok:-true.");

		// The list has three elements of mixed types, and len counts them through the recursive
		// clause.
		assertEquals("3", values(kb.createQuery("len([1, 'a', 2.5], N).").solve(), "N"));
		assertEquals("[2,3]", values(kb.createQuery("[1|T] = [1, 2, 3].").solve(), "T"));
		assertTrue(kb.createQuery("X = f(A, 'b'), X = f(1, B), A == 1, B == 'b'.").solve().querySolved());
		assertTrue(kb.createQuery("X = f(A), Y = f(B), X \\== Y, A = 1, B = 2.").solve().querySolved());
		// 7//2 is 3, so both X>=Y and X\==Y hold; this also checks operators written without
		// spaces.
		assertTrue(kb.createQuery("ok, X = 7, Y is X//2, X>=Y, X\\==Y.").solve().querySolved());
		assertEquals("7", values(kb.createQuery("max(7, 3, M).").solve(), "M"));
		assertEquals("9", values(kb.createQuery("max(2, 9, M).").solve(), "M"));
		// C \= 'red' rejects only the red answer.
		assertEquals("green,blue", values(kb.createQuery("color(C), C \\= 'red'.").solve(), "C"));
		// \+ succeeds when the goal after it fails, so green is left out.
		assertEquals("red,blue", values(kb.createQuery("color(C), \\+ C = 'green'.").solve(), "C"));
		// not color('pink') succeeds because no such fact exists, and the cut keeps only the first
		// surviving answer, red.
		assertEquals("red", values(kb.createQuery("color(C), not color('pink'), C \\== 'green', !.").solve(), "C"));
		assertTrue(kb.createQuery("'abc' = 'abc', 2.5 = 2.5, 3 = 3, 1 < 2, 2 > 1, 2 <= 2, 2 >= 2, 4 =:= 4.0,"
			+ " 4 != 5, 4 =\\= 5, 4 =< 5.").solve().querySolved());
		// A is 1+6-4 = 3 and B is 7 mod 3 = 1. C comes out as 4.0, a Double, from -(2) ** 2. D is
		// 3 + 4.0 = 7.0 and E is 2 + 3 + 3 = 8.
		JpxSolution s = kb.createQuery("A is 1 + 2 * 3 - 4, B is 7 mod 3, C is -(2) ** 2, D is abs(-3) + sqrt(16),"
			+ " E is floor(2.7) + round(2.5) + truncate(3.9).").solveNext();
		assertEquals(Long.valueOf(3), s.get("A"));
		assertEquals(Long.valueOf(1), s.get("B"));
		assertEquals(Double.valueOf(4.0), s.get("C"));
		assertEquals(Double.valueOf(7.0), s.get("D"));
		assertEquals(Long.valueOf(8), s.get("E"));
	}

	@Test
	void job7WrappedJavaMethods() throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase();
		kb.extend(new Counter());
		assertEquals("5", values(kb.createQuery("plus(2, 3, R).").solve(), "R"));
		assertEquals("9", values(kb.createQuery("add(4, 5, R).").solve(), "R"));
		assertTrue(kb.createQuery("positive(3).").solve().querySolved());
		assertFalse(kb.createQuery("positive(-3).").solve().querySolved());

		// The receiver becomes the first argument and the return value the last, which gives
		// length(java.lang.String,int).
		kb.addPredicateForMethod("length", String.class, "length()");
		kb.addPredicateForMethod("substr", String.class.getMethod("substring", new Class[] {int.class, int.class}));
		// The handle "greeting" then stands for the string "hello" inside queries.
		kb.registerObject("hello", "greeting");
		assertEquals("length(java.lang.String,int) wraps 'public int java.lang.String.length()'",
			kb.getPredicate("length", 2).toString());
		assertEquals("5", values(kb.createQuery("length(greeting, N).").solve(), "N"));
		// "hello".substring(1, 4) is "ell".
		assertEquals("ell", values(kb.createQuery("substr(greeting, 1, 4, S).").solve(), "S"));
		JpxException missing = assertThrows(JpxException.class,
			() -> kb.addPredicateForMethod("nope", String.class, "nope()"));
		assertTrue(missing.getMessage().startsWith("Failed to add predicate for method [nope()] of class [java.lang.String]; "));

		// substring(4, 1) throws inside Java, and the solve rethrows it as a JpxRuntimeException
		// with the original exception as its cause.
		JpxRuntimeException thrown = assertThrows(JpxRuntimeException.class,
			() -> kb.createQuery("substr(greeting, 4, 1, S).").solve());
		assertTrue(thrown.getCause() instanceof StringIndexOutOfBoundsException);
		assertEquals("Illegal call to predicate [checked/2]; must not be bad",
			assertThrows(JpxRuntimeException.class, () -> kb.createQuery("checked('bad', R).").solve()).getMessage());
		assertEquals("Illegal call to predicate [checked/2]; must not be worse",
			assertThrows(JpxRuntimeException.class, () -> kb.createQuery("checked('worse', R).").solve()).getMessage());
		assertEquals("Illegal call to predicate [checked/2]; 1st argument is null",
			assertThrows(JpxRuntimeException.class, () -> kb.createQuery("checked(X, R).").solve()).getMessage());
	}

	@Test
	void job8ObjectHandles() throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase();
		StringBuffer buffer = new StringBuffer("abc");
		// registerObject returns the object it was given.
		assertSame(buffer, kb.registerObject(buffer, "buf"));
		kb.registerObject(4, "four");
		kb.registerObject(0.5, "half");
		assertSame(buffer, kb.getObjectByHandle("buf"));
		// The int 4 was registered, yet looking up Long 4 finds its handle.
		assertEquals("four", kb.getHandleForObject(Long.valueOf(4)));
		String[] handles = kb.getObjectHandles();
		Arrays.sort(handles);
		assertEquals("[buf, four, half]", Arrays.toString(handles));

		kb.addPredicate("holds(StringBuffer, Long)");
		kb.addClause("holds(buf, four).");
		// holds(buf, four) stores the objects behind the handles, so the query matches 4 and B
		// prints as the buffer's text "abc".
		assertEquals("abc", values(kb.createQuery("holds(B, 4).").solve(), "B"));
		// four * 2 + half is 8 + 0.5 = 8.5.
		assertEquals("8.5", values(kb.createQuery("X is four * 2 + half.").solve(), "X"));

		// One object is removed by handle and one by the object itself, which leaves only "four".
		kb.unregisterObjectByHandle("half");
		kb.unregisterObject(buffer);
		assertNull(kb.getObjectByHandle("half"));
		assertNull(kb.getHandleForObject(buffer));
		assertEquals(1, kb.getObjectHandles().length);

		// An unregistered bare name is a parse error. With auto-registration on, the name is
		// registered as a handle to the string itself.
		JpxParseException unknown = assertThrows(JpxParseException.class, () -> kb.createQuery("X = stranger."));
		assertEquals("Invalid clause or query; [stranger] is not a registered object handle", unknown.getMessage());
		kb.autoRegisterStrings(true);
		assertEquals("stranger", values(kb.createQuery("X = stranger.").solve(), "X"));
		assertEquals("stranger", kb.getObjectByHandle("stranger"));
	}

	@Test
	void job9TraceASearch() throws Exception
	{
		JpxKnowledgeBase kb = familyBase();
		Recorder recorder = new Recorder();
		kb.setTraceItemProcessor(recorder);
		assertSame(recorder, kb.getTraceItemProcessor());

		JpxQuery query = kb.createQuery("grandparent('tom', W).");
		// With tracing on for the query, a plain solve() traces, and it produces as many items as
		// solve(0, true) below.
		query.trace(true);
		assertEquals(2, query.solve().size());
		JpxTraceItem first = (JpxTraceItem) recorder.items.get(0);
		assertEquals(JpxTraceItem.TYPE_SOLVE_QUERY, first.getOpType());
		// Item numbers start at 1, and the query text is stored without spaces.
		assertEquals(1, first.getItemNumber());
		assertEquals("grandparent('tom',W).", first.getQueryStr());
		assertNull(first.getSolutionStr());
		assertEquals(2, recorder.count(JpxTraceItem.TYPE_ADD_SOLUTION));
		assertEquals(1, recorder.count(JpxTraceItem.TYPE_END_OF_SEARCH));
		int traced = recorder.items.size();

		recorder.items.clear();
		kb.createQuery("grandparent('tom', W).").solve(0, true);
		assertEquals(traced, recorder.items.size());
		// a wrapped method that fails as the first goal
		assertFalse(kb.createQuery("fail.").solve(0, true).querySolved());

		// the first step of solveNext(max, true) is traced, solveNext() and solveNext(n, false) are not
		recorder.items.clear();
		// Only the first step, taken with solveNext(0, true), is traced; the later solveNext calls
		// add nothing to the recorder.
		JpxQuery stepwise = kb.createQuery("grandparent('tom', W).");
		assertEquals("ann", stepwise.solveNext(0, true).get("W"));
		assertEquals(1, ((JpxTraceItem) recorder.items.get(0)).getItemNumber());
		assertEquals(1, recorder.count(JpxTraceItem.TYPE_SOLVE_QUERY));
		recorder.items.clear();
		assertEquals("pat", stepwise.solveNext().get("W"));
		assertNull(stepwise.solveNext(0, false));
		assertEquals(0, recorder.items.size());

		// a processor that answers false ends the search, and receives nothing more, not even the
		// item that follows a matched clause; the next solve starts afresh
		recorder.items.clear();
		// The sixth item, a successful clause match, gets false back. The search then ends
		// unsolved, and the next solve starts afresh with both answers.
		recorder.stopAfter = 6;
		assertFalse(query.solve().querySolved());
		assertEquals(6, recorder.items.size());
		assertEquals(JpxTraceItem.TYPE_TRY_CLAUSE_SUCCESS, ((JpxTraceItem) recorder.items.get(5)).getOpType());
		recorder.stopAfter = 0;
		assertEquals(2, query.solve().size());

		// a specialised default processor receives the items too
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try
		{
			System.setOut(new PrintStream(printed, true));
			kb.setTraceItemProcessor(new QuietProcessor());
			assertEquals(2, query.solve().size());
		}
		finally
		{
			System.setOut(out);
		}
		// Each printed item starts with a four-digit item number and a bracketed value before the
		// text.
		assertTrue(printed.toString().startsWith("0001 [0] Solve query: grandparent('tom',W)."));
	}

	@Test
	void job9QuitAtTheDefaultPrompt() throws Exception
	{
		JpxKnowledgeBase kb = familyBase();
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try
		{
			System.setOut(new PrintStream(printed, true));
			// Typing quit at the prompt of the default processor ends the search unsolved; the
			// output is the first item followed by the prompt ": ".
			System.setIn(new ByteArrayInputStream("quit\n".getBytes()));
			assertTrue(kb.getTraceItemProcessor() instanceof JpxDefaultTraceItemProcessor);
			assertFalse(kb.createQuery("grandparent('tom', W).").solve(0, true).querySolved());
		}
		finally
		{
			System.setOut(out);
			System.setIn(in);
		}
		assertEquals("0001 [0] Solve query: grandparent('tom',W)." + IConstants.lineSeparator + ": ", printed.toString());
	}

	@Test
	void job10BoundASearch() throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase(true, false);
		kb.addClause("loop(X) :- Y is X + 1, loop(Y).");
		kb.addClause("n(1).");
		kb.addClause("n(2).");
		kb.addClause("n(3).");
		// With a limit of 3, loop/1 fails once it recurses past that depth, while calls made one
		// after another each return to a lower level.
		kb.setMaxCallLevel(3);
		assertEquals(3, kb.getMaxCallLevel());
		// the level falls again on return, so calls made one after another stay under the limit
		assertTrue(kb.createQuery("n(1), n(2), n(3), n(1).").solve().querySolved());
		assertFalse(kb.createQuery("loop(1).").solve().querySolved());

		Recorder recorder = new Recorder();
		kb.setTraceItemProcessor(recorder);
		assertFalse(kb.createQuery("loop(1).").solve(0, true).querySolved());
		JpxTraceItem last = (JpxTraceItem) recorder.items.get(recorder.items.size() - 1);
		assertEquals(JpxTraceItem.TYPE_MAX_CALL_LEVEL_EXCEEDED, last.getOpType());
		assertEquals(1, recorder.count(JpxTraceItem.TYPE_MAX_CALL_LEVEL_EXCEEDED));

		recorder.items.clear();
		// A limit of 2 passed to solve stops after n(1) and n(2) and records a single
		// TYPE_MAX_SOLUTIONS_FOUND item.
		assertEquals("1,2", values(kb.createQuery("n(X).").solve(2, true), "X"));
		assertEquals(1, recorder.count(JpxTraceItem.TYPE_MAX_SOLUTIONS_FOUND));
	}

	@Test
	void job11Errors() throws Exception
	{
		JpxKnowledgeBase kb = familyBase();
		// The missing comma between arguments is a syntax error. toString adds the source without
		// spaces and a caret under the failing position.
		JpxParseException parse = assertThrows(JpxParseException.class, () -> kb.addClause("parent('a' 'b')."));
		assertEquals("Syntax error; expected )", parse.getMessage());
		String nl = System.getProperty("line.separator");
		assertEquals("com.syralio.jpx.JpxParseException: Syntax error; expected )" + nl
			+ ">>> parent('a''b')." + nl + "..............^", parse.toString());

		JpxRuntimeException notNumber = assertThrows(JpxRuntimeException.class,
			() -> kb.createQuery("X = 'a', Y is X + 1.").solve());
		assertEquals("Invalid expression; variable [X] is not a number", notNumber.getMessage());
	}

	@Test
	void job12CompiledListing() throws Exception
	{
		JpxKnowledgeBase kb = familyBase();
		// Declaring "$$DEBUG" returns null and makes the next solve print the compiled code to
		// System.out, captured here.
		assertNull(kb.addPredicate("$$DEBUG"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try
		{
			System.setOut(new PrintStream(printed, true));
			kb.createQuery("grandparent('tom', W).").solve();
		}
		finally
		{
			System.setOut(out);
		}
		String listing = printed.toString();
		assertTrue(listing.contains("(0000)  query$  trust_me"), listing);
		// Each clause after the first gets a "~n" label, and every try_me_else names the next
		// clause: parent/2 links to parent/2~2, which links to parent/2~3.
		assertTrue(listing.contains("(0000)  parent/2  try_me_else  parent/2~2"), listing);
		assertTrue(listing.contains("(0004)  parent/2~2  try_me_else  parent/2~3"), listing);
		assertTrue(listing.contains("call  parent/2"), listing);
		// The first head argument is matched against the constant tom in register A0.
		assertTrue(listing.contains("get_string  tom A0"), listing);
		assertTrue(listing.contains("proceed"), listing);
	}
}

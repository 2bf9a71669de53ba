package com.syralio.jpx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The rules and branches that the jobs rest on, grouped by the part that holds them.
 * A search that loops after a regression fails on the timeout instead of hanging the build.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RulesTest
{
	static JpxKnowledgeBase autoBase(String[] clauses) throws JpxException
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase(true, false);
		for (int i = 0; i < clauses.length; i++)
			kb.addClause(clauses[i]);
		return kb;
	}

	@Test
	void unificationKeepsNumberKindsApartWhileIdentityComparesValues() throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase();
		assertFalse(kb.createQuery("1 = 1.0.").solve().querySolved());
		assertTrue(kb.createQuery("1 == 1.0.").solve().querySolved());
		assertTrue(kb.createQuery("1 \\= 1.0.").solve().querySolved());
		assertFalse(kb.createQuery("'a' == 'b'.").solve().querySolved());
		assertFalse(kb.createQuery("X = 2.0, X is 2.").solve().querySolved());
		assertTrue(kb.createQuery("3 is 1 + 2.").solve().querySolved());
	}

	@Test
	void arithmeticGivesIntegerOrFloatResults() throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase();
		JpxSolution s = kb.createQuery("A is 7 // 2, B is 7 / 2, C is 2 ** 3, D is 7.5 // 2, E is 7 - 2.5.")
			.solveNext();
		assertEquals(Long.valueOf(3), s.get("A"));
		assertEquals(Double.valueOf(3.5), s.get("B"));
		assertEquals(Double.valueOf(8.0), s.get("C"));
		assertEquals(Long.valueOf(3), s.get("D"));
		assertEquals(Double.valueOf(4.5), s.get("E"));
		// a comparison with a non-number fails, where arithmetic on one throws (see job 11)
		assertFalse(kb.createQuery("X = 'a', X < 1.").solve().querySolved());
	}

	@Test
	void cutPrunesOnlyItsOwnPredicate() throws Exception
	{
		JpxKnowledgeBase kb = autoBase(new String[] {"t(1).", "t(2).", "c('a').", "c('b').", "first(X) :- t(X), !."});
		assertEquals("a,b", JobsTest.values(kb.createQuery("c(C), first(X).").solve(), "C"));
		assertEquals("1,1", JobsTest.values(kb.createQuery("c(C), first(X).").solve(), "X"));
	}

	@Test
	void negationLeavesNoBindingsAndKeepsTheCallLimit() throws Exception
	{
		JpxKnowledgeBase kb = autoBase(new String[] {"p(1).", "r(X) :- not p(X).", "r(X).",
			"neg(X) :- Y is X + 1, not neg(Y)."});
		JpxSolutionSet set = kb.createQuery("r(X).").solve();
		assertEquals(1, set.size());
		assertNull(set.getSolutions()[0].get("X"));

		// the levels of nested negations add up, so the limit ends this recursion too
		kb.setMaxCallLevel(20);
		assertTrue(kb.createQuery("neg(1).").solve().querySolved());

		// a traced negation numbers its items in the same search and sends them to the same processor
		JobsTest.Recorder recorder = new JobsTest.Recorder();
		kb.setTraceItemProcessor(recorder);
		assertFalse(kb.createQuery("not p(1).").solve(0, true).querySolved());
		assertEquals("not p(1)", ((JpxTraceItem) recorder.items.get(1)).getGoalStr());
		assertEquals(1, recorder.count(JpxTraceItem.TYPE_TRY_LAST_CLAUSE));
		for (int i = 0; i < recorder.items.size(); i++)
			assertEquals(i + 1, ((JpxTraceItem) recorder.items.get(i)).getItemNumber());

		// a processor that answers false inside the negation ends the whole search
		recorder.items.clear();
		recorder.stopAfter = 3;
		assertFalse(kb.createQuery("not p(2), p(X).").solve(0, true).querySolved());
		assertEquals(3, recorder.items.size());
	}

	@Test
	void handleRegistryRefusals() throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase();
		kb.registerObject("first", "one");
		assertEquals("Failed to register object [x]; invalid object handle [Two]",
			assertThrows(JpxException.class, () -> kb.registerObject("x", "Two")).getMessage());
		assertEquals("Handle [one] is already assigned to object [first]",
			assertThrows(JpxException.class, () -> kb.registerObject("second", "one")).getMessage());
		assertEquals("Object [first] is already registered with handle [one]",
			assertThrows(JpxException.class, () -> kb.registerObject("first", "other")).getMessage());
		assertEquals("Invalid expression; object handle [one] is not assigned to a number",
			assertThrows(JpxParseException.class, () -> kb.createQuery("X is one + 1.")).getMessage());
	}

	@Test
	void defaultTraceProcessorWidthsIndentAndOutput() throws Exception
	{
		JpxKnowledgeBase kb = autoBase(new String[] {"t(1)."});
		StringWriter written = new StringWriter();
		PrintWriter handedIn = new PrintWriter(written);
		PrintStream out = System.out;
		// a file stream, since closing a byte array stream changes nothing
		File file = File.createTempFile("console", ".txt");
		file.deleteOnExit();
		PrintStream console = new PrintStream(new FileOutputStream(file));
		JpxDefaultTraceItemProcessor processor;
		try
		{
			// the writer over System.out is replaced, but System.out stays usable
			System.setOut(console);
			processor = new JpxDefaultTraceItemProcessor();
			processor.setOutput(handedIn);
			System.out.print(' ');
			assertFalse(System.out.checkError());
		}
		finally
		{
			System.setOut(out);
			console.close();
		}
		processor.setPromptString(null);
		processor.setItemNumberWidth(2);
		processor.setCallLevelWidth(2);
		processor.setIndentBy(1);
		kb.setTraceItemProcessor(processor);
		kb.createQuery("t(X).").solve(0, true);
		String[] lines = written.toString().split(IConstants.lineSeparator);
		assertEquals("01 [00] Solve query: t(X).", lines[0]);
		assertEquals("02 [01]  Satisfy goal: t(X)", lines[1]);
		assertEquals("03 [01]   Try last clause: t(1).", lines[2]);

		written.getBuffer().setLength(0);
		processor.setItemNumberWidth(15);
		processor.setCallLevelWidth(0);
		processor.setIndentBy(-1);
		kb.createQuery("t(X).").solve(0, true);
		assertEquals("0000000002 Satisfy goal: t(X)", written.toString().split(IConstants.lineSeparator)[1]);

		// a writer handed in is closed when another replaces it
		processor.setOutput(null);
		handedIn.print(' ');
		assertTrue(handedIn.checkError());
	}
}

import com.syralio.jpx.JpxKnowledgeBase;
import com.syralio.jpx.JpxQuery;
import com.syralio.jpx.JpxRoot;
import com.syralio.jpx.JpxSolution;

/**
 * A short caller of the library: a family tree as facts and a rule, and two queries whose answers
 * the engine computes. Run it as the README shows, against the compiled classes.
 */
public class Family
{
	public static void main(String[] args) throws Exception
	{
		JpxKnowledgeBase kb = JpxRoot.createKnowledgeBase();
		kb.addPredicate("parent(String, String)");
		kb.addPredicate("grandparent(String, String)");
		kb.addClause("parent('tom', 'bob').");
		kb.addClause("parent('bob', 'ann').");
		kb.addClause("parent('bob', 'pat').");
		kb.addClause("grandparent(X, Z) :- parent(X, Y), parent(Y, Z).");

		JpxQuery query = kb.createQuery("grandparent('tom', Who).");
		JpxSolution[] solutions = query.solve().getSolutions();
		for (int i = 0; i < solutions.length; i++)
			System.out.println("tom is a grandparent of " + solutions[i].get("Who"));

		System.out.print("is bob a grandparent of ann? " + kb.createQuery("grandparent('bob', 'ann').").solve());
	}
}

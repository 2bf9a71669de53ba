/*
 * Collects the solutions found for one query together with whether the query succeeded, and
 * renders them as text. Solutions are appended by the solver through addSolution, and
 * nextSolutionId numbers them from 1; toString prints "no" for an unsolved query, "yes" for one
 * solved without recorded solutions, and otherwise one line per solution.
 */
package com.syralio.jpx;

import java.util.ArrayList;

class QuerySolutionSet
  implements JpxSolutionSet, IConstants
{
  private JpxQuery query = null;

  ArrayList solutions = null;
  boolean solved = false;
  int depth = 0;
  /**
   * Incremented before being returned, so the first id is 1.
   */
  long solutionCounter = 0;
  boolean aborted = false;
  
  QuerySolutionSet(JpxQuery query, int depth)
  {
    this.query = query;
    this.solved = false;
    this.solutions = new ArrayList();
    this.depth = depth;
    this.aborted = false;
  }

  public boolean querySolved()
  {
    return solved;
  }

  public int size()
  {
    return solutions.size();
  }


  public String toString()
  {
    StringBuffer buffer = new StringBuffer(200);

    if (!solved)
      return "no" + lineSeparator;

    for (int i = 0; i < solutions.size(); i++)
    {
      JpxSolution solution = (JpxSolution) solutions.get(i);
      buffer.append(solution.toString() + lineSeparator);
    }

    if (solutions.size() == 0)
      buffer.append("yes" + lineSeparator);

    return buffer.toString();
  }

  public JpxQuery getQuery()
  {
    return query;
  }

  /**
   * Copies into a new array, so callers cannot add to or remove from the stored list.
   */
  public JpxSolution[] getSolutions()
  {
    JpxSolution[] copy = new JpxSolution[solutions.size()];
    for (int i = 0; i < copy.length; i++)
    {
      copy[i] = (JpxSolution) solutions.get(i);
    }
    return copy;
  }
  
  void addSolution(JpxSolution solution)
  {
    solutions.add(solution);
  }

  long nextSolutionId()
  {
    solutionCounter += 1;
    return solutionCounter;
  }

  /**
   * Indents each solution by six spaces and uses "\n" rather than lineSeparator.
   */
  String formatSolutions()
  {
    StringBuffer buffer = new StringBuffer(200);
    if (solutions.size() == 0)
      return "      (no solutions)\n";

    for (int i = 0; i < solutions.size(); i++)
    {
      JpxSolution solution = (JpxSolution) solutions.get(i);
      buffer.append("      " + solution + "\n");
    }

    return buffer.toString();
  }
}

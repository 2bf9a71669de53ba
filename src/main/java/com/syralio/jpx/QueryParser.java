/*
 * Turns query text into a query term: the right side holds the parsed goal list, and the left side
 * is a head whose predicate is named by WamInstructions.queryName. parse tokenizes the text, then
 * parseQuery fills the fresh term in place and stores the consumed source text as its alias.
 */
package com.syralio.jpx;

/**
 * Parses a query string into a term made of a "query$" head and the parsed goals.
 */
class QueryParser extends TermParser {
    public QueryParser(KnowledgeBaseImpl db) {
        super(db);
        registerPrefix = 'Q';
    }

    private void parseQuery(JpxTokenList tokens, PrologTerm term)
            throws JpxParseException {
        // Saved so the alias at the end covers exactly the tokens this query consumed.
        int start = tokens.getPosition();

        term.type = PrologTerm.TYPE_QUERY;
        term.left = new PrologTerm();
        term.right = new PrologTerm();

        parseGoalList(tokens, term.right);

        // An optional '.' or '?' may close the goals; "p(X)" and "p(X)." both pass, but "p(X) q"
        // fails here.
        if (!tokens.atEnd() && !accept(tokens, ".") && !accept(tokens, "?")) {
            failExpected(tokens, "'.' or end of input");
        }
        if (!tokens.atEnd()) {
            failExtraneousText(tokens);
        }

        term.left.type = PrologTerm.TYPE_HEAD;
        term.left.right = null;

        term.left.left = new PrologTerm();
        term.left.left.type = PrologTerm.TYPE_PREDICATE;
        term.left.left.text = WamInstructions.queryName;
        term.left.right = null;

        term.alias = tokens.textFrom(start);
    }

    PrologTerm parse(String queryText) throws JpxParseException {
        JpxTokenList tokens = tokenize(queryText);

        PrologTerm term = new PrologTerm();

        parseQuery(tokens, term);

        return term;
    }
}

package com.syralio.jpx;

class QueryCompiler extends TermParser {
    QueryCompiler(KnowledgeBaseImpl program) {

        super(program);
        pendingChar = 'Y';
    }

    PrologTerm parseQuery(String queryText) throws JpxParseException {

        JpxTokenList tokens = tokenize(queryText);

        PrologTerm query = new PrologTerm();
        parseClause(tokens, query);
        
        // Any tokens left after the clause are reported as a parse error.
        if (!tokens.atEnd())
        {
        	failExtraneousText(tokens);
        }

        // Requires parseClause to have filled query.left and its left; otherwise this throws
        // NullPointerException.
        query.predicate = query.left.left.predicate;
        
        return query;
    }
}

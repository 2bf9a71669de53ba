package com.syralio.jpx;

class ClauseParser extends TermParser {
    ClauseParser(KnowledgeBaseImpl program) {

        super(program);
        registerPrefix = 'Y';
    }

    PrologTerm parse(String clauseText) throws JpxParseException {

        JpxTokenList tokens = tokenize(clauseText);

        PrologTerm clause = new PrologTerm();
        parseClause(tokens, clause);
        
        // Any tokens left after the clause are reported as a parse error.
        if (!tokens.atEnd())
        {
        	failExtraneousText(tokens);
        }

        // Requires parseClause to have filled clause.left and its left; otherwise this throws
        // NullPointerException.
        clause.predicate = clause.left.left.predicate;
        
        return clause;
    }
}

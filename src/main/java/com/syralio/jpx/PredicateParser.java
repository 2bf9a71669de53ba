/*
 * Parses signature text: an atom for the name, followed by an optional parenthesized,
 * comma-separated list of class names. parsePredicate turns this into a Predicate with one
 * argument per class. findMethod uses the same list to look up a method declared on a given class.
 * Class names are read token by token and resolved with Class.forName, with the knowledge base's
 * package names tried as prefixes when the plain name is not found.
 */
package com.syralio.jpx;

import java.lang.reflect.Method;
import java.util.ArrayList;

class PredicateParser extends TermParser implements IConstants {
    
    
    PredicateParser(KnowledgeBaseImpl kb) {
        super(kb);
    }
    
   
    ArrayList parseArgTypes(JpxTokenList tokens) throws JpxParseException {
        ArrayList argList = new ArrayList();
        Class argClass = null;
        // Without an opening parenthesis the list is empty, so a bare name gives a predicate of
        // arity zero.
        if (!accept(tokens, "(")) return argList;
        while (!tokens.atEnd() && !peekIs(tokens, ")")) {
            int savedPos = tokens.getPosition();
            argClass = parseClassName(tokens);
            if (argClass == null) {
                // Restores the position from before parseClassName, which may have consumed the
                // tokens of a name it could not resolve.
                tokens.setPosition(savedPos);
                failExpected(tokens, "class name or ')'");
            }
            argList.add(argClass);
            // A ')' right after a class ends the loop; otherwise a ',' must follow, so
            // "(int,long)" yields int and long.
            if (peekIs(tokens, ")")) break;
            else if (!accept(tokens, ",")) {
                failExpected(tokens, "','");
            }
        }
        // Also reached when tokens run out before ')', so an unclosed list fails here.
        if (!accept(tokens, ")")) failExpected(tokens, "')'");
        return argList;
    }
    

    Predicate parsePredicate(String text) throws JpxParseException {
        JpxTokenList tokens = this.tokenize(text);
        String nameStr = "";
        PrologTerm nameTerm = new PrologTerm();
        int savedPos = tokens.getPosition();
        
        if (!parseAtom(tokens, nameTerm)) {
            tokens.setPosition(savedPos);
            failExpected(tokens, "predicate name");
        }
        nameStr = nameTerm.text;
        ArrayList classNames = parseArgTypes(tokens);
        if (!tokens.atEnd()) {
            failExtraneousText(tokens);
        }
        Predicate result = new Predicate(nameStr);
        for (int i = 0; i < classNames.size(); i++) {
            result.addArgument((Class)classNames.get(i));
        }
        return result;
    }
    
    
    protected Method findMethod(Class targetClass, String atom, StringBuffer errors) throws JpxParseException {
        JpxTokenList tokens = this.tokenize(atom);
        String nameStr = "";
        ArrayList argClasses = new ArrayList();
        PrologTerm nameTerm = new PrologTerm();
        int savedPos = tokens.getPosition();
        
        if (!parseAtom(tokens, nameTerm)) {
            tokens.setPosition(savedPos);
            failExpected(tokens, "method name");
        }
        nameStr = nameTerm.text;
        argClasses = parseArgTypes(tokens);
        Class[] argTypes = (Class[])argClasses.toArray(new Class[argClasses.size()]);
        try {
            // Finds only methods declared on targetClass itself, with exactly matching parameter
            // types; any lookup failure is appended to errors and null is returned.
            return targetClass.getDeclaredMethod(nameStr, argTypes);
        } catch (Exception e) {
            errors.append(e.toString());
        }
        return null;    
    }
    
    
    Class parseClassName(JpxTokenList tokens) throws JpxParseException {
        Class result = null;
        String name = null;
        String nextToken = null;
        
        if (tokens.atEnd()) return null;
        nextToken = tokens.currentToken();
        if (!Character.isLetter(nextToken.charAt(0))) return null;
        name = nextToken;
        tokens.advance();
        while (!tokens.atEnd()) {
            nextToken = tokens.currentToken();
            // Letter tokens, '$' and '.' are joined, so the tokens java, '.', util, '.', List
            // become java.util.List.
            if (Character.isLetter(nextToken.charAt(0))
                || this.peekIs(tokens, "$") 
                || this.peekIs(tokens, ".")) {
                name = name + nextToken;
                tokens.advance();
                continue;
            } 
            break;
        }
        // These four primitive names are matched directly because Class.forName does not resolve
        // primitive type names.
        if ("int".equals(name)) return int.class;        
        if ("long".equals(name)) return long.class;        
        if ("float".equals(name)) return float.class;        
        if ("double".equals(name)) return double.class;
        try {
            result = Class.forName(name);
        } catch (ClassNotFoundException e) { 
            // try each of the knowledge base's package names as a prefix
            String[] packages = knowledgeBase.getPackageNames();
            // The first package whose prefixed name loads wins; if none loads, result stays null
            // and parseArgTypes reports a missing class name.
            for (int i = 0; i < packages.length; i++) {
                String fullName = packages[i] + "." + name;
                try {
                    result = Class.forName(fullName);
                    break;
                } catch (ClassNotFoundException e2) {
                }
            }
        }
        return result;
    }
    
}

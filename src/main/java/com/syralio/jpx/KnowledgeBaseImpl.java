/*
 * Holds a logic program: predicates, their clauses, Java objects named by handles, and the
 * extenders whose methods serve as predicates. Each predicate is kept in an ordered list and in a
 * map keyed by "name/arity"; only predicates without a wrapped method also go into predicateStore,
 * and clauses are added to both the Predicate and predicateStore. Objects are kept in two maps,
 * handle to object and object to handle, which register and unregister always change together.
 * Queries are parsed against this base and compiled by a CodeGenerator into code run by the shared
 * PrologEngine, whose depth limit and trace processor are reached through this class.
 */
package com.syralio.jpx;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class KnowledgeBaseImpl
  implements JpxKnowledgeBase, IConstants, WamInstructions
{
  /**
   * Shared by all queries of this knowledge base; createQuery reinitialises it before each parse.
   */
  PrologEngine engine;
  Engine predicateStore;
  /**
   * Registration order is preserved here; getPredicates, collectClauses and removePredicate walk
   * or search this list.
   */
  ArrayList predicates;
  HashMap extenders;
  boolean autoDeclarePredicates = false;
  boolean autoRegisterStrings = false;
  /**
   * Key is the predicate's getNameWithArity(); getPredicate(name, arity) looks up "name/arity", so
   * both must give the same string.
   */
  HashMap predicatesBySignature = null;

  private ArrayList packageNames = null;
  private HashMap objectsByHandle = null;
  private HashMap handlesByObject = null;

  boolean debugEnabled = false; 

  /**
   * Zero after construction; stored and returned here without being read by this class.
   */
  int maxSolutions;

  KnowledgeBaseImpl()
  {
    this(false, false);
  }
  
  /**
   * The maps and package list must exist before the built-in extenders are registered, since
   * registration fills them. Built-ins are registered with isBuiltIn true, which marks their
   * predicates indexed and keeps them out of getPredicates.
   */
  KnowledgeBaseImpl(boolean autoRegisterStrings, boolean autoDeclarePredicates)
  {
    engine = new PrologEngine(this);
    predicateStore = new Engine();
    packageNames = new ArrayList(10);
    predicates = new ArrayList(100);
    predicatesBySignature = new HashMap(100);
    extenders = new HashMap(100);
    objectsByHandle = new HashMap(100);
    handlesByObject = new HashMap(100);

    this.autoRegisterStrings = autoRegisterStrings;
    this.autoDeclarePredicates = autoDeclarePredicates;
    this.maxSolutions = 0;

    usePackage("java.lang");
    usePackage("java.util");
    usePackage(WamInstructions.packageName);

    try
    {
      registerExtender(new BuiltInTrueFail(), true);
      registerExtender(new BuiltInMisc(), true);
      registerExtender(new BuiltInTypeTest(), true);
    }
    catch (JpxException ex)
    {
      // A failure here means two built-in predicates collided or one failed to register, so it is
      // raised as internal error 902 rather than a checked exception.
      JpxRuntimeException.throwInternalErrorDetail(Messages.ERROR_CODE_902, ex.toString());
    }
  }

  public void extend(JpxExtender extender)
    throws JpxException
  {
    registerExtender(extender, false);
  }
  
  /**
   * The extender is stored by its class before its methods are turned into predicates; each
   * wrapped-method entry maps a predicate name to a Method, and a name/arity already in use stops
   * the loop with a JpxException.
   */
  void registerExtender(JpxExtender extender, boolean isBuiltIn)
    throws JpxException
  {
    extenders.put(extender.getClass(), extender);
    Set entries = extender.getWrappedMethods().entrySet();
    Iterator iterator = entries.iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry) iterator.next();
      String predicateName = (String) entry.getKey();
      Method method = (Method) entry.getValue();
      registerMethodPredicate(predicateName, method, isBuiltIn);
    }
  }

  /**
   * The parsed clause tree has the head at left and the head's predicate term at left.left; that
   * term already carries the resolved Predicate, which receives the clause.
   */
  public JpxClause addClause(String clauseText)
    throws JpxParseException
  {
    ClauseParser parser = new ClauseParser(this);
    PrologTerm clauseTerm = parser.parse(clauseText);
    Clause clause = new Clause(clauseTerm);
    PrologTerm predicateTerm = clauseTerm.left.left;
    Predicate predicate = predicateTerm.predicate;
    predicate.addClause(clause);
    predicateStore.addClause(clause);
    return clause;
  }
  
  /**
   * Checks arity and argument types, then builds the same clause tree shape a parsed fact would
   * have, with no body. For foo(1, "x") the head's right chain is LIST(OBJECT 1, LIST(OBJECT "x",
   * null)).
   */
  public JpxClause addFact(JpxPredicate jpxPredicate, Object[] args)
    throws JpxException
  {
    int i;
    
    // make sure the arguments have the right types
    
    Predicate pred = (Predicate) jpxPredicate;
    if (pred.arity != args.length) 
    {
      String predicateName = pred.getNameWithArity();
      String msg = Messages.formatMessage(Messages.MSG_FACT_ARGUMENT_COUNT,
                                          predicateName);
      throw new JpxException(msg);
    }
      
    for (i = 0; i < args.length; i++)
    {
      Class argType = pred.getArgument(i).argClass;
      Object arg = args[i];
      // An argument passes when it is an instance of the declared type. An Integer is also
      // accepted for a declared Long, a Float for a declared Double, and a Long for a declared
      // Integer.
      if (!argType.isInstance(arg) &&
          !(argType == Long.class && arg instanceof Integer) &&
          !(argType == Double.class && arg instanceof Float) &&
          !(argType == Integer.class && arg instanceof Long))
      {
        String badType = arg == null ? "null" : arg.getClass().getName();
        String badValue = String.valueOf(arg);
        String predicateName = pred.getNameWithArity();
        String msg = Messages.formatMessage(Messages.MSG_FACT_ARGUMENT_TYPE,
                                            Messages.ordinalSuffix(i + 1), badValue,
                                            badType, predicateName);
        throw new JpxException(msg);
      }
    }
        
    PrologTerm clause = new PrologTerm(PrologTerm.TYPE_CLAUSE, null);
    PrologTerm head = new PrologTerm(PrologTerm.TYPE_HEAD, null);
    clause.left = head;
    clause.right = null;
    PrologTerm pTerm = new PrologTerm(PrologTerm.TYPE_PREDICATE, pred.getNameWithArity());
    pTerm.argIndex = pred.getArity();
    pTerm.predicate = pred;
    head.left = pTerm;
    // 'cons' walks the list cells, each new cell hung on the previous one's right, keeping the
    // arguments in order.
    PrologTerm cons = head;
    for (i = 0; i < args.length; i++) 
    {
      PrologTerm nextTerm = new PrologTerm(PrologTerm.TYPE_LIST, null);
      cons.right = nextTerm;
      PrologTerm param = new PrologTerm(PrologTerm.TYPE_OBJECT, null);
      param.objectValue = args[i];
      nextTerm.left = param;
      cons = nextTerm;
    }
    Clause clause2 = new Clause(clause);
    pred.addClause(clause2);
    predicateStore.addClause(clause2);
    return clause2;
  }

  /**
   * The spec "$$DEBUG" registers nothing: it turns debugEnabled on and returns null.
   */
  public JpxPredicate addPredicate(String predicateSpec)
    throws JpxException, JpxParseException
  {
    if (predicateSpec.equals("$$DEBUG"))
    {
      debugEnabled = true;
      return null;
    }
                          
    PredicateParser parser = newPredicateResolver();
    JpxPredicate predicate = parser.parsePredicate(predicateSpec);
    registerPredicate(predicate);
    return predicate;
  }

  /**
   * The spec is parsed only to get its name and arity; the result is null when no predicate with
   * that signature has been registered.
   */
  public JpxPredicate getPredicate(String predicateSpec)
    throws JpxParseException
  {
    PredicateParser parser = newPredicateResolver();
    Predicate predicate2 = parser.parsePredicate(predicateSpec);
    return getPredicate(predicate2.getName(), predicate2.getArity());
  }

  /**
   * Builds a spec whose arguments are all Object, e.g. name "p" with arity 2 gives "p(Object,
   * Object)". Returns null when adding fails, such as when p/2 already exists.
   */
  Predicate declarePredicate(String name, int arity)
  {
    StringBuffer spec = new StringBuffer(200);
    spec.append(name);
    spec.append("(");
    String separator = "";
    for (int i = 0; i < arity; i++)
    {
      spec.append(separator);
      spec.append("Object");
      separator = ", ";
    }
    spec.append(")");
    try
    {
      JpxPredicate pred = addPredicate(spec.toString());
      return (Predicate) pred; 
    }
    catch (JpxException ex) { }

    return null;
  }

  private void registerPredicate(JpxPredicate predicate)
    throws JpxException
  {
    registerPredicate(predicate, false);
  }

  /**
   * Name and arity alone decide a clash, so p/1 and p/2 may coexist but a second p/2 is rejected
   * whatever its argument types.
   */
  private void registerPredicate(JpxPredicate jpxPredicate, boolean isBuiltIn)
    throws JpxException
  {
    if (getPredicate(jpxPredicate.getName(), jpxPredicate.getArity()) != null)
    {
      throw new JpxException(Messages.formatMessage(Messages.MSG_PREDICATE_EXISTS,
                                                    jpxPredicate.getNameWithArity()));
    }
    
    Predicate predicate = (Predicate) jpxPredicate;
    predicate.setKnowledgeBase(this);
    // Built-in predicates are flagged so getPredicates leaves them out.
    predicate.indexed = isBuiltIn;
    predicates.add(predicate);
    predicatesBySignature.put(predicate.getNameWithArity(), predicate);

    // method-backed predicates are not added to the predicate store
    if (predicate.wrappedMethod == null)
      predicateStore.addPredicate(predicate);
  }
  
  /**
   * The method is found by name on the target class, with any lookup problem written into errorMsg
   * for the exception text; only public methods are accepted.
   */
  public JpxPredicate addPredicateForMethod(String predicateName,
                                            Class target,
                                            String methodName)
    throws JpxParseException, JpxException
  {
    StringBuffer errorMsg = new StringBuffer(100);
    Method method = newPredicateResolver().findMethod(target, methodName,
                                                      errorMsg);
    if (method == null)
    {
      String msg = Messages.formatMessage(Messages.MSG_METHOD_PREDICATE_FAILED, methodName,
                                          target.getName(), errorMsg.toString());
      throw new JpxException(msg);
    }
    
    if (!Modifier.isPublic(method.getModifiers()))
    {
      String msg = Messages.formatMessage(Messages.MSG_METHOD_PREDICATE_FAILED, methodName,
                                          target.getName(), "method must be public");
      throw new JpxException(msg);
    }
                               
    return addPredicateForMethod(predicateName, method);
  }

  public JpxPredicate addPredicateForMethod(String predicateName,
                                            Method method)
    throws JpxException
  {
    return registerMethodPredicate(predicateName, method, false);
  } 

  /**
   * Turns a Java method into a predicate whose arguments are the receiver (if any), the
   * parameters, then the result. For String.length() this gives (String, int), arity 2; for a
   * boolean or void method no result argument is added. Boolean.TYPE is primitive boolean, so a
   * method returning the Boolean wrapper still gets a result argument.
   */
  JpxPredicate registerMethodPredicate(String predicateName,
                                       Method method,
                                       boolean isBuiltIn)
    throws JpxException
  {
    Class target = method.getDeclaringClass();
    Class returnValue = method.getReturnType();
    Class[] argValues = method.getParameterTypes();

    // use the supplied predicate name
    Predicate predicate = new Predicate(predicateName);

    // the lower-cased name is computed but not used
    char firstChar = predicateName.charAt(0);
    String lowerCaseName = predicateName;
    if (Character.isUpperCase(firstChar))
      lowerCaseName = Character.toLowerCase(firstChar) +
        predicateName.substring(1); 

    // unless the method comes from a direct JpxExtender subclass, the
    // first argument is the declaring class
    if (target.getSuperclass() != JpxExtender.class)
    {
      predicate.addArgument(target);
    }
    
    for (int i = 0; i < argValues.length; i++)
      predicate.addArgument(argValues[i]);

    // the return type, unless boolean or void, becomes the last argument
    if (returnValue != Boolean.TYPE &&
        returnValue != Void.TYPE)
    {
      predicate.addArgument(returnValue);
    }

    predicate.wrappedMethod = method;
    registerPredicate(predicate, isBuiltIn);
    return predicate;
  }

  public void autoDeclarePredicates(boolean enabled)
  {
    autoDeclarePredicates = enabled;
  }

  public void autoRegisterStrings(boolean enabled)
  {
    autoRegisterStrings = enabled;
  }

  /**
   * The engine is reset before parsing, so creating a query affects state any earlier query left
   * in the shared engine. The 'Q' passed to the code generator is fixed for query compilation.
   */
  public JpxQuery createQuery(String queryText)
    throws JpxParseException
  {
    QueryParser queryParser = new QueryParser(this);
    engine.initialize();
    PrologTerm clause = queryParser.parse(queryText);
    CodeGenerator xlator = new CodeGenerator(this, 'Q');
    CompiledCode code = xlator.compileTerm(clause);
    code.label = clause.alias;
    return new Query(this, clause, code);
  }

  public boolean removeClause(JpxClause clause)
  {
    Predicate predicate = (Predicate) clause.getPredicate();
    return predicate.removeClause(clause);
  }

  /**
   * The list search uses equals; when the predicate is found its clauses are cleared and it is
   * dropped from the list, the signature map and predicateStore, otherwise false is returned and
   * nothing changes.
   */
  public boolean removePredicate(JpxPredicate predicate)
  {
    int i = predicates.indexOf(predicate);
    if (i < 0)
      return false;

    predicate.removeAllClauses();
    predicates.remove(i);
    predicatesBySignature.remove(predicate.getNameWithArity());
    predicateStore.removePredicate((Predicate) predicate);

    return true;
  }

  public boolean isAutoDeclarePredicates()
  {
    return autoDeclarePredicates;
  }

  public boolean isAutoRegisterStrings()
  {
    return autoRegisterStrings;
  }

  public JpxClause[] getClauses()
  {
    return collectClauses(true);
  }
    
  /**
   * A match is found by comparing the toString text of the parsed clause with each stored clause
   * of the same predicate; the first equal text wins, and null means no match.
   */
  public JpxClause getClause(String clauseText)
    throws JpxParseException
  {
    Clause theClause = null;
    ClauseParser parser = new ClauseParser(this);
    PrologTerm clause = parser.parse(clauseText);
    Clause jpxClause = new Clause(clause);
    String string = jpxClause.toString();
    PrologTerm predicateTerm = clause.left.left;
    Predicate predicate = predicateTerm.predicate;
    for (int i = 0; i < predicate.clauses.size(); i++)
    {
      Clause clause2 = (Clause) predicate.clauses.get(i);
      String string2 = clause2.toString();
      if (string.equals(string2))
      {
        theClause = clause2;
        break;
      }
    }
    return theClause;
  }

  /**
   * Despite the parameter name, the filter is on wrappedMethod, so passing false drops every
   * method-backed predicate, built-in or added by the caller, while getPredicates filters on the
   * built-in flag instead.
   */
  public JpxClause[] collectClauses(boolean includeBuiltIns)
  {
    ArrayList clauses = new ArrayList();
    for (int pNdx = 0; pNdx < predicates.size(); pNdx++)
    {
      Predicate predicate = (Predicate) predicates.get(pNdx);
      if (!includeBuiltIns && predicate.wrappedMethod != null)
        continue;

      JpxClause[] predClauses = predicate.getClauses();
      for (int cNdx = 0; cNdx < predClauses.length; cNdx++)
      {
        JpxClause clause = predClauses[cNdx];
        clauses.add(clause);
      }
    }

    JpxClause[] copy = new JpxClause[clauses.size()];
    for (int i = 0; i < copy.length; i++)
    {
      JpxClause clause = (JpxClause) clauses.get(i);
      copy[i] = clause;
    }
    return copy;
  }
  
  /**
   * Handles come out in HashMap iteration order, which is unspecified.
   */
  public String[] getObjectHandles()
  {
    Set keySet = objectsByHandle.keySet();
    String[] handles = new String[keySet.size()];
    int i = 0;

    Iterator keyIter = keySet.iterator();
    while (keyIter.hasNext())
    {
      String handle = (String) keyIter.next();
      handles[i] = handle;
      i++;
    }
    return handles;
  }

  public JpxPredicate[] getPredicates()
  {
    ArrayList preds = new ArrayList();
    int count = predicates.size();
    int i = 0;
    for (i = 0; i < count; i++)
    {
      Predicate pred = (Predicate) predicates.get(i);
      if (!pred.indexed)
        preds.add(pred);
    }

    JpxPredicate[] copy = new JpxPredicate[preds.size()];
    for (i = 0; i < copy.length; i++)
    {
      Predicate pred = (Predicate) preds.get(i);
      copy[i] = pred;
    }
    return copy;
  }
    
  public int getMaxSolutions()
  {
    return maxSolutions;
  }
  
  public int getMaxCallLevel()
  {
    return engine.maxDepth;
  }
    
  public JpxTraceItemProcessor getTraceItemProcessor()
  {
    return engine.getTraceItemProcessor();
  }

  public Object getObjectByHandle(String handle)
  {
    return objectsByHandle.get(handle);
  }
  
  public String getHandleForObject(Object object)
  {
    return (String) handlesByObject.get(object);
  }
  
  public void unregisterObjectByHandle(String handle)
  {
    Object object = getObjectByHandle(handle);
    if (object == null)
      return;

    objectsByHandle.remove(handle);
    handlesByObject.remove(object);
  }
  
  public void unregisterObject(Object object)
  {
    String handle = getHandleForObject(object);
    if (handle == null)
      return;

    objectsByHandle.remove(handle);
    handlesByObject.remove(object);
  }
  
  /**
   * A handle must start with a lower-case letter, and each handle and each object may be
   * registered only once. Objects are matched by equals and hashCode, so a second object equal to
   * a registered one counts as already registered.
   */
  public Object registerObject(Object object, String handle)
    throws JpxException
  {
    if (!Character.isLowerCase(handle.charAt(0)))
    {
      String msg = Messages.formatMessage(Messages.MSG_INVALID_OBJECT_HANDLE, object.toString(), handle);
      throw new JpxException(msg);
    }
    
    Object ob2 = getObjectByHandle(handle);
    if (ob2 != null)
    {
      String msg = Messages.formatMessage(Messages.MSG_HANDLE_ALREADY_ASSIGNED,
                                          handle, ob2.toString());
      throw new JpxException(msg);
    }
    else
    {
      String handle2 = getHandleForObject(object);
      if (handle2 != null)
      {
        String msg = Messages.formatMessage(Messages.MSG_OBJECT_ALREADY_REGISTERED,
                                            object.toString(), handle2);
        throw new JpxException(msg);
      }
      else
      {
        objectsByHandle.put(handle, object);
        handlesByObject.put(object, handle);
      }
    }
    
    return object;
  }
  
  /**
   * The int is widened to a Long, a type parsePrimary accepts as a numeric handle value.
   */
  public Object registerObject(int intValue, String handle)
    throws JpxException
  {
    return registerObject(new Long((long) intValue), handle);
  }
  
  public Object registerObject(double dblValue, String handle)
    throws JpxException
  {
    return registerObject(new Double(dblValue), handle);
  }

  public void setMaxSolutions(int count)
  {
    maxSolutions = count;
  }
  
  public void setMaxCallLevel(int count)
  {
    engine.maxDepth = count;
  }
  
  public void setTraceItemProcessor(JpxTraceItemProcessor processor)
  {
    engine.setTraceItemProcessor(processor);
  }
  
  /**
   * Duplicates are ignored and insertion order is kept, so getPackageNames starts with java.lang,
   * java.util and the package from WamInstructions.
   */
  public void usePackage(String packageName)
  {
    if (!packageNames.contains(packageName))
      packageNames.add(packageName);
  }

  public void usePackage(Package pkg)
  {
    String packageName = pkg.getName();
    usePackage(packageName);
  }

  public String[] getPackageNames()
  {
    String[] names = new String[packageNames.size()];
    for (int i = 0; i < names.length; i++)
    {
      names[i] = (String) packageNames.get(i);
    }
    return names;
  }

  private PredicateParser newPredicateResolver()
  {
    return new PredicateParser(this);
  }
  
  /**
   * Builds the same "name/arity" key used by predicatesBySignature, e.g. "append/3".
   */
  public JpxPredicate getPredicate(String name, int numArgs)
  {
    StringBuffer signature = new StringBuffer(200);
    signature.append(name).append("/").append(numArgs);
    return (Predicate) predicatesBySignature.get(signature.toString());
  }

  void printDatabase()
  {
    System.out.println(predicateStore.toString());
  }
}

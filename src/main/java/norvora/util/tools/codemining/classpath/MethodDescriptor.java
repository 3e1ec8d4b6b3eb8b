/*
 * Keeps a program-wide call graph of methods, each identified by class name, method name and
 * signature. getMethodDescriptor interns the strings and the descriptors, so one method always
 * maps to one shared object; callers link these objects with addCalledMethod and attach context
 * maps by kind. Queries read the static registry: reachable and calling sets, and lookups by
 * qualified name, simple name or Type. printCallTree writes an indented tree of callees together
 * with their attached messages, workflows and entities. The shown code never removes entries, so
 * registered state lasts for the whole run.
 */
package norvora.util.tools.codemining.classpath;

import norvora.util.tools.codemining.msgref.MessageEntry;
import norvora.util.tools.codemining.msgref.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MethodDescriptor {

  public static enum ContextType {
    OBJECT,
    MESSAGE,
    WORKFLOW,
    METHOD,
    ENTITY
  }

  public static enum Type {
    FACADE,
    BATCH,
    TEST,
    ENTITY
  }

  /**
   * Maps each string to the first instance seen, so equal names share one object; equals relies on
   * this to compare with ==.
   */
  private static Map<String, String> stInternNames = new HashMap<>();
  /**
   * Each descriptor is its own key, so a fresh probe descriptor can find the registered one.
   */
  private static Map<MethodDescriptor, MethodDescriptor> stInternDescriptors = new HashMap<>();

  private final String className;
  private final String methodName;
  private final String methodSignature;
  /**
   * Not final, because a later getMethodDescriptor call may fill in a type that was null at
   * registration.
   */
  private Type methodType;

  /**
   * Holds one value per ContextType; readers cast each value to the type they expect.
   */
  Map<ContextType, Object> context = new HashMap<>();

  private final List<MethodDescriptor> calledMethods = new ArrayList<>();

  private MethodDescriptor(String cName, String mName, String mSig, Type mType) {
    className = getInternString(cName);
    methodName = getInternString(mName);
    methodSignature = getInternString(mSig);
    methodType = mType;
  }

  private String getInternString(String s) {
    String interned = stInternNames.get(s);
    if (interned == null) {
      stInternNames.put(s, s);
      interned = s;
    }
    return interned;
  }

  public static MethodDescriptor getMethodDescriptor(String className, String methodName, String signature) {
    return getMethodDescriptor(className, methodName, signature, null);
  }

  /**
   * A throwaway descriptor is built only as a lookup key. For example, registering
   * ("a.B","m","()V") with no type and later with FACADE sets FACADE on the existing object, and a
   * third call with BATCH leaves FACADE in place.
   */
  public static MethodDescriptor getMethodDescriptor(String className, String methodName, String signature, Type methodType) {
    MethodDescriptor m = new MethodDescriptor(className, methodName, signature, methodType);
    MethodDescriptor interned = stInternDescriptors.get(m);
    if (interned == null) {
      stInternDescriptors.put(m, m);
      interned = m;
    } else if (interned.methodType == null && methodType != null) {
      interned.methodType = methodType;
    }
    return interned;
  }

  /**
   * Each iterator runs over the live registry values.
   */
  public static Iterable<MethodDescriptor> getAllMethods() {
    return new Iterable<MethodDescriptor>() {
      @Override
      public Iterator<MethodDescriptor> iterator() {
        return stInternDescriptors.values().iterator();
      }
    };
  }

  /**
   * Comparing with == is valid only because the constructor interns all three strings.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof MethodDescriptor)) {
      return false;
    }
    MethodDescriptor other = (MethodDescriptor) obj;
    return other.className == className &&
        other.methodName == methodName &&
        other.methodSignature == methodSignature;
  }

  /**
   * XOR of the three string hashes agrees with equals, because equal strings have equal hashes.
   */
  @Override
  public int hashCode() {
    return className.hashCode() ^ methodName.hashCode() ^ methodSignature.hashCode();
  }

  /**
   * Identity matches equality for interned descriptors, so each callee is stored once, in
   * first-call order, after a linear scan.
   */
  public void addCalledMethod(MethodDescriptor m) {
    for (MethodDescriptor called : calledMethods) {
      if (called == m) {
        return;
      }
    }
    calledMethods.add(m);
  }

  public String getClassName() {
    return className;
  }

  public String getMethodName() {
    return methodName;
  }

  public String getSignature() {
    return methodSignature;
  }

  public Type getMethodType() {
    return methodType;
  }

  /**
   * For example, "norvora.core.facade.X" gives "core". Every "norvora." is removed, and a name with no
   * dot left throws StringIndexOutOfBoundsException.
   */
  public String getComponent() {
    String component = getClassName().replace("norvora.", "");
    return component.substring(0, component.indexOf("."));
  }

  /**
   * Example: "(Ljava/lang/String;Ljava/util/List;)V" yields the arguments "java.lang.String,
   * java.util.List", giving "a/B.html#m(java.lang.String, java.util.List)". A signature without
   * parentheses throws StringIndexOutOfBoundsException.
   */
  public String getJavaDocRef() {

    // get Arguments List from method signature
    String arguments = methodSignature.substring(methodSignature.indexOf("(") + 1, methodSignature.indexOf(")"));

    if (!arguments.isEmpty()) {
      if (arguments.charAt(0) == 'L') {
        // Remove multiple "L" when method have more than one argument
        // also replace "/" with "."
        arguments = arguments.substring(1, arguments.length() - 1).replace('/', '.').replace(";L", ", ");
      } else {
        // When the first argument is not an object type, only each ';' is replaced; slashes and
        // 'L' prefixes stay as they are.
        arguments = arguments.replace(";", ", ");
      }
    }
    return className.replace(".", "/") + ".html#" + methodName + "(" + arguments + ")";
  }

  /**
   * Holds one value per ContextType, so a second call with the same type replaces the first value.
   */
  public <T> void setContext(ContextType type, T ctx) {
    context.put(type, ctx);
  }

  public void setContext(Object ctx) {
    context.put(ContextType.OBJECT, ctx);
  }

  public Object getContext() {
    return context.get(ContextType.OBJECT);
  }

  /**
   * The caller's target type decides the cast, so a mismatch shows up as a ClassCastException
   * where the result is assigned.
   */
  @SuppressWarnings("unchecked")
  public <T> T getContext(ContextType type) {
    return (T) context.get(type);
  }

  /**
   * Returns the live list rather than a copy.
   */
  public Iterable<MethodDescriptor> getCalledMethods() {
    return calledMethods;
  }

  @Override
  public String toString() {
    return String.format(
        "%s.%s(%s)",
        getClassName(),
        getMethodName(),
        getSignature());
  }

  /**
   * Depth-first search that includes this method itself. The set stops cycles, so a→b→a visits
   * each method once.
   */
  public Set<MethodDescriptor> getReachableMethods() {
    Set<MethodDescriptor> reachableMethods = new HashSet<>();
    recurseMethod(this, reachableMethods);
    return reachableMethods;
  }

  private static void recurseMethod(MethodDescriptor method, Set<MethodDescriptor> reachableMethods) {
    reachableMethods.add(method);
    for (MethodDescriptor called : method.getCalledMethods()) {
      if (!reachableMethods.contains(called)) {
        recurseMethod(called, reachableMethods);
      }
    }
  }

  /**
   * Scans every registered descriptor's callee list, so the cost grows with the size of the whole
   * graph.
   */
  public Set<MethodDescriptor> getCallingMethods() {
    Set<MethodDescriptor> callingMethods = new HashSet<>();
    for (MethodDescriptor calling : MethodDescriptor.getAllMethods()) {
      if (calling.calledMethods.contains(this)) {
        callingMethods.add(calling);
      }
    }
    return callingMethods;
  }

  /**
   * Every signature of a descriptor is interned, so one that has been registered is found there.
   */
  public boolean contains(String signature) {
    return stInternNames.containsKey(signature);
  }

  /**
   * Sort HashMap by its MethodDescriptor className+methodName attribute
   *
   */
  public static Map<String, MethodDescriptor> sortByValue(Map<String, MethodDescriptor> map) {
    // 1. Convert Map to List of Map
    List<Map.Entry<String, MethodDescriptor>> list = new LinkedList<>(map.entrySet());

    // 2. Sort list with Collections.sort(), provide a custom Comparator
    Collections.sort(list, new Comparator<Map.Entry<String, MethodDescriptor>>() {
      @Override
      public int compare(Map.Entry<String, MethodDescriptor> o1, Map.Entry<String, MethodDescriptor> o2) {
        MethodDescriptor m1 = o1.getValue();
        MethodDescriptor m2 = o2.getValue();
        // Class name and method name are joined without a separator, so overloads compare equal,
        // and the stable Collections.sort keeps them in the map's entry order.
        return new String(m1.getClassName() + m1.getMethodName()).compareTo(new String(m2.getClassName() + m2.getMethodName()));
      }
    });

    // 3. Loop the sorted list and put it into a new insertion order Map LinkedHashMap
    Map<String, MethodDescriptor> result = new LinkedHashMap<>();
    for (Map.Entry<String, MethodDescriptor> entry : list) {
      result.put(entry.getKey(), entry.getValue());
    }

    return result;
  }

  public interface Predicate<T> {
    boolean filter(T obj, Type filter);
  }

  public interface NamePredicate<T> {
    boolean filter(T obj, String nameFilter);
  }

  public interface NameTypePredicate<T> {
    boolean filter(T obj, String nameFilter, Type typeFilter);
  }

  /**
   * Descriptors with a null type never match. Overloads produce the same key string, so only the
   * last one iterated remains in the map.
   */
  public static Map<String, MethodDescriptor> getMethodDescriptorByType(Type methodType) {
    return sortByValue(createMapByType(getAllMethods(), new Predicate<MethodDescriptor>() {

      @Override
      public boolean filter(MethodDescriptor obj, Type filter) {
        if (obj.getMethodType() == null)
          return false;
        else
          return obj.getMethodType().equals(filter) ? true : false;
      }

    }, methodType));
  }

  static Map<String, MethodDescriptor> createMapByType(final Iterable<MethodDescriptor> col,
      Predicate<MethodDescriptor> predicate, Type filter) {

    final Map<String, MethodDescriptor> methodList = new HashMap<>();

    Iterator<MethodDescriptor> i = col.iterator();
    while (i.hasNext()) {
      MethodDescriptor obj = i.next();
      if (predicate.filter(obj, filter)) {
        methodList.put(Util.simpleMemberName(obj.getClassName() + "." + obj.getMethodName()), obj);
      }
    }

    return methodList;
  }

  /**
   * Returns the first descriptor whose "class.method" equals the argument; among overloads, which
   * one comes first depends on HashMap iteration order. Returns null when none match.
   */
  public static MethodDescriptor getMethodDescriptorByQualifiedName(String methodQualifiedName) {
    return filterMethodDescriptorByQualifiedName(getAllMethods(), new NamePredicate<MethodDescriptor>() {

      @Override
      public boolean filter(MethodDescriptor obj, String nameFilter) {

        return new String(obj.getClassName() + "." + obj.getMethodName()).equals(nameFilter) ? true : false;

      }

    }, methodQualifiedName);
  }

  /**
   * Needs both a matching simple name and an identical Type; passing null matches only untyped
   * descriptors.
   */
  public static MethodDescriptor getMethodDescriptorByNameAndType(String methodName, Type methodType) {
    return filterMethodDescriptorByNameAndType(getAllMethods(), new NameTypePredicate<MethodDescriptor>() {

      @Override
      public boolean filter(MethodDescriptor obj, String nameFilter, Type typeFilter) {

        // && binds tighter than ?:, so the ternary applies to the whole conjunction.
        return Util.simpleMemberName(obj.getClassName() + "." + obj.getMethodName()).equals(nameFilter)
            && obj.methodType == typeFilter ? true : false;

      }

    }, methodName, methodType);
  }

  private static MethodDescriptor filterMethodDescriptorByQualifiedName(final Iterable<MethodDescriptor> col,
      NamePredicate<MethodDescriptor> predicate, String nameFilter) {

    Iterator<MethodDescriptor> i = col.iterator();
    while (i.hasNext()) {
      MethodDescriptor obj = i.next();
      if (predicate.filter(obj, nameFilter)) { return obj; }
    }

    return null;
  }

  private static MethodDescriptor filterMethodDescriptorByNameAndType(final Iterable<MethodDescriptor> col,
      NameTypePredicate<MethodDescriptor> predicate, String nameFilter, Type typeFilter) {

    Iterator<MethodDescriptor> i = col.iterator();
    while (i.hasNext()) {
      MethodDescriptor obj = i.next();
      if (predicate.filter(obj, nameFilter, typeFilter)) return obj;
    }

    return null;
  }

  /**
   * Writes to a file in a fixed directory, named from methodName with dots replaced by '_' plus
   * ".flw". If the file cannot be opened, it prints the stack trace and returns. Each overload
   * matching the name appends its own tree, each with a fresh visited set.
   */
  public static void printCallTree(String methodName) {
    PrintWriter pw = null;
    try {
      pw = new PrintWriter(new File("E:\\Exclude\\" + methodName.replace(".", "_") + ".flw"));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return;
    }

    for (MethodDescriptor method : MethodDescriptor.getAllMethods()) {
      if (methodName.equals(method.getClassName() + "." + method.getMethodName())) {
        Set<MethodDescriptor> reachableMethods = new HashSet<>();
        recursePrintMethod(pw, "", method, reachableMethods);
      }
    }
    pw.close();
  }

  /**
   * The visited set is shared across the whole tree, so a method reached from two branches is
   * printed in full only under the first branch and omitted elsewhere. Cycles therefore end.
   */
  private static void recursePrintMethod(PrintWriter pw, String prefix, MethodDescriptor method,
      Set<MethodDescriptor> reachableMethods) {

    reachableMethods.add(method);

    pw.printf(
        "%s%s\n",
        prefix,
        method.getClassName() + "." + method.getMethodName());

    // Expects MESSAGE to hold a Map of MessageEntry, METHOD and WORKFLOW to hold a Map of String,
    // and ENTITY to hold a Set of String. The label is printed before the prefix, so the
    // indentation comes after it.
    Map<String, MessageEntry> messageList = method.getContext(ContextType.MESSAGE);
    if (messageList != null) {
      for (Map.Entry<String, MessageEntry> message : messageList.entrySet()) {
        pw.printf(
            "Message %s\t%s\n",
            prefix,
            (message.getValue().getConstant() + "." + message.getValue().getText()));
      }
    }

    Map<String, String> workflowList = method.getContext(ContextType.METHOD);
    if (workflowList != null) {
      for (Map.Entry<String, String> workflow : workflowList.entrySet()) {
        pw.printf(
            "Workflow Method %s\t%s\n",
            prefix,
            workflow.getValue());
      }
    }

    workflowList = method.getContext(ContextType.WORKFLOW);
    if (workflowList != null) {
      for (Map.Entry<String, String> workflow : workflowList.entrySet()) {
        pw.printf(
            "Workflow %s\t%s\n",
            prefix,
            workflow.getValue());
      }
    }

    Set<String> entityList = method.getContext(ContextType.ENTITY);
    if (entityList != null) {
      for (String entity : entityList) {
        pw.printf(
            "Entity %s\t%s\n",
            prefix,
            entity);
      }
    }


    for (MethodDescriptor called : method.getCalledMethods()) {
      if (!reachableMethods.contains(called)) {
        // Each level of depth adds one tab to the prefix.
        recursePrintMethod(pw, prefix + "\t", called, reachableMethods);
      }
    }
  }

  /**
   * The writer belongs to the caller and is not closed here.
   */
  public static void printCallTree(final MethodDescriptor method, final PrintWriter pw) {
    Set<MethodDescriptor> reachableMethods = new HashSet<>();
    recursePrintMethod(pw, "", method, reachableMethods);
  }


}

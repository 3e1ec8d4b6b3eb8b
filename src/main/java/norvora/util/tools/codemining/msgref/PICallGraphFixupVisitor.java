package norvora.util.tools.codemining.msgref;

import com.google.inject.ImplementedBy;

import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.classpath.MethodDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * <b>PI specific call graph fixup visitor</b>
 * <p>
 * Analyzes PIs for call hierarchies and expands the call graph with
 * interface-to-implementation connections and inter-class connections within a
 * class for validations, etc
 */
public class PICallGraphFixupVisitor extends ClassTwoPassVisitor {

  /**
   * Annotation attribute prefix
   */
  private static final String valuePrefix = "value=";
  /**
   * Annotation attribute suffix
   */
  private static final String valueSuffix = ".class)";
  /**
   * Map of PI interfaces with their mappings to the PI implementation classes
   * associated with them.
   */
  protected static Map<String, String> piClassIntfImpl =
    new HashMap<String, String>();
  /**
   * Map of class objects using className as the key.
   */
  protected static Map<String, CtClass> piClassImpl =
    new HashMap<String, CtClass>();
  /**
   * Map of PI class objects that contain an entity implementations using
   * className as the key.
   */
  protected static Map<String, CtClass> piEntityClassImpl =
    new HashMap<String, CtClass>();

  /**
   * Name of the base class whose subclasses are collected as PI entity implementations in the
   * second pass.
   */
  private static String kPIBaseClassEntityImplName =
    "norvora.util.persistence.helper.EntityImpl";

  /**
   * Set in preFirstPass and stays null if the class cannot be found in the default class pool.
   */
  protected static CtClass piBaseClassEntityImpl = null;
  /**
   * List of base PI class names
   */
  protected static final List<String> piBaseClassNameList =
    new ArrayList<String>();
  /**
   * List of base PI class methods
   */
  protected static final List<String> piBaseClassMethodNameList;
  /**
   * List of validation operations
   */
  private static final List<String> piOperationList;

  static {
    // Classes whose insert and modify methods are treated as base PI methods in postSecondPass.
    piBaseClassNameList.add("norvora.util.persistence.helper.EntityImpl");
    piBaseClassNameList
      .add("norvora.util.persistence.helper.SingleTableEntityImpl");
    piBaseClassNameList
      .add("norvora.util.persistence.helper.SingleTableLogicallyDeleteableEntityImpl");

    piBaseClassMethodNameList = new ArrayList<String>();
    piBaseClassMethodNameList.add("insert");
    piBaseClassMethodNameList.add("modify");

    // Names looked up as declared methods on each entity class and linked as called from insert
    // and modify.
    piOperationList = new ArrayList<String>();
    piOperationList.add("mandatoryFieldValidation");
    piOperationList.add("crossFieldValidation");
    piOperationList.add("crossEntityValidation");
  }

  @Override
  public void preFirstPass(String[] args) {
    try {
      // Resolved before any pass so that secondPass can test subclassing against it.
      piBaseClassEntityImpl = ClassPool.getDefault().getCtClass(
        kPIBaseClassEntityImplName);
    } catch (NotFoundException e) {
      System.err.printf(
        "Error in base PI class %s load, skipping. Stack trace follows:%n",
        kPIBaseClassEntityImplName);
      e.printStackTrace();
    }
  }

  @Override
  public void firstPass(CtClass clazz) {
    try {
      Object impl = clazz.getAnnotation(ImplementedBy.class);
      if (impl != null) {
        String implClassName = impl.toString();
        // The annotation text is cut after "value=" and ".class)" is removed, so
        // "...(value=a.b.FooImpl.class)" gives "a.b.FooImpl".
        implClassName =
          impl.toString()
            .substring(
              implClassName.indexOf(valuePrefix) + valuePrefix.length())
            .replace(valueSuffix, "");
        // Keyed by interface name, so several interfaces may map to the same implementation name.
        piClassIntfImpl.put(clazz.getName(), implClassName);
      }
    } catch (ClassNotFoundException e) {
      System.err.printf(
        "Error in annotation load for %s, skipping. Stack trace follows:%n",
        clazz.getName());
      e.printStackTrace();
    }
  }

  @Override
  public void secondPass(CtClass clazz) {
    // Relies on firstPass having run over every class, so every implementation name is already a
    // value. containsValue scans the whole map.
    if (piClassIntfImpl.containsValue(clazz.getName())) {
      piClassImpl.put(clazz.getName(), clazz);
    }

    if (clazz.subclassOf(piBaseClassEntityImpl)) {
      piEntityClassImpl.put(clazz.getName(), clazz);
    }
  }

  @Override
  public void postSecondPass() {
    System.out.printf("%s PI implementation classes found\n",
      piClassImpl.size());
    System.out.printf("%s PI entity implementation classes found\n",
      piEntityClassImpl.size());

    // fixup the PI calls to properly include base class implementation call graph
    List<MethodDescriptor> piInterfaceMethods = new ArrayList<MethodDescriptor>();
    List<MethodDescriptor> piImplMethods = new ArrayList<MethodDescriptor>();
    List<MethodDescriptor> piBaseMethods = new ArrayList<MethodDescriptor>();

    // One scan sorts methods into three lists: methods of annotated interfaces, insert and modify
    // on the base classes, and insert and modify on entity subclasses. A method can land in more
    // than one list.
    for (MethodDescriptor method : MethodDescriptor.getAllMethods()) {
      if (piClassIntfImpl.containsKey(method.getClassName())) {
        piInterfaceMethods.add(method);
      }
      if (piBaseClassNameList.contains(method.getClassName())
        && piBaseClassMethodNameList.contains(method.getMethodName())) {
        piBaseMethods.add(method);
      }
      // e.g. some PI implementation classes
      if (piEntityClassImpl.containsKey(method.getClassName())
        && piBaseClassMethodNameList.contains(method.getMethodName())) {
        piImplMethods.add(method);
      }
    }

    // add references between PI interface and implementation classes in the call graph
    for (MethodDescriptor method : piInterfaceMethods) {
      // Always true here, since piInterfaceMethods holds only methods of mapped interfaces.
      if (piClassIntfImpl.containsKey(method.getClassName())) {
        CtClass clazzImpl =
          piClassImpl.get(piClassIntfImpl.get(method.getClassName()));
        // An implementation outside the scanned classes has no call graph to link.
        if (clazzImpl == null) {
          continue;
        }
        CtMethod implMethod = null;
        try {
          // getMethod also finds inherited methods, so the link goes to the declaring class, which
          // may be a superclass of the implementation.
          implMethod =
            clazzImpl.getMethod(method.getMethodName(), method.getSignature());
          MethodDescriptor mdImpl =
            MethodDescriptor.getMethodDescriptor(implMethod.getDeclaringClass().getName(),
              implMethod.getName(), implMethod.getSignature());
          // The interface method now calls the implementation, so callers of the interface reach
          // the implementation's call graph.
          method.addCalledMethod(mdImpl);
        } catch (NotFoundException e) {
          System.err.printf(
            "Error in base PI class method %s.%s load, skipping. Stack trace follows:%n",
            method.getClassName(), method.getMethodName());
          e.printStackTrace();
        }
      }
    }

    // add references between the entity implementation method and the designated validation methods
    for (MethodDescriptor piImplMethod : piImplMethods) {
      addValidationReferences(piImplMethod,
        piEntityClassImpl.get(piImplMethod.getClassName()));
    }

    // add references between the base class method and the designated entity class validation methods
    for (MethodDescriptor baseMethod : piBaseMethods) {
      // Callers of the base insert and modify get validation links, which covers entity classes
      // that inherit these methods without overriding them.
      for (MethodDescriptor callingMD : baseMethod.getCallingMethods()) {
        CtClass clazz = null;
        // A caller on a PI interface is resolved to its implementation class first; otherwise the
        // caller's own class is used. A caller that is no entity has no validations to link.
        if (piEntityClassImpl
          .containsKey(piClassIntfImpl.get(callingMD.getClassName()))) {
          clazz =
            piEntityClassImpl
              .get(piClassIntfImpl.get(callingMD.getClassName()));
        } else {
          clazz = piEntityClassImpl.get(callingMD.getClassName());
        }
        if (clazz != null) {
          addValidationReferences(callingMD, clazz);
        }
      }
    }
  }

  /**
   * Adds call graph entries for validations performed in a class
   *
   * @param method
   *          call graph entry for validations
   * @param clazz
   *          class to inspect
   */
  private void addValidationReferences(MethodDescriptor method, CtClass clazz) {
    // Only methods declared in the class itself are found. A missing validation is logged and the
    // remaining operations are still tried.
    for (String piOperation : piOperationList) {
      try {
        CtMethod clazzMethod = clazz.getDeclaredMethod(piOperation);
        MethodDescriptor validationMD =
          MethodDescriptor.getMethodDescriptor(clazzMethod.getDeclaringClass().getName(),
            clazzMethod.getName(), clazzMethod.getSignature());
        method.addCalledMethod(validationMD);
      } catch (NotFoundException e) {
        System.err
          .printf(
            "Error in PI class validation method %s.%s load, skipping. Stack trace follows:%n",
            clazz.getName(), piOperation);
        e.printStackTrace();
      }
    }
  }
}

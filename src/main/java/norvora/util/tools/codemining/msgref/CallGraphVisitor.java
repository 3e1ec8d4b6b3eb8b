/*
 * Records, for each method of the scanned classes, which methods of those same classes it calls.
 * The first pass only collects class names. The second walks each declared method or constructor
 * with a Javassist ExprEditor and adds each call whose target class was seen in the first pass to
 * the caller's MethodDescriptor. A caller's type comes from its class's BizInterface annotation,
 * FACADE or ENTITY, and a FacadeMethod annotation marks a single method as BATCH. The base classes
 * are looked up once, in preFirstPass, before any class is visited.
 */
package norvora.util.tools.codemining.msgref;

import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.classpath.MethodDescriptor;
import norvora.util.tools.codemining.classpath.MethodDescriptor.Type;
import norvora.util.type.BizInterface;
import norvora.util.type.BizInterfaceType;
import norvora.util.type.FacadeMethod;

import java.util.HashSet;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Builds the call graph of the methods that are contained in an application.
 */
public class CallGraphVisitor extends ClassTwoPassVisitor {

  private static String kReadmultiOperationeClassName =
      "norvora.util.dataaccess.ReadmultiOperation";

  private static String kJUnitBaseClassName =
      "norvora.test.framework.NorvoraServerTest";

  private static String kJUnit48BaseClassName =
      "norvora.test.junit4.NorvoraServerTestJUnit4";

  private static String kJUnitTestMethodPrefix = "test";

  /**
   * Filled by firstPass and read by the call editor in secondPass, so every class must go through
   * the first pass before any class goes through the second; calls into classes not listed here,
   * such as library classes, are not recorded.
   */
  Set<String> allClasses = new HashSet<String>();

  private static CtClass readmultiOperationBaseClass = null;

  private static CtClass jUnitBaseClass = null;

  private static CtClass jUnit48BaseClass = null;

  /** Names of the readmulti operation classes */
  Set<String> readmultiOperationClasses = new HashSet<String>();

  @Override
  public void preFirstPass(String[] args) {

    // Each lookup has its own try, so one missing class does not stop the others; a failed lookup
    // leaves its field null, and secondPass tests the JUnit fields for null before calling
    // subtypeOf.
    try {
      readmultiOperationBaseClass = ClassPool.getDefault().getCtClass(
          kReadmultiOperationeClassName);
    } catch (NotFoundException e) {

      System.err.printf(
          "Error in ReadmultiOperation base class %s load, skipping. Stack trace follows:%n",
          kReadmultiOperationeClassName);
      e.printStackTrace();
    }

    try {
      jUnitBaseClass =
          ClassPool.getDefault().getCtClass(kJUnitBaseClassName);
    } catch (NotFoundException e) {

      System.err.printf(
          "Error in JUnit base class %s load, skipping. Stack trace follows:%n",
          kJUnitBaseClassName);
      e.printStackTrace();
    }

    try {
      jUnit48BaseClass =
          ClassPool.getDefault().getCtClass(kJUnit48BaseClassName);
    } catch (NotFoundException e) {

      System.err.printf(
          "Error in JUnit base class %s load, skipping. Stack trace follows:%n",
          kJUnit48BaseClassName);
      e.printStackTrace();
    }

  }

  @Override
  public void firstPass(CtClass clazz) {

    allClasses.add(clazz.getName());
  }

  @Override
  public void secondPass(CtClass clazz) {

    // Stays null for a class without BizInterface, or with a value other than FACADE or ENTITY, so
    // its methods get descriptors with no type.
    Type callingMethodType = null;

    /* Identify JUnit tests */
    boolean jUnitClassInd = false;
    boolean jUnit48ClassInd = false;
    try {
      if (jUnitBaseClass != null && clazz.subtypeOf(jUnitBaseClass)) {

        jUnitClassInd = true;
      }
    } catch (NotFoundException e) {
    }

    /* Identify JUnit 4.8 tests */
    try {
      if (jUnit48BaseClass != null && clazz.subtypeOf(jUnit48BaseClass)) {

        jUnit48ClassInd = true;
      }
    } catch (NotFoundException e) {
    }

    /* Get the method type from annotation */
    try {
      BizInterface bi =
          (BizInterface) clazz.getAnnotation(BizInterface.class);
      if (bi != null) {
        if (bi.value().equals(BizInterfaceType.FACADE)) {

          callingMethodType = Type.FACADE;
        } else if (bi.value().equals(BizInterfaceType.ENTITY)) {

          callingMethodType = Type.ENTITY;
        }
      }
    } catch (ClassNotFoundException e) {

      System.err.printf(
          "Error in annotation load for %s, skipping. Stack trace follows:%n",
          clazz.getName());
      e.printStackTrace();
    }
    // The class's own type, which each method goes back to after a batch method.
    final Type classMethodType = callingMethodType;
    // One-slot holder that the anonymous editor reads; it is set to the current method's
    // descriptor just before instrument walks that method.
    final MethodDescriptor[] caller = new MethodDescriptor[1];

    try {

      String className = clazz.getName();

      // getDeclaredBehaviors yields constructors as well as methods declared in this class, not
      // inherited ones.
      for (final CtBehavior method : clazz.getDeclaredBehaviors()) {

        /* Find methods annotated with FacadeMethod */

        if (method.hasAnnotation(FacadeMethod.class)) {
          // Set before the descriptor is built so that only this method is typed BATCH; the check
          // after the walk restores the class type for the next method.
          callingMethodType = Type.BATCH;
        }

        final MethodDescriptor callerMethod =
            MethodDescriptor.getMethodDescriptor(className,
                method.getName(), method.getSignature(), callingMethodType);
        caller[0] = callerMethod;

        // The editor calls no replace, so it leaves the bytecode unchanged and serves only to
        // visit each call site in the method body.
        method.instrument(new ExprEditor() {

          @Override
          public void edit(MethodCall mcall) throws CannotCompileException {

            String calledClass = mcall.getClassName();

            if (!allClasses.contains(calledClass)) {
              return;
            }

            MethodDescriptor called =
                MethodDescriptor.getMethodDescriptor(calledClass,
                    mcall.getMethodName(), mcall.getSignature());

            // For example, if Foo.bar calls Baz.qux and Baz was seen in the first pass, Foo.bar's
            // descriptor gains a link to the Baz.qux descriptor with that signature.
            caller[0].addCalledMethod(called);

          }
        });

        /* Batch and test types apply to a single method only */
        if (callingMethodType == Type.BATCH || callingMethodType == Type.TEST) {

          callingMethodType = classMethodType;
        }

      }

    } catch (Exception e) {

      // Any failure here, such as a CannotCompileException from the walk, aborts the whole scan as
      // an unchecked exception instead of skipping the class.
      throw new RuntimeException(e);
    }
  }

}

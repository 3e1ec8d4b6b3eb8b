/*
 * Counts the classes of one JAR or class directory by category and prints one total per category.
 * main reads the input path and verbose flag, then doIt builds a javassist-backed JavaClassLoader
 * over the same file and passes an anonymous visitor to ClassPathComponent.accept, which calls
 * visitClass once per class name. Each call loads the class, assigns it to exactly one category,
 * and increments fields of a single shared Counters object. After the traversal, each field
 * carrying a Named label is printed by reflection, in the order getDeclaredFields returns them.
 */
package norvora.util.tools.codemining.apps;

import norvora.util.tools.codemining.classpath.ClassPathComponent;
import norvora.util.tools.codemining.classpath.ClassPathVisitor;
import norvora.util.tools.codemining.classpath.JavaClassLoader;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

public class CountJarContents {

  private String input;

  private boolean verbose;

  public static void main(String[] args) throws Exception {
    CountJarContents f = new CountJarContents();
    String prevArg = null;
    // "-i" takes the argument that follows it as the input path, while "-v" may appear anywhere;
    // if "-i" is absent, input stays null and new File(null) in doIt throws NullPointerException.
    for (String arg: args) {
      if ("-i".equals(prevArg)) {
        f.input = arg;
      }
      if ("-v".equals(arg)) {
        f.verbose = true;
      }
      prevArg = arg;
    }
    f.doIt();
  }

  /**
   * Each Named field becomes one output line, and the labels are padded to equal width so the
   * colons line up.
   */
  static class Counters {

    @Named("Classes       ")
    int cImpl;

    @Named("Class methods ")
    int cImplMethod;

    @Named("  Public      ")
    int cIMPublic;

    @Named("  Private     ")
    int cIMPrivate;

    @Named("  Protected   ")
    int cIMProtected;

    @Named("  Special     ")
    int cIMSpecial;

    @Named("Nested classes")
    int cNested;

    @Named("Interfaces    ")
    int cIntf;

    @Named("Intf methods  ")
    int cIntfMethod;

    @Named("Factories     ")
    int cFact;

    @Named("Base classes  ")
    int cBase;

    @Named("Evidence      ")
    int cEvidence;

    @Named("Loader        ")
    int cLoader;

    @Named("Code Table ent")
    int cCTEntry;

    @Named("Exception crtr")
    int cExceptionCreator;

    @Named("PI Adapter    ")
    int cAdapter;

    @Named("PI DAO Impl   ")
    int cDAOImpl;

    @Named("CTM BOM Impl  ")
    int cBOMImpl;

    /**
     * RUNTIME retention is required because doIt reads the labels through getAnnotation; with any
     * other retention, every field would be skipped and nothing would print.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Named {
      String value();
    }
  }

  private void doIt() throws Exception {
    final File fJar = new File(input);
    final JavaClassLoader jarClassLoader = new JavaClassLoader(fJar);
    final Counters c = new Counters();
    ClassPathComponent.accept(new ClassPathVisitor() {

      @Override
      public boolean visitClass(String className) {
        CtClass clazz;
        try {
          clazz = jarClassLoader.loadClass(className);
        } catch (NotFoundException e) {
          throw new RuntimeException(e);
        }
        String superName = clazz.getClassFile().getSuperclass();
        // The first matching test wins, so the order of the tests decides the category: for
        // example, "x.fact.Y$1" counts only as nested, and "x.base.FooLoader" counts as base, not
        // loader.
        if (className.indexOf('$') >= 0) {
          c.cNested++;
        } else if ("norvora.util.type.CodeTableEntry".equals(superName)) {
          c.cCTEntry++;
        } else if (className.contains(".fact.")) {
          c.cFact++;
        } else if (className.contains(".base.")) {
          c.cBase++;
        } else if (className.startsWith("norvora.evidence.")) {
          c.cEvidence++;
        } else if (className.contains(".bom.impl.")
            || superName.contains(".bom.")) {
          c.cBOMImpl++;
        } else if (className.endsWith("Loader")) {
          c.cLoader++;
        } else if (className.endsWith("ExceptionCreator")) {
          c.cExceptionCreator++;
        } else if (className.endsWith("Adapter")) {
          c.cAdapter++;
        } else if (className.endsWith("DAOImpl")) {
          c.cDAOImpl++;
        } else if (clazz.isInterface()) {
          c.cIntf++;
          // Interfaces are measured with getMethods, while implementation classes below use
          // getDeclaredMethods, so the two method totals are gathered differently.
          c.cIntfMethod += clazz.getMethods().length;
        } else {
          c.cImpl++;
          if (verbose) {
            System.out.printf("%s -> %s\n", clazz.getName(), superName);
          }
          for (CtMethod m: clazz.getDeclaredMethods()) {
            c.cImplMethod++;
            int mod = m.getModifiers();
            // A package-private method increments cImplMethod but none of the visibility counters,
            // so the three can sum to less than cImplMethod.
            if (Modifier.isPublic(mod)) {
              c.cIMPublic++;
            } else if (Modifier.isPrivate(mod)) {
              c.cIMPrivate++;
            } else if (Modifier.isProtected(mod)) {
              c.cIMProtected++;
            }
          }
        }
        // Returning true keeps ClassPathComponent.accept walking every remaining class.
        return true;
      }

    }, fJar.getPath());
    // Fields without a Named annotation are skipped.
    for (Field f: c.getClass().getDeclaredFields()) {
      Counters.Named named = f.getAnnotation(Counters.Named.class);
      if (named != null) {
        System.out.printf("%s: %s\n", named.value(), f.get(c));
      }
    }
  }

}

/*
 * Command-line driver that loads classes from a ';'-separated path into a javassist ClassPool and
 * hands each class to the registered two-pass visitors. It calls preFirstPass and then runs the
 * first pass over every class on the path, followed by postFirstPass. It then runs a second pass
 * limited by the -include and -exclude patterns, followed by postSecondPass. Because of this
 * order, visitors have seen all classes before any second-pass analysis begins.
 */
package norvora.util.tools.codemining.evxref;

import norvora.util.tools.codemining.classpath.ClassPathComponent;
import norvora.util.tools.codemining.classpath.ClassPathVisitor;
import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;

import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

public class FindEvxRefs {

  private final ClassPool classPool = new ClassPool();

  private Pattern regexInclude;

  private Pattern regexExclude;

  private String pathString;

  /**
   * For each class, visitors run in array order in both passes.
   */
  ClassTwoPassVisitor[] visitors = {new EvxVisitor()};

  public static void main(final String[] args) {

    FindEvxRefs f = new FindEvxRefs();
    f.doIt(args);
  }

  private void doIt(final String[] args) {

    String prevArg = null;
    // Each flag takes the following argument as its value; -path must be given, since pathString
    // is split below.
    for (String arg : args) {
      if ("-include".equals(prevArg)) {
        regexInclude = Pattern.compile(arg);
      } else if ("-exclude".equals(prevArg)) {
        regexExclude = Pattern.compile(arg);
      } else if ("-path".equals(prevArg)) {
        pathString = arg;
      }
      prevArg = arg;
    }

    System.out.println("Scanning...first pass");

    try {
      // The same ';' split is used here and when enumerating classes, so the pool can resolve each
      // class the passes visit.
      for (String path : pathString.split(";")) {
        classPool.appendClassPath(path);
      }

    } catch (NotFoundException e) {
      throw new RuntimeException(e);
    }

    for (ClassTwoPassVisitor v : visitors) {
      v.preFirstPass(args);
    }
    firstPass();
    for (ClassTwoPassVisitor v : visitors) {
      v.postFirstPass();
    }

    System.out.println("Scanning...second pass");
    secondPass();
    for (ClassTwoPassVisitor v : visitors) {
      v.postSecondPass();
    }

    System.out.println("Scan complete");
  }

  /**
   * The first pass is not filtered, so visitors gather data from classes that the second pass
   * later leaves out.
   */
  private void firstPass() {
    ClassPathComponent.accept(new ClassPathVisitor() {

      @Override
      public boolean visitComponent(final ClassPathComponent component) {
        System.out.println("Classpath component: " + component);
        return true;
      }

      @Override
      public boolean visitClass(final String className) {
        try {
          CtClass clazz = classPool.getCtClass(className);

          for (ClassTwoPassVisitor v : visitors) {
            v.firstPass(clazz);
          }

          // Detaching removes the CtClass from the pool after use; the second pass fetches it
          // again by name.
          clazz.detach();
        } catch (Exception e) {
          // A failing class is logged and skipped, and the scan continues.
          System.err
            .printf(
              "Error in first pass over class %s, skipping. "
                + "Stack trace follows:%n",
              className);
          e.printStackTrace();
        }
        return true;
      }
    }, pathString.split(";"));
  }

  private void secondPass() {
    ClassPathComponent.accept(new ClassPathVisitor() {

      @Override
      public boolean filterClass(final String className) {
        // Exclude is checked first and wins, and matches() needs the whole name to match. Example:
        // include a\.b\..* with exclude .*Test keeps a.b.Foo but not a.b.FooTest.
        if (regexExclude != null) {
          if (regexExclude.matcher(className).matches()) {
            return false;
          }
        }
        if (regexInclude != null) {
          return regexInclude.matcher(className).matches();
        }
        return true;
      }

      @Override
      public boolean visitClass(final String className) {
        try {
          CtClass clazz = classPool.getCtClass(className);

          for (ClassTwoPassVisitor v : visitors) {
            v.secondPass(clazz);
          }

          clazz.detach();
        } catch (Exception e) {
          System.err
            .printf(
              "Error in second pass over class %s, skipping. "
                + "Stack trace follows:%n",
              className);
          e.printStackTrace();
        }
        return true;
      }
    }, pathString.split(";"));
  }
}

/*
 * Command-line driver that runs a set of two-pass visitors, here a single CtVisitor, over the
 * classes on a semicolon-separated path. The arguments are read as flag and value pairs, and the
 * path entries are added to a private javassist ClassPool. The first pass defines no class filter
 * of its own; the second applies the -include and -exclude patterns. Each visitor's pre and post
 * hooks run around the passes, and an error in one class is printed and that class skipped.
 */
package norvora.util.tools.codemining.ctref;

import norvora.util.tools.codemining.classpath.ClassPathComponent;
import norvora.util.tools.codemining.classpath.ClassPathVisitor;
import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;

import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

public class FindCTRefs {
  /**
   * A new ClassPool starts with no class path, so classes resolve only through the -path entries.
   */
  private final ClassPool classPool = new ClassPool();

  private Pattern regexInclude;
  private Pattern regexExclude;
  private String pathString;
  ClassTwoPassVisitor[] visitors;

  public static void main(final String[] args) {
    final FindCTRefs f = new FindCTRefs();

    f.doIt(args);
  }

  private void doIt(final String[] args) {
    // An empty path means the visitor does not write that output.
    String outputCSVPath = new String();
    String outputXMLPath = new String();

    String prevArg = null;
    // Each value is taken from the argument after its flag, so "-path a.jar;b.jar -csv out.csv"
    // sets both. Empty arguments are skipped but still become prevArg, and a second use of a flag
    // overrides the first.
    for (final String arg : args) {
      if (!arg.isEmpty()) {
        if ("-include".equals(prevArg)) {
          regexInclude = Pattern.compile(arg);
        } else if ("-exclude".equals(prevArg)) {
          regexExclude = Pattern.compile(arg);
        } else if ("-path".equals(prevArg)) {
          pathString = arg;
        } else if ("-csv".equals(prevArg)) {
          outputCSVPath = arg;
        } else if ("-xml".equals(prevArg)) {
          outputXMLPath = arg;
        }
      }
      prevArg = arg;
    }

    // The visitors are built only after parsing, because the CtVisitor needs the output paths.
    visitors = new ClassTwoPassVisitor[] { new CtVisitor(outputXMLPath,
            outputCSVPath) };

    System.out.println("Scanning...first pass");

    try {
      // -path is required: pathString stays null without it.
      for (final String path : pathString.split(";")) {
        classPool.appendClassPath(path);
      }
    } catch (final NotFoundException e) {
      throw new RuntimeException(e);
    }

    for (final ClassTwoPassVisitor v : visitors) {
      v.preFirstPass(args);
    }
    firstPass();
    for (final ClassTwoPassVisitor v : visitors) {
      v.postFirstPass();
    }
    System.out.println("Scanning...second pass");
    secondPass();
    for (final ClassTwoPassVisitor v : visitors) {
      v.postSecondPass();
    }

    System.out.println("Scan complete");

  }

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
          final CtClass clazz = classPool.getCtClass(className);

          for (final ClassTwoPassVisitor v : visitors) {
            v.firstPass(clazz);
          }

          // Detaching drops the class from the pool so it does not hold every scanned class.
          clazz.detach();
        } catch (final Exception e) {
          System.err.printf(
                  "Error in first pass over class %s, skipping. Stack trace follows:%n",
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
        // Exclude takes precedence: a class matching both patterns is skipped. With neither
        // pattern set, every class passes.
        if (regexExclude != null
                && regexExclude.matcher(className).matches()) {
          return false;
        } else if (regexInclude != null) {
          return regexInclude.matcher(className).matches();
        } else {
          return true;
        }
      }

      @Override
      public boolean visitClass(final String className) {
        try {
          final CtClass clazz = classPool.getCtClass(className);

          for (final ClassTwoPassVisitor v : visitors) {
            v.secondPass(clazz);
          }

          clazz.detach();
        } catch (final Exception e) {
          System.err.printf(
                  "Error in second pass over class %s, skipping. Stack trace follows:%n",
                  className);
          e.printStackTrace();
        }
        return true;
      }
    }, pathString.split(";"));

  }
}

/*
 * Command-line driver that loads classes from a semicolon-separated class path with Javassist and
 * runs a fixed set of two-pass visitors over them. It parses flags, builds the visitors, then
 * calls preFirstPass, a first pass over every class, postFirstPass, a filtered second pass and
 * postSecondPass, in that order. Each hook is called on the visitors in array order. The class
 * pool and the include and exclude patterns are shared by both passes.
 */
package norvora.util.tools.codemining.wfref;

import norvora.util.tools.codemining.classpath.ClassPathComponent;
import norvora.util.tools.codemining.classpath.ClassPathVisitor;
import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.client.ClientVisitor;
import norvora.util.tools.codemining.msgref.CallGraphVisitor;
import norvora.util.tools.codemining.msgref.ClassicCallGraphFixupVisitor;
import norvora.util.tools.codemining.msgref.PICallGraphFixupVisitor;

import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

public class FindWorkflowRefs {

  private final ClassPool classPool = new ClassPool();

  private Pattern regexInclude;

  private Pattern regexExclude;

  private String pathString;

  /**
   * Also read by the anonymous visitors in both passes, so it must be built before either pass
   * starts.
   */
  ClassTwoPassVisitor[] visitors;

  public static void main(String[] args) {
    FindWorkflowRefs f = new FindWorkflowRefs();
    f.doIt(args);
  }

  private void doIt(String[] args) {

    // Paths not given on the command line stay empty strings and are passed to the visitors that
    // way.
    String configFileName = new String();
    String subjectFileName = new String();
    String serverDir = new String();
    String clientMetadataPath = new String();
    String csvFileName = new String();
    String xmlFileName = new String();

    String prevArg = null;
    // Each argument is read as the value of the flag just before it, so "-csv out.csv" sets
    // csvFileName. An empty argument is skipped but still becomes prevArg, which consumes the
    // pending flag without setting anything.
    for (String arg : args) {
      if (arg.isEmpty()) {
        prevArg = arg;
        continue;
      }
      if ("-include".equals(prevArg)) {
        regexInclude = Pattern.compile(arg);
      } else if ("-exclude".equals(prevArg)) {
        regexExclude = Pattern.compile(arg);
      } else if ("-path".equals(prevArg)) {
        pathString = arg;
      } else if ("-clientDir".equals(prevArg)) {
        clientMetadataPath = arg;
      } else if ("-xml".equals(prevArg)) {
        xmlFileName = arg;
      } else if ("-csv".equals(prevArg)) {
        csvFileName = arg;
      } else if ("-config".equals(prevArg)) {
        configFileName = arg;
      } else if ("-serverDir".equals(prevArg)) {
        serverDir = arg;
      } else if ("-subject".equals(prevArg)) {
        subjectFileName = arg;
      }
      prevArg = arg;

    }

    // Each hook call below walks this array in this order.
    visitors = new ClassTwoPassVisitor[] {
        new ClientVisitor(clientMetadataPath), new ClassicCallGraphFixupVisitor(),
        new PICallGraphFixupVisitor(), new CallGraphVisitor(),
        new WorkflowVisitor(xmlFileName, csvFileName, configFileName,
            serverDir, subjectFileName)
    };

    System.out.println("Scanning...first pass");
    try {
      // pathString must be set by -path at this point. For example "a.jar;b.jar" adds two entries,
      // which lets getCtClass resolve classes from either.
      for (String path : pathString.split(";")) {
        classPool.appendClassPath(path);
      }
    } catch (NotFoundException e) {
      throw new RuntimeException(e);
    }
    for (ClassTwoPassVisitor v : visitors) {
      // Every visitor receives the raw, unparsed argument array.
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

  private void firstPass() {
    // Unlike the second pass, this visitor does not override filterClass, so include and exclude
    // patterns play no part here.
    ClassPathComponent.accept(new ClassPathVisitor() {
      @Override
      public boolean visitComponent(ClassPathComponent component) {
        System.out.println("Classpath component: " + component);
        return true;
      }

      @Override
      public boolean visitClass(String className) {
        try {
          CtClass clazz = classPool.getCtClass(className);
          for (ClassTwoPassVisitor v : visitors) {
            v.firstPass(clazz);
          }

          // Detaching drops the class from the pool once all visitors have seen it, so the second
          // pass loads it again.
          clazz.detach();
        } catch (Exception e) {
          // A failing class is logged and skipped, and true is still returned.
          System.err
              .printf(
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
      public boolean filterClass(String className) {
        // Exclude wins over include, and both must match the whole name. With include
        // "norvora\..*" and exclude ".*Test", the class "norvora.a.FooTest" is rejected. With no
        // include pattern, every class that is not excluded is accepted.
        if (regexExclude != null
            && regexExclude.matcher(className).matches()) {
          return false;
        }
        if (regexInclude != null) {
          return regexInclude.matcher(className).matches();
        } else {
          return true;
        }
      }

      @Override
      public boolean visitClass(String className) {
        try {
          CtClass clazz = classPool.getCtClass(className);

          for (ClassTwoPassVisitor v : visitors) {
            v.secondPass(clazz);
          }

          clazz.detach();
        } catch (Exception e) {
          System.err
              .printf(
                  "Error in second pass over class %s, skipping. Stack trace follows:%n",
                  className);

          e.printStackTrace();
        }

        return true;
      }
    }, pathString.split(";"));
  }
}

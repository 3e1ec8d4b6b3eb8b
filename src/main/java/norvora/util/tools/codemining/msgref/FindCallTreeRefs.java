/*
 * Command-line driver that scans classes on a semicolon-separated class path twice and hands each
 * one to an ordered list of ClassTwoPassVisitor instances. doIt reads option/value pairs and
 * builds the visitor list: a fixed core, plus optional visitors chosen by which output files were
 * named. It then registers the path entries with a private Javassist ClassPool and runs
 * preFirstPass, the first scan, postFirstPass, the second scan and postSecondPass, in that order.
 * Both scans use the same include/exclude filter and load each class from the same pool.
 */
package norvora.util.tools.codemining.msgref;

import norvora.util.tools.codemining.classpath.ClassPathComponent;
import norvora.util.tools.codemining.classpath.ClassPathVisitor;
import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.client.ClientVisitor;
import norvora.util.tools.codemining.ctref.CtVisitor;
import norvora.util.tools.codemining.wfref.WorkflowVisitor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import org.apache.commons.io.output.NullOutputStream;

public class FindCallTreeRefs {
  /**
   * A fresh pool rather than ClassPool.getDefault(), so classes resolve only from the -path
   * entries appended in doIt.
   */
  private final ClassPool      classPool = new ClassPool();
  private Pattern              regexInclude;
  private Pattern              regexExclude;
  private String               pathString;
  private List<ClassTwoPassVisitor> visitors;

  public static void main(String[] args) {
    FindCallTreeRefs f = new FindCallTreeRefs();
    f.doIt(args);
  }

  /**
   * Each value is matched against the argument before it, so options must come as "-name value"
   * pairs, and unrecognised arguments are ignored. Empty arguments are skipped but still become
   * prevArg.
   */
  private void doIt(String[] args) {

    String prevArg = null;
    // Empty strings mean "not requested"; the visitor-building code below tests isEmpty(), not
    // null.
    String msgOutXMLFile = new String();
    String msgOutCSVFile = new String();
    String wfOutXMLFile = new String();
    String wfOutCSVFile = new String();
    String ctOutXMLFile = new String();
    String ctOutCSVFile = new String();
    String entOutXMLFile = new String();
    String entOutCSVFile = new String();
    String clientOutXMLFile = new String();
    String clientDir = new String();
    String excludedMsgFile = new String();
    String serverDir = new String();
    String validationInstanceFile = new String();
    String evidenceConfigFile = new String();
    String workflowConfigFileName = new String();
    String workflowSubjectFileName = new String();

    for (String arg : args) {
      if (!arg.isEmpty()) {
        // quiet option, so divert standard error to nothing
        if ("-q".equals(prevArg)) {
          // Triggered by the argument that follows -q, so -q given as the last argument has no
          // effect.
          System.setErr(new PrintStream(new NullOutputStream()));
        }
        if ("-include".equals(prevArg)) {
          regexInclude = Pattern.compile(arg);
        } else if ("-exclude".equals(prevArg)) {
          regexExclude = Pattern.compile(arg);
        } else if ("-path".equals(prevArg)) {
          pathString = arg;
        } else if ("-clientDir".equals(prevArg)) {
          clientDir = arg;
        } else if ("-msgxml".equals(prevArg)) {
          msgOutXMLFile = arg;
        } else if ("-msgcsv".equals(prevArg)) {
          msgOutCSVFile = arg;
        } else if ("-wfxml".equals(prevArg)) {
          wfOutXMLFile = arg;
        } else if ("-wfcsv".equals(prevArg)) {
          wfOutCSVFile = arg;
        } else if ("-ctcsv".equals(prevArg)) {
          ctOutCSVFile = arg;
        } else if ("-ctxml".equals(prevArg)) {
          ctOutXMLFile = arg;
        } else if ("-entxml".equals(prevArg)) {
          entOutXMLFile = arg;
        } else if ("-clientxml".equals(prevArg)) {
          clientOutXMLFile = arg;
        } else if ("-entcsv".equals(prevArg)) {
          entOutCSVFile = arg;
        } else if ("-evidenceConfigFile".equals(prevArg)) {
          evidenceConfigFile = arg;
        } else if ("-excludedMsgFile".equals(prevArg)) {
          excludedMsgFile = arg;
        } else if ("-serverDir".equals(prevArg)) {
          serverDir = arg;
        } else if ("-validationInstanceFile".equals(prevArg)) {
          validationInstanceFile = arg;
        } else if ("-workflowConfigFile".equals(prevArg)) {
          workflowConfigFileName = arg;
        } else if ("-workflowSubjectFile".equals(prevArg)) {
          workflowSubjectFileName = arg;
        } else if ("-locale".equals(prevArg)) {
          // Applied as soon as it is read, so the locale printed below already reflects it.
          setLocale(arg);
        }
      }
      prevArg = arg;
    }

    long lStartTime = System.currentTimeMillis();

    // visitors...in order
    visitors = new ArrayList<>();
    // These four are added whatever the options. Each pass calls visitors in list order, so for
    // every class the fixup visitors run before CallGraphVisitor.
    visitors.add(new ClientVisitor(clientDir, clientOutXMLFile));
    visitors.add(new ClassicCallGraphFixupVisitor());
    visitors.add(new PICallGraphFixupVisitor());
    visitors.add(new CallGraphVisitor());

    // A category's visitors are added only when at least one of its XML or CSV outputs was named;
    // the message category also adds the evidence fixup ahead of MessageVisitor.
    if (!msgOutXMLFile.isEmpty() || !msgOutCSVFile.isEmpty()) {
      visitors.add(new EvidenceCallGraphFixupVisitor(evidenceConfigFile));
      visitors.add(new MessageVisitor(msgOutXMLFile, msgOutCSVFile, excludedMsgFile, serverDir, validationInstanceFile));
    }
    if (!entOutXMLFile.isEmpty() || !entOutCSVFile.isEmpty()) {
      visitors.add(new EntityVisitor(entOutXMLFile, entOutCSVFile));
    }
    if (!wfOutXMLFile.isEmpty() || !wfOutCSVFile.isEmpty()) {
      visitors.add(new WorkflowVisitor(wfOutXMLFile, wfOutCSVFile, workflowConfigFileName, serverDir, workflowSubjectFileName));
    }
    if (!ctOutXMLFile.isEmpty() || !ctOutCSVFile.isEmpty()) {
      visitors.add(new CtVisitor(ctOutXMLFile, ctOutCSVFile));
    }

    System.out.printf("Extracting references for %s locale\n", Locale.getDefault().getDisplayName());
    System.out.println("Scanning...first pass");
    // add classpath dirs
    try {
      // Example: "a.jar;b/classes" appends two entries; a NotFoundException from any entry aborts
      // the run as a RuntimeException.
      for (String path : pathString.split(";")) {
        classPool.appendClassPath(path);
      }
    } catch (NotFoundException e) {
      throw new RuntimeException(e);
    }
    // tell each visitor we're starting the first pass
    for (ClassTwoPassVisitor v : visitors) {
      // Every visitor finishes each phase before any visitor starts the next: all preFirstPass
      // calls, then the full first scan, then all postFirstPass calls, and likewise for the second
      // pass.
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
    long totalTime = System.currentTimeMillis() - lStartTime;
    // Seconds are the remainder after whole minutes: 125000 ms gives 2 min and 125 - 120 = 5 sec.
    System.out.printf("Scan complete. Total time %d min, %d sec",
      TimeUnit.MILLISECONDS.toMinutes(totalTime),
      TimeUnit.MILLISECONDS.toSeconds(totalTime) -
      TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalTime)));
  }

  private void firstPass() {
    ClassPathComponent.accept(new ClassPathVisitor() {

      @Override
      public boolean filterClass(String className) {
        // Exclusion wins over inclusion, and matches() needs the whole class name to match. For
        // example, with exclude ".*Test" the name "a.FooTest" is rejected even if the include
        // pattern accepts it. With no include pattern, every non-excluded class passes.
        if (regexExclude != null && regexExclude.matcher(className).matches()) {
          return false;
        }
        if (regexInclude != null) {
          return regexInclude.matcher(className).matches();
        }
        return true;
      }

      @Override
      public boolean visitComponent(ClassPathComponent component) {
        System.out.println("Classpath component: " + component);
        return true;
      }

      @Override
      public boolean visitClass(String className) {
        // A failure in any visitor is reported and the class is dropped from this pass; visitors
        // later in the list don't see it, and the scan moves on to the next class.
        try {
          // add to classpool
          CtClass clazz = classPool.getCtClass(className);
          // pass to all visitors
          for (ClassTwoPassVisitor v : visitors) {
            v.firstPass(clazz);
          }
          // Removes the class from the pool once all visitors are done, so the pool doesn't keep
          // every scanned class; the second pass fetches it again by name.
          clazz.detach();
        } catch (Exception e) {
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
    // Uses the same filter as firstPass, so both passes offer the visitors the same class names.
    ClassPathComponent.accept(new ClassPathVisitor() {

      @Override
      public boolean filterClass(String className) {
        if (regexExclude != null && regexExclude.matcher(className).matches()) {
          return false;
        }
        if (regexInclude != null) {
          return regexInclude.matcher(className).matches();
        }
        return true;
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
          System.err.printf(
            "Error in second pass over class %s, skipping. Stack trace follows:%n",
            className);
          e.printStackTrace();
        }
        return true;
      }

    }, pathString.split(";"));
  }

  private void setLocale(String localeStr) {
    if (!localeStr.isEmpty()) {
      // Splits on underscores: "fr" gives language only, "en_US" gives Locale("en", "US"), and a
      // third part becomes the variant.
      String[] parts = localeStr.split("_");
      Locale locale = null;
      if (parts.length == 1) {
        locale = new Locale(parts[0]);
      } else if (parts.length == 2) {
        locale = new Locale(parts[0], parts[1]);
      } else if (parts.length == 3) {
        locale = new Locale(parts[0], parts[1], parts[2]);
      }
      Locale.setDefault(locale);
    }
  }

}

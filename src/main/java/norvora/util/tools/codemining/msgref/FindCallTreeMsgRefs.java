package norvora.util.tools.codemining.msgref;

import norvora.util.tools.codemining.classpath.ClassPathComponent;
import norvora.util.tools.codemining.classpath.ClassPathVisitor;
import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.client.ClientVisitor;

import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

/**
 * Application entry point.
 * 
 */
public class FindCallTreeMsgRefs {

  /** The classpath entries to process */
  private String pathString;

  /** An instance of ClassPool used to create and manage classes */
  private final ClassPool classPool = new ClassPool();

  /** Regex for classes to filter upon */
  private Pattern regexInclude;

  /** Regex for classes to filter upon */
  private Pattern regexExclude;

  /** The instances of the visitor specialisations */
  private ClassTwoPassVisitor[] visitors;

  /**
   * Runs the scan.
   *
   * @param args command line arguments
   */
  public static void main(String[] args) {
    FindCallTreeMsgRefs f = new FindCallTreeMsgRefs();
    f.doIt(args);
  }

  /**
   * Perform a two-pass scan to give access to the entire call graph. -include
   * regex -exclude regex -path classpath -clientPath clientPath -xml xml
   * filepath -csv csv filepath -evidenceConfigFile Evidence configuration file
   * path -excludedMsgFile excluded messages file name
   * -validationDMXPath validation DMX Path
   * -validationInstanceFile validation instance file
   * 
   * @param args command line arguments
   */
  private void doIt(String[] args) {
    String prevArg = null;
    // Absent options default to empty strings rather than null. The file readers treat empty as
    // not specified.
    String outputXMLPath = new String();
    String outputCSVPath = new String();
    String clientMetadataPath = new String();
    String excludedMsgFile = new String();
    String validationDMXPath = new String();
    String validationInstanceFile = new String();
    String evidenceConfigFile = new String();
    // Options are read as flag and value pairs: a token is taken as a value when the previous
    // token is a known flag. Unknown flags are ignored. An empty token is skipped but still
    // becomes prevArg, so it cancels a pending flag.
    for (String arg : args) {
      if (!arg.isEmpty()) {
        if ("-include".equals(prevArg)) {
          regexInclude = Pattern.compile(arg);
        } else if ("-exclude".equals(prevArg)) {
          regexExclude = Pattern.compile(arg);
        } else if ("-path".equals(prevArg)) {
          pathString = arg;
        } else if ("-clientPath".equals(prevArg)) {
          clientMetadataPath = arg;
        } else if ("-xml".equals(prevArg)) {
          outputXMLPath = arg;
        } else if ("-csv".equals(prevArg)) {
          outputCSVPath = arg;
        } else if ("-evidenceConfigFile".equals(prevArg)) {
          evidenceConfigFile = arg;
        } else if("-excludedMsgFile".equals(prevArg)) {
          excludedMsgFile = arg;
        } else if("-validationDMXPath".equals(prevArg)) {
          validationDMXPath = arg;
        } else if("-validationInstanceFile".equals(prevArg)) {
          validationInstanceFile = arg;
        }
      }
      prevArg = arg;
    }

    // Every pass calls the visitors in this array order. The call graph fixup visitors therefore
    // finish each phase before MessageVisitor and CallGraphVisitor run theirs.
    visitors = new ClassTwoPassVisitor[] {
        new ClientVisitor(clientMetadataPath),
        new ClassicCallGraphFixupVisitor(), new PICallGraphFixupVisitor(),
        new EvidenceCallGraphFixupVisitor(evidenceConfigFile),
        new MessageVisitor(outputXMLPath, outputCSVPath, excludedMsgFile, validationDMXPath, validationInstanceFile),
        new CallGraphVisitor() };

    System.out.println("Scanning...first pass");
    try {
      // -path is required, since a null pathString throws here. Entries are separated by ';'.
      for (String path : pathString.split(";")) {
        classPool.appendClassPath(path);
      }
    } catch (NotFoundException e) {
      throw new RuntimeException(e);
    }
    for (ClassTwoPassVisitor v : visitors) {
      // The full argument array is passed so each visitor can pick out its own options.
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
   * Perform a first pass over all classes.
   */
  private void firstPass() {
    ClassPathVisitor firstPassVisitor = new ClassPathVisitor() {

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean filterClass(String fqcn) {
        // Exclude classes matching a reqex exclusion, if present, and thus
        // save processing
        if (regexExclude != null && regexExclude.matcher(fqcn).matches()) {
          return false;
        }
        // Only process classes matching include regex (if present)
        if (regexInclude != null) {
          // matches() requires the whole class name to match the pattern, not just a part of it.
          return regexInclude.matcher(fqcn).matches();
        } else {
          return true;
        }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean visitComponent(ClassPathComponent component) {
        System.out.println("Classpath component: " + component);
        return true;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean visitClass(String fqcn) {
        try {
          CtClass clazz = classPool.getCtClass(fqcn);
          for (ClassTwoPassVisitor v : visitors) {
            v.firstPass(clazz);
          }
          // Detaching drops the class from the pool to limit memory. The second pass loads it
          // again through getCtClass.
          clazz.detach();
        } catch (Exception e) {
          // A failure in any visitor skips only the remaining visitors for this class. Returning
          // true keeps the walk going.
          System.err.printf("Error in first pass over class %s, skipping. Stack trace follows:%n", fqcn);
          e.printStackTrace();
        }
        return true;
      }
    };

    // Pass the visitor object to the accept method, to cause it to be walked
    ClassPathComponent.accept(firstPassVisitor, pathString.split(";"));
  }

  /**
   * Perform a second pass over all classes.
   */
  private void secondPass() {
    // This uses the same filter as the first pass, so both passes see the same set of classes.
    ClassPathVisitor secondPassVisitor = new ClassPathVisitor() {

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean filterClass(String fqcn) {
        // Exclude classes matching a reqex exclusion, if present, and thus
        // save processing
        if (regexExclude != null && regexExclude.matcher(fqcn).matches()) {
          return false;
        }
        // Only process classes matching include regex (if present)
        if (regexInclude != null) {
          return regexInclude.matcher(fqcn).matches();
        } else {
          return true;
        }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean visitClass(String fqcn) {
        try {
          CtClass clazz = classPool.getCtClass(fqcn);
          for (ClassTwoPassVisitor v : visitors) {
            v.secondPass(clazz);
          }
          clazz.detach();
        } catch (Exception e) {
          System.err.printf("Error in second pass over class %s, skipping. Stack trace follows:%n", fqcn);
          e.printStackTrace();
        }
        return true;
      }
    };

    // Pass the visitor object to the accept method, to cause it to be walked
    ClassPathComponent.accept(secondPassVisitor, pathString.split(";"));
  }
}

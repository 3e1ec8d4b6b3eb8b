package norvora.util.tools.codemining.classpath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an element in the java class path and can scan it for classes.
 * Currently supports directories and JAR files (which are really just zip-format
 * archives).
 *
 * Indirect classpath JAR files, that is JAR filenames in an intermediate JAR
 * manifest, are not supported.
 *
 */
public abstract class ClassPathComponent {

  // Suffix for class file matching
  protected static final String kClassSuffix = ".class";

  private File componentFile;

  /**
   * Visit the system classpath components and classes using the criteria
   * provided through the visitor
   *
   * @param visitor predicates for filtering class path elements
   */
  static public void accept(ClassPathVisitor visitor) {
    accept(visitor, getClassPathComponents());
  }

  /**
   * Visit one or more class path components and classes using the criteria
   * provided through the visitor
   *
   * @param visitor predicates for filtering class path elements
   * @param components one or more class path element names
   */
  static public void accept(ClassPathVisitor visitor, String... components) {
    // Every name is resolved before visiting starts. A missing or unsupported entry therefore
    // throws before any class is visited.
    List<ClassPathComponent> componentList = new ArrayList<ClassPathComponent>();
    for (String component: components) {
      componentList.add(getClassPathComponent(component));
    }
    accept(visitor, componentList);
  }

  /**
   * Accept the list of class path components
   *
   * @param visitor predicates for filtering class path elements
   * @param components the components of the class path to accept
   */
  static private void accept(ClassPathVisitor visitor, List<ClassPathComponent> components) {
    for (ClassPathComponent component: components) {
      // A false result from visitComponent or visitClass ends the whole traversal, not just the
      // current component. A false from filterClass skips only that class.
      if (!visitor.visitComponent(component)) {
        return;
      }
      for (String className: component.getClassNames()) {
        if (visitor.filterClass(className)) {
          if (!visitor.visitClass(className)) {
            return;
          }
        }
      }
    }
  }

  /**
   * Build the list of class path objects from the system class path
   *
   * @return list of Class path Component objects representing the classpath
   */
  static public List<ClassPathComponent> getClassPathComponents() {
    String strClassPath = System.getProperty("java.class.path");
    List<ClassPathComponent> result = new ArrayList<ClassPathComponent>();
    // The system class path is split on the platform's separator, ";" or ":".
    for (String strComponent: strClassPath.split(File.pathSeparator)) {
      result.add(getClassPathComponent(strComponent));
    }
    return result;
  }

  /**
   * Get a classpath representation object based on the filename; currently
   * only directories and files with a ".jar" or ".zip" extension are
   * supported.
   *
   * @param strComponent the System name of the Class project element
   * @return a class path element representative object
   */
  private static ClassPathComponent getClassPathComponent(String strComponent) {
    ClassPathComponent result;
    File f = new File(strComponent);
    // Existence is checked first, so a missing entry reports as missing rather than as an
    // unrecognised type.
    if (!f.exists()) {
      throw new RuntimeException("Missing Classpath component: " + strComponent);
    }
    // Any existing directory is accepted whatever its name. The extension test is case-sensitive,
    // so ".JAR" is rejected.
    if (f.isDirectory()) {
      result = new ClassPathComponentDir(f);
    } else if (strComponent.endsWith(".jar") ||
               strComponent.endsWith(".zip")) {
      result = new ClassPathComponentZip(f);
    } else {
      throw new RuntimeException("Unrecognised Classpath component type: " + strComponent);
    }
    return result;
  }

  /**
   * Package-private, so only subclasses in this package can create components.
   */
  ClassPathComponent(File f) {
    componentFile = f;
  }

  /**
   * Derived classes implement the method.
   *
   * @return a list of names for the classes in the class path object
   */
  abstract public List<String> getClassNames();

  /**
   * Accessor for the file path object representing the class path element
   *
   * @return file obect representing the class path element
   */
  public File getComponentFile() {
    return componentFile;
  }

  /**
   * Retrieve the string shown of the class path element
   *
   * @return file path name for the class path element
   */
  @Override
  public String toString() {
    return getComponentFile().toString();
  }

}

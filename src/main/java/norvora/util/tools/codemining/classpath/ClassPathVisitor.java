package norvora.util.tools.codemining.classpath;

/**
 * Base class used to provide override points to the class path visitor.
 * The default implementation results in all class path components and
 * classes within them being visited.
 *
 */
public abstract class ClassPathVisitor {

  /**
   * Called for each class path component before its classes are visited.
   * The default implementation is to visit all the component classes.
   *
   * @param component the class path element for the visitor to accept
   * @return whether visiting should continue; false stops the whole traversal
   */
  public boolean visitComponent(ClassPathComponent component) {
    // Returning false here stops this component and all later ones from being visited.
    return true;
  }

  /**
   * Visit the class with the given name.
   * The default implementation visits all classes.
   *
   * @param className the name of the class to visit
   * @return whether visiting should continue; false stops the whole traversal
   */
  public boolean visitClass(String className) {
    // Called only for classes that passed filterClass. Returning false stops all remaining classes
    // and components.
    return true;
  }

  /**
   * Filter which class path elements are of interest; The default
   * implementation is to visit all class elements, so this method
   * is overridden in a derived class to limit only to those of interest.
   *
   * @param className the class name to check
   * @return whether the class is interesting
   */
  public boolean filterClass(String className) {
    // Override if you need to be selective about which classes are
    // visited later.
    return true;
  }

}

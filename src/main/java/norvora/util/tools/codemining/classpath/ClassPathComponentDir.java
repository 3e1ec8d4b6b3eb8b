package norvora.util.tools.codemining.classpath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A class path element that is a directory: its classes are found by a recursive walk of the
 * folder, each sub-folder being a package.
 */
public class ClassPathComponentDir extends ClassPathComponent {

  ClassPathComponentDir(File f) {
    super(f);
  }

  /**
   * Walk the directory tree for class files.
   *
   * @return the dotted names of the classes below the directory
   */
  @Override
  public List<String> getClassNames() {
    List<String> result = new ArrayList<String>();
    addClassNames(getComponentFile(), "", result);
    return result;
  }

  // Nested classes keep their '$'; the package prefix grows by one folder a level.
  private void addClassNames(File dir, String packagePrefix, List<String> result) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      String name = file.getName();
      if (file.isDirectory()) {
        addClassNames(file, packagePrefix + name + ".", result);
      } else if (name.endsWith(kClassSuffix)) {
        result.add(packagePrefix + name.substring(0, name.length() - kClassSuffix.length()));
      }
    }
  }

}

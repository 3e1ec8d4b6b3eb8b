package norvora.util.tools.codemining.classpath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A class path element that is a JAR or zip archive: its classes are the archive's class file
 * entries.
 */
public class ClassPathComponentZip extends ClassPathComponent {

  ClassPathComponentZip(File f) {
    super(f);
  }

  /**
   * Read the archive's entries for class files.
   *
   * @return the dotted names of the classes in the archive
   */
  @Override
  public List<String> getClassNames() {
    List<String> result = new ArrayList<String>();
    try (ZipFile zip = new ZipFile(getComponentFile())) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        String name = entries.nextElement().getName();
        if (name.endsWith(kClassSuffix)) {
          result.add(name.substring(0, name.length() - kClassSuffix.length()).replace('/', '.'));
        }
      }
    } catch (IOException e) {
      throw new RuntimeException("Unreadable Classpath component: " + getComponentFile(), e);
    }
    return result;
  }

}

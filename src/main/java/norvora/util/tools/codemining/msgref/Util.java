package norvora.util.tools.codemining.msgref;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * <b>Utilities used to delve into the server path</b>
 * <p>
 * Utilities to locate in server components information that is used for code
 * references. The component and core components are provided. As well as
 * manipulation of java signatures to decipher class names.
 */
public class Util {

  /**
   * Components folder in the server path
   */
  final public static String kComponentsPath = File.separator + "components" + File.separator;
  /**
   * Length of component path in characters
   */
  final public static int kComponentPathLength = kComponentsPath.length();

  /**
   * Compared case-insensitively against component folder names.
   */
  private static final String kCoreComponent = "core";

  /**
   * Makes a java class qualified name out of a java signature
   *
   * @param signature
   *          java signature
   * @return qualified name
   */
  public static String sigToClass(String signature) {
    // An object signature such as "Lcom/x/Foo;" becomes "com.x.Foo". Primitive and array
    // signatures are returned unchanged.
    return signature.charAt(0) == 'L' ? signature.substring(1,
      signature.length() - 1).replace('/', '.') : signature;
  }

  /**
   * Gets the class and member name only. e.g. in a string
   * &#39;com.norvora.utility.class.member&#39; the result is
   * &#39;class.member&#39;
   *
   * @param qualifiedMember
   *          package name qualified member name to strip the package name from
   * @return class name and member only
   */
  public static String simpleMemberName(String qualifiedMember) {
    // Keeps the text after the second-to-last dot, so "a.b.C.m" gives "C.m". With one dot or none,
    // the whole string is returned.
    int pos = qualifiedMember.lastIndexOf('.');
    if (pos > -1) {
      pos = qualifiedMember.lastIndexOf('.', pos - 1);
    }

    return qualifiedMember.substring(pos + 1);
  }

  /**
   * Gets the class only name. e.g. &#39;class&#39; for
   * &#39;com.norvora.utility.class&#39;, which excludes the package name
   *
   * @param qualifiedClassName
   *          class name
   * @return class name only
   */
  public static String simpleClassName(String qualifiedClassName) {
    int pos = qualifiedClassName.lastIndexOf('.');
    // A dot at index 0 does not count, so ".C" is returned unchanged.
    return pos > 0 ? qualifiedClassName.substring(pos + 1) : qualifiedClassName;
  }

  /**
   * Lists components folder
   *
   * @param path
   *          path to components folder
   * @return ArrayList of File objects representing the components
   */
  public static ArrayList<File> listComponentDir(String path) {
    // Obtain all the folders within the component path
    File componentsDir = new File(path);
    FileFilter directoryFilter = new FileFilter() {

      @Override
      public boolean accept(File file) {
        return file.isDirectory();
      }
    };

    File files[] = componentsDir.listFiles(directoryFilter);
    // A path that is not a readable directory has no components.
    if (files == null) {
      files = new File[0];
    }

    // Move the core component to the end of the array
    for (int i = 0; i < files.length; i++) {
      if (files[i].getName().equalsIgnoreCase(kCoreComponent)) {
        File f = new File(files[files.length - 1].getPath());
        files[files.length - 1] = files[i];
        files[i] = f;
      }
    }

    return new ArrayList<File>(Arrays.asList(files));
  }

  /**
   * Lists the given folder getting all the files.
   *
   * @param clientPath
   *          folder
   * @param filter
   *          filter used to only consider particular files as defined by the
   *          filter
   * @param recurse
   *          if the directory hierarchy should be searched
   * @return ArrayList of File objects in the given path
   */
  public static ArrayList<File> listFiles(File clientPath,
    FilenameFilter filter, boolean recurse) {
    ArrayList<File> files = new ArrayList<File>();
    // listFiles returns null when clientPath is not a readable directory, which gives an empty
    // result.
    File[] entries = clientPath.listFiles();

    if (entries != null) {
      for (File entry : clientPath.listFiles()) {
        // The filter only decides what is returned. Directories are recursed into whether or not
        // they match.
        if (filter == null || filter.accept(clientPath, entry.getName())) {
          files.add(entry);
        }

        if (recurse && entry.isDirectory()) {
          files.addAll(listFiles(entry, filter, recurse));
        }
      }
    }

    return files;
  }
}

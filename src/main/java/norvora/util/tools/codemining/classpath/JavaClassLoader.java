/*
 * Wraps a javassist ClassPool that reads class files as CtClass objects. Given a file, the pool
 * searches only that JAR or directory; given null, it searches the system class path.
 */
package norvora.util.tools.codemining.classpath;

import java.io.File;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

public class JavaClassLoader {

  private final ClassPool pool;

  public JavaClassLoader() {
    this(null);
  }

  public JavaClassLoader(File jarFile) {
    pool = new ClassPool(jarFile == null);
    if (jarFile != null) {
      try {
        pool.appendClassPath(jarFile.getPath());
      } catch (NotFoundException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public CtClass loadClass(String className) throws NotFoundException {
    return pool.getCtClass(className);
  }

}

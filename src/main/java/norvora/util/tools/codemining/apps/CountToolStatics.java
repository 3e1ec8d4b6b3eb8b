/*
 * Lists, for each class in the JAR or directory given by "-i", its static fields that are not
 * final. The class name is printed once before its first such field, and classes with none print
 * nothing. Each field line shows its access level, its JVM type descriptor and its name.
 */
package norvora.util.tools.codemining.apps;

import norvora.util.tools.codemining.classpath.ClassPathComponent;
import norvora.util.tools.codemining.classpath.ClassPathVisitor;
import norvora.util.tools.codemining.classpath.JavaClassLoader;

import java.io.File;

import javassist.CtClass;
import javassist.CtField;
import javassist.Modifier;
import javassist.NotFoundException;

/**
 * Scan classes to find the static fields
 *
 */
public class CountToolStatics {

  private String input;

  public static void main(String[] args) throws Exception {
    CountToolStatics f = new CountToolStatics();
    String prevArg = null;
    for (String arg: args) {
      if ("-i".equals(prevArg)) {
        f.input = arg;
      }
      prevArg = arg;
    }
    f.doIt();
  }

  private void doIt() throws Exception {
    final File fJar = new File(input);
    final JavaClassLoader jarClassLoader = new JavaClassLoader(fJar);
    ClassPathComponent.accept(new ClassPathVisitor() {

      @SuppressWarnings("boxing")
      @Override
      public boolean visitClass(String className) {
        CtClass clazz;
        try {
          clazz = jarClassLoader.loadClass(className);
        } catch (NotFoundException e) {
          throw new RuntimeException(e);
        }
        // first makes the class-name header appear only once, and only when at least one field
        // qualifies.
        boolean first = true;
        for (CtField field: clazz.getDeclaredFields()) {
          int mod = field.getModifiers();
          if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
            if (first) {
              first = false;
              System.out.println(clazz.getName());
            }
            // Package-private fields print as "default", and the signature is the raw descriptor,
            // e.g. "I" or "Ljava/lang/String;".
            System.out.printf("  %s%s %s\n",
                Modifier.isPublic(mod) ? "public " :
                Modifier.isPrivate(mod) ? "private " :
                Modifier.isProtected(mod) ? "protected " : "default ",
                field.getSignature(),
                field.getName());
          }
        }
        return true;
      }

    }, fJar.getPath());
  }

}

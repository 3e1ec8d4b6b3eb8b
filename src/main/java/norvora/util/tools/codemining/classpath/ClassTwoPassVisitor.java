/*
 * Empty callbacks for a two-pass class scan, so a subclass overrides only the hooks it needs.
 */
package norvora.util.tools.codemining.classpath;

import javassist.CtClass;

public class ClassTwoPassVisitor {

  public void firstPass(CtClass clazz) {
  }

  public void secondPass(CtClass clazz) {
  }

  public void preFirstPass(String[] args) {
  }

  public void postFirstPass() {
  }

  public void postSecondPass() {
  }

}

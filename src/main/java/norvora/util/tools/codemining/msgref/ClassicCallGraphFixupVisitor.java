/*
 * Adds call-graph links that bytecode scanning cannot see, using package naming. Each method of a
 * class whose name contains ".intf." is linked to the method of the same name and signature in the
 * matching ".impl." and ".base." classes, and each ".base." method is linked to its ".impl."
 * counterpart. It runs after the second pass, once the descriptors exist; both scanning passes
 * only defer to the parent class.
 */
package norvora.util.tools.codemining.msgref;

import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.classpath.MethodDescriptor;

import java.util.ArrayList;
import java.util.List;

import javassist.CtClass;

public class ClassicCallGraphFixupVisitor extends
    ClassTwoPassVisitor {

  @Override
  public void postSecondPass() {

    List<MethodDescriptor> classicInterfaceMethods = new ArrayList<MethodDescriptor>();
    List<MethodDescriptor> classicBaseMethods = new ArrayList<MethodDescriptor>();

    // Candidates are gathered first so the linking loops below look up descriptors without
    // iterating over getAllMethods at the same time; a name containing both markers lands in both
    // lists.
    for (MethodDescriptor method : MethodDescriptor.getAllMethods()) {

      // Classic-style interface methods
      if (method.getClassName().contains(".intf.")) {

        classicInterfaceMethods.add(method);
      }

      // Classic-style base class methods
      if (method.getClassName().contains(".base.")) {

        classicBaseMethods.add(method);
      }

    }

    // Reference classic implementation and base methods from interface methods
    for (MethodDescriptor method : classicInterfaceMethods) {
      // classic implementation class
      String implClass = method.getClassName().replace(".intf.", ".impl.");
      // For a.intf.Foo.run this links to a.impl.Foo.run, and below to a.base.Foo.run; replace
      // changes every occurrence of the marker in the name.
      MethodDescriptor implMethod =
          MethodDescriptor.getMethodDescriptor(implClass,
              method.getMethodName(), method.getSignature());
      method.addCalledMethod(implMethod);

      String baseClass = method.getClassName().replace(".intf.", ".base.");
      MethodDescriptor baseMethod =
          MethodDescriptor.getMethodDescriptor(baseClass,
              method.getMethodName(), method.getSignature());
      method.addCalledMethod(baseMethod);
    }

    // Reference classic implementation methods from base methods
    for (MethodDescriptor method : classicBaseMethods) {
      // classic implementation class
      String implClass = method.getClassName().replace(".base.", ".impl.");
      MethodDescriptor implMethod =
          MethodDescriptor.getMethodDescriptor(implClass,
              method.getMethodName(), method.getSignature());
      method.addCalledMethod(implMethod);

    }

  }

  @Override
  public void firstPass(CtClass clazz) {

    super.firstPass(clazz);
  }

  @Override
  public void secondPass(CtClass clazz) {

    super.secondPass(clazz);
  }

}

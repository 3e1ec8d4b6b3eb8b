/*
 * Gathers the names of classes annotated as FACADE business interfaces during the first pass, then
 * builds a map from a short member name to the method descriptor of each method on those classes.
 * The class set is static, so it is shared across instances and keeps growing with each scan.
 * getFacadeMethodDescriptor is only meaningful after firstPass has run over the classes.
 */
package norvora.util.tools.codemining.msgref;

import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.classpath.MethodDescriptor;
import norvora.util.type.BizInterface;
import norvora.util.type.BizInterfaceType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javassist.CtClass;

/**
 * Collects the facade classes and gives access to their methods.
 */
public class FacadeVisitor extends ClassTwoPassVisitor {

  static Set<String> facadeClasses = new HashSet<String>();

  /*
   * (non-Javadoc)
   * 
   * @see
   * norvora.util.tools.codemining.classpath.ClassTwoPassVisitor#firstPass(javassist.CtClass)
   */
  @Override
  public void firstPass(CtClass clazz) {
    try {
      // A ClassNotFoundException while reading the annotation only logs the error; that class is
      // then left out of the facade set.
      BizInterface bi = (BizInterface) clazz.getAnnotation(BizInterface.class);
      if (bi != null) {
        if (bi.value().equals(BizInterfaceType.FACADE)) {
          facadeClasses.add(clazz.getName());
        }
      }
    } catch (ClassNotFoundException e) {
      System.err.printf("Error in annotation load for %s, skipping. Stack trace follows:%n", clazz.getName());
      e.printStackTrace();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * norvora.util.tools.codemining.classpath.ClassTwoPassVisitor#postFirstPass()
   */
  @Override
  public void postFirstPass() {
    System.out.printf("%s facade classes found\n", facadeClasses.size());
  }
  
  public static Map<String, MethodDescriptor> getFacadeMethodDescriptor(){
    
    // Filters every known method descriptor down to those whose declaring class is in the facade
    // set.
    return createFacadeMap(MethodDescriptor.getAllMethods(), new Predicate<MethodDescriptor>() {
      @Override
      public boolean filter(MethodDescriptor obj) {
        if(facadeClasses.contains(obj.getClassName())){
          return true;
        } else {
          return false;
        }
      }
      
    });
  }
  
  static Map<String, MethodDescriptor> createFacadeMap(Iterable<MethodDescriptor> col, Predicate<MethodDescriptor> predicate) {    

    Map<String, MethodDescriptor> facadeMethodList = new HashMap<String,MethodDescriptor>();
    
    Iterator<MethodDescriptor> it = col.iterator();
    
    while (it.hasNext()) {
      MethodDescriptor obj = it.next();
        if(predicate.filter(obj)) {
          // Overloads share the class.method key, so only the last one iterated stays in the map.
          facadeMethodList.put(Util.simpleMemberName(obj.getClassName() + "." + obj.getMethodName()), obj);
        }
    }
    return facadeMethodList;
  }

  public interface Predicate<T> {
    boolean filter(T item);
  }

}

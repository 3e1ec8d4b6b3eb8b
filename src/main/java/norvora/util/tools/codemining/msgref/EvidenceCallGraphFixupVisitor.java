/*
 * Adds call-graph edges from callers of the evidence controller's insertEvidence and
 * modifyEvidence methods to the evidence entity methods those calls reach at runtime. preFirstPass
 * loads the evidence configuration and resolves descriptors for both controller methods from the
 * default ClassPool. secondPass indexes classes from the entity package under their
 * service-package name. postSecondPass walks each recorded caller of a controller method and links
 * it to entity methods, either through that index or through the configuration file. So the three
 * calls must run in that order.
 */
package norvora.util.tools.codemining.msgref;

import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.classpath.MethodDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * class for fixing up classic call graph with calls from evidence controllers to
 * evidence entity methods.
 *
 */
public class EvidenceCallGraphFixupVisitor  extends ClassTwoPassVisitor{

  // Maps the evidence and evidence participant controller methods to the
  // methods called in evidence implementation. populate the map below by analyzing code for evidence
  private EvidenceConfiguration evidenceConfiguration;
  private static final String kEvidenceServicePackageName = "evidence.service.impl";
  private static final String kEvidenceEntityPackageName = "evidence.entity.impl";

  /**
   * Keyed by controller method name; the values are the entity method names linked for an evidence
   * class matched by package name. The keys equal the names in evidenceControllerMethodNameList,
   * so each lookup in addEvidenceMethodReferences finds a list.
   */
  private static final Map<String,List<String>> evidenceControllerMethodMap = new HashMap<String,List<String>>();
  private static final Map<String,List<String>> participantEvidenceControllerMethodMap;
  static{
    evidenceControllerMethodMap.put("insertEvidence", new ArrayList<String>() {

      private static final long serialVersionUID = 1L;
      {
        add("preinsert");
        add("validate");
        add("insertEvidence");
      }
    });

    // modifyEvidence method calls insertEvidenceOnModify
    evidenceControllerMethodMap.put("modifyEvidence", new ArrayList<String>() {

      private static final long serialVersionUID = 1L;

      {
        add("premodify");
        add("preinsert");
        add("insertEvidenceOnModify");
        add("modifyEvidence");
        add("validate");
      }
    });
    // Used for classes taken from the configuration file; its modifyEvidence list omits preinsert
    // and insertEvidenceOnModify.
    participantEvidenceControllerMethodMap = new HashMap<String,List<String>>();
    participantEvidenceControllerMethodMap.put("insertEvidence", new ArrayList<String>() {

      private static final long serialVersionUID = 1L;
      {
        add("preinsert");
        add("validate");
        add("insertEvidence");
      }
    });
    participantEvidenceControllerMethodMap.put("modifyEvidence", new ArrayList<String>() {

      private static final long serialVersionUID = 1L;
      {
        add("premodify");
        add("modifyEvidence");
        add("validate");
      }
    });
  }

  private static String kEvidenceClassName = "norvora.core.sl.infrastructure.impl.EvidenceControllerInterface";
  /**
   * Filled in secondPass; the key is the entity class name rewritten to its service-package form.
   */
  Map<String, CtClass> evidenceClassMap = new HashMap<String, CtClass>();
  private static final List<String> evidenceControllerMethodNameList ;
  private static final List<String> evidenceEntityMethodNameList;
  static{
    evidenceControllerMethodNameList = new ArrayList<String>();
    evidenceControllerMethodNameList.add("insertEvidence");
    evidenceControllerMethodNameList.add("modifyEvidence");
    evidenceEntityMethodNameList = new ArrayList<String>();
    evidenceEntityMethodNameList.add("insertEvidence");
    evidenceEntityMethodNameList.add("modifyEvidence");
  }
  List<MethodDescriptor> evidenceControllerMethods;

  /**
   * @param evidenceConfigFile path of the evidence configuration file
   */
  public EvidenceCallGraphFixupVisitor(String evidenceConfigFile) {
    evidenceConfiguration = new EvidenceConfiguration(evidenceConfigFile);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void preFirstPass(String[] args) {
    // A failed load is only logged, so the scan goes on and later contains checks on the
    // configuration find nothing missing from it.
    try {
      evidenceConfiguration.load();
    } catch (Exception e) {
      System.err.printf("Error in evidence configuration file access, skipping. Stack trace follows:%n");
      e.printStackTrace();
    }
    System.out.printf("%s evidence configuration items\n", evidenceConfiguration.size());

    evidenceControllerMethods = new ArrayList<MethodDescriptor>();
    CtClass ecClass = null;
    try {
      ecClass = ClassPool.getDefault().getCtClass(kEvidenceClassName);
    } catch (NotFoundException e) {
      System.err.printf("Error in Evidence Controller class %s load, skipping. Stack trace follows:%n", kEvidenceClassName);
      e.printStackTrace();
    }
    // If the controller class can't be loaded, evidenceControllerMethods stays empty and
    // postSecondPass adds no edges.
    if(ecClass != null){
      for (String ecMethod : evidenceControllerMethodNameList) {
        try{
          // Looks the method up by name alone, so one declared method named insertEvidence or
          // modifyEvidence is taken.
          CtMethod clazzMethod = ecClass.getDeclaredMethod(ecMethod);
          MethodDescriptor method = MethodDescriptor.getMethodDescriptor(clazzMethod.getDeclaringClass().getName(), clazzMethod.getName(), clazzMethod.getSignature());
          evidenceControllerMethods.add(method);
        } catch (NotFoundException e) {
          System.err.printf("Error in Evidence Controller class method %s.%s load, skipping. Stack trace follows:%n", kEvidenceClassName, ecMethod);
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void secondPass(CtClass clazz) {
    // Substring match, so the package segment may sit anywhere in the name.
    if (clazz.getName().contains(kEvidenceEntityPackageName))
    {
      // For example a.evidence.entity.impl.Foo is stored under a.evidence.service.impl.Foo, so a
      // caller whose class is that service class matches in postSecondPass.
      evidenceClassMap.put(clazz.getName().replace(kEvidenceEntityPackageName, kEvidenceServicePackageName), clazz);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void postSecondPass() {
    System.out.printf("%s Evidence implementation classes found\n", evidenceClassMap.size());
    for (MethodDescriptor ecMethod : evidenceControllerMethods) {
      for (MethodDescriptor callingMD : ecMethod.getCallingMethods()) {
        // A package-name match takes priority and uses the generated-evidence method lists; a
        // configuration entry is only consulted when no such class was indexed.
        if (evidenceClassMap.containsKey(callingMD.getClassName())) {
          CtClass clazz = evidenceClassMap.get(callingMD.getClassName());
          addEvidenceMethodReferences(callingMD, ecMethod.getMethodName(), clazz, true);
        }else if(evidenceConfiguration.contains(callingMD.getClassName() +"." + callingMD.getMethodName())){
          // The lookup key is the caller's class.method; the second argument is the controller's
          // class.method. Items with an empty evidence method name, or one equal to it, are
          // returned.
          ArrayList<CtClass> evidenceClassList = evidenceConfiguration.getEvidenceClass(callingMD.getClassName() +"." + callingMD.getMethodName(), ecMethod.getClassName() +"." + ecMethod.getMethodName());
          for (CtClass clazz : evidenceClassList) {
            addEvidenceMethodReferences(callingMD, ecMethod.getMethodName(), clazz, false);
          }
        } else{
          System.err.printf("Evidence class not defined for evidence controller method %s.%s reference in %s.%s method\n", 
              ecMethod.getClassName(), ecMethod.getMethodName(),
              callingMD.getClassName(), callingMD.getMethodName());
        }
      }
    }
  }

  /**
   * @param method method on which to add the references
   * @param ecMethod evidence method
   * @param clazz class
   * @param generatedEvidenceInd true if its generated evidence else participant
   */
  private void addEvidenceMethodReferences(MethodDescriptor method, String ecMethod, CtClass clazz, boolean generatedEvidenceInd) {
    Map<String, List<String>> ecMethodMap  = evidenceControllerMethodMap;
    if(generatedEvidenceInd == false)
    {
      ecMethodMap = participantEvidenceControllerMethodMap;
    }
    // For example ecMethod modifyEvidence with generated evidence adds up to five edges; a name
    // the entity class doesn't declare is logged and skipped, and the rest are still added.
    for (String entityMethodName : ecMethodMap.get(ecMethod)) {
      try {
        CtMethod clazzMethod = clazz.getDeclaredMethod(entityMethodName);
        MethodDescriptor entityMethod = MethodDescriptor.getMethodDescriptor(clazzMethod.getDeclaringClass().getName(), clazzMethod.getName(), clazzMethod.getSignature());
        method.addCalledMethod(entityMethod);
      } catch (NotFoundException e) {
        System.err.printf("Error in evidence entity class method %s.%s load, skipping. Stack trace follows:%n", clazz.getName(), entityMethodName);
        e.printStackTrace();
      }
    }
  }

}

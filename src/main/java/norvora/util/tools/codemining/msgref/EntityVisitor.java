/*
 * Works out which entities each facade method can reach, and each client page through the facades
 * it calls, and writes the result as XML, CSV or both. It builds on the call graph already held by
 * MethodDescriptor. postSecondPass first maps PI implementation classes to their entity interface
 * through the generic type argument of their superclass, then tags each method with an ENTITY
 * context holding the entity classes it refers to directly. reachableEntities unions those
 * contexts over a method's reachable methods, and printOutput writes the facade section, plus a
 * page section when client metadata was loaded.
 */
package norvora.util.tools.codemining.msgref;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import norvora.util.tools.codemining.classpath.MethodDescriptor;
import norvora.util.tools.codemining.classpath.MethodDescriptor.ContextType;
import norvora.util.tools.codemining.classpath.MethodDescriptor.Type;
import norvora.util.tools.codemining.client.ClientDescriptor;
import norvora.util.tools.codemining.client.type.PageInterface;
import norvora.util.tools.codemining.xml.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Identifies the entities that are reachable from facade methods and client
 * pages.
 */
public class EntityVisitor extends PICallGraphFixupVisitor {

  /**
   * Suffix cut from a Dtls struct class name to get the entity name; its length is kept for the
   * substring in postSecondPass.
   */
  private static String kEntityDtlsClassSuffix = "Dtls";

  private static int kEntityDtlsClassSuffixLength =
      kEntityDtlsClassSuffix.length();

  /**
   * Guice key for Set<String>; the anonymous TypeLiteral subclass keeps the generic type argument
   * that a plain Class literal would lose.
   */
  public static final Key<Set<String>> kEntityListType =
      Key.get(new TypeLiteral<Set<String>>() {
      });

  /**
   * Counts PI classes whose entity was resolved in postSecondPass; the count printed there comes
   * from a separate local of the same name.
   */
  int nEntityMethodRefs = 0;

  Set<String> evtEntityRefs = new HashSet<String>();

  /** Name of the XML output file */
  private final String xmlFileName;

  /** Name of the CSV output file */
  private final String csvFileName;

  /**
   * Initialise the visitor for use
   */
  public EntityVisitor(String xmlFileName, String csvFileName) {

    // Either name may be empty to turn that output off; printOutput writes nothing when both are
    // empty, and neither may be null since isEmpty is called on both.
    this.xmlFileName = xmlFileName;
    this.csvFileName = csvFileName;
  }

  @Override
  public void preFirstPass(String[] args) {

    // Adds "remove" to the inherited method-name list, so a PI class's remove method also triggers
    // the entity lookup in postSecondPass.
    piBaseClassMethodNameList.add("remove");

  }

  @Override
  public void firstPass(CtClass clazz) {

    /* Nothing to do */
  }

  @Override
  public void secondPass(CtClass clazz) {

    /* No need to scan classes for this purpose */
  }

  @Override
  public void postSecondPass() {

    /* Preprocess the pi entity objects */
    Map<String, String> piEntityList = new HashMap<String, String>();

    // Only methods of classes registered in piEntityClassImpl whose name is in
    // piBaseClassMethodNameList qualify, and each such class is resolved once, since the
    // containsKey check on piEntityList skips later methods of the same class.
    for (MethodDescriptor method : MethodDescriptor.getAllMethods()) {

      if (piEntityClassImpl.containsKey(method.getClassName())) {

        if (piBaseClassMethodNameList.contains(method.getMethodName())) {

          if (!piEntityList.containsKey(method.getClassName())) {

            // toClass loads the Javassist class into the JVM so reflection can read its generic
            // superclass; loading or linking problems surface as CannotCompileException or
            // NoClassDefFoundError, are logged, and the class is skipped.
            try {

              /* Extract parameterized DTLS type from implementation class */
              Class<?> implClass =
                  piEntityClassImpl.get(method.getClassName()).toClass();

              // The casts throw ClassCastException when the superclass is not parameterized or its
              // first type argument is not a plain class, and an argument naming an absent type
              // gives TypeNotPresentException; either is logged and the class skipped.
              ParameterizedType pt =
                  (ParameterizedType) implClass.getGenericSuperclass();
              Class<?> entityDtlsClass =
                  (Class<?>) pt.getActualTypeArguments()[0];

              /* Construct entity class name */
              String entityClassName =
                  entityDtlsClass.getName().replace(".struct.",
                      ".intf.");

              // For example, a.struct.PersonDtls becomes a.intf.PersonDtls and then, with the
              // four-character suffix cut, a.intf.Person; the last four characters are removed
              // whatever they are.
              entityClassName =
                  entityClassName.substring(0,
                      entityClassName.length() - kEntityDtlsClassSuffixLength);

              // Confirms the derived entity interface exists; if it does not, NotFoundException
              // skips the class and no mapping is stored.
              CtClass entityClass =
                  ClassPool.getDefault().getCtClass(entityClassName);

              piEntityList.put(method.getClassName(),
                  entityClass.getName());

              this.nEntityMethodRefs++;

            } catch (CannotCompileException e) {

              System.err
                  .printf(
                      "Error in PI base class load for %s.%s, skipping. Stack trace follows:%n",
                      method.getClassName(), method.getMethodName());
              e.printStackTrace();

            } catch (NoClassDefFoundError e) {

              System.err
                  .printf(
                      "Error in PI base class load for %s.%s, skipping. Stack trace follows:%n",
                      method.getClassName(), method.getMethodName());
              e.printStackTrace();

            } catch (ClassCastException e) {

              System.err.printf(
                  "Error in PI base class parameter load for %s.%s, skipping. Stack trace follows:%n",
                  method.getClassName(), method.getMethodName());
              e.printStackTrace();

            } catch (TypeNotPresentException e) {

              System.err.printf(
                  "Error in PI base class parameter load for %s.%s, skipping. Stack trace follows:%n",
                  method.getClassName(), method.getMethodName());
              e.printStackTrace();

            } catch (NotFoundException e) {

              System.err
                  .printf(
                      "Error in PI entity class load for %s.%s, skipping. Stack trace follows:%n",
                      method.getClassName(), method.getMethodName());
              e.printStackTrace();
            }

          }
        }
      }
    }

    /* Assign entities to call graph endpoints */
    int nEntityMethodRefs = 0;
    // The local nEntityMethodRefs just above hides the field; it counts every entity reference,
    // while nEntityRefMethods counts methods left with at least one entity.
    int nEntityRefMethods = 0;
    Set<String> entityRefs = new HashSet<String>();

    for (MethodDescriptor method : MethodDescriptor.getAllMethods()) {

      Set<String> entityList = new HashSet<String>();

      // Only direct callees are checked; a callee with no type is ignored. If m calls Order.load
      // and Order.save, both ENTITY-typed, entityList holds Order once while nEntityMethodRefs
      // rises by two.
      for (MethodDescriptor calledMethod : method.getCalledMethods()) {

        if (calledMethod.getMethodType() != null) {
          if (calledMethod.getMethodType().equals(Type.ENTITY)) {

            entityList.add(calledMethod.getClassName());
            entityRefs.add(calledMethod.getClassName());
            nEntityMethodRefs++;
          }
        }

      }

      /* Handle PI entity references */
      if (piEntityList.containsKey(method.getClassName())) {

        // Every method of a PI class with a resolved entity refers to that entity, even without an
        // entity call of its own.
        String entityClassName = piEntityList.get(method.getClassName());
        entityList.add(entityClassName);
        entityRefs.add(entityClassName);
        nEntityMethodRefs++;
      }

      if (!entityList.isEmpty()) {

        // Methods without entities get no ENTITY context, which reachableEntities treats as empty
        // through its null check.
        method.setContext(ContextType.ENTITY, entityList);
        nEntityRefMethods++;

      }
    }

    System.out.printf("%s entities referenced %s times from %s methods\n",
        entityRefs.size(), nEntityMethodRefs, nEntityRefMethods);

    // Output must follow the tagging above, because reachableEntities reads the contexts set
    // there.
    printOutput();

  }

  /**
   * Unions the ENTITY contexts of every method getReachableMethods returns, so an entity reached
   * along several paths appears once.
   */
  private static Set<String> reachableEntities(MethodDescriptor method) {

    Set<String> consolidatedEntitySet = new HashSet<String>();

    for (MethodDescriptor reachableMethod : method.getReachableMethods()) {

      Set<String> entityList = reachableMethod.getContext(ContextType.ENTITY);

      if (entityList != null) {

        consolidatedEntitySet.addAll(entityList);
      }
    }

    return consolidatedEntitySet;
  }

  private void printOutput() {

    PrintWriter pw = null;
    Document xmlDocument = null;
    Element rootElement = null;

    // With both names empty no document or file is created.
    if (xmlFileName.isEmpty() && csvFileName.isEmpty()) {

      return;
    }

    if (!xmlFileName.isEmpty()) {

      try {

        /* Create the XML document for XML-based output */
        DocumentBuilderFactory docBuilderFactory =
            DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder =
            docBuilderFactory.newDocumentBuilder();

        xmlDocument = docBuilder.newDocument();

        rootElement = xmlDocument.createElement("ENTITY_DATA");
        xmlDocument.appendChild(rootElement);

      } catch (ParserConfigurationException pce) {

        // On failure xmlDocument stays null, so the XML sections and the final file are skipped
        // while CSV output goes on.
        System.err.printf("XML document creation error:\n");
        pce.printStackTrace();
      }

    }

    if (!csvFileName.isEmpty()) {

      try {
        // If the file cannot be opened pw stays null and each CSV write below is skipped.
        pw = new PrintWriter(csvFileName);
      } catch (FileNotFoundException e) {

        System.err.printf("Output file access error %s:\n", csvFileName);
        e.printStackTrace();
      }

    }

    // When client metadata exists, the CSV holds the page tree and the facade section goes to XML
    // only; otherwise the CSV holds the facade tree.
    if (ClientDescriptor.getMetadataSize() > 0) {

      printFacadeOutput(xmlDocument, rootElement, null);
      printClientOutput(xmlDocument, rootElement, pw);

    } else {

      printFacadeOutput(xmlDocument, rootElement, pw);
    }

    if (pw != null) {

      pw.close();
    }

    if (xmlDocument != null) {

      /* Write output into an XML file */
      XMLUtil.serializeDoc(xmlDocument, xmlFileName);
    }

  }

  public void printFacadeOutput(Document xmlDocument, Element xmlElement,
      PrintWriter pw) {

    Element facadeElement = null;
    Element methodElement = null;

    /* Create Facade section */
    if (xmlDocument != null) {

      facadeElement = xmlDocument.createElement("FACADE_DATA");
      xmlElement.appendChild(facadeElement);
    }

    // Component of the last printed facade; a CSV heading line is written whenever it changes, so
    // facades are grouped under one heading only as far as the map's iteration order keeps them
    // together.
    String component = new String();

    for (Entry<String, MethodDescriptor> facadeEntry : MethodDescriptor
        .getMethodDescriptorByType(Type.FACADE).entrySet()) {

      MethodDescriptor method = facadeEntry.getValue();

      /* Output the reachable entities from facade method */
      Set<String> reachableEntities = reachableEntities(method);

      // Facade methods that reach no entity are left out of both outputs.
      if (!reachableEntities.isEmpty()) {

        // For norvora.core.facade.impl.Person this gives component "core", facade "Person" and
        // package norvora.core.facade.impl; the name needs a dot after the part following "norvora.".
        String classComponent =
            method.getClassName().replace("norvora.", "");
        classComponent =
            classComponent.substring(0, classComponent.indexOf("."));

        int pos = method.getClassName().lastIndexOf(".");
        String facadeName = method.getClassName().substring(pos + 1);
        String packageName = method.getClassName().substring(0, pos);

        if (!component.equals(classComponent)) {

          component = classComponent;
          if (pw != null) {

            pw.printf("%s\n", component);
          }
        }

        if (pw != null) {

          // CSV rows are indented by leading commas: the component line, then ,Facade.method, then
          // ,,entity rows from printEntityOutput.
          pw.printf(",%s.%s\n", facadeName, method.getMethodName());
        }

        if (xmlDocument != null) {

          // INTERFACE holds the short form Facade.method and QUALIFIED_NAME the full class name
          // plus method.
          methodElement = xmlDocument.createElement("FACADE_METHOD");
          methodElement.setAttribute("COMPONENT", classComponent);
          methodElement.setAttribute("PACKAGE", packageName);
          methodElement.setAttribute("FACADE", facadeName);
          methodElement.setAttribute("METHOD", method.getMethodName());
          methodElement.setAttribute("INTERFACE", facadeName + "."
              + method.getMethodName());
          methodElement.setAttribute("QUALIFIED_NAME", method.getClassName()
              + "." + method.getMethodName());

          facadeElement.appendChild(methodElement);

        }

        // methodElement is null when there is no XML document, which does no harm since
        // printEntityOutput only appends when xmlDocument is set.
        printEntityOutput(method, xmlDocument, methodElement, pw);
      }

    }

  }

  public void printClientOutput(Document xmlDocument, Element xmlElement,
      PrintWriter pw) {

    PrintWriter pwReport = null;
    try {
      // The report goes next to the XML file, or the CSV one when there is no XML; if it cannot be
      // opened, pwReport is null and the report is skipped.
      pwReport =
          new PrintWriter(new File(new File(xmlFileName.isEmpty() ? csvFileName : xmlFileName)
              .getParentFile(), "EntityReport.csv"));
    } catch (FileNotFoundException e) {
      System.err.printf("Output file access error %s:\n", csvFileName);
      e.printStackTrace();
    }

    if (xmlFileName.isEmpty() && csvFileName.isEmpty()) {

      return;
    }

    Element facadeElement = null;
    Element uiElement = null;
    Element pageElement = null;

    /* Create Client section */
    if (xmlDocument != null) {

      uiElement = xmlDocument.createElement("SCREEN_DATA");
      xmlElement.appendChild(uiElement);
    }

    // Sorting first fixes the page order, which decides where component headings fall in the CSV.
    ClientDescriptor.sort();

    // Looked up by each page interface's operation name; interfaces whose operation has no entry
    // here are ignored.
    Map<String, MethodDescriptor> facadeList =
        MethodDescriptor.getMethodDescriptorByType(Type.FACADE);

    String component = new String();

    // XIM and UIM descriptors alike: only ClientDescriptor members are read.
    for (ClientDescriptor clientDescriptor : ClientDescriptor.getMetadata()) {

      // Only write the entity tree if one or more entities is called
      boolean entityRefInd = false;
      // Sum of reachable-entity counts over the page's facade calls, so an entity reached from two
      // facades counts twice; pages over 15 go into the report.
      int entityCount = 0;
      // This first scan only decides whether the page is printed at all, stopping at the first
      // facade that reaches an entity.
      for (Entry<String, PageInterface> intf : clientDescriptor
          .getInterfaces().entrySet()) {

        MethodDescriptor method =
            facadeList.get(intf.getValue()
                .getOperationName());

        if (method != null) {

          if (!reachableEntities(method).isEmpty()) {

            entityRefInd = true;
            break;
          }
        }
      }
      if (entityRefInd) {

        String metadataPath = clientDescriptor.getMetadataPath();
        String metadataComponent = new String();

        // The component is the directory name after kComponentsPath; paths without it get an empty
        // component.
        if (metadataPath.contains(Util.kComponentsPath)) {

          metadataComponent =
              metadataPath.substring(metadataPath
                  .indexOf(Util.kComponentsPath) + Util.kComponentPathLength);

          metadataComponent =
              metadataComponent.substring(0,
                  metadataComponent.indexOf(File.separator));
        }

        // Taken before component is overwritten, so a heading is written only when this page's
        // component differs from the previous printed page's.
        boolean printComponentInd = !component.equals(metadataComponent);
        component = metadataComponent;

        if (pw != null) {

          if (printComponentInd) {

            component = metadataComponent;
            pw.printf("%s\n", component);
          }

          pw.printf(",%s\n", clientDescriptor.getMetadataName());
        }

        if (xmlDocument != null) {

          String pageID = clientDescriptor.getPageID();

          pageElement = xmlDocument.createElement("PAGE");
          pageElement.setAttribute("PAGE_ID", pageID);
          pageElement.setAttribute("FILE_NAME",
              clientDescriptor.getMetadataPath());
          pageElement.setAttribute("COMPONENT",
              clientDescriptor.getComponent());

          if (clientDescriptor.isJSPScriptlet()) {

            pageElement.setAttribute("CONTAINS_JSP_SCRIPTLET",
                String.valueOf(true));
          }

          if (clientDescriptor.isURISource()) {

            pageElement.setAttribute("CONTAINS_URI_SOURCE",
                String.valueOf(true));
          }

          // PAGE_TITLE is filled from getPageTitleLabel, but only when getPageTitle is non-empty.
          String pageTitle = clientDescriptor.getPageTitle();

          if (!pageTitle.isEmpty()) {

            pageElement.setAttribute("PAGE_TITLE", clientDescriptor.getPageTitleLabel());
          }

          uiElement.appendChild(pageElement);
        }

        // This second scan writes each facade of the page that reaches entities: CSV rows
        // ,,Class.method then ,,,entity, and a FACADE element with its entities under the PAGE
        // element.
        for (Entry<String, PageInterface> intf : clientDescriptor
            .getInterfaces().entrySet()) {

          MethodDescriptor method =
              facadeList.get(intf.getValue()
                  .getOperationName());

          if (method != null) {

            if (!reachableEntities(method).isEmpty()) {

              if (pw != null) {

                pw.printf(",,%s.%s\n", method.getClassName(),
                    method.getMethodName());
              }

              if (xmlDocument != null) {

                facadeElement = xmlDocument.createElement("FACADE");
                facadeElement.setAttribute("INTERFACE", intf.getValue()
                    .getOperationName());
                facadeElement.setAttribute("COMPONENT",
                    method.getComponent());

                String phase = intf.getValue().getPhase();

                // An interface with an empty phase is reported as DISPLAY.
                if (phase.isEmpty()) {
                  phase = "DISPLAY";
                }

                facadeElement.setAttribute("PHASE", phase);
                pageElement.appendChild(facadeElement);

                // A null writer keeps printEntityOutput from writing two-comma entity rows into
                // the three-level page layout; the loop below writes the CSV entity rows instead.
                printEntityOutput(method, xmlDocument, facadeElement, null);
              }

              for (String entity : reachableEntities(method)) {

                if (pw != null) {

                  pw.printf(",,,%s\n", entity);
                }
              }
              entityCount += reachableEntities(method).size();
            }
          }
        }

      }
      // For example, a page whose facades reach 10 and 8 entities totals 18 and is listed as
      // "pageID, 18"; pages that were not printed keep a count of 0.
      if (entityCount > 15 && pwReport != null) {
        pwReport.printf("%s, %d\n", clientDescriptor.getPageID(),
            entityCount);
      }

    }
    if (pwReport != null) {
      pwReport.close();
    }

  }

  /**
   * Writes one CSV row or ENTITY element per entity reachable from the method; xmlMethodElement
   * must be non-null whenever xmlDocument is.
   */
  public void printEntityOutput(MethodDescriptor method,
      Document xmlDocument, Element xmlMethodElement, PrintWriter pw) {

    /* Output entities */
    for (String entity : reachableEntities(method)) {

      if (pw != null) {

        pw.printf(",,%s\n", entity);
      }

      if (xmlDocument != null) {

        Element entityElement = xmlDocument.createElement("ENTITY");

        // For norvora.core.entity.Person this gives component "core" and name "Person".
        String entityComponent =
            entity.replace("norvora.", "");
        entityComponent =
            entityComponent.substring(0, entityComponent
                .indexOf("."));

        int pos = entity.lastIndexOf(".");
        // The simple name is the part after the last dot, so norvora.core.entity.Person gives
        // Person while QUALIFIED_NAME keeps the full name.
        String entityName = entity.substring(pos + 1);

        entityElement.setAttribute("COMPONENT", entityComponent);
        entityElement.setAttribute("NAME", entityName);
        entityElement.setAttribute("QUALIFIED_NAME", entity);

        xmlMethodElement.appendChild(entityElement);
      }
    }

  }

}

/*
 * Finds which workflows each server method can start and writes the results as XML, as CSV and as
 * a properties file of subject settings. Before the first pass it loads workflow configuration
 * data, which maps Class.method names to workflow names and files, and workflow definition data,
 * which gives descriptions, files and subject details. In the second pass it reads each method's
 * bytecode. When a method raises an event whose key EventDataSaxParser maps to a workflow, the
 * method gets a WORKFLOW context. postSecondPass then gives each method that calls a configured
 * workflow method a METHOD context, prints the totals and writes the output. The output follows
 * the call graph from each facade, batch or screen-bound method and reads both contexts, so it
 * relies on the passes having run first.
 */
package norvora.util.tools.codemining.wfref;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.classpath.MethodDescriptor;
import norvora.util.tools.codemining.client.ClientDescriptor;
import norvora.util.tools.codemining.client.type.PageInterface;
import norvora.util.tools.codemining.msgref.Util;
import norvora.util.tools.codemining.xml.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Opcode;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Scans Java classes looking for workflow references.
 */

public class WorkflowVisitor extends ClassTwoPassVisitor {

  /**
   * Event raising methods
   */
  private static final Set<String> eventStaticMethodList = new HashSet<>();

  /**
   * Interface methods that raise events. They are matched only against INVOKEINTERFACE targets in
   * findEventRefsInClass. The static list above is matched for INVOKESTATIC and INVOKEVIRTUAL, and
   * is also used to skip scanning the raising methods themselves.
   */
  private static final Set<String> eventIntfMethodList;

  static {
    // Each entry is the fully qualified class name, a dot and the method name, the same form the
    // scanner builds from constant pool references, so a new entry must follow it exactly.
    // Overloads of one name are not told apart.
    eventStaticMethodList.add("norvora.util.events.impl.EventService.raiseEvent");
    eventStaticMethodList
      .add("norvora.core.impl.SynchronizeEvents.raiseEvent");
    eventStaticMethodList
      .add("norvora.waitlist.impl.WaitListEntryImpl.raiseEvent");
    eventStaticMethodList.add(
      "norvora.verification.sl.infrastructure.impl.VerificationController.raiseEvent");
    eventStaticMethodList
      .add("norvora.meetings.util.impl.WorkflowEventHelper.raiseEvent");
    eventStaticMethodList
      .add("norvora.attendance.impl.RosterProcessingImpl.raiseEvent");
    eventStaticMethodList
      .add("norvora.provider.impl.ProviderMemberOfferingImpl.raiseEvent");
    eventStaticMethodList
      .add("norvora.decisionassist.util.impl.EventUtility.raiseEvent");
    eventStaticMethodList.add(
      "norvora.providerserviceplan.entity.impl.ProviderPlannedItemValidator.raiseEvent");
    eventStaticMethodList
      .add("norvora.workspaceservices.util.impl.WorkflowEventHelper.raiseEvent");

    eventIntfMethodList = new HashSet<>();
    eventIntfMethodList.add("norvora.core.intf.SynchronizeEvents.raiseEvent");
    eventIntfMethodList.add("norvora.waitlist.impl.WaitListEntry.raiseEvent");

  };

  /**
   * Eventkey field values
   */
  private static final String kEventClass = "norvora.util.events.struct.EventKey.eventClass";

  /**
   * These keys are compared with the declaring class and field name of each PUTFIELD. A store into
   * Event.eventKey takes the event class and type together; a store into either EventKey field
   * takes only its own part.
   */
  private static final String kEventType = "norvora.util.events.struct.EventKey.eventType";

  /**
   * Event Key field names.
   * EventDTO values
   */
  private static final String kEventKey = "norvora.util.events.struct.Event.eventKey";

  /**
   * Type for Guice multibinding key for WorkflowList data
   */
  public final static Key<Set<String>> kWorkflowListType = Key
    .get(new TypeLiteral<Set<String>>() {
    });

  /**
   * Maps workflow name to workflow file name and is filled in postSecondPass from the
   * configuration entry of every called workflow method. When a name is seen twice, the last file
   * name put wins. printWorkflowOutput writes these as WORKFLOW elements.
   */
  Map<String, String> workflowRefs = new HashMap<>();

  /**
   * Workflow configuration data.
   */
  private WorkflowData workflowConfig;

  /**
   * Workflow definition data.
   */
  private WorkflowDefinitionData workflowDefinition;

  /**
   * count of workflow references
   */
  int nEvtWorkflowMethodRefs = 0;

  /**
   * Number of scanned methods with at least one event-raised workflow. The field above counts each
   * resolved raise, so a method raising two mapped events adds 2 there and 1 here.
   */
  int nEvtWorkflowRefMethods = 0;

  /**
   * list of workflow files referenced in events
   */
  Set<String> evtWorkflowRefs = new HashSet<>();

  /**
   * XML output full pathname
   */
  private final String xmlFileName;

  /**
   * CSV output full pathname
   */
  private final String csvFileName;

  /**
   * Constructor
   */
  public WorkflowVisitor(String xmlFileName, String csvFileName,
    String configFileName, String serverDir, String subjectFileName) {

    this.xmlFileName = xmlFileName;
    this.csvFileName = csvFileName;

    // Both data objects are only built here; preFirstPass loads them.
    workflowDefinition = new WorkflowDefinitionData(serverDir,
      subjectFileName);
    workflowConfig = new WorkflowData(serverDir, configFileName);
  }

  /**
   * Loads both data sets before any class is visited. If either load fails, the stack trace is
   * printed and the run goes on; later lookups then work against whatever the object holds, and
   * the counts printed below show how much was read. The args are not used.
   */
  @Override
  public void preFirstPass(String[] args) {

    try {
      workflowConfig.load();
    } catch (Exception e) {
      System.err.printf(
        "Error in workflow configuration data file access, skipping. Stack trace follows:%n");
      e.printStackTrace();
    }

    try {
      workflowDefinition.load();
    } catch (Exception e) {
      System.err.printf(
        "Error in workflow definition data access, skipping. Stack trace follows:%n");
      e.printStackTrace();
    }

    System.out.printf("%s workflow configuration data items found\n",
      workflowConfig.size());

    System.out.printf("%s workflow defintion data files found\n",
      workflowDefinition.size());

    System.out.printf("%s workflow subject data items found\n",
      workflowDefinition.subjectSize());

  }

  /**
   * Phase 2.
   */
  @Override
  public void secondPass(CtClass clazz) {
    // getDeclaredBehaviors returns constructors as well as methods, so raises inside constructors
    // are scanned too. The checked javassist exceptions are wrapped in RuntimeException, which
    // stops the pass at the first method that fails.
    for (CtBehavior method : clazz.getDeclaredBehaviors()) {
      try {
        findEventRefsInClass(clazz, method);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Look for Event class/type combinations in the specified class method
   *
   * @param clazz Java class
   * @param method class method
   * @throws CannotCompileException
   * @throws BadBytecode
   */

  private void findEventRefsInClass(final CtClass clazz,
    final CtBehavior method) throws CannotCompileException, BadBytecode {

    // Workflow names raised by this method. Because it is a set, a workflow raised several times
    // is listed once, while nEvtWorkflowMethodRefs still counts every raise.
    Set<String> workflowList = new HashSet<>();

    // A method that is itself a listed static raiser is not scanned, so its inner raise calls are
    // not credited to it. Only the static list is checked here, not the interface list.
    if (eventStaticMethodList
      .contains(method.getDeclaringClass().getName() + "."
        + method.getName()))
      return;

    // Temporary field and value names
    String staticClassName = "";

    // staticClassName and staticFieldName hold the owner class and name of the latest GETSTATIC.
    // They are the pending event class and event type until a key store or an interface call uses
    // them.
    String staticFieldName = "";

    // Event class and type key values
    String eventClass = "";

    // Once set, eventClass and eventType stay set after a raise, so a later raise in the same
    // method with no new key store reuses them.
    String eventType = "";

    // Every invoke instruction below assigns this flag, so a call to a non-raising method clears
    // it. The check after each instruction therefore sees only whether that instruction raised an
    // event.
    boolean eventRaisedInd = false;

    // One constant pool serves every method of the class, and the operand indexes read below
    // resolve against it.
    ConstPool constPool = clazz.getClassFile().getConstPool();

    CodeAttribute codeAttribute = method.getMethodInfo()
      .getCodeAttribute();

    // Abstract and native methods have no code attribute, so there is nothing to scan.
    if (codeAttribute == null)
      return;

    CodeIterator ci = codeAttribute.iterator();

    // search java bytecode for raised events
    while (ci.hasNext()) {
      // next returns the position of the following instruction, so operands are read from index +
      // 1. For each of the four opcodes handled, the first two operand bytes are a constant pool
      // index.
      int index = ci.next();

      int opcode = ci.byteAt(index);

      // A static field read becomes the candidate event: its owner class is taken as the event
      // class and its field name as the event type. Example: reading field CREATED on class
      // a.b.Events leaves staticClassName a.b.Events and staticFieldName CREATED.
      if (opcode == Opcode.GETSTATIC) {
        int cpIndex = ci.u16bitAt(index + 1);
        staticClassName = constPool.getFieldrefClassName(cpIndex);
        staticFieldName = constPool.getFieldrefName(cpIndex);
      } else if (opcode == Opcode.PUTFIELD) {
        int cpIndex = ci.u16bitAt(index + 1);
        String className = constPool.getFieldrefClassName(cpIndex);
        String fieldName = constPool.getFieldrefName(cpIndex);

        // Storing a whole key into Event.eventKey takes both pending values, even empty ones, and
        // then clears them, so an older static read cannot carry over into the next event.
        if (kEventKey.equals(className + "." + fieldName)) {
          eventClass = staticClassName;
          eventType = staticFieldName;
          staticClassName = "";
          staticFieldName = "";

        } else if (kEventClass.equals(className + "." + fieldName)) {
          // Stores into a single EventKey field use a pending value only when it is non-empty, and
          // clear only the part they used. The value taken is the owner class of the static read,
          // not the value of the field read.
          if (!staticClassName.isEmpty()) {
            eventClass = staticClassName;
            staticClassName = "";
          }
        } else if (kEventType.equals(className + "." + fieldName)) {
          if (!staticFieldName.isEmpty()) {
            eventType = staticFieldName;
            staticFieldName = "";
          }
        }
      } else if (opcode == Opcode.INVOKESTATIC) {
        // For static calls the flag becomes true only when the target Class.method is in the
        // static list. Any other call sets it to false.
        int cpIndex = ci.u16bitAt(index + 1);
        String className = constPool.getMethodrefClassName(cpIndex);
        String methodName = constPool.getMethodrefName(cpIndex);

        eventRaisedInd = eventStaticMethodList
          .contains(className + "." + methodName);
      }

      else if (opcode == Opcode.INVOKEINTERFACE) {
        int cpIndex = ci.u16bitAt(index + 1);
        String className = constPool
          .getInterfaceMethodrefClassName(cpIndex);

        String methodName = constPool.getInterfaceMethodrefName(cpIndex);

        // An interface call copies any non-empty pending values into the event key before its
        // target is checked, and it leaves the pending values in place.
        if (!staticClassName.isEmpty())
          eventClass = staticClassName;

        if (!staticFieldName.isEmpty())
          eventType = staticFieldName;

        eventRaisedInd = eventIntfMethodList
          .contains(className + "." + methodName);
      }

      else if (opcode == Opcode.INVOKEVIRTUAL) {
        int cpIndex = ci.u16bitAt(index + 1);
        String className = constPool.getMethodrefClassName(cpIndex);
        String methodName = constPool.getMethodrefName(cpIndex);

        // Virtual calls are checked against the same static list as static calls.
        eventRaisedInd = eventStaticMethodList
          .contains(className + "." + methodName);
      }

      // Handled right after the raising instruction, using the class and type that are current at
      // that point.
      if (eventRaisedInd) {
        eventRaisedInd = false;

        // if the event value can be determined
        // check for workflow reference
        if (!eventClass.isEmpty() && !eventType.isEmpty()) {
          // The class is passed through Util.simpleClassName before the lookup, and eventClass
          // keeps the converted value afterwards.
          eventClass = Util.simpleClassName(eventClass);

          // An event with no entry in the event data is passed over silently. Only raises whose
          // key could not be found in the bytecode are reported.
          if (EventDataSaxParser.containsEvent(eventClass, eventType)) {
            String workflowName = EventDataSaxParser
              .getWorkflowName(eventClass, eventType);

            workflowList.add(workflowName);
            evtWorkflowRefs.add(workflowName);
            // Counted once per raise, not once per distinct workflow.
            ++nEvtWorkflowMethodRefs;
          }
        } else
          System.err.printf(
            "Event values can not be determined for event raised in %s method\n",
            method.getLongName());
      }
    }

    if (!workflowList.isEmpty()) {
      // The method is tagged only when at least one raise resolved to a workflow. The descriptor
      // is chosen by class, name and signature, so each overload gets its own tag.
      MethodDescriptor md = MethodDescriptor.getMethodDescriptor(
        clazz.getName(), method.getName(), method.getSignature());

      md.setContext(MethodDescriptor.ContextType.WORKFLOW, workflowList);

      ++nEvtWorkflowRefMethods;
    }

  }

  /**
   * Runs after both passes. For every known method it checks each called method's Class.method
   * name against the configuration data. Matches become the caller's METHOD context, and the
   * workflow names and files of those entries are merged into workflowRefs. It then prints the
   * event and configuration totals and writes the output files.
   */
  @Override
  public void postSecondPass() {

    int nWorkflowMethodRefs = 0;
    int nWorkflowRefMethods = 0;
    Set<String> workflowMethodRefs = new HashSet<>();

    for (MethodDescriptor method : MethodDescriptor.getAllMethods()) {

      // Holds the names of called workflow methods, not workflow names. reachableWorkflows later
      // turns them into workflows through the configuration data.
      Set<String> workflowList = new HashSet<>();

      for (MethodDescriptor calledMethod : method.getCalledMethods()) {
        if (workflowConfig
          .containsWorkflowData(calledMethod.getClassName() + "."
            + calledMethod.getMethodName())) {
          workflowList.add(calledMethod.getClassName() + "."
            + calledMethod.getMethodName());
          workflowMethodRefs.add(calledMethod.getClassName() + "."
            + calledMethod.getMethodName());

          workflowRefs
            .putAll(workflowConfig
              .getWorkflowData(calledMethod.getClassName() + "."
                + calledMethod.getMethodName())
              .getNameList());
          // Counted once per matching call. workflowMethodRefs counts distinct workflow methods,
          // so two callers of one configured method add 2 here and 1 to the set size.
          ++nWorkflowMethodRefs;

        }

      }

      if (!workflowList.isEmpty()) {
        method.setContext(MethodDescriptor.ContextType.METHOD,
          workflowList);
        ++nWorkflowRefMethods;
      }
    }

    System.out.printf(
      "%s workflows raised by events %s times from %s methods\n",
      evtWorkflowRefs.size(), nEvtWorkflowMethodRefs,
      nEvtWorkflowRefMethods);

    System.out.printf(
      "%s workflow methods referenced %s times from %s methods\n",
      workflowMethodRefs.size(), nWorkflowMethodRefs,
      nWorkflowRefMethods);

    // Output is written only after every method has its METHOD context, because reachableWorkflows
    // reads those contexts.
    printOutput();
  }

  /**
   * Workflow details.
   */
  private class WorkflowDetails {

    /**
     * One workflow reachable from a method, combined from configuration and definition data. The
     * strings start empty, so a workflow with no definition entry still prints empty values.
     */
    String workflowName = "";

    String workflowDescription = "";

    String workflowFileName = "";

    /**
     * Subjects are keyed by the hashCode of their parameter value, so subjects with the same
     * parameter value collapse into the last one put. Iteration follows the hash map, not the
     * order of insertion.
     */
    Map<Integer, WorkflowSubjectDetails> subjectList = new HashMap<>();
  }

  /**
   * Find workflows reachable from the specified method.
   *
   * @param method method descriptor
   * @return set list of reachable workflows
   */

  private Set<WorkflowDetails> reachableWorkflows(
    final MethodDescriptor method) {

    // Keyed by workflow name, so one workflow reached through several methods, or through both a
    // configured call and an event, becomes one entry with merged subjects.
    Map<String, WorkflowDetails> consolidatedWorkflowList = new HashMap<>();

    // Both contexts of every reachable method are read, so the result reflects the whole call
    // graph below the method.
    Set<MethodDescriptor> methodList = method.getReachableMethods();

    // for each method reachable from the specified method
    for (MethodDescriptor reachableMethod : methodList) {

      // if method has worklflow references and
      // configuration data
      Set<String> workflowMethodList = reachableMethod
        .getContext(MethodDescriptor.ContextType.METHOD);

      if (workflowMethodList != null) {

        for (String workflowMethodEntry : workflowMethodList) {

          // Every name in a METHOD context passed containsWorkflowData in postSecondPass, so each
          // one has a configuration entry.
          WorkflowDataEntry wde = workflowConfig
            .getWorkflowData(workflowMethodEntry);

          // Create an entry for the workflow
          // if one does not exist
          for (Map.Entry<String, String> workflow : wde.getNameList()
            .entrySet()) {

            WorkflowDetails workflowDetails = consolidatedWorkflowList
              .get(workflow.getKey());

            // A new entry takes its file name from the configuration and only its description from
            // the definition data. An entry that already exists keeps its first file name and
            // description and only gains subjects.
            if (workflowDetails == null) {
              workflowDetails = new WorkflowDetails();
              workflowDetails.workflowName = workflow.getKey();
              workflowDetails.workflowFileName = workflow.getValue();

              // Add worklfow data to entry
              // if it exists
              WorkflowResult workflowResult = workflowDefinition
                .getWorkflowData(workflowDetails.workflowName);

              if (workflowResult != null) {
                workflowDetails.workflowDescription = workflowResult
                  .getDescription();
              }
            }

            // Add subject dat to entry
            // if it exists
            Set<WorkflowSubjectDetails> subjectDetailsList = workflowDefinition
              .getSubjectData(method, wde.getMethodName(),
                workflow.getKey());

            // Subject data is requested with the starting method rather than the reachable one,
            // plus the configured method name and workflow name, so the same workflow can give
            // different subjects for different entry methods.
            for (WorkflowSubjectDetails subject : subjectDetailsList) {
              workflowDetails.subjectList
                .put(subject.getParamValue().hashCode(), subject);
            }

            // Add or replace entry
            consolidatedWorkflowList
              .put(workflowDetails.workflowName, workflowDetails);

          }
        }
      }

      // if the method is a workflow method
      // add the workflow to the list
      Set<String> workflowList = reachableMethod
        .getContext(MethodDescriptor.ContextType.WORKFLOW);

      // The WORKFLOW context holds workflow names found from raised events in
      // findEventRefsInClass.
      if (workflowList != null) {

        for (String workflowName : workflowList) {

          WorkflowDetails workflowDetails = consolidatedWorkflowList
            .get(workflowName);

          // An event-found workflow has no configuration entry, so a new entry takes both its file
          // name and description from the definition data. Both stay empty when that data has no
          // entry.
          if (workflowDetails == null) {
            workflowDetails = new WorkflowDetails();
            workflowDetails.workflowName = workflowName;

            WorkflowResult workflow = workflowDefinition
              .getWorkflowData(workflowName);

            if (workflow != null) {
              workflowDetails.workflowFileName = workflow.getFileName();
              workflowDetails.workflowDescription = workflow
                .getDescription();
            }
          }

          // Subjects for an event-found workflow are looked up by workflow name alone.
          Set<WorkflowSubjectDetails> subjectList = workflowDefinition
            .getSubjectData(workflowName);

          for (WorkflowSubjectDetails subject : subjectList) {
            workflowDetails.subjectList.put(subject.getParamValue().hashCode(),
              subject);
          }

          consolidatedWorkflowList.put(workflowDetails.workflowName,
            workflowDetails);
        }
      }
    }

    // The set relies on the default identity of WorkflowDetails. The map has already made the
    // names unique, and iteration order is not defined.
    return new HashSet<>(consolidatedWorkflowList.values());

  }

  /**
   * Print XML and/or CSV output data
   */
  private void printOutput() {
    // Builds an XML document rooted at WORKFLOW_DATA and a CSV writer, each only when its file
    // name is non-empty. If building either one fails, the error is printed and that output stays
    // null, so the print methods skip it while the other output goes on.
    PrintWriter pw = null;

    Document xmlDocument = null;
    Element rootElement = null;

    // exit if no output selected
    if (xmlFileName.isEmpty() && csvFileName.isEmpty())
      return;

    // if output to XML
    // create root element and set document
    if (!xmlFileName.isEmpty()) {
      try {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
          .newInstance();
        DocumentBuilder docBuilder;
        docBuilder = docBuilderFactory.newDocumentBuilder();

        xmlDocument = docBuilder.newDocument();
        rootElement = xmlDocument.createElement("WORKFLOW_DATA");
        xmlDocument.appendChild(rootElement);
      } catch (ParserConfigurationException pce) {
        System.err.printf("XML document creation error:\n");
        pce.printStackTrace();
      }
    }

    // create CSV output file
    if (!csvFileName.isEmpty()) {
      try {
        pw = new PrintWriter(csvFileName);
      } catch (FileNotFoundException e) {
        System.err.printf("Output file access error %s:\n", csvFileName);
        e.printStackTrace();
      }
    }

    // print workflow reference data
    printWorkflowOutput(xmlDocument, rootElement);

    // print metadata screen interface and workflow data
    if (ClientDescriptor.getMetadataSize() > 0) {
      // When screen metadata exists, the CSV gets the screen view and method data goes to XML
      // only, because pw is passed as null. Without metadata, method data goes to both outputs.
      printClientOutput(xmlDocument, rootElement, pw);
      printMethodOutput(xmlDocument, rootElement, null);
    } else
      printMethodOutput(xmlDocument, rootElement, pw);

    // close data files

    if (pw != null)
      pw.close();

    // serializeDoc writes the whole tree at this point, so every element must be appended before
    // this call.
    if (xmlDocument != null)
      XMLUtil.serializeDoc(xmlDocument, xmlFileName);

      // Runs whether or not the XML document was built. The file goes in the XML output's parent
      // directory, or the CSV output's when there is no XML.
      PrintWriter pwSubject = null;
      try {
        // A path with no directory part gives a null parent, and File(File, String) then uses the
        // child name alone, so the file is created in the working directory.
        pwSubject = new PrintWriter(new File(new File(xmlFileName.isEmpty() ? csvFileName
          : xmlFileName).getParentFile(), "WorkflowSubjectInit.properties"));
      }catch (FileNotFoundException e) {
        e.printStackTrace();
      }
      if (pwSubject != null) {
      // The lines come from a static method of WorkflowDefinitionData and are each written out
      // unchanged.
      for (String line:WorkflowDefinitionData.getSubjectInitConfigData()){
        pwSubject.println(line);
    }
      pwSubject.close();
      }
  }

  /**
   * Print information for JSP screens.
   *
   * @param xmlDocument document to alter
   * @param xmlElement <WORKFLOW_DATA> root element
   * @param pw output file or null
   */

  private void printClientOutput(Document xmlDocument, Element xmlElement,
    PrintWriter pw) {

    // Writes one PAGE per screen that reaches at least one workflow through a facade call, with
    // one FACADE element for each such call. In the CSV it writes the component, the screen name
    // and the workflow subject rows, indented by leading commas.
    Element uiElement = null;
    Element facadeElement = null;
    Element pageElement = null;

    if (xmlDocument != null) {
      uiElement = xmlDocument.createElement("SCREEN_DATA");
      xmlElement.appendChild(uiElement);
    }

    // Sorting fixes the page order. The CSV component line is printed whenever it differs from the
    // previous page's, so a component gets one header only if its pages come out next to each
    // other.
    ClientDescriptor.sort();

    // Facade methods are looked up by each page interface's operation name; a call with no
    // matching facade is skipped.
    Map<String, MethodDescriptor> facadeList = MethodDescriptor
      .getMethodDescriptorByType(MethodDescriptor.Type.FACADE);

    // for each metadata item display details of all workflows found
    String component = new String();

    // XIM and UIM descriptors alike: only ClientDescriptor members are read.
    for (ClientDescriptor clientDescriptor : ClientDescriptor.getMetadata()) {

      // verify the page contains a workflow reference
      boolean workflowRefInd = false;

      // reachableWorkflows runs here for each call until one finds a workflow, and runs again in
      // the printing loop below, so the graph walk can happen twice per call.
      for (Map.Entry<String, PageInterface> intf : clientDescriptor.getInterfaces()
        .entrySet()) {
        MethodDescriptor method = facadeList
          .get(intf.getValue().getOperationName());

        if (method != null && !reachableWorkflows(method).isEmpty()) {
          workflowRefInd = true;
          break;
        }
      }

      if (!workflowRefInd) continue;

      // extract component name from metadata name
      String metadataPath = clientDescriptor.getMetadataPath();

      String metadataComponent = new String();

      // The component is the path segment after kComponentsPath up to the next separator, offset by
      // Util.kComponentPathLength. Paths without the marker give an empty component.
      if (metadataPath.contains(Util.kComponentsPath)) {
        metadataComponent = metadataPath.substring(metadataPath.indexOf(
          Util.kComponentsPath) + Util.kComponentPathLength);

        // The path must have a separator after the component segment; otherwise indexOf returns -1
        // and substring throws.
        metadataComponent = metadataComponent.substring(0,
          metadataComponent.indexOf(File.separator));
      }

      // print component if it has changed
      boolean printComponentInd = !component.equals(metadataComponent);

      component = metadataComponent;

      // write metadata value
      if (pw != null) {

        if (printComponentInd)
          pw.printf("%s\n", component);

        // CSV rows nest by leading commas: the component in column one, the screen name in column
        // two, the facade in column three and the workflow subjects from column four on.
        pw.printf(",%s\n", clientDescriptor.getMetadataName());
      }

      if (xmlDocument != null) {
        // add page element
        String pageID = clientDescriptor.getPageID();
        pageElement = xmlDocument.createElement("PAGE");
        pageElement.setAttribute("PAGE_ID", pageID);
        pageElement.setAttribute("FILE_NAME",
          clientDescriptor.getMetadataPath());
        // The page COMPONENT attribute comes from the descriptor itself, not from the path segment
        // used for the CSV.
        pageElement.setAttribute("COMPONENT",
          clientDescriptor.getComponent());

        if (clientDescriptor.isJSPScriptlet())
          pageElement.setAttribute("CONTAINS_JSP_SCRIPTLET",
            String.valueOf(true));

        if (clientDescriptor.isURISource())
          pageElement.setAttribute("CONTAINS_URI_SOURCE",
            String.valueOf(true));

        String pageTitle = clientDescriptor.getPageTitle();

        // PAGE_TITLE is written from the title label, but only when the raw page title is
        // non-empty.
        if (!pageTitle.isEmpty()) {
          pageElement.setAttribute("PAGE_TITLE", clientDescriptor.getPageTitleLabel());
        }

        uiElement.appendChild(pageElement);
      }

      // for each server call
      for (Map.Entry<String, PageInterface> intf : clientDescriptor.getInterfaces()
        .entrySet()) {

        MethodDescriptor method = facadeList
          .get(intf.getValue().getOperationName());

        // A server call with no facade descriptor, or one that reaches no workflow, adds nothing
        // to the page.
        if (method != null) {
          Set<WorkflowDetails> workflowList = reachableWorkflows(method);

          // Write workflow details
          if (!workflowList.isEmpty()) {
            if (pw != null)
              pw.printf(",,%s.%s\n", method.getClassName(),
                method.getMethodName());

            if (xmlDocument != null) {
              facadeElement = xmlDocument.createElement("FACADE");

              facadeElement.setAttribute("INTERFACE",
                intf.getValue().getOperationName());
              facadeElement.setAttribute("COMPONENT",
                method.getComponent());
              String phase = intf.getValue().getPhase();

              // write screen call type
              // if not specified format is simple DISPLAY request,
              if (phase.isEmpty())
                phase = "DISPLAY";

              facadeElement.setAttribute("PHASE", phase);

              // append method to page method list;
              pageElement.appendChild(facadeElement);

              // pw is null here, so this call only adds WORKFLOW and SUBJECT elements under the
              // FACADE. The CSV subject rows come from the loop below, with one more leading comma
              // than printMethodWorkflowOutput uses.
              printMethodWorkflowOutput(method, xmlDocument, facadeElement,
                null);
            }

            if (pw != null) {

              for (WorkflowDetails workflow : workflowList) {

                for (Map.Entry<Integer, WorkflowSubjectDetails> entry : workflow.subjectList
                  .entrySet()) {
                  WorkflowSubjectDetails subject = entry.getValue();

                  // Columns after the three leading commas are workflow name, file name, subject,
                  // params, param value, its params and their params. Only the subject and the
                  // three value columns are quoted.
                  pw.printf(",,,%s,%s,\"%s\",%s,\"%s\",\"%s\",\"%s\"\n",
                    workflow.workflowName, workflow.workflowFileName,
                    subject.getSubject(), subject.getParams(),
                    subject.getParamValue(),
                    subject.getParamValueParams(),
                    subject.getParamValueParamParams());
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Print workflow reference data.
   *
   * @param xmlDocument XML Document to update
   * @param xmlElement <WORKFLOW_DATA> root XML element
   */
  private void printWorkflowOutput(Document xmlDocument,
    Element xmlElement) {

    // XML only; the CSV gets no workflow list. Configured workflows come first, with the file name
    // from configuration. Event-found workflows follow, with a file name and description only when
    // the definition data has them. A workflow in both sets gets two WORKFLOW elements.
    if (xmlDocument != null) {
      for (Map.Entry<String, String> workflowEntry : workflowRefs
        .entrySet()) {
        Element workflowElement = xmlDocument
          .createElement("WORKFLOW");

        workflowElement.setAttribute("NAME", workflowEntry.getKey());
        workflowElement.setAttribute("FILE_NAME", workflowEntry.getValue());

        WorkflowResult workflow = workflowDefinition
          .getWorkflowData(workflowEntry.getKey());

        if (workflow != null)
          workflowElement.setAttribute("DESCRIPTION",
            workflow.getDescription());

        xmlElement.appendChild(workflowElement);
      }

      for (String workflowName : evtWorkflowRefs) {
        Element workflowElement = xmlDocument
          .createElement("WORKFLOW");

        workflowElement.setAttribute("NAME", workflowName);
        WorkflowResult workflow = workflowDefinition
          .getWorkflowData(workflowName);

        if (workflow != null) {
          workflowElement.setAttribute("FILE_NAME",
            workflow.getFileName());

          workflowElement.setAttribute("DESCRIPTION",
            workflow.getDescription());

        }
        xmlElement.appendChild(workflowElement);
      }
    }
  }

  /**
   * Print method data
   * @param xmlDocument XML document or null
   * @param xmlElement <WORKFLOW_DATA> root XML element
   * @param pw Printwriter or null
   */
  private void printMethodOutput(Document xmlDocument, Element xmlElement,
    PrintWriter pw) {

    // Facade methods are written before batch methods under one METHOD_DATA element. In the CSV,
    // each block starts with its heading line.
    Element dataElement = null;

    if (xmlDocument != null) {
      dataElement = xmlDocument.createElement("METHOD_DATA");
      xmlElement.appendChild(dataElement);
    }

    if (pw != null)
      pw.println("FACADE DATA");
    printMethodData(xmlDocument, dataElement, pw, MethodDescriptor.Type.FACADE);

    if (pw != null)
      pw.println("BATCH PROCESS DATA");
    printMethodData(xmlDocument, dataElement, pw, MethodDescriptor.Type.BATCH);

  }

  /**
   * Print workflow data.
   *
   * @param xmlDocument XML document to update
   * @param xmlElement Parent XML root element
   * @param pw output print writer or null
   * @param methodType MethodType.FACADE or METHODTYPE.Batch
   */
  private void printMethodData(Document xmlDocument,
    Element xmlElement, PrintWriter pw, MethodDescriptor.Type methodType) {
    // methodElement stays null when there is no XML document; printMethodWorkflowOutput uses it
    // only when the document exists.
    Element methodElement = null;

    // Holds the component of the previously printed method, so the CSV prints a component line
    // only when it changes between consecutive methods. The map's iteration order decides how
    // often that happens.
    String component = new String();

    // for each method
    for (Map.Entry<String, MethodDescriptor> methodEntry : MethodDescriptor
      .getMethodDescriptorByType(methodType).entrySet()) {
      MethodDescriptor method = methodEntry.getValue();

      // Methods that reach no workflow are left out of both outputs.
      Set<WorkflowDetails> workflowList = reachableWorkflows(method);

      // if method has workflow data
      if (!workflowList.isEmpty()) {
        // The component is the package level after "norvora.". Example:
        // "norvora.core.facade.impl.Case" gives "core", package "norvora.core.facade.impl" and class
        // "Case". A name with no dot left after the strip makes the substring throw.
        String classComponent = method.getClassName().replace("norvora.",
          "");

        // replace removes every occurrence of "norvora.", not only the leading one, and the
        // component then runs up to the first remaining dot.
        classComponent = classComponent.substring(0,
          classComponent.indexOf("."));

        // In the example above, pos is 24, the last dot, and pos + 1 leaves the dot out of the
        // class name.
        int pos = method.getClassName().lastIndexOf(".");
        String facadeName = method.getClassName().substring(pos + 1);
        String packageName = method.getClassName().substring(0, pos);

        // print component
        if (!component.equals(classComponent)) {
          component = classComponent;

          // write component
          if (pw != null)
            pw.printf("%s\n", component);
        }

        // write method name
        if (pw != null)
          pw.printf(",%s.%s\n", facadeName, method.getMethodName());

        if (xmlDocument != null) {

          methodElement = xmlDocument.createElement("METHOD");
          methodElement.setAttribute("COMPONENT", classComponent);
          methodElement.setAttribute("PACKAGE", packageName);
          methodElement.setAttribute("CLASS", facadeName);
          methodElement.setAttribute("NAME", method.getMethodName());
          methodElement.setAttribute("INTERFACE",
            facadeName + "." + method.getMethodName());

          // Any type other than FACADE is labelled Batch; printMethodOutput asks only for FACADE
          // and BATCH.
          if (method.getMethodType() == MethodDescriptor.Type.FACADE)
            methodElement.setAttribute("TYPE", "Facade");
          else
            methodElement.setAttribute("TYPE", "Batch");

          xmlElement.appendChild(methodElement);
        }

        // write java server method workflow data
        printMethodWorkflowOutput(method, xmlDocument, methodElement, pw);
      }
    }
  }

  /**
   * Writes WorkflowReferences.csv in the working directory, with one row per configured workflow
   * method, workflow and activity parameter reached through METHOD contexts. Rows are keyed by the
   * XOR of the method, workflow and parameter hashes, so rows with equal keys, repeats included,
   * overwrite one another, and the activity subject has no part in the key.
   */
  private void printWorkflowReference() {
    Map<Integer, String> workflowList = new HashMap<Integer, String>();
    for (MethodDescriptor method : MethodDescriptor.getAllMethods()) {

      Set<String> workflowMethodList = method
        .getContext(MethodDescriptor.ContextType.METHOD);

      if (workflowMethodList != null) {

        for (String workflowEntry : workflowMethodList) {

          WorkflowDataEntry wde = workflowConfig
            .getWorkflowData(workflowEntry);

          for (Map.Entry<String, String> workflowName : wde.getNameList()
            .entrySet()) {

            WorkflowResult result = workflowDefinition
              .getWorkflowData(workflowName.getKey());
            
            // A workflow missing from the definition data is reported on standard output and
            // produces no rows.
            if (result == null) {
            	System.out.println(workflowName.getKey() + " - workflow definition not found");
            }

            if (result != null && result.getActivities().iterator().hasNext()) {
              for (ActivityInfo activity : result.getActivities()) {

                // An activity without parameters adds no row.
                if (activity.getParams().iterator().hasNext()) {
                  for (String param : activity.getParams()) {
                    String row = String.format("%s\t%s\t%s\t%s",
                      wde.getMethodName(), result.getName(),
                      activity.getSubject(), param);
                    workflowList.put(
                      wde.getMethodName().hashCode()
                        ^ result.getName().hashCode() ^ param.hashCode(),
                      row);
                  }
                }
              }
            }
          }
        }
      }
    }
    PrintWriter pw = null;
    try {
      pw = new PrintWriter("WorkflowReferences.csv");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }

    pw.println(
      "Method Name,Workflow Name,Activity Subject,Activity Params");

    // Rows come out in hash map order, not grouped by method.
    for (Map.Entry<Integer, String> row : workflowList.entrySet()) {
      pw.println(row.getValue());
    }
    pw.close();
  }

  /**
   * Print workflow data for the specified method.
   * @param method       method descriptor
   * @param xmlDocument  XML document or null
   * @param xmlMethodElement XML <METHOD> element
   * @param pw    printWriter element or null
   */

  public void printMethodWorkflowOutput(final MethodDescriptor method,
    Document xmlDocument, Element xmlMethodElement, PrintWriter pw) {

    // for each reachable workflow
    for (WorkflowDetails workflow : reachableWorkflows(method)) {

      // Writes each workflow reachable from the method under the given element, and as CSV rows
      // with two leading commas, one row per subject. A workflow with no subjects gets an XML
      // element but no CSV row. The XML and CSV targets are independent, so callers pass null for
      // the one they do not want.
      Element workflowElement = null;

      if (xmlDocument != null) {
        workflowElement = xmlDocument.createElement("WORKFLOW");
        workflowElement.setAttribute("NAME", workflow.workflowName);
        workflowElement.setAttribute("FILE_NAME", workflow.workflowFileName);
        workflowElement.setAttribute("DESCRIPTION",
          workflow.workflowDescription);
        xmlMethodElement.appendChild(workflowElement);
      }

      // print workflow data
      for (Map.Entry<Integer, WorkflowSubjectDetails> entry : workflow.subjectList
        .entrySet()) {

        WorkflowSubjectDetails subject = entry.getValue();

        // write metadata value
        if (pw != null)
          pw.printf(",,%s,%s,\"%s\",%s,\"%s\",\"%s\",\"%s\"\n",
            workflow.workflowName, workflow.workflowFileName,
            subject.getSubject(), subject.getParams(), subject.getParamValue(),
            subject.getParamValueParams(), subject.getParamValueParamParams());

        // A subject with empty subject text is written to the CSV but not to the XML, and each
        // optional attribute is set only when its value is non-empty.
        if (xmlDocument != null && !subject.getSubject().isEmpty()) {
          Element subjectElement = xmlDocument.createElement("SUBJECT");
          subjectElement.appendChild(xmlDocument.createTextNode(subject.getSubject()));

          if (!subject.getParams().isEmpty())
            subjectElement.setAttribute("PARAMETERS",
              subject.getParams());

          if (!subject.getParamValue().isEmpty())
            subjectElement.setAttribute("PARAMETER_VALUE",
              subject.getParamValue());

          if (!subject.getParamValueParams().isEmpty())
            subjectElement.setAttribute("PARAMETER_VALUE_PARAMETERS",
              subject.getParamValueParams());

          if (!subject.getParamValueParamParams().isEmpty())
            subjectElement.setAttribute(
              "PARAMETER_VALUE_PARAMETER_PARAMETERS",
              subject.getParamValueParamParams());

          // workflowElement is not null here, because it is created whenever xmlDocument is.
          workflowElement.appendChild(subjectElement);
        }
      }
    }
  }

}

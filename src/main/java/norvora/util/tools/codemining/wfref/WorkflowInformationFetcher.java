package norvora.util.tools.codemining.wfref;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a single workflow definition file into a WorkflowResult. populateActivityInfo reads
 * result's name, so the name must be set before activities are collected.
 */
public class WorkflowInformationFetcher {

  // member variables
  private String filePath;

  private WorkflowResult result;

  private XPathUtils xPathUtils;

  /**
   * Constructor.
   * 
   * @param filePath - the workflow definition file to be traversed.
   * @throws Exception - thrown if the XPath utilities could not be created for
   *           the workflow definition file.
   */
  public WorkflowInformationFetcher(String filePath) throws Exception {
    this.filePath = filePath;
    // All XPath queries go through xPathUtils, which is built from the path. The DOM parsed in
    // fetch is used only for its document URI.
    this.xPathUtils = XPathUtils.getInstance(filePath);
  }

  /**
   * Traverses a single workflow definition file and returns a WorkflowResult
   * object.
   * 
   * @return the WorkflowResult object, or null if the file has no workflow
   *         name.
   * @throws Exception - thrown if:
   *           <ul>
   *             <li>the supplied file could not be de-serialised as an XML DOM;
   *             or</li>
   *             <li>any problems occur with the XPath expressions.</li>
   *           </ul>
   */
  public WorkflowResult fetch() throws Exception {
    // setFeature throws ParserConfigurationException if the parser lacks a feature; load catches
    // that and logs it for the file.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or external DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setExpandEntityReferences(false);
    Document document =
        factory.newDocumentBuilder()
            .parse(new File(filePath));
    populateResult(document);
    // Null when the file has no workflow name.
    return result;
  }

  /**
   * Populates workflow definition data from XPath expressions.
   * 
   * @param document - the de-serialised XML DOM.
   * @throws Exception - thrown if any problems occur with the XPath
   *           expressions.
   */
  private void populateResult(Document document) throws Exception {
    String name =
        xPathUtils.getElementContent("//workflow-process/name");

    if (name == null || name.trim().length() == 0) {
      // if there is no workflow name, this is not a workflow definition data
      // file
      return;
    }

    result = new WorkflowResult();
    result.setName(name);

    String uri = document.getDocumentURI();
    // Keeps the text after the last '/' of the file URI, so ".../workflow/Foo.xml" becomes
    // "Foo.xml".
    result.setFileName(uri.substring(uri.lastIndexOf('/') + 1));

    String category =
        xPathUtils.getAttribute("//workflow-process", "category");
    result.setCategory(category);

    String componentName = Utils.findComponentName(filePath);

    result.setComponentName(componentName);

    String release =
        xPathUtils.getAttribute("//workflow-process", "released");

    result.setReleased(release);

    String description =
        xPathUtils.getElementContent("//workflow-process/description/localized-text/locale[1]");
    result.setDescription(description);

    // manual activities
    Set<ActivityInfo> manualActivityInfoSet = populateManualActivityInfo();
    // Ids are joined as "#A1 \r#A2 ": each one is followed by a space, and "\r" goes between them.
    // "N/A" is used when there are none.
    if (manualActivityInfoSet.size() > 0) {
      StringBuilder ids = new StringBuilder();
      ActivityInfo activityInfo;
      Iterator<ActivityInfo> iterator = manualActivityInfoSet.iterator();
      while (iterator.hasNext()) {
        activityInfo = iterator.next();
        activityInfo.setType(ActivityInfo.Type.MANUAL);
        result.addActivity(activityInfo);
        ids.append("#" + activityInfo.getId() + " ");
        if (iterator.hasNext()) {
          ids.append("\r");
        }
      }
      result.setManualActivityInfo(ids.toString());
    } else {
      result.setManualActivityInfo("N/A");
    }
    
    // decision activities
    Set<ActivityInfo> decisionActivityInfoSet = populateDecisionActivityInfo();
    if (decisionActivityInfoSet.size() > 0) {
      StringBuilder ids = new StringBuilder();
      ActivityInfo activityInfo;
      Iterator<ActivityInfo> iterator = decisionActivityInfoSet.iterator();
      while (iterator.hasNext()) {
        activityInfo = iterator.next();
        activityInfo.setType(ActivityInfo.Type.DECISION);
        result.addActivity(activityInfo);
        ids.append("#" + activityInfo.getId() + " ");
        if (iterator.hasNext()) {
          ids.append("\r");
        }
      }
      result.setDecisionActivityInfo(ids.toString());
    } else {
      result.setDecisionActivityInfo("N/A");
    }

    // parallel activities
    Set<ActivityInfo> parallelActivityInfoSet = populateParallelActivityInfo();
    if (parallelActivityInfoSet.size() > 0) {
      StringBuilder ids = new StringBuilder();
      ActivityInfo activityInfo;
      Iterator<ActivityInfo> iterator = parallelActivityInfoSet.iterator();
      while (iterator.hasNext()) {
        activityInfo = iterator.next();
        activityInfo.setType(ActivityInfo.Type.PARALLEL);
        result.addActivity(activityInfo);
        ids.append("#" + activityInfo.getId() + " ");
        if (iterator.hasNext()) {
          ids.append("\r");
        }
      }
      result.setParallelActivityInfo(ids.toString());
    } else {
      result.setParallelActivityInfo("N/A");
    }

    // route activities
    Set<ActivityInfo> routeActivityInfoSet = populateRouteActivityInfo();
    if (routeActivityInfoSet.size() > 0) {
      StringBuilder ids = new StringBuilder();
      ActivityInfo activityInfo;
      Iterator<ActivityInfo> iterator = routeActivityInfoSet.iterator();
      while (iterator.hasNext()) {
        activityInfo = iterator.next();
        activityInfo.setType(ActivityInfo.Type.ROUTE);
        // Route activities without a subject are dropped. If all of them are dropped the summary
        // is empty rather than "N/A", and if the last one is dropped the summary ends with "\r".
        if(!(activityInfo.getSubject()).isEmpty()) {
          result.addActivity(activityInfo);          
          ids.append("#" + activityInfo.getId() + " ");
          if (iterator.hasNext()) {
            ids.append("\r");
          }
        }
      }
      result.setRouteActivityInfo(ids.toString());
    } else {
      result.setRouteActivityInfo("N/A");
    }
  }

  /**
   * Populates manual activity info data from the workflow definition file.
   * 
   * @return a Set of ActivityInfo objects containing information for all the
   *         manual activities.
   * @throws Exception - thrown if any problems occur with the XPath expressions.
   */
  private Set<ActivityInfo> populateManualActivityInfo() throws Exception {

    return populateActivityInfo("//workflow-process/activities/manual-activity",
            "//workflow-process/activities/manual-activity[###]",
            "//workflow-process/activities/manual-activity[###]/task/message/message-text/localized-text/locale[1]",
            "//workflow-process/activities/manual-activity[###]/task/message/message-parameters/wdo-attribute");
  }

  /**
   * Populates decision activity info data from the workflow definition file.
   * 
   * @return a Set of ActivityInfo objects containing information for all the
   *         decision activities.
   * @throws Exception - thrown if any problems occur with the XPath expressions.
   */
  private Set<ActivityInfo> populateDecisionActivityInfo() throws Exception {

    return populateActivityInfo("//workflow-process/activities/decision-activity",
            "//workflow-process/activities/decision-activity[###]",
            "//workflow-process/activities/decision-activity[###]/message/message-text/localized-text/locale[1]",
            "//workflow-process/activities/decision-activity[###]/message/message-parameters/wdo-attribute");
  }

  /**
   * Populates parallel activity info data from the workflow definition file.
   * 
   * @return a Set of ActivityInfo objects containing information for all the
   *         parallel activities.
   * @throws Exception - thrown if any problems occur with the XPath expressions.
   */
  private Set<ActivityInfo> populateParallelActivityInfo() throws Exception {

    Set<ActivityInfo> parallelActivityInfoSet = new LinkedHashSet<>();

    // Only manual and decision activities nested directly in a parallel activity are collected, in
    // that order, and all of them are typed PARALLEL. The positions count across all parallel
    // activities, so each one is read once.
    parallelActivityInfoSet.addAll(populateActivityInfo("//workflow-process/activities/parallel-activity/manual-activity",
      "(//workflow-process/activities/parallel-activity/manual-activity)[###]",
      "(//workflow-process/activities/parallel-activity/manual-activity)[###]/task/message/message-text/localized-text/locale[1]",
      "(//workflow-process/activities/parallel-activity/manual-activity)[###]/task/message/message-parameters/wdo-attribute"));

    parallelActivityInfoSet.addAll(populateActivityInfo("//workflow-process/activities/parallel-activity/decision-activity",
      "(//workflow-process/activities/parallel-activity/decision-activity)[###]",
      "(//workflow-process/activities/parallel-activity/decision-activity)[###]/message/message-text/localized-text/locale[1]",
      "(//workflow-process/activities/parallel-activity/decision-activity)[###]/message/message-parameters/wdo-attribute"));

    return parallelActivityInfoSet;
  }

  /**
   * Populates route activity info data from the workflow definition file.
   * 
   * @return a Set of ActivityInfo objects containing information for all the
   *         route activities.
   * @throws Exception - thrown if any problems occur with the XPath expressions.
   */
  private Set<ActivityInfo> populateRouteActivityInfo() throws Exception {

    return populateActivityInfo("//workflow-process/activities/route-activity",
            "//workflow-process/activities/route-activity[###]",
            "//workflow-process/activities/route-activity[###]/notification/subject/message/message-text/localized-text/locale[1]",
            "//workflow-process/activities/route-activity[###]/notification/subject/message/message-parameters/wdo-attribute");
  }

  /**
   * Populates activity info for a given activity type from the workflow
   * definition file.
   * 
   * @param countExpression - to calculate the number of activities for a given
   *          activity type.
   * @param idExpression - to get the activity Id for a given activity type.
   * @param subjectExpression - to get the subject text for a given activity
   *          type.
   * @param paramsExpression - to get message parameters (for nls fields) for
   *          a given activity type.
   * @return a Set of ActivityInfo objects containing activity info data for a
   *         given activity type.
   * @throws Exception - thrown if any problems unexpected occur with the XPath
   *           expressions.
   */
  private Set<ActivityInfo> populateActivityInfo(String countExpression, 
                                                 String idExpression,
                                                 String subjectExpression,
                                                 String paramsExpression)
                                                     throws Exception {
    // countExpression gives the number of matches. The other expressions are evaluated once per
    // match, with "###" replaced by its position.
    Set<ActivityInfo> activityInfoSet = new LinkedHashSet<>();
    ActivityInfo activityInfo;
    String id;
    String subject;

    int count = xPathUtils.getCount(countExpression);

    if (count > 0) {
      for (int index = 0; index < count; index++) {
        activityInfo = new ActivityInfo();

        // Reads the field result, which populateResult has already created.
        activityInfo.setWorkflowName(result.getName());

        // XPath positions are 1-based, so index 0 becomes "[1]".
        String indexedIdExpression =
          idExpression.replace("###", ((index + 1) + ""));
        id = xPathUtils
          .getAttribute(indexedIdExpression, "id");
        activityInfo.setId(id);

        String indexedSubjectExpression = subjectExpression.replace("###", ((index + 1) + ""));
        subject = xPathUtils.getElementContent(indexedSubjectExpression);

        activityInfo.setSubject(subject);

        String indexedParamsExpression = paramsExpression.replace("###", ((index + 1) + ""));
        NodeList paramNodes = xPathUtils.directExecute(indexedParamsExpression);
        if (paramNodes != null) {
          // Only non-null nodes are numbered. Attributes named caseID and name give "%1s=caseID"
          // and "%2s=name".
          int counter = 1;
          for (int tIndex = 0; tIndex < paramNodes.getLength(); tIndex++) {
            Node childItem = paramNodes.item(tIndex);
            if (childItem != null) {
              String param = "%" + counter + "s=" + Utils.getAttributeValue("name", childItem);
              activityInfo.addParam(param);
              counter++;
            }
          }
        }
        activityInfoSet.add(activityInfo);
      }
    }

    return activityInfoSet;
  }
}

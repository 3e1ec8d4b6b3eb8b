/*
 * Groups the subject details read for one workflow method and name pair. Rows without a method
 * name go to a plain list, and rows with one go to a multimap keyed by that name; getSubjectData
 * in WorkflowDefinitionData reads both. Before a WorkflowSubjectDetails is built, formatParams
 * turns the parameter columns into numbered placeholder lists.
 */
package norvora.util.tools.codemining.wfref;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

public class WorkflowSubjectDataEntry {
  private String workflowName;
  private List<WorkflowSubjectDetails> subjectList = new ArrayList<>();
  // method name serves as the key
  private MultiMap subjectAndMethodList = new MultiValueMap();
  
  WorkflowSubjectDataEntry(String workflowName, String methodName,  String subject, String sParam, String sParamValue, String sParamValueParams, String sParamValueParamParams) {
    this.workflowName = workflowName;
    
    // The single param column always becomes placeholder 1; for example "amount" gives
    // "%1s=amount".
    String params = "%1s=" + sParam;
    String paramValueParams = formatParams(sParamValueParams);
    String paramValueParamParams = formatParams(sParamValueParamParams);
    WorkflowSubjectDetails subjectDetails = new WorkflowSubjectDetails(subject, params, sParamValue, paramValueParams, paramValueParamParams);
    addSubjectDetails(methodName, subjectDetails);
  }
  
  /**
   * Numbers comma-separated names from 1 and joins them with ", ", so "a,b" becomes "%1s=a,
   * %2s=b"; an empty string stays empty.
   */
  private String formatParams(String params) {
    String formatted = new String();
    if(!params.isEmpty()) {
      String[] paramArray = params.split(",");
      for (int i=0; i < paramArray.length; i++) {
        formatted += "%" + (i+1) + "s=" + paramArray[i] + ", ";
      }
      
      if(!formatted.isEmpty()) {
        // Drops the trailing ", " left by the loop.
        formatted = formatted.substring(0, formatted.length() - 2);
      }
    }
    return formatted;
  }

  public boolean isSubjectMethodListEmpty() {
    return subjectAndMethodList.isEmpty();
  }
  
  public boolean subjectListContainsMethod(String methodName) {
    return subjectAndMethodList.containsKey(methodName);
  }
  
  public ArrayList<WorkflowSubjectDetails> getWorkflowSubject(String methodName) {
    // Returns null for an unknown method name; callers check subjectListContainsMethod first.
    return (ArrayList<WorkflowSubjectDetails>) subjectAndMethodList.get(methodName);
  }

  public List<WorkflowSubjectDetails> getWorkflowSubject() {
    return subjectList;
  }

  public String getWorkflowName() {
    return workflowName;
  }

  private void addSubjectDetails(String methodName, WorkflowSubjectDetails subjectDetails) {
    // An empty method name means the details apply whatever the calling method is.
    if(methodName.isEmpty() ) {
      subjectList .add(subjectDetails);
    } else {
      subjectAndMethodList.put(methodName, subjectDetails);
    }
  }

  public void addSubjectDetails(String methodName, 
                                String subject, 
                                String sParam, 
                                String sParamValue, 
                                String sParamValueParams, 
                                String sParamValueParamParams) {

    String params = "%1s=" + sParam;
    String paramValueParams = formatParams(sParamValueParams);
    String paramValueParamParams = formatParams(sParamValueParamParams);
    WorkflowSubjectDetails subjectDetails =
        new WorkflowSubjectDetails(subject, params, sParamValue, paramValueParams,
        paramValueParamParams);
    addSubjectDetails(methodName, subjectDetails);
  }
}

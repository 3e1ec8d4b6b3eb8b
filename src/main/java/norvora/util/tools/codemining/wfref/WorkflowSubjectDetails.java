/*
 * Carries one subject text with its formatted parameter lists. Every field defaults to an empty
 * string, so the no-argument form is a blank placeholder, and a getter returns null only if a
 * constructor was given null.
 */
package norvora.util.tools.codemining.wfref;

import java.util.Set;

public class WorkflowSubjectDetails {

  private String subject = "";
  private String params = "";
  private String paramValue = "";
  private String paramValueParams = "";
  private String paramValueParamParams = "";


  WorkflowSubjectDetails() {
    super();
  }

  WorkflowSubjectDetails(String subject, String param, String paramValue, String paramValueParams, String paramValueParamParams) {
    super();
    this.subject = subject;
    this.params = param;
    this.paramValue = paramValue;
    this.paramValueParams = paramValueParams;
    this.paramValueParamParams = paramValueParamParams;
  }
  
  WorkflowSubjectDetails(String subject, Set<String> params) {
    super();
    this.subject = subject;
    // Joins the set's entries with ", " in its iteration order, so {"%1s=a", "%2s=b"} gives
    // "%1s=a, %2s=b"; an empty set leaves params empty.
    for(String param : params) {
      this.params += param + ", ";
    }
    
    if(!params.isEmpty()) {
      this.params = this.params.substring(0, this.params.length() - 2);
    }
  }
  
  public String getSubject() {
    return subject;
  }

  public String getParams() {
    return params;
  }

  public String getParamValue() {
    return paramValue;
  }

  public String getParamValueParams() {
    return paramValueParams;
  }

  public String getParamValueParamParams() {
    return paramValueParamParams;
  }
}

package norvora.util.tools.codemining.wfref;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One activity of a workflow definition: its type, id, subject text and message parameters.
 */
public class ActivityInfo {

  /** The kinds of activity read from a workflow definition. */
  public enum Type { MANUAL, DECISION, PARALLEL, ROUTE }

  private Type type;
  private String workflowName;
  private String id;
  private String subject = "";
  private final List<String> params = new ArrayList<String>();

  public void setType(Type type) {
    this.type = type;
  }

  public String getWorkflowName() {
    return workflowName;
  }

  public void setWorkflowName(String workflowName) {
    this.workflowName = workflowName;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getSubject() {
    return subject;
  }

  /**
   * A null subject is kept as "".
   */
  public void setSubject(String subject) {
    this.subject = subject == null ? "" : subject;
  }

  /**
   * @param param a formatted message parameter such as "%1s=caseID"
   */
  public void addParam(String param) {
    params.add(param);
  }

  public List<String> getParams() {
    return params;
  }

  /**
   * @return the parameters without repeats, in the order they were added
   */
  public Set<String> getParamSet() {
    return new LinkedHashSet<String>(params);
  }
}

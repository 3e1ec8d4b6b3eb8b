/*
 * Holds a server interface's name, phase and operation name as read from the page, storing each
 * null argument as an empty string so the getters never return null.
 */
package norvora.util.tools.codemining.client.type;

/**
 * Represent the interface details for a JSP
 * 
 */

public class PageInterface {
  private String name;
  private String phase;
  private String operationName;

  public PageInterface(final String name, final String phase,
    final String operationName) {
    this.name = (name != null) ? name : "";
    this.phase = (phase != null) ? phase : "";
    this.operationName = (operationName != null) ? operationName : "";
  }

  public String getName() {

    return name;

  }

  public String getPhase() {
    return phase;
  }

  public String getOperationName() {
    return operationName;

  }

}

package norvora.util.tools.codemining.msgref;

/**
 * <b>Holds validation data from the components</b>
 * <p>
 * Validation data containing configurability and whether its enabled or
 * disabled.
 */
public class ValidationDataEntry {

  /**
   * Key under which the parser stored this entry.
   */
  private String instanceID;
  /**
   * Read from the DMX data, and set to true for entries named in the instances file.
   */
  private boolean configurableInd;
  /**
   * Read from the "enabled" value of the DMX row.
   */
  private boolean enabledInd;

  /**
   * Constructor
   */
  ValidationDataEntry() {
  }

  /**
   * Constructor
   *
   * @param instanceID
   *          validation instance ID
   * @param configurableInd
   *          true if the message is configurable
   * @param enabledInd
   *          true if the message is enabled
   */
  ValidationDataEntry(String instanceID, boolean configurableInd,
    boolean enabledInd) {
    this.instanceID = instanceID;
    this.configurableInd = configurableInd;
    this.enabledInd = enabledInd;
  }

  /**
   * Gets the instanceID
   *
   * @return the instance ID
   */
  public String getInstanceID() {
    return instanceID;
  }

  /**
   * Gets the configurable indicator
   *
   * @return true if the message is configurable
   */
  public boolean getConfigurableInd() {
    return configurableInd;
  }

  /**
   * Gets the enabled indicator
   *
   * @return true if the message is enabled
   */
  public boolean getEnabledInd() {
    return enabledInd;
  }

  /**
   * Sets the configurable indicator
   *
   * @param ind
   *          configurable indicator
   */
  public void setConfigurableInd(boolean ind) {
    // Entries are shared through the parser's static map, so this change is visible to every
    // holder.
    configurableInd = ind;
  }

  /**
   * Sets the enabled indicator
   *
   * @param ind
   *          enabled indicator
   */
  public void setEnabledInd(boolean ind) {
    enabledInd = ind;
  }
}

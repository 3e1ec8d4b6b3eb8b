/*
 * Holds one message's constant name and text, optionally paired with a ValidationDataEntry. The
 * instance ID and indicator getters read from that entry and fall back to an empty string or false
 * when it is absent. The indicator setters write straight through to it, so they need it to be
 * present.
 */
package norvora.util.tools.codemining.msgref;

public class MessageEntry {
  private final String constant;
  private String text;
  /**
   * Stays null when the two-argument constructor is used.
   */
  private ValidationDataEntry validationData = null;

  MessageEntry(String constant, String text) {
    this.constant = constant;
    this.text = text;
  }

  MessageEntry(String constant, String text, ValidationDataEntry validationData) {
    this.constant = constant;
    this.text = text;
    this.validationData = validationData;
  }

  public String getConstant() {
    return constant;
  }

  public String getInstanceID() {
    if (validationData != null) {
      return validationData.getInstanceID();
    } else {
      return new String();
    }
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public boolean getConfigurableInd() {
    if (validationData != null) {
      return validationData.getConfigurableInd();
    }
    return false;
  }

  public boolean getEnabledInd() {
    if (validationData != null) {
      return validationData.getEnabledInd();
    }
    return false;
  }

  /**
   * Requires validationData to be set, that is, the three-argument constructor.
   */
  public void setConfigurableInd(boolean ind) {
    validationData.setConfigurableInd(ind);
  }

  public void setEnabledInd(boolean ind) {
    validationData.setEnabledInd(ind);
  }
}

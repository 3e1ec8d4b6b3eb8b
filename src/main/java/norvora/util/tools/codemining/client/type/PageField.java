package norvora.util.tools.codemining.client.type;

/**
 * A field maps to a single data item on a dialogue Different types of field
 * exist, current this framework identifies the different types and assigns them
 * to Fields
 * 
 */
public class PageField extends BaseField {
  private final int fieldID;
  private PageContainer container = null;
  private final String interfaceName;
  private final String interfaceField;
  private final String description;
  private final String altText;
  private final String labelAbbreviation;
  private final String domain;
  private final String baseDomain;
  private PageLink link = null;
  private boolean mandatoryInd;

  /**
   * Represents a field on a page
   * 
   * @param fieldID
   * @param fieldIdentifier
   * @param fieldLabel
   * @param fieldDomain
   * @param fieldBaseDomain
   * @param container
   * @param interfaceName
   * @param labelAbbreviation
   * @param description
   * @param altText
   * @param mandatory
   */
  public PageField(final int fieldID, final String fieldIdentifier,
    final String fieldLabel, final String fieldDomain,
    final String fieldBaseDomain, final PageContainer container,
    final String interfaceName, final String labelAbbreviation,
    final String description, final String altText,
    final boolean mandatory) {
    // Every string attribute is normalised to an empty string, so the getters never return null.
    super(fieldLabel);
    this.fieldID = fieldID;
    this.domain = (fieldDomain != null) ? fieldDomain : "";
    this.baseDomain = (fieldBaseDomain != null) ? fieldBaseDomain : "";

    // May be null when the field lies outside any element that created a container.
    this.container = container;

    this.interfaceField = (fieldIdentifier != null) ? fieldIdentifier : "";
    // The parser passes the SOURCE_BEAN attribute here.
    this.interfaceName = (interfaceName != null) ? interfaceName : "";
    this.labelAbbreviation = (labelAbbreviation != null) ? labelAbbreviation
      : "";
    this.description = (description != null) ? description : "";
    this.altText = (altText != null) ? altText : "";
    this.mandatoryInd = mandatory;
  }

  public int getFieldID() {
    return fieldID;
  }

  public String getInterfaceField() {
    return interfaceField;
  }

  public String getDomain() {
    return domain;
  }

  public String getBaseDomain() {
    return baseDomain;
  }

  public PageContainer getContainer() {
    return container;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public PageLink getLink() {
    return link;
  }
  
  public void setLink(final PageLink link) {
    this.link = link;
  }

  /**
   * Retrieves the description
   * 
   * @param pageID reference to the xim file
   * @return
   */
  public String getDescription(final String pageID) {
	 // The description is treated as a property key and resolved like the label. An unquoted
	 // description gives an empty string except for the oldest XIM version, where the text itself
	 // is returned.
	 return getProperty(pageID, description, false);
  }


  public boolean isMandatory() {
    return mandatoryInd;
  }

}

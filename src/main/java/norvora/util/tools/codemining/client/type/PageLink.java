package norvora.util.tools.codemining.client.type;

/**
 * 
 * Defines a link to another page
 */
public class PageLink extends BaseField {
  private String pageID;
  private final String openModal;

  /**
   * Link defines a link to another page.
   * 
   * @param label - may be null
   * @param pageID
   * @param openModal
   */
  public PageLink(final String label, final String pageID,
    final String openModal) {
    super(label);
    // Null page ID and modal flag become empty strings. openModal is kept as text such as "false".
    this.pageID = (pageID != null) ? pageID : "";
    this.openModal = (openModal != null) ? openModal : "";
  }

  public String getPageID() {
    return pageID;
  }

 public String getOpenModal() {
    return openModal;
  }
  
  public void setPageID(final String pageID) {
     // Stored as given, without the null normalisation the constructor applies.
     this.pageID = pageID;
  }
}

package norvora.util.tools.codemining.client.type;

import java.util.HashMap;

/**
 * Type of actions
 * 
 */
public class PageAction extends BaseField {

  /**
   * Enumeration for type of actions.
   */
  public enum Category {
    /**
     * Top level page actions such as OK or Cancel
     */
    PAGE_LEVEL_ACTION,
    /**
     * Inter-page navigation actions
     */
    INLINE_PAGE,
    /**
     * In-page navigation actions such as Edit or Delete
     */
    IN_PAGE_NAVIGATION,
    /**
     * List rows level action.
     */
    LIST_ROW_MENU
  };
  /**
   * Text name per category, spelled as the enum constant.
   */
  protected static final HashMap<Category, String> categoryValues;

  static {
    categoryValues = new HashMap<Category, String>();
    categoryValues.put(Category.PAGE_LEVEL_ACTION, "PAGE_LEVEL_ACTION");
    categoryValues.put(Category.INLINE_PAGE, "INLINE_PAGE");
    categoryValues.put(Category.IN_PAGE_NAVIGATION, "IN_PAGE_NAVIGATION");
    categoryValues.put(Category.LIST_ROW_MENU, "LIST_ROW_MENU");
  }

  private int actionID;
  private PageContainer container;
  private Category category;
  private String type;
  private PageLink link;

  /**
   * Type of actions - Page , Inline.
   * 
   */
  public PageAction(final int actionID, final String label,
    final PageContainer container, final Category category,
    final String type) {
    // BaseField turns a null label into an empty string.
    super(label);
    this.link = null;
    this.actionID = actionID;
    this.container = container;
    this.category = category;
    // Never null. A missing TYPE becomes an empty string.
    this.type = (type != null) ? type : "";
  }

  public int getActionID() {
    return actionID;
  }

  public PageContainer getContainer() {
    return container;
  }

  public Category getCategory() {
    return category;
  }

  /**
   * Returns null if the category is null.
   */
  public String getCategoryValue() {
    return categoryValues.get(category);
  }

  public String getType() {
    return type;
  }

  public PageLink getLink() {
    return link;
  }

  public void setLink(final PageLink link) {
    this.link = link;
  }

}

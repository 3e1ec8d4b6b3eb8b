package norvora.util.tools.codemining.client.type;

import java.util.HashMap;

/**
 * Container Type is used to describe the grouping of fields Contains the type
 * of containers and their relationships to each other Used for rationalising
 * the restrictions on the containers
 * 
 */
public class PageContainer extends BaseField {

  /**
   * Enumeration for Types of PageContainer
   */
  public enum Type {
    /**
     * Root level container - top level page
     */
    CONTAINER,
    /**
     * Block level group of fields
     */
    CLUSTER,
    /**
     * Repeating fields.
     */
    LIST
  };

  /**
   * Text name per container type, spelled as the enum constant.
   */
  public static final HashMap<Type, String> typeValues;

  static {
    typeValues = new HashMap<Type, String>();
    typeValues.put(Type.CONTAINER, "CONTAINER");
    typeValues.put(Type.CLUSTER, "CLUSTER");
    typeValues.put(Type.LIST, "LIST");
  }

  private final int containerID;
  private final String description;
  private PageContainer parentContainer = null;
  private final Type type;

  /**
   * @param containerID
   * @param label
   * @param description
   * @param type
   * @param parentContainer
   */
  public PageContainer(final int containerID, final String label,
    final String description, final Type type,
    final PageContainer parentContainer) {
    // A null label becomes an empty string in BaseField. The description is normalised below.
    super(label);
    this.containerID = containerID;
    this.description = (description != null) ? description : "";
    this.type = type;
    // Null for a top-level container. The parent is the nearest enclosing element that created a
    // container, not necessarily the immediate XML parent.
    this.parentContainer = parentContainer;
  }

  public int getContainerID() {
    return containerID;
  }

  public String getDescription() {
    return description;
  }

  public Type getType() {
    return type;
  }

  public PageContainer getParentContainer() {
    return parentContainer;
  }

}

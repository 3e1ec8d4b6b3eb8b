package norvora.util.tools.codemining.wfref;

import java.io.File;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class Utils {

  /*
   * This method will be useful to retrieve the attribute value from the attribute of a node.
   * 
   * @param attributeName
   *          The attribute name whose value is to be retured.
   * @param node
   *          The xml node under which this method will look for the attribute.
   * @return
   *          Returns the attribute value for the given attribute and node.
   */
  public static String getAttributeValue(String attributeName,
      Node node) {
    // The node must be an element, since only elements carry attributes. A missing attribute
    // yields an empty string.
    Attr attribute = (Attr) node.getAttributes().getNamedItem(
        attributeName);
    if (attribute != null) {
      return attribute.getNodeValue();
    }
    return "";
  }

  /**
   * This method will be helpful to find the component for any given file path in the current component structure of CTE.
   * 
   * @param filePath
   *          File path for which the component needs to be identified
   * @return
   *          Returns the component name to which the file exists under.
   */
  public static String findComponentName(String filePath) {
    // Takes the directory right after the first "components". For example,
    // ".../EJBServer/components/Core/source/A.java" yields "Core". Paths without "EJBServer" or
    // "components" give an empty string.
    boolean containsEJBServer = filePath.contains("EJBServer");
    if (containsEJBServer) {
      int indexOfComponents = filePath.indexOf("components");
      if (indexOfComponents != -1) {
        int tempIndex = indexOfComponents + "components".length() + 1;
        int fileSeparatorIndex = filePath.indexOf(File.separator, tempIndex + 1);
        return filePath.substring(tempIndex, fileSeparatorIndex);
      }
    }
    return "";
  }

  /**
   * Cuts the text into chunks of limit characters, each followed by a newline. For example, length
   * 25 with limit 10 gives chunks of 10, 10 and 5. The limit must be positive. Text within the
   * limit is returned without a newline.
   */
  public static String wrappedText(String description, int limit) {
    // If the descrption length is less than allowed limit we havent to do anything.
    if (description.length() <= limit) {
      return description;
    }

    StringBuilder wrappedDescription = new StringBuilder();
    int length = description.length();

    int totalNoOfLines = length / limit;

    if (length % limit != 0) {
      totalNoOfLines++;
    }

    for (int index = 0; index < totalNoOfLines; index++) {
      int startIndex = index * limit;
      int endIndex = startIndex + limit;
      if (endIndex >= length) {
        endIndex = length;
      }
      wrappedDescription.append(description.substring(startIndex, endIndex));
      wrappedDescription.append("\n");
    }
    return wrappedDescription.toString();
  }

  /**
   * Returns the position of the first activity with this workflow name plus 2, or -1. For example,
   * a match on the third element gives 4. The result follows the set's iteration order.
   */
  public static int findPosition(String workflowName, String id,
      Set<ActivityInfo> activityInfoSet) {
    int index = 0;
    for (ActivityInfo activityInfo : activityInfoSet) {
      if (workflowName.equals(activityInfo.getWorkflowName())) {
        return index + 2;
      }
      index++;
    }
    return -1;
  }
}

/*
 * A Tika HTML mapper that keeps the i, a, td and div elements and their data-category and
 * data-name attributes, and defers every other name to DefaultHtmlMapper. ContentHandler also
 * calls the static checks to decide which elements start and end a piece of content.
 */
package norvora.util.tools.search.parser;

import java.util.HashSet;
import java.util.Set;

import org.apache.tika.parser.html.DefaultHtmlMapper;

/**
 * A class that maps HTML elements and attributes to safe names.
 */
public class HtmlMapper extends DefaultHtmlMapper {

  private static final Set<String> safeElementList = new HashSet<>();
  private static final Set<String> safeAttributeList;

  static {
    safeElementList.add("i");
    safeElementList.add("a");
    safeElementList.add("td");
    safeElementList.add("div");

    safeAttributeList = new HashSet<>();
    safeAttributeList.add("data-category");
    safeAttributeList.add("data-name");
  }

  @Override
  public String mapSafeElement(final String name) {
    if (isSafeElement(name)) {
      return name;
    }
    return super.mapSafeElement(name);
  }

  @Override
  public String mapSafeAttribute(final String elementName, final String attributeName) {
    if (isSafeAttribute(elementName, attributeName)) {
      return attributeName;
    }
    return super.mapSafeAttribute(elementName, attributeName);
  }

  public static boolean isSafeElement(final String elementName) {
    // The lookup is lowercased, so "DIV" is accepted, and mapSafeElement then returns the name in
    // its original case.
    return safeElementList.contains(elementName.toLowerCase());
  }

  /**
   * An attribute is kept only on an accepted element, so data-name on a span falls through to the
   * default mapper.
   */
  public static boolean isSafeAttribute(final String elementName, final String attributeName) {
    return safeElementList.contains(elementName.toLowerCase())
        && safeAttributeList.contains(attributeName.toLowerCase());
  }
}

package norvora.util.tools.datadictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import norvora.util.tools.codemining.xml.XMLElement;
import norvora.util.tools.codemining.xml.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DOM helpers shared by the data dictionary tasks. Failures are thrown unchecked.
 */
public final class DomUtils {

  private DomUtils() { }

  /**
   * @return a new empty document
   */
  public static Document createNewDocument() {
    return XMLUtil.newDocument();
  }

  /**
   * @param xmlFile the file to parse
   * @return the parsed document
   */
  public static Document parseXml(File xmlFile) {
    return XMLUtil.simpleParse(xmlFile);
  }

  /**
   * @param parent the element whose direct children are searched
   * @param name the tag name
   * @return the first direct child element of that name, or null
   */
  public static Element getChildByName(Element parent, String name) {
    for (XMLElement child : new XMLElement(parent).children(name)) {
      return child.getDomNode();
    }
    return null;
  }

  /**
   * @param parent the element whose direct children are searched
   * @param name the tag name
   * @return the direct child elements of that name, in document order
   */
  public static List<Element> getChildrenByName(Element parent, String name) {
    List<Element> result = new ArrayList<Element>();
    for (XMLElement child : new XMLElement(parent).children(name)) {
      result.add(child.getDomNode());
    }
    return result;
  }

  /**
   * Writes the document in UTF-8, indented by 2.
   *
   * @param document the document to write
   * @param outputFile the file to write
   */
  public static void writeDocumentToFile(Document document, File outputFile) {
    XMLUtil.serializeDoc(document, outputFile.getPath());
  }

}

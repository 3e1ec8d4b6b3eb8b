/*
 * Loads XML files into DOM documents and answers XPath queries against them. getInstance parses
 * each file once, keyed by its canonical path, and keeps the result in a static map, so later
 * calls for the same file, however the path is spelled, share one instance. Each query method
 * builds a fresh XPath from the default factory, compiles the expression it was given or has
 * assembled, and evaluates it against that cached document, returning a string, a node list or a
 * count.
 */
package norvora.util.tools.codemining.wfref;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XPathUtils {
  /**
   * Entries are never removed, so each parsed document stays in memory for the life of the class.
   */
  private static Map<String, XPathUtils> INSTANCES = 
    new HashMap<String, XPathUtils>();
  
  private Document xmlDocument;
  
  public static XPathUtils getInstance(String filename) throws Exception {
    File fileObject = new File(filename) ;
    // Canonicalising makes "a/../b.xml" and "b.xml" give the same key; it throws IOException if
    // the path cannot be resolved.
    String normalizedFilename = fileObject.getCanonicalPath();
    if (!INSTANCES.containsKey(normalizedFilename)) {
      XPathUtils instance = new XPathUtils();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try {
        // Turns off external general and parameter entity resolution; if the parser rejects the
        // first feature, the second is not attempted and parsing still goes ahead.
        factory.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
      } catch (ParserConfigurationException e) {
        // the parser does not support these features; parse as before
      }
      instance.xmlDocument = factory.
        newDocumentBuilder().parse(fileObject);
      // The instance is stored only after a successful parse, so a file that fails throws on every
      // call rather than leaving an empty entry.
      INSTANCES.put(normalizedFilename, instance);
    }
    return INSTANCES.get(normalizedFilename);
  }
  
  public String getAttribute (String elementPath, String attributeName) 
     throws Exception {
    XPath xPath = XPathFactory.newInstance().newXPath();
    // For example, "/root/item" and "id" give "/root/item/@id"; evaluated as a string, this yields
    // the first matching attribute's value, or "" when none matches.
    String expressionString = 
      elementPath + "/" + "@" + attributeName ;  
    XPathExpression expression = xPath.compile(expressionString);
    return (String) expression.evaluate(xmlDocument, XPathConstants.STRING);
  }
  
  public NodeList getNodeSet (String elementPath) throws Exception {
    XPath xPath = XPathFactory.newInstance().newXPath();
    XPathExpression expression = xPath.compile(elementPath);
    return (NodeList) expression.evaluate(xmlDocument, 
      XPathConstants.NODESET);
  }
  
  public String getElementContent(String elementPath) throws Exception {
    // The empty placeholder array leaves the path unchanged; newlines are then dropped and
    // whitespace runs collapsed, so "  a\n  b " becomes "a b".
    return getElementContent(elementPath, new String[]{}).
      replace("\n", "").replaceAll("\\s+", " ").trim();
  }
  
  // each "###<index>" placeholder in the path is replaced by the quoted
  // attribute value at that index
  public String getElementContent(String elementPath, 
    String ... attributeValues) throws Exception {
    XPath xPath = XPathFactory.newInstance().newXPath();
    for (int index = 0; index < attributeValues.length; index++) {
      String attributeValue = attributeValues[index];
      // For example, the path "/x[@name=###0]" with the value "o'k" becomes /x[@name="o'k"].
      elementPath =elementPath.replace("###" + index, 
        toXPathLiteral(attributeValue));
    }
    StringBuilder normalizedExpression = new StringBuilder(elementPath);
    // As a string, text() gives the value of the first matching text node only, so content broken
    // up by child elements or comments is cut at the first break; no match gives "".
    normalizedExpression.append("/text()");
    XPathExpression expression = xPath.compile(normalizedExpression.toString());
    Object result = expression.evaluate(xmlDocument, XPathConstants.STRING);
    if (result == null) return "";
    return (String) result;
  }
  
  // Builds an XPath string literal for the value, using concat() when it
  // holds both kinds of quote
  private static String toXPathLiteral(String value) {
    // A null value becomes the text "null".
    String text = String.valueOf(value);
    if (text.indexOf('\'') < 0) {
      return "'" + text + "'";
    }
    if (text.indexOf('"') < 0) {
      return "\"" + text + "\"";
    }
    // Splits at each single quote, so a'b"c becomes concat('a', "'", 'b"c').
    return "concat('" + text.replace("'", "', \"'\", '") + "')";
  }
  
  public NodeList directExecute(String expression) throws Exception {
    XPath xPath = XPathFactory.newInstance().newXPath();
    XPathExpression expressionObject = xPath.compile(expression);
    return (NodeList) expressionObject.evaluate(xmlDocument, 
      XPathConstants.NODESET);    
  }
  
  public int getCount(String expression) throws  Exception {
    XPath xPath = XPathFactory.newInstance().newXPath();
    // "//item" becomes "count(//item)"; the NUMBER result is a Double, which is then truncated to
    // an int.
    String newExpression = "count(" + expression + ")";
    XPathExpression expressionObject = xPath.compile(newExpression);
    Object result = expressionObject.evaluate(xmlDocument, XPathConstants.NUMBER);
    if (result == null) return 0;
    Double doubleObject = (Double)result;
    return doubleObject.intValue();
  }
}

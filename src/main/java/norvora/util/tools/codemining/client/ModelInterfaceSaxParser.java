package norvora.util.tools.codemining.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;

/**
 * Contains methods to handle SAX parsing events for Model Interface files
 * The parser is event driven, so there is no return value.
 */
public class ModelInterfaceSaxParser extends SAXParser {
  /**
   * Every document starts a new map, so reusing this parser for another file drops the operations
   * recorded from the previous file.
   */
  @Override
  public void startDocument(final XMLLocator locator, final String encoding,
    final NamespaceContext namespaceContext, final Augmentations augments)
    throws XNIException {

    // Create new list of client-to-server interfaces
    interfaceList = new HashMap<String, Map<String, String>>();
  }

  /**
   * Property elements go into the domain map created by the most recent operation element. A
   * repeated property name in one operation keeps the last domain.
   */
  @Override
  public void startElement(final QName element, final XMLAttributes attributes,
    final Augmentations augments) throws XNIException {

    // XIMs are contained inside a single interface tag
    if (element.rawname.equals("interface")) {
      // Client-to-server interface element found; extract interface name
      interfaceName = attributes.getValue("name");
    } else if (element.rawname.equals("operation")) {
      // Operation element found; extract operation name
      operationName = attributes.getValue("name");
      // Create new list of domains and names for property
      domainList = new HashMap<String, String>();
    }

    if (element.rawname.equals("property")) {
      // Extract attribute name and domain
      final String domain = attributes.getValue("domain");
      final String attribute = attributes.getValue("name");
      // Add domain/attribute pair to domain list
      domainList.put(attribute, domain);
    }
  }

  @Override
  public void endElement(final QName element, final Augmentations augments)
    throws XNIException {
    // The key joins interface and operation with a dot: interface "Person" with operation "read"
    // gives "Person.read". A repeated key replaces the earlier domain map.
    if (element.rawname.equals("operation")) {
      // Operation parsed; add to operation list
      interfaceList.put(interfaceName + "." + operationName, domainList);
    }
  }

  /**
   * Returns the domain of the first property whose name ends with attribute, so "name" also
   * matches "surname". HashMap order decides which one wins. Returns "" when nothing matches; an
   * unknown operation key also prints a message first.
   */
  public String getDomain(final String interfaceOperation,
    final String attribute) {
    if ((interfaceList != null)
      && (interfaceList.containsKey(interfaceOperation))) {
      /* TO DO: change this to a FOR EACH loop */
      final Iterator<Map.Entry<String, String>> domainIter = interfaceList.get(
        interfaceOperation).entrySet().iterator();
      while (domainIter.hasNext()) {
        final Map.Entry<String, String> item = domainIter.next();
        // Return domain of attributeName only matches
        if (item.getKey().endsWith(attribute)) {
          return (item.getValue());
        }
      }
    } else {
      System.err.printf(
        "Domain does not found for %s interface %s attribute.\n",
        interfaceOperation, attribute);
    }
    // Return empty string
    return ("");
  }

  // Client interface mapping interface name to domain list
  private Map<String, Map<String, String>> interfaceList;

  // Temporary domain list
  private Map<String, String> domainList;

  // Temporary interface/operation name
  private String interfaceName = new String();
  private String operationName = new String();
}

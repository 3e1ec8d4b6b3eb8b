/*
 * Static helpers for creating, parsing and writing XML documents. Parsing uses one shared
 * DocumentBuilderFactory; internParse instead rebuilds the tree from SAX events through
 * XMLElement, so names and attribute strings are interned and only documentation text is kept.
 * Writing uses a shared TransformerFactory to produce indented UTF-8 output, and the DOM overload
 * first fills in text nodes with null data so the transform can run. Elapsed times are printed to
 * standard output while stTiming is set, which it is from class load.
 */
package norvora.util.tools.codemining.xml;

import java.io.File;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.transform.JDOMSource;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XMLUtil {
  
  private static final String kStandardModelEncoding = "UTF-8";
  /**
   * Shared by all the DOM-building methods; each call takes a new DocumentBuilder from it rather
   * than reusing one.
   */
  private static final DocumentBuilderFactory kDocBuilder = 
    newDocBuilderFactory();
  private static final TransformerFactory kTransFactory = 
    TransformerFactory.newInstance();
  /**
   * Static and shared by both serializeDoc overloads; it holds a start time and is then
   * overwritten with the elapsed milliseconds.
   */
  private static long stTimer;
  private static boolean stTiming = true;
  
  private XMLUtil() { }
  
  // builder factory that does not resolve external entities
  private static DocumentBuilderFactory newDocBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // If the first feature is rejected, the second is not attempted and the factory is used with
      // its defaults.
      factory.setFeature(
        "http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature(
        "http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // the parser does not support these features; use it as it is
    }
    return factory;
  }
  
  public static void serializeDoc(Document doc, String outputName) {
    try {
      // This changes the caller's document before writing, so any placeholder text stays in it
      // afterwards.
      parseNodeForEmptyText(doc);
      Transformer t = kTransFactory.newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, kStandardModelEncoding);
      t.setOutputProperty(OutputKeys.METHOD, "xml");
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      t.setOutputProperty(OutputKeys.VERSION, "1.0");
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      // Sets a two-space indent for transformers that recognise this Apache-specific key.
      t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      stTimer = System.currentTimeMillis();
      // A String passed to StreamResult is taken as a system ID, so outputName names the file
      // written.
      t.transform(new DOMSource(doc), new StreamResult(outputName));
      if(stTiming) {
        stTimer = System.currentTimeMillis() - stTimer; 
        System.out.printf("%s ms serialize of %s%n", stTimer, outputName);
      }
    } catch (TransformerException e) {
      // Checked transform failures are rethrown unchecked, with the original exception as the
      // cause.
      throw new RuntimeException(e);
    }
  }
  
  //if the norvora infra returns some empty text content instead of 
  //the message text, the serializer here may break. This here is to
  //ensure that if the data is missing , the serializer does not 
  //crash while writing the data
  public static void parseNodeForEmptyText (Node checkNode) {
    try {
      if (checkNode instanceof Text) {
        Text checkText = (Text) checkNode;
        if (checkText.getData() == null) {
          System.out.println("Found an empty text node");
          //lets see if we can get a hold of a Message Id associated with this node
          try {
            //so back up two levels to get to the LOCALIZABLE_COLLECTION
            Node messageNode = checkNode.getParentNode().getParentNode();
            //the first child node of the LOCALIZABLE_COLLECTION node is MESSAGE_CONSTANT
            Node messageConstNode = messageNode.getFirstChild();
            //the first child node of MESSAGE_CONSTANT node is a Text node that 
            //has norvora message Id 
            Node messageConstTextNode = messageConstNode.getFirstChild();
            //print out this message
            if (messageConstTextNode instanceof Text) {
              if (((Text) messageConstTextNode).getData() != null) {
                System.out.println("Empty message node is - " + ((Text) messageConstTextNode).getData());
              }
            }
          } catch (Exception e) {
            System.out.println("INFO - Unable to get a Message Id associated with this node");
          }
          // The placeholder is stored as character data, so its angle brackets are escaped as &lt;
          // and &gt; on output.
          checkText.setData("<Missing text - content is unavailable>");
        }
      }
      // Recurses depth-first over every child, so the whole subtree below the starting node is
      // checked; the outer catch turns any failure into a RuntimeException.
      NodeList nodeList = checkNode.getChildNodes();
      for (int i  = 0 ; i < nodeList.getLength(); i++) {
        parseNodeForEmptyText(nodeList.item(i));
      }
    } catch (Exception e) {
      throw new RuntimeException (e);
    }
  }

  /**
   * Unlike the DOM overload, this one skips the empty-text pass and goes straight to the
   * transform.
   */
  public static void serializeDoc(org.jdom.Document doc, String outputName) {
    try {
      Transformer t = kTransFactory.newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, kStandardModelEncoding);
      t.setOutputProperty(OutputKeys.METHOD, "xml");
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      t.setOutputProperty(OutputKeys.VERSION, "1.0");
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      stTimer = System.currentTimeMillis();
      t.transform(new JDOMSource(doc), new StreamResult(outputName));
      if(stTiming) {
        stTimer = System.currentTimeMillis() - stTimer; 
        System.out.printf("%s ms serialize of %s%n", stTimer, outputName);
      }
    } catch (TransformerException e) {
      throw new RuntimeException(e);
    }
  }
  
  public static Document newDocument() {
    try {
      DocumentBuilder docBuilder = kDocBuilder.newDocumentBuilder();
      // The new document has no root yet; XMLElement.appendDocumentElement can add one.
      return docBuilder.newDocument();
    } catch (ParserConfigurationException e) {
      throw new RuntimeException(e);
    }   
  }
  
  public static Document simpleParse(File xmlFile) {
    try {
      DocumentBuilder docBuilder = kDocBuilder.newDocumentBuilder();
      // Any parse or I/O failure is rethrown as a RuntimeException.
      return docBuilder.parse(xmlFile);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }    
  }
  
  public static Document simpleParse(InputStream is) {
    try {
      DocumentBuilder docBuilder = kDocBuilder.newDocumentBuilder();
      return docBuilder.parse(is);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }    
  }
  
  public static Document internParse(File xmlFile) {
    DocumentBuilder docBuilder = null;
    try {
      docBuilder = kDocBuilder.newDocumentBuilder();
    } catch (ParserConfigurationException e1) {
      throw new RuntimeException(e1);
    }
    // The SAX handler fills this empty DOM itself, so every element and attribute goes through
    // XMLElement and its string interning.
    final Document doc = docBuilder.newDocument();
    DefaultHandler dh = new DefaultHandler() {
      
      // The stack mirrors the path of open elements; its top is the parent of the next element to
      // start.
      private final Stack<XMLElement> elemStack = new Stack<XMLElement>();
      private boolean isDocumentationElement;
      private StringBuilder documentation;
      
      @Override
      public void startElement (String uri, String localName,
          String name, Attributes attributes) throws SAXException {
        XMLElement elem = null;
        if(elemStack.isEmpty()) {
          // With an empty stack, the element is the first one in the file and becomes the document
          // root.
          elem = XMLElement.appendDocumentElement(doc, name);
        } else {
          elem = elemStack.peek().appendNewChild(name);
        }
        elemStack.push(elem);
        
        // The flag is reset at every start tag, so it reflects only the most recently opened
        // element, and text is gathered only while that element's name ends in ".DOCUMENTATION".
        isDocumentationElement = name.endsWith(".DOCUMENTATION");
        if (isDocumentationElement) documentation = new StringBuilder();
        
        for(int i=0; i<attributes.getLength(); i++) {
          // Qualified names are used; the SAX factory is not made namespace-aware, so qName holds
          // the name as written in the file.
          String attrName = attributes.getQName(i);
          String attrValue = attributes.getValue(i);
          elem.setAttribute(attrName, attrValue);
        }
      }
      @Override
      public void endElement ( String uri,  String localName,  String name)
      throws SAXException {
        XMLElement elem = elemStack.pop();
        if (isDocumentationElement) {
          // The gathered text becomes a single CDATA child when the element closes, and clearing
          // the flag stops later text from being gathered.
          elem.createTextChildOf(documentation.toString());
          isDocumentationElement = false;
        }
      }
      
      @Override
      public void characters(char[] ch, int start,
          int length) throws SAXException {
        if (isDocumentationElement) {
          // SAX may deliver one run of text in several calls, so the pieces are appended; text in
          // all other elements is dropped, so the rebuilt tree has no text nodes outside
          // documentation elements.
          documentation.append(ch, start, length);
        }
      }
      
    };
    try {
      // The measured time covers SAX factory setup as well as the parse.
      long t0 = System.currentTimeMillis();
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      try {
        parserFactory.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
      } catch (Exception e) {
        // the parser does not support these features; use it as it is
      }
      // The parse runs on its own SAXParserFactory, so kDocBuilder is used here only to create the
      // empty target document.
      parserFactory.newSAXParser().parse(xmlFile, dh);
      if(stTiming) {
        t0 = System.currentTimeMillis() - t0; 
        System.out.printf("%s ms intern parse of %s%n", t0, xmlFile);        
      }
      return doc;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}

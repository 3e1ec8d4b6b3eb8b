/*
 * Wraps a DOM Element in a smaller API for building, reading and comparing trees. New nodes are
 * created through the element's owner document. Tag names, attribute names and attribute values
 * pass through a shared static map, so equal strings are stored as one instance. Child iteration
 * walks sibling links lazily and yields only element nodes. Equality compares tag names,
 * attributes and element children recursively, and compares elements whose tag ends in
 * ".DOCUMENTATION" by their text alone.
 */
package norvora.util.tools.codemining.xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLElement {
  
  /**
   * A plain static HashMap shared by all callers; it grows with each distinct string and is never
   * cleared.
   */
  private static Map<String, String> stMapIntern = new HashMap<String, String>();
  private final Element domNode;
  
  public XMLElement(Element elem) { domNode = elem; }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append('<');
    s.append(getTagName());
    NamedNodeMap nn = domNode.getAttributes();
    for (int i = 0; i < nn.getLength(); i++) {
      s.append(' ');
      s.append(nn.item(i).getNodeName());
      s.append('=');
      s.append('"');
      s.append(nn.item(i).getNodeValue());
      s.append('"');
    }
    s.append('>');
    return s.toString();
  }
  
  public static XMLElement createElement(Document doc, String tagName) {
    return new XMLElement(doc.createElement(intern(tagName)));
  }
  
  private static String intern (String s) {
    // Returns the first instance stored for an equal string, so every later equal string is
    // replaced by that one.
    String interned = stMapIntern.get(s);
    if (interned == null) {
      stMapIntern.put(s, s);
      return s;
    }
    return interned;
  }

  public static XMLElement getDocumentElement(Document doc) {
    return new XMLElement(doc.getDocumentElement());
  }
  
  public static XMLElement appendDocumentElement(Document doc, String tagName) {
    Element elem = doc.createElement(intern(tagName));
    // A document can hold only one document element, so calling this when a root already exists
    // makes DOM throw a HIERARCHY_REQUEST_ERR DOMException.
    doc.appendChild(elem);
    return new XMLElement(elem);
  }
  
  public Document getOwnerDocument() {
    return domNode.getOwnerDocument();
  }
  
  public XMLElement appendNewChild(String tagName) {
    Element elem = getOwnerDocument().createElement(intern(tagName));
    domNode.appendChild(elem);
    return new XMLElement(elem);
  }
  
  public XMLElement removeChild(XMLElement child) {
    // DOM throws a NOT_FOUND_ERR DOMException if the child is not a direct child of this element.
    domNode.removeChild(child.domNode);
    return child;
  }

  public XMLElement getParent() {
    Node parent = domNode.getParentNode();
    // Returns null at the root, whose parent is the Document node, and for a detached element.
    if (parent != null && parent instanceof Element) {
      return new XMLElement((Element)parent);
    }
    return null;
  }
  
  public boolean isSameDocument(XMLElement other) {
    return domNode.getOwnerDocument().equals(other.getOwnerDocument());
  }
  
  public void appendNewComment(String comment) {
    Comment c = getOwnerDocument().createComment(comment);
    domNode.appendChild(c);
  }
  
  public void appendChild(XMLElement child) {
    domNode.appendChild(child.domNode);
  }
  
  public void appendChildren(Collection<XMLElement> children) {
    for (XMLElement child : children) appendChild(child);
  }
  
  public void createTextChildOf(String text) {
    // The text is added as a CDATA section, so markup characters are written verbatim instead of
    // being escaped.
    domNode.appendChild(getOwnerDocument().createCDATASection(text));
  }
  
  private void setOneAttribute(String name, String value) {
    domNode.setAttribute(intern(name), intern(value));
  }
  
  public void setAttribute(String ... nvpairs) {
    // Reads the arguments as name/value pairs, e.g. ("id","3","kind","x"); with an odd count, the
    // complete pairs are set and then ArrayIndexOutOfBoundsException is thrown.
    for(int i=0;i<nvpairs.length;i+=2) {
      setOneAttribute(nvpairs[i], nvpairs[i+1]);
    }
  }
  
  public String getAttribute(String name) {
    // Returns null when the attribute is absent, unlike Element.getAttribute, which returns "".
    Node n = domNode.getAttributeNode(name);
    return n == null? null : n.getNodeValue();
  }
  
  public Iterable<String> getAttributeNames() {
    return new Iterable<String>() {
      @Override
      public Iterator<String> iterator() {
        return new Iterator<String>() {
          // The NamedNodeMap is live, so adding or removing attributes during iteration shifts the
          // index.
          private final NamedNodeMap nn = getDomNode().getAttributes();
          private int i;

          @Override
          public boolean hasNext() { return i<nn.getLength(); }

          @Override
          public String next() { return nn.item(i++).getNodeName(); }

          @Override
          public void remove() { throw new UnsupportedOperationException(); }
        };
      }
    };
  }
  
  public Iterable<XMLElement> children() {
    // A null tag name matches every element child.
    return children(null);
  }
  
  public Iterable<XMLElement> children(String tagName) {
    return new Iterable<XMLElement>() {
      @Override
      public Iterator<XMLElement> iterator() {
        return new Iterator<XMLElement>() {
          private Node cursor = getDomNode().getFirstChild();
          { skipNonMatchingElements(); }
          private void skipNonMatchingElements() {
            while(cursor != null) {
              if(cursor.getNodeType()==Node.ELEMENT_NODE && 
                  (tagName == null || tagName.equals(cursor.getNodeName()))) {
                return;
              }
              cursor = cursor.getNextSibling();
            }
          }
          
          @Override
          public boolean hasNext() { return cursor != null; }

          @Override
          public XMLElement next() {
            // Requires hasNext to be true; on a null cursor this throws NullPointerException
            // rather than NoSuchElementException.
            XMLElement result = new XMLElement((Element)cursor);
            cursor = cursor.getNextSibling();
            skipNonMatchingElements();
            return result;
          }

          @Override
          public void remove() { throw new UnsupportedOperationException(); }
          
        };
      }
    };
  }
  
  public boolean isTagName(String tagName) {
    return getTagName().equals(tagName);
  }

  public String getTagName() {
    return domNode.getNodeName(); 
  }
  
  public String getTextContent() {
    return domNode.getTextContent();
  }
  
  @Override public boolean equals(Object obj) {
    if (!(obj instanceof XMLElement)) return false;
    return equalsElement(this, (XMLElement)obj);
  }
  
  /**
   * Equal elements have the same tag name, so they hash alike.
   */
  @Override
  public int hashCode() {
    return getTagName().hashCode();
  }
  
  private boolean equalsElement(XMLElement e1, XMLElement e2) {
    if(!e1.domNode.getNodeName().equals(e2.domNode.getNodeName())) {
      return false;
    }
    // Documentation elements are compared only by their text content, so their attributes and
    // children are ignored.
    if(e1.getTagName().endsWith(".DOCUMENTATION")) {
      return equalsText(e1, e2);
    }
    NamedNodeMap n1 = e1.domNode.getAttributes();
    NamedNodeMap n2 = e2.domNode.getAttributes();
    if (n1.getLength() != n2.getLength()) return false;
    for(int i=0; i<n1.getLength(); i++) {
      Node node1 =  n1.item(i);
      // Attributes are looked up by name, so their order does not matter; with equal counts,
      // finding every attribute of e1 with the same value means the two sets match.
      Node node2 =  n2.getNamedItem(node1.getNodeName());
      if (node2 == null || !node1.getNodeValue().equals(node2.getNodeValue())) return false;
    }

    // Only element children are compared, in order; text under other elements is skipped, so
    // <a>x</a> equals <a>y</a>.
    Iterator<XMLElement> i1 = e1.children().iterator();
    Iterator<XMLElement> i2 = e2.children().iterator();
    while(i1.hasNext() && i2.hasNext()) {
      if(!equalsElement(i1.next(), i2.next())) return false;
    }
    // Both iterators exhausted means the same number of children; anything left on either side
    // means the elements are unequal.
    if (!i1.hasNext() && !i2.hasNext()) return true;
    
    return false;
  }
  
  private boolean equalsText(XMLElement e1, XMLElement e2) {
    String s1 = e1.getTextContent();
    String s2 = e2.getTextContent();
    if (s1 == null && s2 == null) return true;
    return s1 != null && s1.equals(s2);
  }
  
  public Element getDomNode() {
    return domNode;
  }
}

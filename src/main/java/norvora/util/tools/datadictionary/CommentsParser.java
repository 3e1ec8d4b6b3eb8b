package norvora.util.tools.datadictionary;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.HtmlParser;
import org.apache.tika.sax.BodyContentHandler;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;

public class CommentsParser {
  
  /**
   * Arguments are the build directory, then the model XML and output file names, both relative to
   * it. Any failure only prints its message; nothing is written if it happens before the final
   * write.
   */
  public static void main(String[] args) {
    try{
  
      // Check that the build directory was specifed
      String buildDir = args[0];
      if (buildDir == null)
        throw new Exception("Build directory was not specified.");
      
      // Check that the model xml file was specifed
      String modelXMLFile = args[1];
      if (modelXMLFile == null)
        throw new Exception("Model xml file was not specified.");
      
      // Check that output xml file was specified
      String outputXMLFile = args[2];
      if (outputXMLFile == null)
        throw new Exception("Output xml file was not specified.");
      
      File xmlFile = new File(buildDir, modelXMLFile);
      
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbFactory.newDocumentBuilder();
      Document xmlDoc = db.parse(xmlFile);

      NodeList classList = xmlDoc.getElementsByTagName("CLASS");
      for (int i = 0; i < classList.getLength(); i++) {

        Node nextClass = classList.item(i);

        NamedNodeMap attributes = nextClass.getAttributes();

        // Only the documentation of entity classes is processed
        Node stereotype = attributes.getNamedItem("STEREOTYPE");
        // Every CLASS element must carry a STEREOTYPE attribute; a missing one throws and ends the
        // whole run through the outer catch.
        if (stereotype.getNodeValue().equals("entity")) {
          
          NodeList children = nextClass.getChildNodes();
          for (int j=0; j<children.getLength(); j++) {
            Node nextChild = children.item(j);
            
            // If Node is a class documentation comment
            if(nextChild.getNodeName().equals("CLASS.DOCUMENTATION")) {
              NodeList textNodes = nextChild.getChildNodes();
              for (int k=0; k<textNodes.getLength(); k++) {
                // CLASS.DOCUMENTATION must hold only text nodes: an element child has a null node
                // value, and the length check below throws on it.
                Node textNode = textNodes.item(k);
                
                // Get the text content from the node
                String documentation = textNode.getNodeValue();
                String newText = null;
                
                // Check whether the comment is only one character long
                if(documentation.length() == 1) {
                 newText = "u"; 
                }
                else {
                  // The comment is not one character long, so parse it for format tags
                  newText = parseClassDocumentation(documentation);
                }
                
                // Set the new comment in the xml file
                textNode.setNodeValue(newText);

              }
            }
          }
        }
      }

      // Output the xml to a file
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");

      StreamResult result = new StreamResult(new StringWriter());
      DOMSource source = new DOMSource(xmlDoc);
      transformer.transform(source, result);

      String xmlString = result.getWriter().toString();
      
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(buildDir, outputXMLFile)), "UTF-8"));
      out.write(xmlString);
      out.flush();
      out.close();      
    }
    catch(Exception e) {
      System.out.println(e.getMessage());
    }
  }

  
  public static String parseClassDocumentation(String contents) {
    
    try {
      // Replace description data
      contents = replaceUFada(contents);
      contents = replaceLogicalName(contents);
      contents = replaceDefinition(contents);
      contents = removeDescription(contents);
      contents = replaceExamples(contents);
      contents = replaceTechnotes(contents);
      contents = replaceDeprecations(contents);
      contents = replaceClassNames(contents);
      contents = removeExcludeTags(contents);
      
      return contents;
    }
    catch(Exception e) {
      System.out.println("An error occurred parsing documentation [" + contents + "].");
      // Return the documentation as far as it was processed
      return contents;
    }
    
  }
  
  /**
   * Same pipeline as parseClassDocumentation; only the link step differs, pointing links into the
   * entities subfolder.
   */
  public static String parseClassDocumentationForIndex(String contents) {
    
    try {
      // Replace description data
      contents = replaceUFada(contents);
      contents = replaceLogicalName(contents);
      contents = replaceDefinition(contents);
      contents = removeDescription(contents);
      contents = replaceExamples(contents);
      contents = replaceTechnotes(contents);
      contents = replaceDeprecations(contents);
      contents = replaceClassNamesForIndex(contents);
      contents = removeExcludeTags(contents);
      
      return contents;
    }
    catch(Exception e) {
      System.out.println("An error occurred parsing documentation [" + contents + "].");
      // Return the documentation as far as it was processed
      return contents;
    }
    
  }

  public static String replaceUFada(String contents) {
    
    StringBuffer sb = new StringBuffer(contents);
    // 65533 is U+FFFD, the Unicode replacement character. It and the literal six-character text
    // backslash-u00fa are both turned into &uacute;. The loop ends because the entity contains
    // neither.
    int uFadaAscii = 65533;
    String uFada = String.valueOf((char) uFadaAscii);
    
    int startIndex;
    int endIndex;
    int index;
    
    String s;
    while (true) {

      // Reload string in case buffer has been modified
      s = sb.toString();
      
      /**
       * Check for the replacement character or an escaped u with acute accent
       * */
      startIndex = s.indexOf(uFada);
      index = s.indexOf("\\u00fa");
      
      if (startIndex >= 0) {
        endIndex = startIndex + 1;
        sb.replace(startIndex, endIndex, "&uacute;");
      }
      else if(index >= 0) {
        endIndex = index + 6;
        sb.replace(index, endIndex, "&uacute;");
      }
      else {
        break;
      }

    }
    
    return sb.toString();
    
  }
  
  public static String replaceLogicalName(String contents) {

    StringBuffer sb = new StringBuffer(contents);
    int startIndex;
    int endIndex;
    int endNameIndex;

    startIndex = contents.indexOf("@norvora.logicalname");
    if (startIndex >= 0) {

      // The tag is 20 characters, and +21 also drops the space after it. For "@norvora.logicalname
      // Person @..." the colon goes in at 27 and <b> at 21. Then </b> goes in at 27 + 4 (the three
      // characters of <b> plus the colon), giving "<b>Person:</b> @..." once the tag is removed.
      endIndex = startIndex + "@norvora.logicalname".length() + 1;
      endNameIndex = contents.indexOf("@", endIndex) - 1;

      if (endNameIndex >= 0) {
        sb.replace(endNameIndex, endNameIndex, ":");
        sb.insert(endIndex, "<b>");
        sb.insert(endNameIndex + 4, "</b>");
      } else {
        // No tag follows: the name runs to the end of the text.
        sb.append(":");
        sb.insert(endIndex, "<b>");
        sb.append("</b>");
      }

      // The tag is removed last so the indices used above stay valid.
      sb.replace(startIndex, endIndex, "");

    }

    return sb.toString();
  }

  public static String replaceDefinition(String contents) {

    StringBuffer sb = new StringBuffer(contents);
    int startIndex;
    int endIndex;
    int endDefinitionIndex;

    startIndex = contents.indexOf("@norvora.definition");
    if (startIndex >= 0) {

      // The tag is 19 characters, plus the following character. The definition ends before the
      // character preceding the first description, example or technotes tag found anywhere in the
      // text.
      endIndex = startIndex + "@norvora.definition".length() + 1;

      int descriptionIndex = contents.indexOf("@norvora.description");
      if (descriptionIndex >= 0) {
        endDefinitionIndex = descriptionIndex - 1;
      } else {

        int exampleIndex = contents.indexOf("@norvora.example");
        if (exampleIndex >= 0) {
          endDefinitionIndex = exampleIndex - 1;
        } else {

          int techNotesIndex = contents.indexOf("@norvora.technotes");
          if (techNotesIndex >= 0) {
            endDefinitionIndex = techNotesIndex - 1;
          } else {
            endDefinitionIndex = contents.length() - 1;
          }

        }

      }

      // </i> goes in before the start tag is replaced; it lies later in the text, so replacing the
      // start cannot shift it.
      sb.insert(endDefinitionIndex, "</i>");
      sb.replace(startIndex, endIndex, "<i>");

    }

    return sb.toString();
  }

  public static String removeDescription(String contents) {

    StringBuffer sb = new StringBuffer(contents);
    int startIndex;
    int endIndex;

    String s;
    while (true) {

      // Reload string in case buffer has been modified
      s = sb.toString();

      startIndex = s.indexOf("@norvora.description");
      if (startIndex >= 0) {
        // The tag is 20 characters, plus one following character. Each tag loop here and below
        // repeats until no tag is left, which ends because the replacement never contains the tag.
        endIndex = startIndex + "@norvora.description".length() + 1;
        sb.replace(startIndex, endIndex, "");
      } else {
        break;
      }

    }

    return sb.toString();
  }

  public static String replaceExamples(String contents) {

    StringBuffer sb = new StringBuffer(contents);
    int startIndex;
    int endIndex;

    String s;
    while (true) {

      // Reload string in case buffer has been modified
      s = sb.toString();

      startIndex = s.indexOf("@norvora.example");
      if (startIndex >= 0) {
        // The tag is 16 characters, plus one following character.
        endIndex = startIndex + "@norvora.example".length() + 1;
        sb.replace(startIndex, endIndex, "<p><b>Example</b></p>");
      } else {
        break;
      }

    }

    return sb.toString();
  }

  public static String replaceTechnotes(String contents) {

    StringBuffer sb = new StringBuffer(contents);
    int startIndex;
    int endIndex;

    String s;
    while (true) {

      // Reload string in case buffer has been modified
      s = sb.toString();

      startIndex = s.indexOf("@norvora.technotes");
      if (startIndex >= 0) {
        // The tag is 18 characters, plus one following character.
        endIndex = startIndex + "@norvora.technotes".length() + 1;
        sb.replace(startIndex, endIndex, "<p><b>Technical Notes</b></p>");
      } else {
        break;
      }

    }

    return sb.toString();
  }

  public static String replaceDeprecations(String contents) {

    StringBuffer sb = new StringBuffer(contents);
    int startIndex;
    int endIndex;

    String s;
    while (true) {

      // Reload string in case buffer has been modified
      s = sb.toString();

      startIndex = s.indexOf("@deprecated");
      if (startIndex >= 0) {
        // The tag is 11 characters, plus one following character.
        endIndex = startIndex + 12;
        sb.replace(startIndex, endIndex, "<b>Deprecated</b>");
      } else {
        break;
      }

    }

    return sb.toString();
  }

  public static String replaceClassNames(String contents) {

    StringBuffer sb = new StringBuffer(contents);
    int startIndex;
    int endIndex;
    int firstSpace;
    int nameIndex;

    String s;
    // A brace that is no full link is left as it is, and the search goes on after it.
    int fromIndex = 0;
    while (true) {

      // Reload string in case buffer has been modified
      s = sb.toString();

      startIndex = s.indexOf("{", fromIndex);
      if (startIndex >= 0) {
        // For "See {@link a.b.Person the person}." the link text runs from after the second space
        // to the brace: "the person". The entity is the part between the last dot and that space,
        // giving <a href=Person.html>the person</a>.
        firstSpace = s.indexOf(" ", startIndex);
        nameIndex = s.indexOf(" ", firstSpace + 1) + 1;
        endIndex = s.indexOf("}", nameIndex);
        if (nameIndex <= startIndex || s.indexOf("}", startIndex) < nameIndex) {
          fromIndex = startIndex + 1;
          continue;
        }
        String linkname = s.substring(nameIndex, endIndex);

        int entityIndex = s.lastIndexOf(".", nameIndex) + 1;

        String entityName = s.substring(entityIndex, nameIndex - 1);

        sb.replace(startIndex, endIndex + 1, "<a href=" + entityName + ".html>" + linkname + "</a>");
      } else {
        break;
      }

    }

    return sb.toString();
  }
 
  public static String replaceClassNamesForIndex(String contents) {

    StringBuffer sb = new StringBuffer(contents);
    int startIndex;
    int endIndex;
    int firstSpace;
    int nameIndex;

    String s;
    int fromIndex = 0;
    while (true) {

      // Reload string in case buffer has been modified
      s = sb.toString();

      startIndex = s.indexOf("{", fromIndex);
      if (startIndex >= 0) {
        firstSpace = s.indexOf(" ", startIndex);
        nameIndex = s.indexOf(" ", firstSpace + 1) + 1;
        endIndex = s.indexOf("}", nameIndex);
        if (nameIndex <= startIndex || s.indexOf("}", startIndex) < nameIndex) {
          fromIndex = startIndex + 1;
          continue;
        }
        String linkname = s.substring(nameIndex, endIndex);

        int entityIndex = s.lastIndexOf(".", nameIndex) + 1;

        String entityName = s.substring(entityIndex, nameIndex - 1);

        sb.replace(startIndex, endIndex + 1, "<a href=.\\entities\\" + entityName + ".html>" + linkname + "</a>");
      } else {
        break;
      }

    }

    return sb.toString();
  }
  
  public static String removeExcludeTags(String contents) {
    return contents.replace("@norvora.exclude", "");
  }
  
  public static String parseHTMLToPlainText(String contents) {
    
    // getBytes uses the platform default charset.
    InputStream is = new ByteArrayInputStream(contents.getBytes());
    Metadata metadata = new Metadata();
    Parser parser = new HtmlParser();
    // -1 lifts the handler's write limit, so long documentation is not cut off. On a parse error,
    // the text gathered so far is returned.
    ContentHandler contenthandler = new BodyContentHandler(-1);
    ParseContext context = new ParseContext();
    
    try {
      parser.parse(is, contenthandler, metadata, context);
    }
    catch(Exception e) {
      System.out.println("An error occurred parsing documentation [" + contents + "].");
    }
    
    return contenthandler.toString();
  }

}

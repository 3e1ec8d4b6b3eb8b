package norvora.util.tools.datadictionary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class will read in a folder of xml based messages files and combine them
 * all into one large messages file.
 */
public class CombineMessages extends Task {

  /** The output file where the messages are placed */
  private String outFile = null;

  /** The start directory of the search */
  private String startDir = null;

  /** Message file extension */
  private static String extension = ".xml";

  /** Main method. */
  public static void main(String[] args) {

    String dir = args[0];
    String file = args[1];

    CombineMessages combineMessages = new CombineMessages();
    combineMessages.setStartDir(dir);
    combineMessages.setOutFile(file);
    combineMessages.execute();

  }

  /** The main execute method. We will generate our new messages file */
  @Override
  public void execute() throws BuildException {
    validateParams();

    List<File> files = getAllFiles(new File(startDir));
    createMessageFile(new File(outFile), files);
  }

  /**
   * Get the list of all message files in the supplied path
   * 
   * @param startDir The directory to start the search
   */
  private List<File> getAllFiles(File startDir) {

    List<File> files = new ArrayList<File>();

    // startDir must be an existing directory; otherwise listFiles returns null and the loop fails.
    File[] dirFiles = startDir.listFiles();
    for (int i = 0; i < dirFiles.length; i++) {

      if (dirFiles[i].isDirectory()) {
        files.addAll(getAllFiles(dirFiles[i]));

      } else {

        // Both .xml and .iml files count as message files. An earlier output with a .xml name
        // lying under startDir is collected like any other message file.
        if (dirFiles[i].getName().endsWith(extension)
            || dirFiles[i].getName().endsWith(".iml")) {

          files.add(dirFiles[i]);
        }

      }

    }

    return files;
  }

  /**
   * Read all of the files and combine them into one
   * 
   * @param outputFile The output file to generate
   * @param files List of files to combine
   */
  private void createMessageFile(File outputFile, List<File> files) {

    // Output shape: a root element holding one copied root element per message file, in the order
    // found.
    Document doc;
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      doc = builder.newDocument();
      Element root = doc.createElement("root");

      doc.appendChild(root);

      Iterator<File> iter = files.iterator();
      // Each file's whole root element is copied, not just its children as in the codetable merge.
      while (iter.hasNext()) {
        File messageFile = iter.next();

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbFactory.newDocumentBuilder();
        Document messageDoc = db.parse(messageFile);
        Element messageRootElement = messageDoc.getDocumentElement();

        // The tag is the file name, not its path, so same-named files in different subdirectories
        // get the same name value. It is set before importNode so the copy carries it.
        messageRootElement.setAttribute("name", messageFile.getName());

        Node node_copy = doc.importNode(messageRootElement, true);
        doc.getDocumentElement().appendChild(node_copy);
      }

      Source source = new DOMSource(doc);

      Result result = new StreamResult(outputFile);

      Transformer xformer = TransformerFactory.newInstance().newTransformer();
      xformer.setOutputProperty(OutputKeys.METHOD, "xml");
      xformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      xformer.setOutputProperty(OutputKeys.VERSION, "1.0");
      xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      xformer.setOutputProperty(OutputKeys.INDENT, "yes");
      xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      xformer.transform(source, result);

    } catch (TransformerConfigurationException e) {
      // Every failure is rethrown as BuildException, so a failing file stops the build before the
      // output is written.
      throw new BuildException(e);
    } catch (TransformerException e) {
      throw new BuildException(e);
    } catch (ParserConfigurationException e) {
      throw new BuildException(e);
    } catch (SAXException e) {
      throw new BuildException(e);
    } catch (IOException e) {
      throw new BuildException(e);
    }

  }

  /** Validate the parameters passed into the class */
  private void validateParams() {

    if (outFile == null || startDir == null) {
      throw new BuildException("All properties are required");
    }

  }

  /** Getters and setters */
  public String getOutFile() {
    return outFile;
  }

  public void setOutFile(String outFile) {
    this.outFile = outFile;
  }

  public String getStartDir() {
    return startDir;
  }

  public void setStartDir(String startDir) {
    this.startDir = startDir;
  }

}

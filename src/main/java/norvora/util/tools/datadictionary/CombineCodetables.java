package norvora.util.tools.datadictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generates Ant task used to merge codetable content from multiple files into
 * a specified file
 */
public class CombineCodetables extends Task {

  /** File in which to write merged content */
  private String outFile = null;

  /** Directory containing codetable extension files */
  private String startDir = null;

  /** Codetable file extension */
  private static String ctxExtension = ".ctx";

  /** Internal codetable file extension */
  private static String itxExtension = ".itx";

  /**
   * Main Method.
   */
  public static void main(String[] args) {

    String dir = args[0];
    String file = args[1];

    CombineCodetables combineCodetables = new CombineCodetables();
    combineCodetables.setStartDir(dir);
    combineCodetables.setOutFile(file);
    combineCodetables.execute();

  }

  /**
   * Combines the codetable files found under the start directory into the
   * output file.
   * 
   * @throws BuildException If an error occurs
   */
  @Override
  public void execute() throws BuildException {
    validateParams();

    // startDir must name an existing directory; otherwise listFiles returns null and getAllFiles
    // fails on it. Files are merged in the order listFiles returns them, which is not sorted.
    List<File> files = getAllFiles(new File(startDir));
    createCodetableFile(new File(outFile), files);
  }

  /**
   * Returns a list of codetable extension files found in the specified
   * directory (including sub-directories)
   * 
   * @param startDir Directory to search for codetable extension files
   * @return List containing codetable extension files
   */
  private List<File> getAllFiles(File startDir) {

    List<File> files = new ArrayList<File>();

    File[] dirFiles = startDir.listFiles();
    for (int i = 0; i < dirFiles.length; i++) {

      if (dirFiles[i].isDirectory()) {
        files.addAll(getAllFiles(dirFiles[i]));

      } else {

        // Both .ctx and .itx codetable files are merged; every other file is ignored.
        if (dirFiles[i].getName().endsWith(ctxExtension)
            || dirFiles[i].getName().endsWith(itxExtension)) {

          files.add(dirFiles[i]);
        }

      }

    }

    return files;
  }

  /**
   * Creates a combined codetable file and writes it to the specified output
   * file
   * 
   * @param outputFile File in which to write extension content
   * @param files Collection of codetable extension files from which to read the
   * content
   */
  private void createCodetableFile(File outputFile, List<File> files) {

    // Output shape: a single root element holding every codetable element from all files.
    Document doc = DomUtils.createNewDocument();
    Element root = doc.createElement("root");

    doc.appendChild(root);

    // iterate through each file to add the code data to the new structure
    Iterator<File> iter = files.iterator();
    while (iter.hasNext()) {
      File codetableFile = iter.next();

      // Each file must be well-formed XML with a root element.
      Document codetableDoc = DomUtils.parseXml(codetableFile);

      Element codetableRootElement = codetableDoc.getDocumentElement();

      // get all child codetable elements in the root element
      List<Element> codetableList = DomUtils.getChildrenByName(
          codetableRootElement, "codetable");

      // Only direct codetable children of each file's root are copied; any other content under
      // that root is dropped.
      for (Element codetableElement : codetableList) {

        // add the 'package' information to the code table element
        codetableElement.setAttribute("package",
            codetableRootElement.getAttribute("package"));

        // The package attribute was set on the parsed source element before importNode, so the
        // deep copy carries it. A root without a package attribute gives package="".
        Node node_copy = doc.importNode(codetableElement, true);
        doc.getDocumentElement().appendChild(node_copy);
      }

    }

    DomUtils.writeDocumentToFile(doc, outputFile);
  }

  /**
   * Validates plugin parameters required by this task (in this case, all
   * parameters are required)
   */
  private void validateParams() {

    if (outFile == null || startDir == null) {
      throw new BuildException("All properties are required");
    }

  }

  /**
   * Sets the directory to search for codetable files.
   */
  public void setStartDir(String startDir) {
    this.startDir = startDir;
  }

  /**
   * Sets the file in which to write the merged content.
   */
  public void setOutFile(String outFile) {
    this.outFile = outFile;
  }

}

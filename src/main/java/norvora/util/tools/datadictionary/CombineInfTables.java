package norvora.util.tools.datadictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Ant task that combines the tables files and their documentation files into
 * single output files.
 */
public class CombineInfTables extends Task {

  /** Base directory containing the components directory */
  private String baseDir = null;

  /** Directory containing the sde script tables files */
  private String sdejscriptsDir = null;

  /** Directory in which to write the output files */
  private String outputDir = null;

  /**
   * Main Method.
   */
  public static void main(String[] args) {

    CombineInfTables combineInfTables = new CombineInfTables();

    combineInfTables.setBaseDir(args[0]);
    combineInfTables.setSdejscriptsDir(args[1]);
    combineInfTables.setOutputDir(args[2]);

    combineInfTables.execute();

  }

  /**
   * Validates the parameters and combines the tables files.
   * 
   * @throws BuildException If an error occurs
   */
  @Override
  public void execute() throws BuildException {
    validateParams();

    processInfTables();
  }

  /**
   * Collects the entities of all tables files and their documentation and
   * writes them to the output directory.
   */
  private void processInfTables() {

    // Create the output tables document
    Document outputTablesDocument = DomUtils.createNewDocument();
    // The tables output nests entities under root/entities, while the doc output below uses
    // entities as its own root, so the two files differ in shape.
    Element rootElement = outputTablesDocument.createElement("root");
    outputTablesDocument.appendChild(rootElement);
    Element entitiesElement = outputTablesDocument.createElement("entities");
    rootElement.appendChild(entitiesElement);

    // Create the output table docs document
    Document outputDocDocument = DomUtils.createNewDocument();
    Element outputDocEntitiesElement = outputDocDocument.createElement("entities");
    outputDocDocument.appendChild(outputDocEntitiesElement);

    // Build of the list of component tables files
    List<File> tablesFileList = new ArrayList<File>();

    // Get the sde script tables files
    File scriptsDir = new File(sdejscriptsDir);
    // Only files directly in sdejscriptsDir are taken; its subdirectories are not searched. A
    // missing directory makes listFiles return null and this loop fail.
    for (File scriptsFile : scriptsDir.listFiles()) {
      if (!scriptsFile.isFile()) {
        continue;
      }
      if (!scriptsFile.getName().endsWith("_Tables.xml")) {
        continue;
      }
      tablesFileList.add(scriptsFile);
    }

    // Get the components tables files
    File componentsDir = new File(baseDir + File.separatorChar + "components");
    List<File> componentTablesFileList = getTablesFiles(componentsDir);
    // Script tables come before component tables, so their entities appear first in both outputs.
    tablesFileList.addAll(componentTablesFileList);

    for (File tablesFile : tablesFileList) {

      // Get the model name
      String tablesFileName = tablesFile.getName();
      // The model name is everything before the last underscore, e.g. Core_Tables.xml gives Core.
      // Every collected name ends in _Tables.xml, so the underscore is always present.
      String modelName = tablesFileName.substring(0,
          tablesFileName.lastIndexOf("_"));

      // Parse the tables file
      Document entryDocument = DomUtils.parseXml(tablesFile);
      Element documentElement = entryDocument.getDocumentElement();

      // Get the entities container element
      Element sourceEntitiesElement = DomUtils.getChildByName(documentElement,
          "entities");

      // Parse each entity element
      List<Element> sourceEntityList = DomUtils.getChildrenByName(
          sourceEntitiesElement, "entity");
      // The model attribute is set on the parsed source before importNode, so the copy keeps it.
      // Doc entities get no model attribute.
      for (Element sourceEntity : sourceEntityList) {
        // Set the model name
        sourceEntity.setAttribute("model", modelName);
        // Append the entity to output tables file root element
        entitiesElement.appendChild(outputTablesDocument.importNode(
            sourceEntity, true));
      }

      // Get the documentation file for the corresponding tables file
      String tablesFilePath = tablesFile.getAbsolutePath();
      // Swaps the .xml extension for Doc.xml, e.g. /c/Core_Tables.xml becomes
      // /c/Core_TablesDoc.xml. The last dot is always the one in .xml, because the name ends that
      // way.
      String docFilePath = tablesFilePath.substring(0,
          tablesFilePath.lastIndexOf("."))
          + "Doc.xml";
      // Check whether the doc file exists
      File docFile = new File(docFilePath);
      // A tables file without documentation still contributes its entities; only a warning is
      // logged.
      if (docFile.exists()) {

        // Parse the doc file
        Document sourceDocDocument = DomUtils.parseXml(docFile);

        // Parse each entity element
        Element sourceDocEntitiesElement = sourceDocDocument.getDocumentElement();
        // Doc files hold their entity elements directly under the document element.
        List<Element> sourceDocEntityList = DomUtils.getChildrenByName(
            sourceDocEntitiesElement, "entity");
        for (Element sourceEntity : sourceDocEntityList) {
          // Append the entity to output doc file root element
          outputDocEntitiesElement.appendChild(outputDocDocument.importNode(
              sourceEntity, true));
        }

      } else {
        log("Documentation missing for tables [" + tablesFilePath + "].",
            Project.MSG_WARN);
      }

    }

    // Write output file
    StringBuilder tablesFileName = new StringBuilder(getOutputDir()).append(
        File.separator);
    tablesFileName.append("inf_tables.xml");
    writeXMLFile(new File(tablesFileName.toString()), outputTablesDocument);
    // Write output doc file
    StringBuilder tablesDocFileName = new StringBuilder(getOutputDir()).append(
        File.separator);
    tablesDocFileName.append("inf_tables_doc.xml");
    writeXMLFile(new File(tablesDocFileName.toString()), outputDocDocument);
  }

  /**
   * Returns a list of files found in the specified directory (including
   * sub-directories) containing tables information
   * 
   * @param dir Directory to search for tables extension files
   * @return List of tables extension files
   */
  private List<File> getTablesFiles(final File dir) {

    final List<File> tablesFileList = new ArrayList<File>();
    // dir must exist, so a components directory is required under baseDir.
    final File[] dirFiles = dir.listFiles();

    for (int i = 0; i < dirFiles.length; i++) {

      if (dirFiles[i].isDirectory()) {
        tablesFileList.addAll(getTablesFiles(dirFiles[i]));
      } else {
        // The data/ddl match is made on the whole absolute path, so any path containing that
        // sequence qualifies, not only a folder named exactly data/ddl.
        if (dirFiles[i].getAbsolutePath().contains(
            "data" + File.separatorChar + "ddl")
            && dirFiles[i].getName().endsWith("_Tables.xml")) {
          tablesFileList.add(dirFiles[i]);
        }
      }
    }

    return tablesFileList;
  }

  /**
   * Write the converted data model to output file
   * 
   * @param outputFile Output XML file
   * @param document Transformed document
   * @throws BuildException If an error occurs
   */
  private void writeXMLFile(final File outputFile, final Document document)
      throws BuildException {

    // Every transformer failure is rethrown as BuildException, so the Ant build stops.
    try {
      final Source source = new DOMSource(document);
      final Result result = new StreamResult(outputFile);
      final Transformer xformer = TransformerFactory.newInstance().newTransformer();
      xformer.setOutputProperty(OutputKeys.METHOD, "xml");
      xformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      xformer.setOutputProperty(OutputKeys.VERSION, "1.0");
      xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      xformer.setOutputProperty(OutputKeys.INDENT, "yes");
      xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
          "2");
      xformer.transform(source, result);

    } catch (final TransformerConfigurationException e) {
      throw new BuildException(e);
    } catch (final TransformerFactoryConfigurationError e) {
      throw new BuildException(e);
    } catch (final TransformerException e) {
      throw new BuildException(e);
    }

  }

  /**
   * Validates plugin parameters
   * 
   * @throws BuildException If any plugin parameters are invalid
   */
  private void validateParams() {

    // An empty string counts as unset, the same as null.
    if (getBaseDir() == null || getBaseDir().equals("")) {
      throw new BuildException("The 'baseDir' attribute has not been set.");
    }

    if (getSdejscriptsDir() == null || getSdejscriptsDir().equals("")) {
      throw new BuildException("The 'sdejscriptsDir' attribute has not been set.");
    }
    
    if (getOutputDir() == null || getOutputDir().equals("")) {
      throw new BuildException("The 'outputDir' attribute has not been set.");
    }
  }

  public String getBaseDir() {
    return baseDir;
  }

  public void setBaseDir(String baseDir) {
    this.baseDir = baseDir;
  }

  public String getSdejscriptsDir() {
    return sdejscriptsDir;
  }

  public void setSdejscriptsDir(String sdejscriptsDir) {
    this.sdejscriptsDir = sdejscriptsDir;
  }

  public String getOutputDir() {
    return outputDir;
  }

  public void setOutputDir(String outputDir) {
    this.outputDir = outputDir;
  }

}

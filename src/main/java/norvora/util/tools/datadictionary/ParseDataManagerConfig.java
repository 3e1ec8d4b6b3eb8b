package norvora.util.tools.datadictionary;

import java.io.File;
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
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This ANT Task takes an Ant data manager configuration file as input
 * and creates the following XML files:
 * - tables.xml (or inf_tables.xml)
 * - tables_doc.xml (or inf_tables_doc.xml)
 * - constraints.xml
 * - indices.xml
 *
 * This class is deprecated.
 */
@Deprecated
public class ParseDataManagerConfig extends Task {

  /** The config file to be parsed */
  private String configFile = null;

  /** The base dir; entries with base "basedir" are relative to this location */
  private String baseDir = null;

  /** The sdejscripts dir; entries with base "sdejscripts" are relative to this location */
  private String sdejscriptsDir = null;

  /** The directory in which the output files are written */
  private String outputDir = null;

  /** The config file loaded as a file */
  private File datamanagerConfigFile = null;

  /** Include the processing for application tables */
  private boolean includeAppTables = false;

  /**
   * Basic main method that processes the config parameters.
   *
   * @param args Required command line arguments.
   */
  public static void main(String[] args) {

    ParseDataManagerConfig parseDataManagerConfig = new ParseDataManagerConfig();
    parseDataManagerConfig.setConfigFile(args[0]);
    parseDataManagerConfig.setBaseDir(args[1]);
    parseDataManagerConfig.setSdejscriptsDir(args[2]);
    parseDataManagerConfig.setOutputDir(args[3]);

    parseDataManagerConfig.execute();

  }

  /**
   * {@inheritDoc}
   *
   * Runs the ANT task processing.
   *
   * @throws BuildException If an error occurs whilst running the task.
   */
  @Override
  public void execute() throws BuildException {

    validateParams();

    File configFile = getDataManagerConfigFile();

    Document configDocument = DomUtils.parseXml(configFile);

    processTables(configDocument);

    processConstraints(configDocument);

    processIndices(configDocument);

  }

  /**
   * Processes the tables from the data dictionary.
   *
   * @param configDocument The parsed data dictionary.
   */
  private void processTables(Document configDocument) {

    try {

      // Create a query to get the table target element
      XPath xPath = XPathFactory.newInstance().newXPath();
      XPathExpression expression = xPath
          .compile("/datamanager/target[@name='tables']");

      // Evaluate the query to get the table target element
      Element tablesTarget = (Element) expression.evaluate(configDocument,
          XPathConstants.NODE);

      // Create the document that will hold all tables
      Document outputTablesDocument = DomUtils.createNewDocument();
      Element rootElement = outputTablesDocument.createElement("root");
      outputTablesDocument.appendChild(rootElement);
      Element entitiesElement = outputTablesDocument.createElement("entities");
      rootElement.appendChild(entitiesElement);

      // Create this new document that will hold all the metadata.
      Document outputDocDocument = DomUtils.createNewDocument();
      Element outputDocEntitiesElement = outputDocDocument
          .createElement("entities");
      outputDocDocument.appendChild(outputDocEntitiesElement);

      // Iterate over each entry in this document.
      List<Element> entries = DomUtils
          .getChildrenByName(tablesTarget, "entry");

      for (Element entry : entries) {
        // Generated application tables are skipped unless requested
        String name = entry.getAttribute("name");

        if (name.contains("build/svr/gen") && !includeAppTables) {
          continue;
        }

        // Get the actual table file
        File tablesFile = getEntryFile(entry);

        if (tablesFile == null) {
          continue;
        }

        String tablesFileName = tablesFile.getName();
        String modelName = tablesFileName.substring(0,
            tablesFileName.lastIndexOf("_"));

        // Import each entity into the new document
        Document entryDocument = DomUtils.parseXml(tablesFile);
        Element documentElement = entryDocument.getDocumentElement();
        Element sourceEntitiesElement = DomUtils.getChildByName(
            documentElement, "entities");

        List<Element> sourceEntityList = DomUtils.getChildrenByName(
            sourceEntitiesElement, "entity");

        for (Element sourceEntity : sourceEntityList) {
          sourceEntity.setAttribute("model", modelName);
          entitiesElement.appendChild(outputTablesDocument.importNode(
              sourceEntity, true));
        }

        // Get each corresponding doc file and add this to the output doc file
        String tablesFilePath = tablesFile.getAbsolutePath();
        String docFilePath = tablesFilePath.substring(0,
            tablesFilePath.lastIndexOf(".")) + "Doc.xml";
        File docFile = new File(docFilePath);

        if (docFile.exists()) {

          Document sourceDocDocument = DomUtils.parseXml(docFile);
          Element sourceDocEntitiesElement = sourceDocDocument
              .getDocumentElement();
          List<Element> sourceDocEntityList = DomUtils.getChildrenByName(
              sourceDocEntitiesElement, "entity");

          // Add these sourceDocEntityList to the output
          for (Element sourceEntity : sourceDocEntityList) {
            outputDocEntitiesElement.appendChild(outputDocDocument.importNode(
                sourceEntity, true));
          }

        } else if (!name.contains("build/svr/gen")) {
          // Missing documentation is only reported for non-generated tables
          log("Documentation missing for tables [" + tablesFilePath + "].",
              Project.MSG_WARN);
        }
      }

      // Write out the output tables file
      StringBuilder tablesFileName = new StringBuilder(getOutputDir()).append(
          File.separator);
      if (includeAppTables) {
        tablesFileName.append("tables.xml");
      } else {
        tablesFileName.append("inf_tables.xml");
      }

      writeXMLFile(new File(tablesFileName.toString()), outputTablesDocument);

      // Write out the output tables doc file
      StringBuilder tablesDocFileName = new StringBuilder(getOutputDir())
          .append(File.separator);

      if (includeAppTables) {
        tablesDocFileName.append("tables_doc.xml");
      } else {
        tablesDocFileName.append("inf_tables_doc.xml");
      }

      writeXMLFile(new File(tablesDocFileName.toString()), outputDocDocument);

    } catch (XPathExpressionException e) {
      throw new BuildException(e);
    }

  }

  /**
   * Processes the constraints from the data dictionary.
   *
   * @param configDocument The parsed data dictionary.
   */
  private void processConstraints(Document configDocument) {

    try {

      // Create a query to get the constraints target element
      XPath xPath = XPathFactory.newInstance().newXPath();
      XPathExpression expression = xPath
          .compile("/datamanager/target[@name='constraints']");

      // Evaluate the query to get the constraints target element
      Element constraintsTarget = (Element) expression.evaluate(
          configDocument, XPathConstants.NODE);

      // Create the document that will hold all the constraints
      Document constraintsDocument = DomUtils.createNewDocument();

      // Create root element
      Element rootElement = constraintsDocument.createElement("root");
      constraintsDocument.appendChild(rootElement);

      // Create primary keys element
      Element primarykeys = constraintsDocument
          .createElement("primarykeys");
      rootElement.appendChild(primarykeys);

      // Create foreign keys element
      Element foreignkeys = constraintsDocument
          .createElement("foreignkeys");
      rootElement.appendChild(foreignkeys);

      // Create unique indices element
      Element uniqueindices = constraintsDocument
          .createElement("uniqueindices");
      rootElement.appendChild(uniqueindices);

      // Create unique constraints element
      Element uniqueconstraints = constraintsDocument
          .createElement("uniqueconstraints");
      rootElement.appendChild(uniqueconstraints);

      // Iterate over each entry in this document.
      List<Element> entries = DomUtils.getChildrenByName(constraintsTarget,
          "entry");

      for (Element entry : entries) {

        // SQL entries are skipped

        String type = entry.getAttribute("type");
        if (type.equalsIgnoreCase("sql")) {
          continue;
        }

        // Get the actual constraints file
        File entryFile = getEntryFile(entry);

        if (entryFile == null) {
          continue;
        }

        Document entryDocument = DomUtils.parseXml(entryFile);
        Element documentElement = entryDocument.getDocumentElement();

        // Get primary keys
        Element sourceprimarykeys = DomUtils.getChildByName(documentElement,
            "primarykeys");
        if (sourceprimarykeys != null) {

          List<Element> sourcePrimaryKeyList = DomUtils.getChildrenByName(
              sourceprimarykeys, "name");

          for (Element sourcePrimaryKey : sourcePrimaryKeyList) {
            primarykeys.appendChild(constraintsDocument.importNode(
                sourcePrimaryKey, true));
          }
        }

        // Get all foreign keys
        Element sourceforeignkeys = DomUtils.getChildByName(documentElement,
            "foreignkeys");
        if (sourceforeignkeys != null) {

          List<Element> sourceForeignKeyList = DomUtils.getChildrenByName(
              sourceforeignkeys, "key");

          for (Element sourceForeignKey : sourceForeignKeyList) {
            foreignkeys.appendChild(constraintsDocument.importNode(
                sourceForeignKey, true));
          }

        }

        // Get all unique indices
        Element sourceuniqueindices = DomUtils.getChildByName(
            documentElement, "uniqueindices");
        if (sourceuniqueindices != null) {

          List<Element> sourceUniqueIndicesList = DomUtils.getChildrenByName(
              sourceuniqueindices, "uniqueindex");

          for (Element sourceUniqueIndex : sourceUniqueIndicesList) {
            uniqueindices.appendChild(constraintsDocument.importNode(
                sourceUniqueIndex, true));
          }

        }

        // Get all unique constraints
        Element sourceuniqueconstraints = DomUtils.getChildByName(
            documentElement, "uniqueconstraints");
        if (sourceuniqueconstraints != null) {

          List<Element> sourceUniqueConstraintsList = DomUtils
              .getChildrenByName(sourceuniqueconstraints, "constraint");

          for (Element sourceUniqueConstraint : sourceUniqueConstraintsList) {
            uniqueconstraints.appendChild(constraintsDocument.importNode(
                sourceUniqueConstraint, true));
          }

        }

      }

      // Write out the constraints file
      StringBuilder constraintsFileName = new StringBuilder(getOutputDir());
      constraintsFileName.append(File.separator).append("constraints.xml");

      writeXMLFile(new File(constraintsFileName.toString()),
          constraintsDocument);

    } catch (XPathExpressionException e) {
      throw new BuildException(e);
    }

  }

  /**
   * Processes the indices from the data dictionary.
   *
   * @param configDocument The parsed data dictionary.
   */
  private void processIndices(Document configDocument) {

    try {

      // Create a query to get the indices target element
      XPath xPath = XPathFactory.newInstance().newXPath();
      XPathExpression expression = xPath
          .compile("/datamanager/target[@name='indices']");

      // Evaluate the query to get the indices target element
      Element indicesTarget = (Element) expression.evaluate(configDocument,
          XPathConstants.NODE);

      // Create the document that will hold all indices
      Document indicesDocument = DomUtils.createNewDocument();
      Element rootElement = indicesDocument.createElement("root");
      indicesDocument.appendChild(rootElement);
      Element indices = indicesDocument.createElement("indices");
      rootElement.appendChild(indices);

      // Iterate over each entry in this document.
      List<Element> entries = DomUtils.getChildrenByName(indicesTarget,
          "entry");

      for (Element entry : entries) {

        // SQL entries are skipped

        String type = entry.getAttribute("type");
        if (type.equalsIgnoreCase("sql")) {
          continue;
        }

        // Get the actual indices file
        File entryFile = getEntryFile(entry);

        if (entryFile == null) {
          continue;
        }

        // Add indices to the indicesDocument document

        Document entryDocument = DomUtils.parseXml(entryFile);
        Element documentElement = entryDocument.getDocumentElement();
        Element sourceIndicesElement = DomUtils.getChildByName(documentElement,
            "indices");

        List<Element> sourceIndexList = DomUtils.getChildrenByName(
            sourceIndicesElement, "index");

        for (Element sourceIndex : sourceIndexList) {
          indices.appendChild(indicesDocument.importNode(sourceIndex, true));
        }

      }

      // Write out the indices file
      StringBuilder indicesFileName = new StringBuilder(getOutputDir());
      indicesFileName.append(File.separator).append("indices.xml");

      writeXMLFile(new File(indicesFileName.toString()), indicesDocument);

    } catch (XPathExpressionException e) {
      throw new BuildException(e);
    }

  }

  /**
   * Takes the entry element from the ANT task file and returns the
   * file to which it represents.
   *
   * @param entry The entry to resolve to a file location.
   * @return The file representation of the entry, or null if it does not exist.
   * @throws BuildException If an error occurs whilst getting the file.
   */
  private File getEntryFile(Element entry) throws BuildException {

    // Get the name and base directory; then concatenate them
    String name = entry.getAttribute("name");
    String base = entry.getAttribute("base");

    StringBuilder fileName = new StringBuilder();

    // Get the base directory
    if (base.equals("basedir")) {
      fileName.append(getBaseDir());
    } else if (base.equals("sdejscripts")) {
      fileName.append(getSdejscriptsDir());
    }

    fileName.append(File.separator).append(name);

    File file = new File(fileName.toString());

    // If the file cannot be found then return null.
    if (!file.exists()) {
      System.out.println("The entry file '" + file + "' cannot be found.");
      return null;
    }

    return file;
  }

  /**
   * Writes out the provided document to a file.
   *
   * @param outputFile The location to write the file to.
   * @param document The document to be written out.
   * @throws BuildException If an error occurs whilst writing the file out.
   */
  private void writeXMLFile(File outputFile, Document document)
      throws BuildException {

    try {

      // Prepare the DOM document for writing
      Source source = new DOMSource(document);

      // Prepare the output file
      Result result = new StreamResult(outputFile);

      // Write the DOM document to the file
      Transformer xformer = TransformerFactory.newInstance().newTransformer();

      xformer.setOutputProperty(OutputKeys.METHOD, "xml");
      xformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      xformer.setOutputProperty(OutputKeys.VERSION, "1.0");
      xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      xformer.setOutputProperty(OutputKeys.INDENT, "yes");
      xformer.setOutputProperty(
          "{http://xml.apache.org/xslt}indent-amount", "2");

      xformer.transform(source, result);

    } catch (TransformerConfigurationException e) {
      throw new BuildException(e);
    } catch (TransformerFactoryConfigurationError e) {
      throw new BuildException(e);
    } catch (TransformerException e) {
      throw new BuildException(e);
    }

  }

  /**
   * Returns the data manager configuration file as a file.
   *
   * @return the data manager configuration file as a File.
   * @throws BuildException If the config file is not found
   */
  private File getDataManagerConfigFile() throws BuildException {

    if (datamanagerConfigFile != null) {
      return datamanagerConfigFile;
    }

    datamanagerConfigFile = new File(getConfigFile());

    // Throw an error if this file cannot be found
    if (!datamanagerConfigFile.exists()) {
      throw new BuildException("The config file '" + getConfigFile()
          + "' can not be found. '");
    }

    return datamanagerConfigFile;
  }

  /**
   * Validates that all the ANT task attributes have been set.
   */
  private void validateParams() {

    if (getConfigFile() == null || getConfigFile().equals("")) {
      throw new BuildException("The 'configFile' attribute has not been set.");
    }

    if (getBaseDir() == null || getBaseDir().equals("")) {
      throw new BuildException("The 'baseDir' attribute has not been set.");
    }

    if (getSdejscriptsDir() == null || getSdejscriptsDir().equals("")) {
      throw new BuildException(
          "The 'sdejscriptsDir' attribute has not been set.");
    }

    if (getOutputDir() == null || getOutputDir().equals("")) {
      throw new BuildException("The 'outputDir' attribute has not been set.");
    }

  }

  public String getConfigFile() {
    return configFile;
  }

  public void setConfigFile(String configFile) {
    this.configFile = configFile;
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

  /**
   * Sets the include app tables flag for processing.
   *
   * @param includeAppTables The flag to determine whether to process the
   * application tables.
   */
  public void setIncludeAppTables(String includeAppTables) {
    this.includeAppTables = Boolean.valueOf(includeAppTables);
  }

}

/*
 * Reads client page metadata from a client build directory and writes it out as one XML document
 * plus two CSV reports. preFirstPass works out the XIM version from which build directories exist.
 * It then either parses every .xim file under the XIM directory or, when that directory is absent,
 * indexes each component's .vim files and parses its .uim files. Each parsed descriptor is added
 * to ClientDescriptor's static collection. postSecondPass then serializes that collection with
 * printXIMOutput or printOutput, chosen by the static load flag set during the first pass. The
 * version, the VIM index and the load flags are static, so every instance and every static getter
 * sees the values left by the most recent constructor or first pass.
 */
package norvora.util.tools.codemining.client;

import norvora.util.tools.codemining.classpath.ClassTwoPassVisitor;
import norvora.util.tools.codemining.classpath.MethodDescriptor;
import norvora.util.tools.codemining.client.type.BaseField;
import norvora.util.tools.codemining.client.type.PageAction;
import norvora.util.tools.codemining.client.type.PageContainer;
import norvora.util.tools.codemining.client.type.PageField;
import norvora.util.tools.codemining.client.type.PageInterface;
import norvora.util.tools.codemining.client.type.PageLink;
import norvora.util.tools.codemining.msgref.Util;
import norvora.util.tools.codemining.xml.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Client code visitor - parses XIM client metadata files and outputs the
 * collected page data.
 */
public class ClientVisitor extends ClassTwoPassVisitor {

  /** Property keys and client directory constants **/
  private static final String kDescriptionKey = "Help.PageDescription";
  /**
   * Appended to a raw label to form its help-text key, so a label key "Page.Field" looks up
   * "Page.Field.Help"; printOutput uses it for containers, actions and fields.
   */
  private static final String kFieldDescriptionKey = ".Help";
  /**
   * These paths use the platform separator and start with one, so the client path they are
   * appended to should have no trailing separator.
   */
  private static final String kXIMTempDirName = "\\build\\xim\\ximTemp".replace('\\', File.separatorChar);
  private static final String kXIMNewDirName = "\\build\\xim\\NEW_XIM".replace('\\', File.separatorChar);
  /**
   * The {0} placeholder is filled with the default locale's toString, e.g. en_US gives
   * /build/xim/en_US.
   */
  private static final String kXIMDirNameOverriden = "\\build\\xim\\{0}".replace('\\', File.separatorChar);
  private static final String kPropertyDirName
  = "\\build\\classes\\page-properties\\root\\curam\\util\\properties\\page".replace('\\', File.separatorChar);
  /**
   * Only its presence is tested: setXIMVersion uses it to tell V6_0_4_3 (help properties present)
   * from V6_0_4_3iFix (absent).
   */
  private static final String kHelpPropertyDirName
  = "\\build\\classes\\page-properties\\root\\curam\\util\\properties\\help".replace('\\', File.separatorChar);
  /**
   * Joined to clientPath and parsed by printOutput before any page is written, so the facade
   * descriptors it reads can be looked up afterwards.
   */
  private static final String kDomainConfigFileName
  = "\\build\\classes\\texthelpers\\curam\\bopi-model-interfaces.xml".replace('\\', File.separatorChar);
  /**
   * Written only by setXIMVersion and read by getXIMDirName and getXIMVersion; it stays null until
   * a first pass runs against an existing client folder.
   */
  private static XIM_Version ximVersion;
  /**
   * An empty value makes both printers return before opening any report or building the document,
   * so nothing is written.
   */
  private final String xmlFileName;

  public enum XIM_Version {

    /** XIM Version 6.0.4.0 **/
    V6_0_4_0,

    /** XIM Version 6.0.4.3 prior to iFix **/
    V6_0_4_3iFix,

    /** XIM Version 6.0.4.3 with iFix **/
    V6_0_4_3,

    /** XIM Version 6.0.5.0 **/
    V6_0_5_0;
  };

  /**
   * Stays empty when the constructor gets an empty directory, and preFirstPass then loads nothing.
   */
  private String clientPath = new String();
  /**
   * Set by preFirstPass from getXIMDirName and read by loadXIMFiles, so it must be assigned before
   * that method runs.
   */
  private String ximFileDir;
  /**
   * Shared index from lower-cased .vim file name to file. Each constructor replaces it with an
   * empty map, and loadUIMFiles replaces it with the scanned index that getVIMMetadataFile reads.
   */
  private static Map<String, File> vimList;
  /**
   * Returned by isLoadedFromConfigFile.
   */
  private static boolean loadFromConfigFileInd = false;
  /**
   * Assigned only when the XIM directory exists, from loadXIMFiles' result; postSecondPass reads
   * it to pick the XIM or the UIM printer.
   */
  private static boolean loadFromXIMInd = false;

  /**
   * Builds a visitor whose xmlFileName is empty, so postSecondPass reports the count but writes no
   * XML or CSV output. It resets the shared VIM index for all callers.
   */
  public ClientVisitor(final String clientDir) {

    vimList = new HashMap<String, File>();

    if (!clientDir.isEmpty()) {
      this.clientPath = clientDir;
    }
    this.xmlFileName = "";
  }

  /**
   * Same as the one-argument constructor, but xmlFileName names the XML output; the two CSV
   * reports are created beside it.
   */
  public ClientVisitor(final String clientDir, final String xmlFileName) {

    vimList = new HashMap<String, File>();

    if (!clientDir.isEmpty()) {
      this.clientPath = clientDir;
    }
    this.xmlFileName = xmlFileName;

  }

  /**
   * Does nothing for an empty client path and only logs a missing one. Otherwise the version is
   * set before the directory name is derived, because getXIMDirName branches on it. The args are
   * not read.
   */
  @Override
  public void preFirstPass(final String[] args) {

    if (!clientPath.isEmpty()) {
      if (!new File(clientPath).exists()) {
        System.err
        .printf("Client metadata folder %s does not exist\n", clientPath);
      } else {
        /** Check XIM version **/
        setXIMVersion(clientPath);

        // For example, a client path with build/xim/ximTemp present gives V6_0_5_0 and that
        // ximTemp folder here.
        ximFileDir = getXIMDirName(clientPath);

        /** Load from XIM meta data **/
        if (new File(ximFileDir).exists()) {
          // loadXIMFiles checks the directory again; since it exists here, the flag is set to
          // true.
          loadFromXIMInd = loadXIMFiles(clientPath);
        } else {
          /** Load from UIM meta data **/
          loadUIMFiles(clientPath);
        }
      }
    }
  }

  /**
   * Prints the number of descriptors collected, then writes them in the format that matches how
   * the first pass loaded them.
   */
  @Override
  public void postSecondPass() {

    System.out.printf("%s XIM metadata files found\n", ClientDescriptor
      .getMetadataSize());

    /** Output parsed XIM or UIM data **/
    if (loadFromXIMInd) {
      printXIMOutput();
    } else {
      printOutput();
    }
  }

  /**
   * Looks up a view by file name without regard to case, since keys were lower-cased when indexed:
   * "Foo.VIM" finds the entry stored as "foo.vim". It returns null when no such view was indexed
   * or when loadUIMFiles has not run since the last constructor.
   */
  public static File getVIMMetadataFile(final String metadataName) {
    return vimList.get(metadataName.toLowerCase());
  }

  /**
   * Builds a fresh map that the caller assigns to the static field; the local of the same name
   * shadows that field here.
   */
  private Map<String, File> listVIMFiles(final ArrayList<File> components) {

    final Map<String, File> vimList = new HashMap<String, File>();

    final FilenameFilter vimFilter = new FilenameFilter() {

      @Override
      public boolean accept(final File dir, final String name) {

        // A plain, case-sensitive suffix test with no dot, so any name ending in "vim" is accepted
        // and one ending in "VIM" is not.
        return name.endsWith("vim");
      }
    };

    for (final File component : components) {

      final ArrayList<File> vimFiles = Util.listFiles(component, vimFilter,
        true);
      for (final File vim : vimFiles) {
        // When two components hold a view with the same lower-cased name, the one listed later
        // replaces the earlier entry.
        vimList.put(vim.getName().toLowerCase(), vim);
      }
    }

    return vimList;
  }

  /**
   * Check the XIM version based on the client directory structures present
   *
   * @param clientPath
   *          the client directory path
   */
  private void setXIMVersion(final String clientPath) {

    // Tested in order: ximTemp wins over NEW_XIM, and V6_0_4_0 is the fallback when neither
    // exists.
    if (new File(clientPath + kXIMTempDirName).exists()) {
      ximVersion = XIM_Version.V6_0_5_0;
    } else if (new File(clientPath + kXIMNewDirName).exists()) {
      /** Solves for XIM version 6.0.4.3 bug that did not include help property files **/
      if (new File(clientPath + kHelpPropertyDirName).exists()) {
        ximVersion = XIM_Version.V6_0_4_3;
      } else {
        ximVersion = XIM_Version.V6_0_4_3iFix;
      }
    } else {
      ximVersion = XIM_Version.V6_0_4_0;
    }
  }

  public static XIM_Version getXIMVersion() {
    return ximVersion;
  }

  private String getXIMDirName(final String clientPath) {

    if (ximVersion == XIM_Version.V6_0_5_0) {
      return clientPath + kXIMTempDirName;
    }
    else if (ximVersion == XIM_Version.V6_0_4_3
      || ximVersion == XIM_Version.V6_0_4_3iFix) {
      return clientPath + kXIMNewDirName;
    }

    // The locale object fills the {0} placeholder through its toString, so this path changes with
    // the JVM's default locale.
    return clientPath
    + MessageFormat.format(kXIMDirNameOverriden, Locale.getDefault());
  }

  public static boolean isLoadedFromConfigFile() {
    return loadFromConfigFileInd;
  }

  /**
  * Parse XIM files and populate ClientDescriptor structure.
  *
  * @param clientPath
  *          the client directory path
  * @return false if the XIM files directory does not exist, otherwise true.
  */
  private boolean loadXIMFiles(final String clientPath) {

    /** Check xim files directory exists **/
    if (!new File(ximFileDir).exists()) {
      System.err.printf("Client metadata folder %s does not exist\n",
        ximFileDir);
      return false;
    }

    final FilenameFilter ximFilter = new FilenameFilter() {

      @Override
      public boolean accept(final File dir, final String name) {

        // Case-sensitive suffix test without a dot, matching any name that ends in "xim".
        return name.endsWith("xim");
      }
    };

    final ArrayList<File> ximFiles = Util.listFiles(new File(ximFileDir),
      ximFilter, true);

    // One parser is reused for every file; it is reset after each successful parse before the next
    // descriptor is set.
    XIMSaxParser parser = new XIMSaxParser();

    // When parsing throws, the error is logged, the loop continues, and the descriptor is still
    // added to the static collection with whatever the parser filled in.
    for (final File xim : ximFiles) {

      final XIMClientDescriptor clientDescriptor = new XIMClientDescriptor(xim
        .getPath(), xim.getName());
      parser.setClientDescriptor(clientDescriptor);

      try {
        parser.parse("file:///" + xim.getPath());
        parser.reset();
      }
      catch (SAXException e) {
        System.err.printf(
          "Client XIM file %s parsing error, skipping. Stack trace follows:%n",
          xim.getPath());
        e.printStackTrace();
      }
      catch (IOException e) {
        System.err.printf(
          "Client XIM file %s parsing error, skipping. Stack trace follows:%n",
          xim.getPath());
        e.printStackTrace();
      }

      /** Add descriptor data to static collection **/
      ClientDescriptor.addClientDescriptor(clientDescriptor);

    }

    // Returns true even when some files failed to parse, since those failures are only logged.
    return true;
  }

  /**
  * Parse the UIM files of every component and populate the ClientDescriptor
  * structure, each page with its own property file.
  *
  * @param clientPath
  *          the client directory path
  */
  private void loadUIMFiles(final String clientPath) {

    // Each entry is a component directory; both the .vim index and the .uim scan walk this same
    // list.
    final ArrayList<File> components = Util.listComponentDir(clientPath
      + Util.kComponentsPath);

    // Views are parsed when a page includes them, so they are listed first.
    vimList = listVIMFiles(components);

    final FilenameFilter uimFilter = new FilenameFilter() {

      @Override
      public boolean accept(final File dir, final String name) {

        return name.endsWith(ClientDescriptor.kUIMExt);
      }
    };

    // One parser is shared by every page; setFileName and setClientDescriptor must both be called
    // before each parse.
    final UIMSaxParser parser = new UIMSaxParser();

    for (final File component : components) {
      for (final File uim : Util.listFiles(component, uimFilter, true)) {

        final UIMClientDescriptor clientDescriptor = new UIMClientDescriptor(
          uim.getPath(), uim.getName());
        // String.replace swaps every occurrence of the UIM extension in the path, not only the
        // suffix, to name the matching properties file.
        final File propertyFile = new File(uim.getPath().replace(
          ClientDescriptor.kUIMExt, ".properties"));
        if (propertyFile.exists()) {
          // Only an existing properties file is attached, as an absolute path; pages without one
          // keep no property file.
          clientDescriptor.addPropertyFile(propertyFile.getAbsolutePath());
        }
        // As in loadXIMFiles, a parse failure is logged and the partly filled descriptor is still
        // added after the try block.
        parser.setFileName(uim.getPath());
        parser.setClientDescriptor(clientDescriptor);

        try {
          parser.parse("file:///" + uim.getPath());
          parser.reset();
        }
        catch (SAXException e) {
          System.err.printf(
            "Client UIM file %s parsing error, skipping. Stack trace follows:%n",
            uim.getPath());
          e.printStackTrace();
        }
        catch (IOException e) {
          System.err.printf(
            "Client UIM file %s parsing error, skipping. Stack trace follows:%n",
            uim.getPath());
          e.printStackTrace();
        }

        /** Add descriptor data to static collection **/
        ClientDescriptor.addClientDescriptor(clientDescriptor);
      }
    }
  }

  /**
   * Output UIM client descriptor data to XML File
   *
   * The collected client descriptors are written as page, container, action,
   * facade, field and link elements into an XML document for output.
   */
  private void printOutput() {

    Document xmlDocument = null;
    Element rootElement = null;

    /** No XML file name supplied **/
    if (xmlFileName.isEmpty()) return;

    // A report that cannot be opened stays null and is skipped.
    PrintWriter pwFieldCountReport = null;
    try {
      // The report goes in the parent directory of xmlFileName; for a bare file name the parent is
      // null, and File then resolves the report against the working directory.
      pwFieldCountReport = new PrintWriter(new File(new File(xmlFileName).getParentFile(),
        "FieldCountReport.csv"));
    }
    catch (final FileNotFoundException e) {
      System.err.printf("Output file access error %s:\n", "Report");
      e.printStackTrace();
    }

    PrintWriter pwEmptyLabelFieldReport = null;
    try {
      pwEmptyLabelFieldReport = new PrintWriter(new File(new File(xmlFileName)
        .getParentFile(), "EmptyLabelFieldReport.csv"));
    }
    catch (final FileNotFoundException e) {
      System.err.printf("Output file access error %s:\n", "Report");
      e.printStackTrace();
    }

    /** Create XML document if file name defined **/
    if (!xmlFileName.isEmpty()) {

      try {
        final DocumentBuilderFactory docBuilderFactory
        = DocumentBuilderFactory.newInstance();
        final DocumentBuilder docBuilder = docBuilderFactory
          .newDocumentBuilder();

        /** Create root element **/
        xmlDocument = docBuilder.newDocument();
        rootElement = xmlDocument.createElement("CLIENT_DATA");
        xmlDocument.appendChild(rootElement);

      }
      catch (final ParserConfigurationException pce) {
        System.err.printf("XML document creation error:\n");
        pce.printStackTrace();
      }
    }

    // A failed parse of the domain file is only logged; pages are still written.
    final ModelInterfaceSaxParser domainParser = new ModelInterfaceSaxParser();
    final String domainFileName = clientPath + kDomainConfigFileName;
    try {
      domainParser.parse("file:///" + domainFileName);

      domainParser.reset();
    }
    catch (SAXException e) {
      System.err
      .printf(
        "Model interface domain file %s parsing error, skipping. Stack trace follows:%n",
        domainFileName);
      e.printStackTrace();
    }
    catch (IOException e) {
      System.err
      .printf(
        "Model interface domain file %s parsing error, skipping. Stack trace follows:%n",
        domainFileName);
      e.printStackTrace();
    }

    // Keyed by operation name, since each page interface is matched through getOperationName.
    final Map<String, MethodDescriptor> facadeMethodList = MethodDescriptor
    .getMethodDescriptorByType(MethodDescriptor.Type.FACADE);

    /** Write page data to XML file **/
    for (final ClientDescriptor cd : ClientDescriptor.getMetadata()) {

      // Every collected descriptor is cast to the UIM type; this method runs only when the XIM
      // flag is not set.
      final UIMClientDescriptor clientDescriptor = (UIMClientDescriptor)cd;

      /** Field count for result spec/template **/
      int fieldCount = 0;

      final String metadataPath = clientDescriptor.getMetadataPath();
      String metadataComponent = new String();
      // Paths without the kComponentsPath marker leave COMPONENT as an empty string.
      if (metadataPath.contains(Util.kComponentsPath)) {
        // Takes the text that follows the components marker, skipping kComponentPathLength
        // characters from the marker's first occurrence.
        metadataComponent = metadataPath.substring(metadataPath
          .indexOf(Util.kComponentsPath) + Util.kComponentPathLength);
        // Keeps only the segment up to the next separator; a path with no separator after the
        // component name throws StringIndexOutOfBoundsException.
        metadataComponent = metadataComponent.substring(0, metadataComponent
          .indexOf(File.separator));
      }

      /** Page Element **/
      final Element clientElement = xmlDocument.createElement("PAGE");
      clientElement.setAttribute("PAGE_ID", clientDescriptor.getPageID());
      clientElement.setAttribute("FILE_NAME", clientDescriptor
        .getMetadataPath());
      clientElement.setAttribute("DESCRIPTION", clientDescriptor
        .getProperty(kDescriptionKey));
      clientElement.setAttribute("COMPONENT", metadataComponent);
      if (clientDescriptor.isJSPScriptlet()) {
        clientElement.setAttribute("CONTAINS_JSP_SCRIPTLET",
          String.valueOf(true));
      }
      if (clientDescriptor.isURISource()) {
        clientElement.setAttribute("CONTAINS_URI_SOURCE", String.valueOf(true));
      }
      final String pageTitle = clientDescriptor.getPageTitle();
      // Writes the property value for the title key, not the key itself, and only when the page
      // has a title key.
      if (!pageTitle.isEmpty()) {
        clientElement.setAttribute("PAGE_TITLE", clientDescriptor
          .getProperty(pageTitle));
      }
      rootElement.appendChild(clientElement);

      /** Container Elements **/
      for (final PageContainer container : clientDescriptor.getContainers()) {

        final Element containerElement = xmlDocument
        .createElement("CONTAINER");
        containerElement.setAttribute("CONTAINER_ID", String.valueOf(container
          .getContainerID()));
        containerElement.setAttribute("LABEL", clientDescriptor
          .getProperty(container.getRawLabel()));
        // The container's type is translated to text through the static typeValues map.
        containerElement.setAttribute("TYPE", PageContainer.typeValues
          .get(container.getType()));
        final String containerDescription = clientDescriptor
        .getProperty(container.getRawLabel() + kFieldDescriptionKey);
        if (!containerDescription.isEmpty()) {
          containerElement.setAttribute("DESCRIPTION", containerDescription);
        }
        if (container.getParentContainer() != null) {
          containerElement.setAttribute("PARENT_CONTAINER_ID", String
            .valueOf(container.getParentContainer().getContainerID()));
        }

        clientElement.appendChild(containerElement);
      }

      /** Action Elements **/
      final Set<String> linkSet = new HashSet<String>();
      for (final PageAction action : clientDescriptor.getActions()) {

        final Element actionElement = xmlDocument.createElement("ACTION");
        actionElement.setAttribute("LABEL", clientDescriptor.getProperty(action
          .getRawLabel()));
        actionElement.setAttribute("ACTION_ID", String.valueOf(action
          .getActionID()));
        if (action.getContainer() != null) {
          actionElement.setAttribute("CONTAINER_ID", String.valueOf(action
            .getContainer().getContainerID()));
        }
        // CATEGORY is always set, while TYPE and DESCRIPTION below are added only when non-empty.
        actionElement.setAttribute("CATEGORY", action.getCategoryValue());

        /** Optional Elements **/
        final String actionControlType = action.getType();
        if (!actionControlType.isEmpty()) {
          actionElement.setAttribute("TYPE", actionControlType);
        }
        final String actionDescription = clientDescriptor.getProperty(action
          .getRawLabel()
          + kFieldDescriptionKey);
        if (!actionDescription.isEmpty()) {
          actionElement.setAttribute("DESCRIPTION", actionDescription);
        }
        final PageLink link = action.getLink();
        if (link != null) {
          actionElement.setAttribute("PAGE_ID", link.getPageID());
          linkSet.add(link.getPageID());
        }

        clientElement.appendChild(actionElement);
      }

      /** Facade Operation Elements **/
      for (final Map.Entry<String, PageInterface> intf : clientDescriptor
      .getInterfaces().entrySet()) {

        // An interface whose operation has no facade descriptor gets no FACADE element; it is only
        // reported on the error stream.
        final MethodDescriptor method = facadeMethodList.get(intf.getValue()
          .getOperationName());
        if (method != null) {

          final Element methodPageElement = xmlDocument
          .createElement("FACADE");

          methodPageElement.setAttribute("INTERFACE", intf.getValue()
            .getOperationName());
          methodPageElement.setAttribute("COMPONENT", method.getComponent());
          methodPageElement.setAttribute("JAVA_DOC_REF", method
            .getJavaDocRef());

          // An interface with an empty phase is recorded with phase DISPLAY.
          String phase = intf.getValue().getPhase();
          if (phase.isEmpty()) {
            phase = "DISPLAY";
          }
          methodPageElement.setAttribute("PHASE", phase);

          clientElement.appendChild(methodPageElement);
        } else {
          System.err.printf("Method descriptor not found for %s.\n", intf
            .getValue().getOperationName());
        }
      }

      /** Field Elements **/
      for (final PageField field : clientDescriptor.getFields()) {

        final Element fieldElement = xmlDocument.createElement("FIELD");
        fieldElement.setAttribute("NAME", field.getInterfaceField());
        fieldElement.setAttribute("FIELD_ID", String.valueOf(field
          .getFieldID()));
        if (field.getContainer() != null) {
          fieldElement.setAttribute("CONTAINER_ID", String.valueOf(field
            .getContainer().getContainerID()));
        }
        // Fields with a raw label get LABEL and an optional DESCRIPTION. Unlabelled fields instead
        // add one report row of page ID, interface field and domain, separated by comma and space.
        if (!field.getRawLabel().isEmpty()) {
          fieldElement.setAttribute("LABEL", clientDescriptor
            .getProperty(field.getRawLabel()));
          final String fieldDescription =
            clientDescriptor.getProperty(field.getRawLabel()
              + kFieldDescriptionKey);
          if (!fieldDescription.isEmpty()) {
            fieldElement.setAttribute("DESCRIPTION", fieldDescription);
          }
        } else if (pwEmptyLabelFieldReport != null) {
          pwEmptyLabelFieldReport.printf("%s, %s, %s\n", clientDescriptor
            .getPageID(),
            field.getInterfaceField(),
            field.getDomain());
        }
        fieldElement.setAttribute("DOMAIN", field.getDomain());
        fieldElement.setAttribute("BASE_DOMAIN", field.getBaseDomain());

        final PageLink link = field.getLink();
        if (link != null) {
          fieldElement.setAttribute("PAGE_ID", link.getPageID());
          linkSet.add(link.getPageID());
        }

        clientElement.appendChild(fieldElement);

      }

      /** Update client object field count **/
      fieldCount += clientDescriptor.getFields().size();

      /** Link Elements **/
      for (final String link : linkSet) {
        final Element linkElement = xmlDocument.createElement("LINK");
        linkElement.setAttribute("PAGE_ID", link);
        clientElement.appendChild(linkElement);
      }

      // Only pages with more than 15 fields are reported: 16 fields writes a row such as "PAGE_ID,
      // 16", while 15 writes none.
      if (fieldCount > 15 && pwFieldCountReport != null) {
        pwFieldCountReport.printf("%s, %d\n", clientDescriptor.getPageID(),
          fieldCount);
      }
    }

    // The document is written to xmlFileName only after every page has been appended.
    if (xmlDocument != null) {
      XMLUtil.serializeDoc(xmlDocument, xmlFileName);
    }

    // Closing flushes the buffered CSV rows to disk.
    if (pwFieldCountReport != null) pwFieldCountReport.close();
    if (pwEmptyLabelFieldReport != null) pwEmptyLabelFieldReport.close();

  }

  /**
   * Output XIM Data to XML File.
   *
   * The collected XIM client descriptors are written as page, facade,
   * container, action, field and link elements into an XML document for
   * output.
   */
  private void printXIMOutput() {

    Document xmlDocument = null;
    Element rootElement = null;

    /** No XML file name supplied **/
    if (xmlFileName.isEmpty()) return;

    // Both CSV reports are written to the directory that holds the XML output file, under fixed
    // names. A report that cannot be opened stays null and is skipped.
    PrintWriter pwFieldCountReport = null;
    try {
      pwFieldCountReport = new PrintWriter(new File(new File(xmlFileName).getParentFile(),
        "FieldCountReport.csv"));
    }
    catch (final FileNotFoundException e) {
      System.err.printf("Output file access error %s:\n", "Report");
      e.printStackTrace();
    }

    PrintWriter pwEmptyLabelFieldReport = null;
    try {
      pwEmptyLabelFieldReport = new PrintWriter(new File(new File(xmlFileName)
        .getParentFile(), "EmptyLabelFieldReport.csv"));
    }
    catch (final FileNotFoundException e) {
      System.err.printf("Output file access error %s:\n", "Report");
      e.printStackTrace();
    }

    /** Create XML document if file name defined **/
    if (!xmlFileName.isEmpty()) {

      try {
        final DocumentBuilderFactory docBuilderFactory
        = DocumentBuilderFactory.newInstance();
        final DocumentBuilder docBuilder = docBuilderFactory
          .newDocumentBuilder();

        /** Create root element **/
        xmlDocument = docBuilder.newDocument();
        rootElement = xmlDocument.createElement("CLIENT_DATA");
        xmlDocument.appendChild(rootElement);

      }
      catch (final ParserConfigurationException pce) {
        System.err.printf("XML document creation error:\n");
        pce.printStackTrace();
      }
    }

    final Map<String, MethodDescriptor> facadeMethodList = MethodDescriptor
    .getMethodDescriptorByType(MethodDescriptor.Type.FACADE);

    /** Write page data to XML file **/
    for (final ClientDescriptor cd : ClientDescriptor.getMetadata()) {

      // Every collected descriptor is cast to the XIM type; this method runs only when
      // loadXIMFiles returned true.
      final XIMClientDescriptor clientDescriptor = (XIMClientDescriptor)cd;

      final String pageID = clientDescriptor.getPageID();

      /** Page Element **/
      final Element clientElement = xmlDocument.createElement("PAGE");
      clientElement.setAttribute("PAGE_ID", pageID);
      clientElement.setAttribute("FILE_NAME", clientDescriptor
        .getMetadataPath());

      // The description key is wrapped in double quotes before getLabel resolves it for this page.
      final BaseField pageDescription = new BaseField("\"" + kDescriptionKey
        + "\"");
      clientElement.setAttribute("DESCRIPTION", pageDescription
        .getLabel(pageID));
      clientElement.setAttribute("COMPONENT", clientDescriptor.getComponent());

      if (clientDescriptor.isJSPScriptlet()) {
        clientElement.setAttribute("CONTAINS_JSP_SCRIPTLET",
          String.valueOf(true));
      }
      if (clientDescriptor.isURISource()) {
        clientElement.setAttribute("CONTAINS_URI_SOURCE", String.valueOf(true));
      }
      final String pageTitle = clientDescriptor.getPageTitle();
      if (!pageTitle.isEmpty()) {
        // The title key is passed as is, without the quotes added to the description key.
        final BaseField pageTitleField = new BaseField(pageTitle);
        clientElement.setAttribute("PAGE_TITLE", pageTitleField
          .getLabel(pageID));
      }
      rootElement.appendChild(clientElement);

      /** Facade Operation Elements **/
      for (final Map.Entry<String, PageInterface> intf : clientDescriptor
      .getInterfaces().entrySet()) {

        final MethodDescriptor method = facadeMethodList.get(intf.getValue()
          .getOperationName());
        if (method != null) {

          final Element methodPageElement = xmlDocument
          .createElement("FACADE");

          methodPageElement.setAttribute("INTERFACE", intf.getValue()
            .getOperationName());
          methodPageElement.setAttribute("COMPONENT", method.getComponent());
          methodPageElement.setAttribute("JAVA_DOC_REF", method
            .getJavaDocRef());

          String phase = intf.getValue().getPhase();
          if (phase.isEmpty()) {
            phase = "DISPLAY";
          }
          methodPageElement.setAttribute("PHASE", phase);

          clientElement.appendChild(methodPageElement);
        } else {
          System.err.printf("Method descriptor not found for %s.\n", intf
            .getValue().getOperationName());
        }
      }

      /** Container Elements **/
      for (final PageContainer container : clientDescriptor.getContainers()) {

        final Element containerElement = xmlDocument
        .createElement("CONTAINER");
        containerElement.setAttribute("CONTAINER_ID", String.valueOf(container
          .getContainerID()));
        // PROPERTY carries the container's property name next to its resolved LABEL.
        containerElement.setAttribute("PROPERTY", container.getPropetyName());
        containerElement.setAttribute("LABEL", container.getLabel(pageID));
        containerElement.setAttribute("TYPE", PageContainer.typeValues
          .get(container.getType()));
        final String description = container.getHelpText(pageID);
        if (!description.isEmpty()) {
          containerElement.setAttribute("DESCRIPTION", description);
        }
        if (container.getParentContainer() != null) {
          containerElement.setAttribute("PARENT_CONTAINER_ID", String
            .valueOf(container.getParentContainer().getContainerID()));
        }

        clientElement.appendChild(containerElement);
      }

      /** Action Elements **/
      final Set<String> linkSet = new HashSet<String>();
      for (final PageAction action : clientDescriptor.getActions()) {

        final Element actionElement = xmlDocument.createElement("ACTION");
        actionElement.setAttribute("LABEL", action.getLabel(pageID));
        actionElement.setAttribute("ACTION_ID", String.valueOf(action
          .getActionID()));
        actionElement.setAttribute("PROPERTY", action.getPropetyName());
        if (action.getContainer() != null) {
          actionElement.setAttribute("CONTAINER_ID", String.valueOf(action
            .getContainer().getContainerID()));
        }
        actionElement.setAttribute("CATEGORY", action.getCategoryValue());

        /** Optional Elements **/
        final String actionControlType = action.getType();
        if (!actionControlType.isEmpty()) {
          actionElement.setAttribute("TYPE", actionControlType);
        }
        final String description = action.getHelpText(pageID);
        if (!description.isEmpty()) {
          actionElement.setAttribute("DESCRIPTION", description);
        }
        final PageLink link = action.getLink();
        if (link != null) {
          actionElement.setAttribute("PAGE_ID", link.getPageID());
          linkSet.add(link.getPageID());
        }

        clientElement.appendChild(actionElement);
      }

      /** Field Elements **/
      int fieldCount = 0;
      for (final PageField field : clientDescriptor.getFields()) {

        final Element fieldElement = xmlDocument.createElement("FIELD");
        fieldElement.setAttribute("NAME", field.getInterfaceField());
        fieldElement.setAttribute("FIELD_ID", String.valueOf(field
          .getFieldID()));
        fieldElement.setAttribute("PROPERTY", field.getPropetyName());
        fieldElement.setAttribute("DOMAIN", field.getDomain());
        fieldElement.setAttribute("BASE_DOMAIN", field.getBaseDomain());
        // MANDATORY is written only for mandatory fields, so its value is always "true" when
        // present.
        if (field.isMandatory()) {
          fieldElement.setAttribute("MANDATORY", String.valueOf(field
            .isMandatory()));
        }
        if (field.getContainer() != null) {
          fieldElement.setAttribute("CONTAINER_ID", String.valueOf(field
            .getContainer().getContainerID()));
        }
        // Fields whose label resolves to an empty string get no LABEL attribute and add a row to
        // the empty-label report instead.
        final String fieldLabel = field.getLabel(pageID);
        if (!fieldLabel.isEmpty()) {
          fieldElement.setAttribute("LABEL", fieldLabel);
        } else if (pwEmptyLabelFieldReport != null) {
          pwEmptyLabelFieldReport.printf("%s, %s, %s\n", clientDescriptor
            .getPageID(),
            field.getInterfaceField(),
            field.getDomain());
        }
        final String description = field.getHelpText(pageID);
        if (!description.isEmpty()) {
          fieldElement.setAttribute("DESCRIPTION", description);
        }
        final PageLink link = field.getLink();
        if (link != null) {
          fieldElement.setAttribute("PAGE_ID", link.getPageID());
          linkSet.add(link.getPageID());
        }

        clientElement.appendChild(fieldElement);
      }

      /** Link Elements **/
      for (final String link : linkSet) {
        final Element linkElement = xmlDocument.createElement("LINK");
        linkElement.setAttribute("PAGE_ID", link);
        clientElement.appendChild(linkElement);
      }

      /** Update client object field count **/
      fieldCount += clientDescriptor.getFields().size();

      // Same threshold as printOutput: a page needs 16 or more fields to appear in the field count
      // report.
      if (fieldCount > 15 && pwFieldCountReport != null) {
        pwFieldCountReport.printf("%s, %d\n", pageID, fieldCount);
      }
    }

    if (xmlDocument != null) {
      XMLUtil.serializeDoc(xmlDocument, xmlFileName);
    }

    if (pwFieldCountReport != null) pwFieldCountReport.close();
    if (pwEmptyLabelFieldReport != null) pwEmptyLabelFieldReport.close();
  }
}

package norvora.util.tools.applicationview;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses the Application, Section, Tab and associated  files and produces a file which
 * describes the Application views.
 */
public class ApplicationViewParser extends Task {

  /**
   * Application file extension
   */
  private final static String kAPP_EXTENSION = ".app";

  /**
   * Shortcut file extension
   */
  private final static String kSSP_EXTENSION = ".ssp";

  /**
   * Menu file file extension
   */
  private final static String kMNU_EXTENSION = ".mnu";

  /**
   * Section file extension
   */
  private final static String kSEC_EXTENSION = ".sec";

  /**
   * Navigation file extension
   */
  private final static String kNAV_EXTENSION = ".nav";

  /**
   * Tab file extension
   */
  private final static String kTAB_EXTENSION = ".tab";

  /**
   * Properties file extension
   */
  private final static String kPROPS_EXTENSION = ".properties";

  /**
   * UIM client file extension
   */
  private final static String kUIM_EXTENSION = ".uim";

  /**
   * VIM client file extension
   */
  private final static String kVIM_EXTENSION = ".vim";

  private final static String kComma = ",";
  private final static String kEmpty = "";

  /**
   * Application categories file suffix
   */
  private final static String kCategories = "Categories";

  /**
   * Default category for tabs
   * i.e. 'Secondary'
   */
  private final static String kSecondary = "Secondary";

  /**
   * Full path to the 'client' dir
   */
  private String clientDir = null;

  /**
   * Full path to the 'tab' dir
   */
  private String tabDir = null;

  /**
   * Name of the application(s) this specific data file is for
   * null (which is default) indicates all applications
   */
  private String[] applications = null;

  /**
   * List of sections parsed from the application file
   */
  private ArrayList<String> sectionList;

  /**
   * List of tabs parsed from the section files
   */
  private ArrayList<String> tabList;

  /**
   * List of shortcuts parsed from the section files
   */
  private ArrayList<String> shortcutList;

  /**
   * Map to store the location of client files for finding JSP scriptlets
   */
  private final Map<String, String> clientFileMap = new HashMap<String, String>();

  /**
   * Shortcut group labels keyed by page in the shortcut
   */
  private Map<String, String> shortcutPagesMap;

  /*
   * XML Dom doc object
   */
  org.w3c.dom.Document outputDoc = null;

  /**
   * Numeric ID to use for category elements
   */
  private int categoryID = 0;

  /**
   * Map of tabs keyed by the category they belong to
   */
  private Map<String, ArrayList<String>> categoryTabsMap;

  /**
   * Properties file of tab categories
   * Loaded from the application categories properties file
   */
  private Properties tabCategoryProps = new Properties();

  /**
   * {@inheritDoc}
   */
  public void execute() throws BuildException {

    // Must run first. It rejects a missing clientDir or tabDir and fills applications when none
    // was given.
    validateParams();

    // Map the client files
    mapClientFilePaths();

    // Create a new XML document object
    javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory
      .newInstance();

    // Get the document builder object for the new document
    try {
      javax.xml.parsers.DocumentBuilder docBuilder = docBuilderFactory
        .newDocumentBuilder();
      // Every write* method creates nodes from outputDoc. Nodes appended into this tree must come
      // from the same document, so they cannot be built from a parsed source file.
      outputDoc = docBuilder.newDocument();
    } catch (javax.xml.parsers.ParserConfigurationException pce) {
      log("Error creating security identifier Document", pce, Project.MSG_ERR);
      throw new BuildException(pce);
    }

    // Create the application-views element
    Element root = outputDoc.createElement("APPVIEWS");

    // Add it to the document
    outputDoc.appendChild(root);

    for (String application : applications) {

      // Reset the mapping structures
      resetApplication();

      // Ignore the cssaptsapp application file
      if (!application.equalsIgnoreCase("CSSAPTSAPP" + kAPP_EXTENSION)) {
        // Parse the application file
        Element applicationElement = parseAppFile(application);

        // Parse the section files
        parseSectionFiles();

        // Parse the shortcut files to produce a page to shortcut map
        parseShortcutFiles();

        // Parse the tab files
        parseTabFiles(applicationElement);

        // Add the application element to the outputDoc
        root.appendChild(applicationElement);
      }
    }

    // The relative path resolves against the working directory. The tmp directory must already
    // exist, or opening the stream fails with a BuildException.
    String fileName = "tmp" + getDefaultFileSeparator() + "AppViews.xml";
    writeDocumentToFile(outputDoc, fileName);
  }

  /**
   * Reset the application to allow the parser to handle more than one application
   */
  private void resetApplication() {
    categoryTabsMap = new HashMap<String, ArrayList<String>>();
    shortcutPagesMap = new HashMap<String, String>();
    tabList = new ArrayList<String>();
    shortcutList = new ArrayList<String>();
    sectionList = new ArrayList<String>();
  }

  /**
   * Write a Document object to file
   *
   * @param doc
   *            Document object to be written to file
   * @param fileName
   *            Name to be used for the file
   */
  public void writeDocumentToFile(Document doc, String fileName) {
    // Use a Transformer for output
    TransformerFactory transfac = TransformerFactory.newInstance();

    try {
      // Create the stream which will output the document
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
        new FileOutputStream(fileName), "UTF-8"));

      Transformer trans = transfac.newTransformer();

      // Now transform
      Result result = new StreamResult(out);
      Source source = new DOMSource(doc);
      trans.transform(source, result);

      out.flush();
      // The stream is closed only when the transform succeeds.
      out.close();

    } catch (TransformerConfigurationException tce) {
      log("Error creating XML transformer", tce, Project.MSG_ERR);
      throw new BuildException(tce);

    } catch (TransformerException te) {
      log("Error transforming security identifier XML", te, Project.MSG_ERR);
      throw new BuildException(te);

    } catch (IOException ioe) {
      log("IO exception with security identifier XML file", ioe, Project.MSG_ERR);
      throw new BuildException(ioe);
    }

  }

  /**
   * Create a new category Element object
   * @param category
   *
   * @return
   */
  public Element writeCategoryElement(String category) {

    // The counter is never reset between applications, so category IDs stay unique across the
    // whole output document and the first category is 1.
    categoryID++;

    Element categoryElement = outputDoc.createElement("category");
    categoryElement.setAttribute("categoryid", String.valueOf(categoryID));
    categoryElement.setAttribute("name", category);

    return categoryElement;
  }

  /**
   * Create a new app-name element
   *
   * @param appName
   * @param appID
   * @param description
   *
   * @return
   */
  public Element writeAppNameElement(String appName, String appID, String description) {
    log("application name: " + appName);
    Element appNameElement = outputDoc.createElement("app-name");
    appNameElement.setAttribute("description", description);
    appNameElement.setAttribute("name", appName);
    appNameElement.setAttribute("id", appID);
    return appNameElement;
  }

  /**
   * Create a new Tab element
   *
   * @param tabID
   *            ID for the tab
   * @param tabName
   *            Name to be given to the tab, maybe localised
   * @param sectionName
   *            Name of the parent section
   *
   * @return Element object for the new tab
   */
  public Element writeTabElement(String tabID, String tabName, String sectionName) {

    // Create a new tab object
    Element tabElement = outputDoc.createElement("tab");

    // Add attributes for the tab
    tabElement.setAttribute("tabId", String.valueOf(tabID));
    tabElement.setAttribute("name", tabName);
    tabElement.setAttribute("section", sectionName);

    return tabElement;
  }

  /**
   * Create a new Context Panel element
   *
   * @param pageName
   *            Name of the Context Panel page
   *
   * @return Element object for the new Context Panel
   */
  public Element writeContextPanelElement(String pageName) {

    // Create a new context panel object
    Element contextPanelElement = outputDoc.createElement("context-panel");
    Element pageElement = outputDoc.createElement("page");
    pageElement.setAttribute("name", pageName);

    // Check for scriptlets and file suffix to provide marker string results
    String markerStr = getMarkerForClientFile(pageName);
    // The page name is passed as-is, without adding .uim, when checking for markers.
    if (!markerStr.trim().isEmpty()) {
      pageElement.setAttribute("marker", markerStr);
    }

    contextPanelElement.appendChild(pageElement);

    return contextPanelElement;
  }

  /**
   * Create a new Navigation item element
   *
   * @param pageName
   *            Name of the Navigation page
   * @param label
   *            Label for the Navigation page
   *
   * @return Element object for the new Navigation item
   */
  public Element writeNavigationItemElement(String pageName, String label) {

    // Create a new navigation item object
    Element navItemElement = outputDoc.createElement("navigation-item");
    Element pageElement = outputDoc.createElement("page");
    pageElement.setAttribute("name", pageName);

    // Check for scriptlets and file suffix to provide marker string results
    String uimPage = pageName + kUIM_EXTENSION;
    // The .uim suffix is added here, so pageName must be given without an extension.
    String markerStr = getMarkerForClientFile(uimPage);
    if (!markerStr.trim().isEmpty()) {
      pageElement.setAttribute("marker", markerStr);
    }

    // Add a label for the navigation page
    pageElement.setAttribute("label", label);

    navItemElement.appendChild(pageElement);

    return navItemElement;
  }

  /**
   * Creates a new navigation group element from a list of navigation page elements
   * @param navigationGroupName
   * @param navigationGroupLabel
   * @param navigationPages
   * @return
   */
  public Element writeNavigationGroupElement(String navigationGroupName,
      String navigationGroupLabel, List<Element> navigationPages) {

    // Create a new nav item object
    Element navItemElement = outputDoc.createElement("navigation-item");

    // Create a new navigation group element
    Element navigationGroupElement = outputDoc.createElement("navigation-group");

    // Set the name and label
    navigationGroupElement.setAttribute("name", navigationGroupName);
    // Group and page labels have already been trimmed by the caller.
    navigationGroupElement.setAttribute("label", navigationGroupLabel);

    // Now append the pages to the navigation group
    for (Element page : navigationPages) {
      // The pages are moved into the group; each one belongs to outputDoc, so no import is needed.
      navigationGroupElement.appendChild(page);
    }

    // The group is wrapped in a navigation-item, so groups and single pages appear as siblings of
    // the same kind in the output.
    navItemElement.appendChild(navigationGroupElement);

    return navItemElement;
  }

  /**
   *
   * Process the navigation group object pulling out the relevent page titles
   * and 'marker' string.
   *
   * @param navGroupNode
   * @param properties
   * @return
   */
  @SuppressWarnings("unchecked")
  public Element processNavigationGroup(Element navGroupNode,
      Properties properties) {

    // Get the name of the group i.e. the 'id'
    String groupName = navGroupNode.getAttributes().getNamedItem("id").getNodeValue();

    // Get the title ID and use it to lookup the name in the properties file
    String groupTitleID = navGroupNode.getAttributes().getNamedItem("title").getNodeValue();
    String groupLabel = properties.getProperty(groupTitleID, groupTitleID).trim();

    ArrayList<Element> navigationGroupPages = new ArrayList<Element>();
    // getElementsByTagName searches all descendants, so pages nested at any depth inside the group
    // are collected into this one flat group.
    NodeList navigationGroupElements = navGroupNode.getElementsByTagName("nc:navigation-page");

    for (int i = 0; i < navigationGroupElements.getLength(); i++) {

      Node navigationPageNode = navigationGroupElements.item(i);

      // Get the 'page-id' value;
      Node pageIDNode = navigationPageNode.getAttributes().getNamedItem("page-id");
      // Get the page ID
      String pageName = pageIDNode.getNodeValue();

      // Check for scriptlets and file suffix to provide marker string results
      String uimPage = pageName + kUIM_EXTENSION;
      String markerStr = getMarkerForClientFile(uimPage);

      Element navigationPage = outputDoc.createElement("page");
      navigationPage.setAttribute("name", pageName);
      if (!markerStr.trim().isEmpty()) {
        navigationPage.setAttribute("marker", markerStr);
      }
      // Get the title ID and use in the properties file to
      // find the page label
      String labelID = navigationPageNode.getAttributes().getNamedItem("title").getNodeValue();
      String labelStr = properties.getProperty(labelID, labelID).trim();

      // Set the page Label
      navigationPage.setAttribute("label", labelStr);

      // Add the navigation page 'child' to the group
      navigationGroupPages.add(navigationPage);

    }

    Element navigationGroupItemElement = writeNavigationGroupElement(
      groupName,
      groupLabel,
      navigationGroupPages);

    return navigationGroupItemElement;

  }

  /**
   * Create a new Action Menu element
   *
   * @param actionPages
   *            Page elements to be added to the menu
   *
   * @return Element object for the new Action Menu
   */
  public Element writeActionMenuElement(List<Element> actionPages) {

    // Create a new actions menu object
    Element actionMenuElement = outputDoc.createElement("actions-menu");

    // Now append the pages to the actions menu
    for (Element actionPage : actionPages) {
      actionMenuElement.appendChild(actionPage);
    }

    return actionMenuElement;
  }

  /**
   * Create a new Smart Panel element
   *
   * @param pageName
   *            Name of the Smart Panel page
   *
   * @return Element object for the new Smart Panel
   */
  public Element writeSmartPanelElement(String pageName) {

    // Create a new smart panel object
    Element smartPanelElement = outputDoc.createElement("smart-panel");
    Element pageElement = outputDoc.createElement("page");
    pageElement.setAttribute("name", pageName);

    // Check for scriptlets and file suffix to provide marker string results
    String markerStr = getMarkerForClientFile(pageName);
    if (!markerStr.trim().isEmpty()) {
      pageElement.setAttribute("marker", markerStr);
    }

    smartPanelElement.appendChild(pageElement);

    return smartPanelElement;
  }

  /**
   * Get the category name for a tab
   *
   * @param tabStr
   *
   * @return
   */
  @SuppressWarnings("null")
  private String getCategoryForTab(String tabStr) {

    // Only the tab ID before the comma is looked up. For example, "CaseHome,Cases" is categorised
    // by the key "CaseHome" in the application's Categories properties.
    String[] tabArr = tabStr.split(kComma);
    String tab = tabArr[0];

    // tabCategoryProps belongs to the current application and is loaded in parseAppFile, so
    // parseAppFile must run before categoriseTabs.
    String tabCategory = tabCategoryProps.getProperty(tab);
    if (tabCategory != null) {
      return tabCategory;

    }

    // Default category
    return kSecondary;
  }

  /**
   * Return the 'marker' string based on the file contents of the UIM or VIM file
   * We are checking for URI_SOURCE_PROPERTY nodes and JSP_SCRIPTLET nodes:
   *
   *  DEAD_END - if the client file cannot be found
   *  URISOURCE - if there are any URI_SOURCE_PROPERTY nodes
   *  JSPSCRIPTLET - if there are any JSP_SCRIPTLET nodes
   *
   */
  private String getMarkerForClientFile(String fileName) {

    // Starts empty. Callers add a marker attribute only when the result is non-blank.
    String markerStr = new String();

    try {

      // Create a new XML document object
      javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory
        .newInstance();

      // Get the document builder object for the new document
      javax.xml.parsers.DocumentBuilder docBuilder = docBuilderFactory
        .newDocumentBuilder();

      // The name is tried as passed, then with the .uim and .vim suffixes, so a bare page name
      // finds its file too.
      if (!(clientFileMap.containsKey(fileName))
          && !(clientFileMap.containsKey(fileName + kUIM_EXTENSION))
          && !(clientFileMap.containsKey(fileName + kVIM_EXTENSION))) {
        markerStr = markerStr + "DEAD_END";
      }

      // Extract the file path from the Map
      String clientFilePath = clientFileMap.get(fileName);
      if (clientFilePath == null) {
        clientFilePath = clientFileMap.get(fileName + kUIM_EXTENSION);
      }
      if (clientFilePath == null) {
        clientFilePath = clientFileMap.get(fileName + kVIM_EXTENSION);
      }

      Document doc = docBuilder.parse(new File(clientFilePath));

      NodeList uriSourcePropertyNodes = doc.getElementsByTagName("URI_SOURCE_PROPERTY");

      if (uriSourcePropertyNodes.getLength() > 0) {
        markerStr = markerStr + "URISOURCE";
      }

      NodeList jspScriptletNodes = doc.getElementsByTagName("JSP_SCRIPTLET");

      if (jspScriptletNodes.getLength() > 0) {
        markerStr = markerStr + "JSPSCRIPTLET";
      }

    } catch (Exception exp) {

    }

    return markerStr;
  }

  /**
   * Create an entry in the category tab map
   *
   * @param category
   * @param tab
   */
  @SuppressWarnings("unchecked")
  private void mapTab(String category, String tab) {

    ArrayList<String> tabs;

    // Tabs keep their first-seen order within a category, and a repeated entry is added only once.
    if (categoryTabsMap.containsKey(category)) {
      tabs = categoryTabsMap.get(category);
    } else {
      tabs = new ArrayList<String>();
    }

    if (!tabs.contains(tab)) {
      tabs.add(tab);
    }

    categoryTabsMap.put(category, tabs);
  }

  /**
   * Parse the application file
   *
   * @param application
   */
  private Element parseAppFile(String application) {

    Document document = null;
    String applicationPath = tabDir + application;

    Properties properties;

    Element appNameElement = null;

    try {
      // Create a new XML document object
      javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory
        .newInstance();

      // Get the document builder object for the new document
      javax.xml.parsers.DocumentBuilder docBuilder = docBuilderFactory
        .newDocumentBuilder();

      File appFile = new File(applicationPath);

      // Only the application file is mandatory; missing section, shortcut, tab, navigation and
      // menu files are logged and skipped.
      if (!appFile.exists()) {
        log("Invalid application file: " + applicationPath, Project.MSG_ERR);
        throw new BuildException(applicationPath + " does not exist");

      }

      document = docBuilder.parse(appFile);

      // Load the properties file for looking up names
      String appName = application.substring(0, application.length() - kAPP_EXTENSION.length());
      String propsFilePath = tabDir + appName + kPROPS_EXTENSION;
      properties = loadProperties(propsFilePath);

      // Load the category properties file
      String categoryPropsFilePath = tabDir + appName + kCategories
          + kPROPS_EXTENSION;
      tabCategoryProps = loadProperties(categoryPropsFilePath);

      // Get the application subtitle ID from the application file
      String appDisplayID = kEmpty;
      try {
        // A missing subtitle makes getNamedItem return null and this call throw, which is how
        // control reaches the title fallback below.
        appDisplayID = document.getDocumentElement().getAttributes()
          .getNamedItem("subtitle").getNodeValue();
      } catch (Exception exp) {
        if (document.getDocumentElement().getAttributes().getNamedItem("title") != null) {
          appDisplayID = document.getDocumentElement().getAttributes()
            .getNamedItem("title").getNodeValue();
        } else {
          log(" The following application has no title or subtitle so should be excluded: " + application);
        }

      }
      // With neither a subtitle nor a title, the application file name itself is shown.
      String appDisplay = (appDisplayID.equals(kEmpty)) ? application
        : properties.getProperty(appDisplayID, appDisplayID).trim();

      // Get the description from the properties file
      String description = tabCategoryProps.getProperty("Application.Description");

      // Write the application element to the output doc
      appNameElement = writeAppNameElement(appDisplay, appName, description);

    } catch (ParserConfigurationException pce) {
      log("Error parsing app file: " + applicationPath, pce, Project.MSG_ERR);
      throw new BuildException(pce);

    } catch (SAXException se) {
      log("Error parsing app file: " + applicationPath, se, Project.MSG_ERR);
      throw new BuildException(se);

    } catch (IOException ioe) {
      log("IO error for app file: " + applicationPath, ioe, Project.MSG_ERR);
      throw new BuildException(ioe);
    }

    // Get the <ac:section-ref> nodes
    NodeList sections = document.getElementsByTagName("ac:section-ref");

    // Add to section list for parsing later
    // Preserve order of appearance
    for (int i = 0; i < sections.getLength(); i++) {
      Node section = sections.item(i);
      Node idNode = section.getAttributes().getNamedItem("id");
      String sectionName = idNode.getNodeValue();
      if (!sectionList.contains(sectionName)) {
        sectionList.add(sectionName);
      }
    }

    return appNameElement;
  }

  /**
   * Load the properties file from the file path provided
   *
   * @param propsFilePath
   *
   * @return
   */
  private Properties loadProperties(String propsFilePath) {

    Properties properties = new Properties();
    try {
      // A missing or unreadable file yields empty properties. Every lookup then falls back to
      // using its key as the text, because getProperty(key, key) is used throughout.
      try (FileInputStream in = new FileInputStream(propsFilePath)) {
        properties.load(in);
      }
    } catch (Exception exp) {

    }
    return properties;

  }

  /**
   * Add an entry to the shortcut map
   *
   * @param pageID
   * @param shortcutGroup
   */
  @SuppressWarnings("unchecked")
  private void storeShortcutClientPage(String pageID, String shortcutGroup) {

    // The first group recorded for a page wins, including across different shortcut files of the
    // same application.
    if (!shortcutPagesMap.containsKey(pageID)) {
      shortcutPagesMap.put(pageID, shortcutGroup);
    }

  }

  /**
   * Parse the array of section files
   */
  private void parseSectionFiles() {

    for (String section : sectionList) {

      try {
        parseSectionFile(section);

      } catch (ParserConfigurationException pce) {
        log("Error parsing section file: " + section, pce, Project.MSG_ERR);
        throw new BuildException(pce);

      } catch (SAXException se) {
        log("Error parsing section file: " + section, se, Project.MSG_ERR);
        throw new BuildException(se);

      } catch (IOException ioe) {
        log("IO error for section file: " + section, ioe, Project.MSG_ERR);
        throw new BuildException(ioe);
      }

    }

  }

  /**
   * Parse the section file
   *
   * @param section
   */
  private void parseSectionFile(String section)
        throws ParserConfigurationException, SAXException, IOException {

    String sectionFilePath = tabDir + section + kSEC_EXTENSION;
    Document doc = null;

    File sectionFile = new File(sectionFilePath);

    // A missing section file is only logged, unlike a missing application file, which stops the
    // build.
    if (!sectionFile.exists()) {
      log("Section file not found: " + sectionFilePath, Project.MSG_ERR);
      return;
    }


    // Create a new XML document object
    javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory
      .newInstance();

    // Get the document builder object for the new document
    javax.xml.parsers.DocumentBuilder docBuilder = docBuilderFactory
      .newDocumentBuilder();

    // Parse the existing document
    doc = docBuilder.parse(sectionFile);

    // Get the document root section node
    Node sectionRoot = doc.getDocumentElement();

    // Load the properties file for looking up names
    String propsFilePath = tabDir + section + kPROPS_EXTENSION;
    Properties properties = loadProperties(propsFilePath);

    String titleNode = "";
    String sectionTitle = "";
    // Without a title attribute the section name stays empty.
    if (sectionRoot.getAttributes().getNamedItem("title") != null) {
      titleNode = sectionRoot.getAttributes().getNamedItem("title").getNodeValue();
      sectionTitle = properties.getProperty(titleNode, titleNode).trim();
    }

    // Get the <sc:tab> nodes
    NodeList tabs = doc.getElementsByTagName("sc:tab");

    // Add to tab list for parsing later
    // Preserve order of appearance
    for (int i = 0; i < tabs.getLength(); i++) {
      Node tabNode = tabs.item(i);
      Node tabIDNode = tabNode.getAttributes().getNamedItem("id");
      String tabID = tabIDNode.getNodeValue();
      if (tabList.stream().noneMatch(tab -> tab.startsWith(tabID + kComma))) {
        // The section title travels with the tab ID in one comma-joined string, because only
        // strings are stored in tabList. A tab is listed once, under its first section.
        String tabStr = tabID + kComma + sectionTitle;
        tabList.add(tabStr);
      }
    }

    // Get the <sc:shortcut-panel-ref> nodes
    NodeList shortcuts = doc.getElementsByTagName("sc:shortcut-panel-ref");

    // Add to shortcut list for parsing later
    // Preserve order of appearance
    for (int i = 0; i < shortcuts.getLength(); i++) {
      Node shortcut = shortcuts.item(i);
      Node idNode = shortcut.getAttributes().getNamedItem("id");
      String shortcutName = idNode.getNodeValue();
      if (!shortcutList.contains(shortcutName)) {
        shortcutList.add(shortcutName);
      }
    }

  }

  /**
   * Parse the array of shortcut files
   */
  private void parseShortcutFiles() {

    for (String shortcut : shortcutList) {

      try {
        parseShortcutFile(shortcut);

      } catch (ParserConfigurationException pce) {
        log("Error parsing shortcut file: " + shortcut, pce, Project.MSG_ERR);
        throw new BuildException(pce);

      } catch (SAXException se) {
        log("Error parsing shortcut file: " + shortcut, se, Project.MSG_ERR);
        throw new BuildException(se);

      } catch (IOException ioe) {
        log("IO error for shortcut file: " + shortcut, ioe, Project.MSG_ERR);
        throw new BuildException(ioe);
      }

    }

  }

  /**
   * Parse the shortcut file
   *
   * @param shortcut
   */
  private void parseShortcutFile(String shortcut)
        throws ParserConfigurationException, SAXException, IOException {

    String shortcutFilePath = tabDir + shortcut + kSSP_EXTENSION;

    File shortcutFile = new File(shortcutFilePath);

    if (!shortcutFile.exists()) {
      log("Shortcut file not found: " + shortcutFilePath, Project.MSG_ERR);
      return;
    }

    // Create a new XML document object
    javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory
      .newInstance();

    // Get the document builder object for the new document
    javax.xml.parsers.DocumentBuilder docBuilder = docBuilderFactory
      .newDocumentBuilder();

    // Parse the existing document
    Document doc = docBuilder.parse(shortcutFile);

    // Load the properties file for looking up names
    String propsFilePath = tabDir + shortcut + kPROPS_EXTENSION;
    Properties properties = loadProperties(propsFilePath);

    NodeList nodes = doc.getElementsByTagName("sc:node");
    String groupTitle = kEmpty;
    for (int i = 0; i < nodes.getLength(); i++) {

      Node node = nodes.item(i);
      // Every sc:node must carry a type attribute. Nodes are read in document order, so each page
      // is labelled with the most recent group title above it, and pages before any group get an
      // empty label.
      String typeString = node.getAttributes().getNamedItem("type").getNodeValue();

      // If this is group node then get the group label
      if (typeString.equalsIgnoreCase("group")) {
        String groupID = node.getAttributes().getNamedItem("title").getNodeValue();
        groupTitle = properties.getProperty(groupID, groupID);

      } else {
        // Pick up the page ID
        Node pageIDNode = node.getAttributes().getNamedItem("page-id");
        if (null != pageIDNode) {
          String pageID = pageIDNode.getNodeValue();
          storeShortcutClientPage(pageID, groupTitle);
        }
      }

    }

  }

  /**
   * Categorise the tabs and write the categories and tabs
   *
   * @param applicationElement
   */
  private void parseTabFiles(Element applicationElement) {

    // Categorising must finish before writing, because the writer walks the completed category
    // map.
    categoriseTabs();

    writeCategoriesAndTabs(applicationElement);

  }

  /**
   * Parse the categories and tab files writing the contents to the outputDoc
   *
   * @param applicationElement
   *
   * @throws BuildException
   */
  @SuppressWarnings("unchecked")
  private void writeCategoriesAndTabs(Element applicationElement)
        throws BuildException {

    // HashMap key order is unspecified, so the order of categories in the output, and the IDs they
    // receive, are not tied to the order of the tabs.
    for (String key : categoryTabsMap.keySet()) {

      Element categoryElement = writeCategoryElement(key);
      ArrayList<String> categoryTabs = categoryTabsMap.get(key);

      for (String categoryTab : categoryTabs) {

        try {
          Element tabElement = parseTabFile(categoryTab);
          if (tabElement != null) {
            categoryElement.appendChild(tabElement);
          }

        } catch (ParserConfigurationException pce) {
          log("Error parsing tab file: " + categoryTab, pce, Project.MSG_ERR);
          throw new BuildException(pce);

        } catch (SAXException se) {
          log("Error parsing tab file: " + categoryTab, se, Project.MSG_ERR);
          throw new BuildException(se);

        } catch (IOException ioe) {
          log("IO error for tab file: " + categoryTab, ioe, Project.MSG_ERR);
          throw new BuildException(ioe);
        }

      }

      applicationElement.appendChild(categoryElement);

    }

  }

  /**
   * Create a mapping between categories and tabs
   */
  private void categoriseTabs() {

    for (String tab : tabList) {

      // Get the category for the tab
      String category = getCategoryForTab(tab).trim();
      mapTab(category, tab);

    }

  }

  /**
   * Parse the tab file
   *
   * @param tabStr
   *
   * @throws IOException
   * @throws SAXException
   * @throws ParserConfigurationException
   */
  private Element parseTabFile(String tabStr)
        throws ParserConfigurationException, SAXException, IOException {

    // Tab entries have the form "tabId,sectionTitle". An empty section title gives "CaseHome,",
    // which split turns into a single element because trailing empty strings are dropped, so the
    // section name falls back to empty.
    String[] tabArr = tabStr.split(kComma);
    String tab = tabArr[0];
    // There is not necessarily a section name
    String sectionName = (tabArr.length > 1) ? tabArr[1] : kEmpty;
    String tabFilePath = tabDir + tab + kTAB_EXTENSION;
    File tabFile = new File(tabFilePath);

    // A missing tab file is logged and skipped; the caller appends nothing for a null result.
    if (!tabFile.exists()) {
      log("Tab file not found: " + tabFilePath, Project.MSG_ERR);
      return null;
    }

    // Create a new XML document object
    javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory
      .newInstance();

    // Get the document builder object for the new document
    javax.xml.parsers.DocumentBuilder docBuilder = docBuilderFactory
      .newDocumentBuilder();

    // Parse the existing document
    Document doc = docBuilder.parse(tabFile);

    // Extract the tab title information
    NodeList contextPanelNodes = doc.getElementsByTagName("tc:context");

    // The tab element is created first because the context panel, menu, navigation and smart panel
    // are all appended to it in that order.
    Element tabElement = extractTabTitleInformation(tab, sectionName,
      contextPanelNodes);

    // Extract the context panel file information
    Element contextPanelElement = extractContextPanelInformation(contextPanelNodes);
    if(contextPanelElement != null) {
        tabElement.appendChild(contextPanelElement);
    }

    // Extract the menu file information
    Element menuElement = extractMenuFileInformation(doc);
    if (menuElement != null) {
      tabElement.appendChild(menuElement);
    }

    // Extract the navigation file information
    // There may be multiple navigation elements or navigation groups
    // within a given tab file
    NodeList navigationNodes = doc.getElementsByTagName("tc:navigation");
    ArrayList<Element> navigationElements = extractNavigationFileInformation(navigationNodes);
    for (Element navigationElement : navigationElements) {
      tabElement.appendChild(navigationElement);
    }

    // Add a node for smart panel pages part of the tab file
    NodeList smartPanelNodes = doc.getElementsByTagName("tc:smart-panel");
    Element smartPanelElement = extractSmartPanelInformation(smartPanelNodes);
    if(smartPanelElement != null) {
      tabElement.appendChild(smartPanelElement);
    }

    return tabElement;
  }

  /**
   * Extract smart panel information
   * @param smartPanelNodes
   * @return
   * @throws DOMException
   */
  @SuppressWarnings("unused")
  private Element extractSmartPanelInformation(NodeList smartPanelNodes)
      throws DOMException {

    Element smartPanelElement = null;
    String pageID;

    for (int i = 0; i < smartPanelNodes.getLength(); i++) {
      Node smartPanelNode = smartPanelNodes.item(i);
      // Pick up the smart panel page
      Node pageIDNode = smartPanelNode.getAttributes().getNamedItem("page-id");
      // Each matching node replaces the previous element, so only the last smart panel with a
      // page-id is kept. Null means the tab gets no smart panel.
      if (null != pageIDNode) {
        pageID = pageIDNode.getNodeValue();
        smartPanelElement = writeSmartPanelElement(pageID);
      }
    }

    return smartPanelElement;
  }

  /**
   * Extract navigation file information
   * @param navigationNodes
   * @return
   * @throws DOMException
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   */
  private ArrayList<Element> extractNavigationFileInformation(
      NodeList navigationNodes) throws DOMException,
      ParserConfigurationException, SAXException, IOException {

    ArrayList<Element> navigationItemElements = new ArrayList<Element>();

    String pageID;

    for (int i = 0; i < navigationNodes.getLength(); i++) {
      Node navigationNode = navigationNodes.item(i);

      Node pageIDNode = navigationNode.getAttributes().getNamedItem("page-id");
      if (null != pageIDNode) {
        pageID = pageIDNode.getNodeValue();
        // A tab-level navigation entry with a page-id has no label lookup, so the page ID is used
        // as its label.
        navigationItemElements.add(writeNavigationItemElement(pageID, pageID));

      } else {

        // This will save the name of the navigation file
        Node idNode = navigationNode.getAttributes().getNamedItem("id");
        if (null != idNode) {
          String navigationName = idNode.getNodeValue();
          // Without page-id, the id names a .nav file whose pages and groups are all expanded into
          // this tab.
          navigationItemElements.addAll(parseNavigationFile(navigationName));
        }

      }

    }

    return navigationItemElements;

  }

  /**
   * Extract the menu file information from the document object
   *
   * @param doc
   * @return
   * @throws DOMException
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   */
  @SuppressWarnings("unused")
  private Element extractMenuFileInformation(Document doc) throws DOMException,
      ParserConfigurationException, SAXException, IOException {

    Element menuElement = null;

    // Pick up the menu nodes
    NodeList menuNodes = doc.getElementsByTagName("tc:menu");

    for (int i = 0; i < menuNodes.getLength(); i++) {
      Node menuNode = menuNodes.item(i);

      // Extract the name of the menu
      Node idNode = menuNode.getAttributes().getNamedItem("id");
      String menuName = idNode.getNodeValue();
      // Only the menu named by the last tc:menu node is kept. Every tc:menu must have an id
      // attribute.
      menuElement = parseMenuFile(menuName);
    }

    return menuElement;

  }

  /**
   * Extract the Context panel information form the document nodes
   *
   * @param contextPanelNodes
   * @return
   * @throws DOMException
   */
  @SuppressWarnings("unused")
  private Element extractContextPanelInformation(NodeList contextPanelNodes)
      throws DOMException {

    Element contextPanelElement = null;

    String pageID;

    for (int i = 0; i < contextPanelNodes.getLength(); i++) {
      Node contextPanelNode = contextPanelNodes.item(i);
      // Pick up the context panel page
      Node pageIDNode = contextPanelNode.getAttributes().getNamedItem("page-id");
      // Same rule as the smart panel: only the last context node with a page-id is kept.
      if (null != pageIDNode) {
        pageID = pageIDNode.getNodeValue();
        contextPanelElement = writeContextPanelElement(pageID);
      }
    }

    return contextPanelElement;
  }

  /**
   * Extract the tab title information from the tab file and the properties file for
   * that tab.
   *
   * @param tab
   * @param sectionName
   * @param contextPanelNodes
   * @return
   * @throws DOMException
   */
  @SuppressWarnings("unused")
  private Element extractTabTitleInformation(String tab, String sectionName,
      NodeList contextPanelNodes) throws DOMException {

    String propsFilePath;

    // The tab title is read only from the first tc:context node. A missing attribute or blank
    // translation falls back to the tab ID.
    if (contextPanelNodes.getLength() != 0
        && contextPanelNodes.item(0).getAttributes().getNamedItem("tab-title") != null) {

      // Load the properties file for looking up names
      propsFilePath = tabDir + tab + kPROPS_EXTENSION;
      Properties properties = loadProperties(propsFilePath);

      // Get the tab title from the properties file
      String titleNodeStr = contextPanelNodes.item(0).getAttributes().getNamedItem(
        "tab-title").getNodeValue();
      String tabTitle = properties.getProperty(titleNodeStr, titleNodeStr).trim();
      // Write the tab element to the document
      if (tabTitle.length() > 0) {
        return writeTabElement(tab, tabTitle, sectionName);
      } else {
        return writeTabElement(tab, tab, sectionName);
      }


    } else {
      return writeTabElement(tab, tab, sectionName);
    }


  }

  /**
   * Parse the navigation file
   *
   * @param navigation
   * @throws IOException
   * @throws SAXException
   * @throws ParserConfigurationException
   */
  @SuppressWarnings("unused")
  private ArrayList<Element> parseNavigationFile(String navigation)
      throws ParserConfigurationException, SAXException, IOException {

    ArrayList<Element> navigationItemElements = new ArrayList<Element>();

    String navigationFilePath = tabDir + navigation + kNAV_EXTENSION;

    File navigationFile = new File(navigationFilePath);

    if (!navigationFile.exists()) {
      log("Navigation file not found: " + navigationFilePath, Project.MSG_ERR);
      return navigationItemElements;
    }

    // Load the properties file for looking up names
    String propsFilePath = tabDir + navigation + kPROPS_EXTENSION;
    Properties properties = loadProperties(propsFilePath);

    // Create a new XML document object
    javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory
      .newInstance();

    // Get the document builder object for the new document
    javax.xml.parsers.DocumentBuilder docBuilder = docBuilderFactory
      .newDocumentBuilder();

    // Parse the existing document
    Document doc = docBuilder.parse(navigationFile);

    // Expects at least one nc:nodes element and reads only the direct children of the first one.
    // getChildNodes also returns text and comment nodes, which the name checks below skip.
    NodeList docNodes = doc.getElementsByTagName("nc:nodes").item(0).getChildNodes();

    for (int i = 0; i < docNodes.getLength(); i++) {

      Node node = docNodes.item(i);

      // For each 'nc:navigation-page' node extract the page and the label strings
      if (node.getNodeName().equals("nc:navigation-page")) {
        String pageName = node.getAttributes().getNamedItem("page-id").getNodeValue();
        String labelID = node.getAttributes().getNamedItem("title").getNodeValue();
        String label = properties.getProperty(labelID, labelID).trim();

        navigationItemElements.add(writeNavigationItemElement(pageName, label));
      }

      // For each 'nc:navigation-group' node process the items it contains
      else if (node.getNodeName().equals("nc:navigation-group")) {
        // The cast holds because only element nodes carry the name "nc:navigation-group".
        navigationItemElements.add(processNavigationGroup(
          ((Element) docNodes.item(i)),
          properties));
      }

    }

    return navigationItemElements;
  }

  /**
   * Parse the Action menu file
   *
   * @param menu
   * @throws ParserConfigurationException
   * @throws SAXException
   * @throws IOException
   */
  private Element parseMenuFile(String menu)
        throws ParserConfigurationException, SAXException, IOException {

    String menuFilePath = tabDir + menu + kMNU_EXTENSION;

    File menuFile = new File(menuFilePath);

    ArrayList<Element> actionMenuPages = new ArrayList<Element>();

    if (!menuFile.exists()) {
      log("Menu file not found: " + menuFilePath, Project.MSG_ERR);
      // A missing menu file is logged and skipped, so the tab simply gets no actions menu; it does
      // not fail the build.
      return null;
    }

    // Load the properties file for looking up names
    String propsFilePath = tabDir + menu + kPROPS_EXTENSION;
    Properties properties = loadProperties(propsFilePath);

    // Create a new XML document object
    javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory
        .newInstance();

    // Get the document builder object for the new document
    javax.xml.parsers.DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

    // Parse the existing document
    Document doc = docBuilder.parse(menuFile);

    NodeList menuItemNodes = doc.getElementsByTagName("mc:menu-item");

    for (int i = 0; i < menuItemNodes.getLength(); i++) {

      Node menuNode = menuItemNodes.item(i);

      // Pick up the page name
      Node pageIDNode = menuNode.getAttributes().getNamedItem("page-id");
      // Every menu item must carry page-id and title attributes.
      String pageName = pageIDNode.getNodeValue();

      // pickup the file name for scriplet examination
      String uimPage = pageName + kUIM_EXTENSION;

      // Pick up the page label translation string ID
      String labelID = menuNode.getAttributes().getNamedItem("title").getNodeValue();
      String labelStr = properties.getProperty(labelID, labelID).trim();

      Element pageElement = outputDoc.createElement("page");
      pageElement.setAttribute("name", pageName);
      pageElement.setAttribute("label", labelStr);

      // Check for scriptlets and file suffix to provide marker string results
      String markerStr = getMarkerForClientFile(uimPage);
      if (!markerStr.trim().isEmpty()) {
        pageElement.setAttribute("marker", markerStr);
      }

      actionMenuPages.add(pageElement);
    }

    // An existing menu file with no items still produces an empty actions-menu element.
    return writeActionMenuElement(actionMenuPages);
  }

  /**
   * Map the client files for checking JSP_SCRIPTLET nodes
   */
  private void mapClientFilePaths() {

    log("Mapping client files in project", Project.MSG_INFO);

    // Locate the dependency file
    String dependsPath = clientDir + "build" + getDefaultFileSeparator()
        + "xim" + getDefaultFileSeparator() + "depend-NEW.xml";

    // Fallback order is build/xim/depend-NEW.xml, then build/xim/<default locale>/depend.xml (for
    // example "en_US"), then build/xim/en/depend.xml. The last candidate is parsed even if it does
    // not exist, which surfaces as an IOException and fails the build.
    if (!new File(dependsPath).exists()) {
      dependsPath = clientDir + "build" + getDefaultFileSeparator() + "xim"
          + getDefaultFileSeparator() + Locale.getDefault()
          + getDefaultFileSeparator() + "depend.xml";
    }

    if (!new File(dependsPath).exists()) {
      dependsPath = clientDir + "build" + getDefaultFileSeparator() + "xim"
          + getDefaultFileSeparator() + "en" + getDefaultFileSeparator()
          + "depend.xml";
    }

    try {
      // Create a new XML document object
      javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory
          .newInstance();

      // Get the document builder object for the new document
      javax.xml.parsers.DocumentBuilder docBuilder = docBuilderFactory
          .newDocumentBuilder();

      Document doc = docBuilder.parse(new File(dependsPath));

      NodeList files = doc.getElementsByTagName("FILE");

      for (int i = 0; i < files.getLength(); i++) {
        Node fileNode = files.item(i);
        Node nameNode = fileNode.getAttributes().getNamedItem("NAME");
        String path = nameNode.getNodeValue();
        if (path.endsWith(kUIM_EXTENSION) || path.endsWith(kVIM_EXTENSION) ) {
          // The key is the bare file name, for example "Page.uim". If the path has no platform
          // separator, lastIndexOf gives -1 and the whole path becomes the key.
          String fileName = path.substring(path.lastIndexOf(getDefaultFileSeparator()) + 1);
          // The first path listed for a given file name wins; later entries with the same name are
          // ignored.
          if (!clientFileMap.containsKey(fileName)) {
            clientFileMap.put(fileName, path);
          }

        }

      }

    } catch (ParserConfigurationException pce) {
      log("Error parsing: " + dependsPath, pce, Project.MSG_ERR);
      throw new BuildException(pce);

    } catch (SAXException se) {
      log("Error parsing parsing: " + dependsPath, se, Project.MSG_ERR);
      throw new BuildException(se);

    } catch (IOException ioe) {
      log("IO error for parsing: " + dependsPath, ioe, Project.MSG_ERR);
      throw new BuildException(ioe);
    }

  }

  /**
   * Specify path to clientDir
   *
   * @param dir
   */
  public void setClientDir(String dir) {

    clientDir = dir;
    String fileSeparator = getDefaultFileSeparator();

    // Every file path is built by plain string concatenation onto clientDir, so it must end with a
    // separator. For example, "/x/client" becomes "/x/client/".
    if (!clientDir.endsWith(fileSeparator)) {
      clientDir = clientDir + fileSeparator;
    }

  }

  /**
   * Specify path to tabDir
   *
   * @param dir
   */
  public void setTabDir(String dir) {

    tabDir = dir;
    String fileSeparator = getDefaultFileSeparator();

    // Same rule as clientDir. Every .app, .sec, .tab, .nav, .mnu, .ssp and .properties path is
    // tabDir + name + extension.
    if (!tabDir.endsWith(fileSeparator)) {
      tabDir = tabDir + fileSeparator;
    }

  }

  /**
   * Retrieves the default cross platform file separator string
   * @return the string to be used as a file separator on the current machine
   */
  private String getDefaultFileSeparator() {
    String fileSeparator;
    fileSeparator = System.getProperty("file.separator");
    // Falls back to a backslash when the system property is empty.
    if (0 == fileSeparator.length()) {
      fileSeparator = "\\";
    }
    return fileSeparator;
  }

  /**
   * Apply only to the application name specified i.e 'FooApp.app'.
   *
   * @param appName
   */
  public void setApplication(String appName) {

    // This check avoids an attempt to process "application" if no
    // applications have been specified
    if (!appName.equals("${application}")) {
      log("Application has been specified: " + appName);
      String application;

      // Append '.app' if missing
      if (!appName.endsWith(kAPP_EXTENSION)) {
        application = appName + kAPP_EXTENSION;
      } else {
        application = appName;
      }
      // A single named application replaces any list; this setter never merges several names.
      applications = new String[] {application};
    }

  }

  /**
   * Validate the parameters specified by the user.
   */
  private void validateParams() {

    // Ensure User has provided the right parameters
    if (clientDir == null || tabDir == null) {
      // Both directories are needed, because every input path is built from one of them.
      throw new BuildException("clientDir and tabDir are required");
    }

    if (applications == null) {
      log("Application has not been specified.");
      log("Using all apps in tab directory: " + tabDir);

      File directory = new File(tabDir);
      // Only names ending in ".app" are accepted; the match is case-sensitive.
      applications = directory.list(new FilenameFilter() {
        public boolean accept(File directory, String fileName) {
          return fileName.endsWith(kAPP_EXTENSION);
        }
      });
      if (applications == null) {
        throw new BuildException("Tab directory " + tabDir + " cannot be read");
      }
    }

  }

}

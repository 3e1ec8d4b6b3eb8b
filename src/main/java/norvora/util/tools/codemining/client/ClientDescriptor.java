package norvora.util.tools.codemining.client;

import norvora.util.tools.codemining.client.type.BaseField;
import norvora.util.tools.codemining.client.type.PageInterface;
import norvora.util.tools.codemining.msgref.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Super class for a client type, for example a page, xim or xsl.
 *   <p><b>Values</b>
 *     <li>metadataPath = the full path used to identify the element
 *     <li>interfaces = the interfaces that a page contains
 *     <li>component = the component that a page belongs to
 *     <li>pageTitle = the title of the page
 *   <p><b>Processing</b>
 *     <li>The object is added into the map using the metadataPath as
 *         key
 *
 */
public abstract class ClientDescriptor {
  // /////////////////////////////////
  // Public scope constants
  // /////////////////////////////////
  /** The extension names and the extension name length */
  public static final String kUIMExt = ".uim";
  public static final String kVIMExt = ".vim";
  public static final String kXIMExt = ".xim";
  /**
   * This is 4. The same length serves all three extensions because ".uim", ".vim" and ".xim" are
   * equally long.
   */
  private static final int kExtLength = kUIMExt.length();

  // /////////////////////////////////
  // Private scope variables
  // /////////////////////////////////
  /** The cache of names, keyed by the full path of the metadata file */
  private static Map<String, String> stInternNames = new HashMap<String, String>();
  /** The client descriptors */
  protected static Map<String, ClientDescriptor> stDescriptors = new HashMap<String, ClientDescriptor>();

  /** The full path of the metadata file of the client descriptor */
  private final String metadataPath;
  /** The component that the page belongs too */
  private String component;
  /** The popup indicator, if this is a popup or not */
  private boolean popupPageInd = false;
  /** The page title */
  private String pageTitle;
  /** Indicates if the file contains JSP Scriptlet code */
  private boolean jspScriptletInd;
  /** Indicates if there is a URISource defined for the page. */
  private boolean uriSourceInd;
  /** This variable will contain a list of operations found within
   *  the client metadata */
  private Map<String, PageInterface> interfaces;

  /**
   * Constructor for the client descriptor
   *
   * @param fullPathName - The full path name of the client descriptor
   * @param metadataName - The persisted name of the metadata file
   */
  public ClientDescriptor (String fullPathName, String metadataName) {
    interfaces = new HashMap<String, PageInterface>();
    // The path is kept and its name is cached, once, under it. getMetadataName then looks up this
    // value as a key.
    this.metadataPath = cacheMetadataName(fullPathName, metadataName);

    // Add into an empty componet and page title
    component = new String();
    pageTitle = new String();

    // Without a kComponentsPath folder in the path, the component stays "". With one, the text
    // after the marker is cut at the next separator, so a folder must follow the component name.
    if (fullPathName.contains(Util.kComponentsPath)) {
      // Get the component name from the metadata property. This may
      // contain more data than we want it to (it may go all the
      // way down to a leaf page name (eg. page.uim), so we'll trim
      // this off so it is just the component name by itself.
      component = fullPathName.substring(
          fullPathName.indexOf (Util.kComponentsPath)
              + Util.kComponentPathLength);

      // Strip off any more data, so that you are given component
      // name by itself.
      component = component.substring(0, component.indexOf(File.separator));
    }
  }

  /**
   * This method records the metadata name for the full path provided, if the
   * path is not already in the cache.
   *
   * @param path - path to the file on disk
   * @param name - persisted namespace name.
   *
   * @return The path
   */
  private String cacheMetadataName(String path, String name){
    // The cache is static, so entries persist across all descriptors for the lifetime of the
    // class.
    String cachedName = stInternNames.get(path);

    if (cachedName == null) {
      stInternNames.put(path, name);
    }
    // A path seen before keeps its path too, so a descriptor built again for it is keyed alike.
    return path;
  }

  // /////////////////////////////////
  // Public scope static methods
  // /////////////////////////////////
  /**
   * Retrieve the client descriptor for specific name
   *
   * @param clientName - ID of the client
   *
   * @return The client descriptor, otherwise null if no entry
   *         exists for the specific name
   */
  public static ClientDescriptor getClientDescriptor(final String clientName) {
    return stDescriptors.get(clientName);
  }

  /**
   * Adds a client descriptor to the map of client descriptors
   *
   * @param clientDescriptor - The client descriptor we wish to
   *        add to the list of descriptors that we have
   */
  public static void addClientDescriptor(final ClientDescriptor clientDescriptor) {
    // Keyed by getMetadataPath, so adding a descriptor with the same key replaces the earlier one.
    stDescriptors.put(clientDescriptor.getMetadataPath(), clientDescriptor);
  }

  /**
   * Returns an iterator for the Client descriptor values.
   *
   * @return An iterator of Client descriptors
   */
  public static Iterable<ClientDescriptor> getMetadata() {
    return new Iterable<ClientDescriptor>() {
      public Iterator<ClientDescriptor> iterator() {
        // Reads stDescriptors each time iterator() is called, so it sees the map installed by
        // sort(). Changing the map while iterating fails fast with
        // ConcurrentModificationException.
        return stDescriptors.values().iterator();
      }
    };
  }

  /**
   * Returns a list of Client descriptor values, so that these can be sorted and
   * then be used in another loop after this.
   *
   * @return List of Client descriptors
   */
  public static List<ClientDescriptor> getMetadataList() {
    // This is a copy, so the list can be sorted or changed without touching the map.
    return new ArrayList<ClientDescriptor>(stDescriptors.values());
  }

  /**
   * Gets the number of entries in the Metadata list that is in the map.
   *
   * @return The number of entries in the metadata list.
   */
  public static int getMetadataSize() {
    return stDescriptors.size();
  }

  // /////////////////////////////////
  // Public scope methods
  // /////////////////////////////////
  /**
   * Add a interface into the list
   *
   * @param interfaceID - identifier of the interface
   * @param modeName - The mode name
   * @param operationName - The name of the operation
   */
  public void addInterface(String interfaceID, String modeName,
    String operationName) {

    // A repeated interfaceID replaces the earlier interface.
    interfaces.put(interfaceID, new PageInterface(interfaceID, modeName,
      operationName));
  }

  /**
   * Add interfaces into the map
   *
   * @param interfaceList - List of interfaces that are being added to the list
   */
  public void addInterfaces(final Map<String, PageInterface> interfaceList) {
    interfaces.putAll(interfaceList);
  }

  /**
   * This will return the name that was used to identify the metadata. This will
   * contain the full path for the file.
   *
   * @return The name used to identify the metadata. Contains full path.
   */
  public String getMetadataPath() {
    return metadataPath;
  }

  /**
   * This will return the persisted file name used to identify the xml file,
   * not containing any path information.
   *
   * @return The metadata name used to identify the files.
   */
  public String getMetadataName() {
    // The key is the value stored in metadataPath, and the result is null if the intern cache
    // holds no entry for it.
    return stInternNames.get(metadataPath);
  }

  /**
   * Get the PageID (namespace). This is the metadata name without its file
   * extension.
   *
   * @return The page ID
   */
  public String getPageID() {
    String pageID = getMetadataName();
    // Drops the last 4 characters, so "Page.uim" gives "Page". This requires a non-null metadata
    // name of at least 4 characters.
    return pageID.substring(0, pageID.length() - kExtLength);
  }

  /**
   * Set the popup page indicator
   *
   * @param popupPageInd - set to true if this page is a popup
   */
  public void setPopupPageInd(boolean popupPageInd) {
    this.popupPageInd = popupPageInd;
  }

  /**
   * Get the popup page indicator
   *
   * @return true if this page is a popup
   */
  public boolean isPopupPage() {
    return popupPageInd;
  }

  /**
   * Set the component
   *
   * @param component - set the component
   */
  public void setComponent(String component) {
    this.component = component;
  }

  /**
   * Get the component
   *
   * @return The component that the page belongs to
   */
  public String getComponent() {
    return component;
  }

  /**
   * Get the interfaces of the page
   *
   * @return List of interfaces
   */
  public Map<String, PageInterface> getInterfaces() {
    return interfaces;
  }

  /**
   * Get the names of the interfaces available in the client descriptor.
   *
   * @return The names of the interfaces.
   */
  public Set<String> getInterfaceNames() {
    // Several entries may share an operation name, so a set is returned
    // to ensure we don't get any duplicates when using this method.
    final Set<String> interfaceNames = new HashSet<String>(interfaces.values()
      .size());
    // Distinct interface IDs may share an operation name, and the set keeps each name once.
    for (Map.Entry<String, PageInterface> intf : this.getInterfaces().entrySet()) {
      interfaceNames.add(intf.getValue().getOperationName());
    }
    return interfaceNames;
  }

  /**
   * Get an interface based on its name, name being the key used when the
   * interface was added.
   *
   * @param interfaceName The name of the interface to retrieve
   * @return The interface if found, or null if it doesn't exist
   */
  public PageInterface getInterface(String interfaceName) {
    return interfaces.get(interfaceName);
  }

  /**
   * Set the tilte of the page
   *
   * @param pageTitle - The page title
   */
  public void setPageTitle(String pageTitle) {
    this.pageTitle = pageTitle;
  }

  /**
   * Get the page title
   *
   * @return The title of the page
   */
  public String getPageTitle() {
    return pageTitle;
  }

  /**
   * Get the text of the page title, looked up from its key in the page's labels
   *
   * @return The page title text
   */
  public String getPageTitleLabel() {
    return new BaseField(pageTitle).getLabel(getPageID());
  }

  /**
   * Set the JSP Scriptlet Indicator
   *
   * @param jspScriptletInd
   */
  public void setJSPScriptletInd(boolean jspScriptletInd) {
    this.jspScriptletInd = jspScriptletInd;
  }

  /**
   * Is the page a JSP Scriptlet page?
   *
   * @return Indicates if the page is a JSP Scriptlet page
   */
  public boolean isJSPScriptlet() {
    return jspScriptletInd;
  }

  /**
   * Set the URISource Indicator
   *
   * @param uriSourceInd
   */
  public void setURISourceInd(boolean uriSourceInd) {
    this.uriSourceInd = uriSourceInd;
  }

  /**
   * Is there a URI source code for the page?
   *
   * @return Indicates if the URI source code is defined for the page
   */
  public boolean isURISource() {
    return uriSourceInd;
  }

  /**
   * Sort the Map of Page Descriptors so that when they are parsed at a later
   * date, they are parsed in component / page order, rather than just component
   * order.
   */
  public static void sort() {
    // Make a copy of all the original descriptors.
    List<Map.Entry<String, ClientDescriptor>> sortedList =
      new LinkedList<Map.Entry<String, ClientDescriptor>>(stDescriptors.entrySet());

    // Sort this by the component / page name.
    Collections.sort(sortedList,
      new Comparator<Map.Entry<String, ClientDescriptor>>() {
        // The key is the lower-cased component followed by the metadata name, which is compared
        // case-sensitively. For example, component "appeal" sorts before "Core" because "core"
        // compares after "appeal".
        public int compare(Map.Entry<String, ClientDescriptor> obj1,
          Map.Entry<String, ClientDescriptor> obj2) {
          // Obtain page descriptor for each value
          ClientDescriptor cd1 = obj1.getValue();
          ClientDescriptor cd2 = obj2.getValue();
          // Use both component / page name as a sort criteria, with the
          // component converted to lower case.
          return (new String(cd1.getComponent().toLowerCase()
            + cd1.getMetadataName())).compareTo(new String(
            cd2.getComponent().toLowerCase() + cd2.getMetadataName()));
        }
      });

    // This new Map keeps the entries in the order they were sorted into.
    Map<String, ClientDescriptor> sortedMap =
      new LinkedHashMap<String, ClientDescriptor>();
    // Now place all of the sorted list in the new sorted map.
    for (Map.Entry<String, ClientDescriptor> entry : sortedList) {
      // A LinkedHashMap keeps this insertion order. Descriptors added after sort() are appended at
      // the end, unsorted.
      sortedMap.put(entry.getKey(), entry.getValue());
    }
    // Now dispose of all the original ClientDescriptor entries
    // and then create our new sorted map list.
    stDescriptors.clear();
    // The map is replaced, not refilled. The old map was cleared above, so anything still holding
    // it sees it empty.
    stDescriptors = sortedMap;
  }
}

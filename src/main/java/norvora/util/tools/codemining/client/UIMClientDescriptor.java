package norvora.util.tools.codemining.client;

import norvora.util.tools.codemining.client.type.PageAction;
import norvora.util.tools.codemining.client.type.PageContainer;
import norvora.util.tools.codemining.client.type.PageField;
import norvora.util.tools.codemining.client.type.PageLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.Set;

/**
 * Contains client-specific metadata from an UIM file.
 */
public class UIMClientDescriptor extends ClientDescriptor {

  public static final String kUIMExt = ".uim";
  public static final String kVIMExt = ".vim";
  /**
   * Both extensions are four characters long, so this one length serves the suffix checks for
   * ".uim" and ".vim".
   */
  private static final int kExtLength = kUIMExt.length();
  /**
   * VIM descriptors are kept apart from stDescriptors. addClientDescriptor keys them by metadata
   * name.
   */
  private static Map<String, UIMClientDescriptor> stViewDescriptors =
    new HashMap<String, UIMClientDescriptor>();

  private boolean viewInd;

 //set of properties files
  private Set<String> propertyFiles = new HashSet<String>();

  //the PropertyResourceBundle of the property files
  private PropertyResourceBundle uimprb;

  /**
   * Null means the property files have not been read yet. getProperty reads them once, so files
   * added after the first lookup are never loaded.
   */
  private Set<PropertyResourceBundle> vimprbSet;

  private Set<PageAction> actions = new HashSet<PageAction>();
  private Set<PageField> fields = new HashSet<PageField>();
  private Set<PageContainer> containers = new HashSet<PageContainer>();

  /**
   * viewInd stays false, so a descriptor built this way is never treated as a view.
   */
  public UIMClientDescriptor(final String path, final String name) {
    super(path, name);
  }

  /**
   * Creates new client descriptor
   * 
   * @param path Path to client descriptor file
   * @param name File name of client descriptor file
   * @param viewInd Indicates whether client is a view
   */
  public UIMClientDescriptor(final String path, final String name,
    final boolean viewInd) {
    super(path, name);
    this.viewInd = viewInd;
  }

  /**
   * Names ending in ".vim" are looked up in the view map and all others in stDescriptors. The name
   * must have at least four characters or substring throws.
   */
  public static UIMClientDescriptor getClientDescriptor(
    final String metadataName) {
    UIMClientDescriptor interned = null;

    if (!metadataName.substring(metadataName.length() - (kExtLength)).equals(
      kVIMExt)) {
      interned = (UIMClientDescriptor) stDescriptors.get(metadataName);
    } else {
      interned = stViewDescriptors.get(metadataName);
    }

    return interned;
  }

  /* 
   * Adds client descriptor to internal list of client descriptors
   */
  public static void addClientDescriptor(final ClientDescriptor clientDescriptor) {
    // Non-VIM descriptors are keyed by metadata path and VIM descriptors by metadata name. Adding
    // one with an existing key replaces the earlier entry.
    if (!clientDescriptor.getMetadataPath().substring(
      clientDescriptor.getMetadataPath().length() - (kExtLength)).equals(
      kVIMExt)) {
      stDescriptors.put(clientDescriptor.getMetadataPath(), clientDescriptor);
    } else {
      stViewDescriptors.put(clientDescriptor.getMetadataName(),
        (UIMClientDescriptor) clientDescriptor);
    }

  }

  /**
   * Add parsed UIM field/client info to client descriptor.
   * 
   * @param fieldID the ID for the field
   * @param property the field property element
   * @param label the field label
   * @param parentContainer the parent container for the field
   * @param interfaceName the interface for the field
   * @param linkPageID the page ID for the field link
   */
  public void addField(final int fieldID, final String property,
    final String label, final PageContainer parentContainer,
    final String interfaceName, final String linkPageID) {
    // Domain and base domain stay empty for UIM fields. The remaining empty values and false match
    // the PageField construction used for included fields.
    final PageField field =
      new PageField(fieldID, property, label, "", "", parentContainer,
        interfaceName, "", "", "", false);
    PageLink link = null;

    // An empty linkPageID means the field gets no link. linkPageID must not be null.
    if (!(linkPageID.isEmpty())) {
      link = new PageLink("", linkPageID, "");
      field.setLink(link);
    }

    fields.add(field);
  }

  /**
   * Add container to set of containers in client descriptor
   * 
   * @param containerID the ID for the container
   * @param label the container label
   * @param type the container type, which can be either PAGE, CLUSTER, or LIST
   * @param parentContainer the parent container
   * 
   * @return The constructed container object
   */
  public PageContainer addContainer(final int containerID, final String label,
    final PageContainer.Type type, final PageContainer parentContainer) {
    final PageContainer container =
      new PageContainer(containerID, label, "", type, parentContainer);
    containers.add(container);

    return container;
  }

  /**
   * Adds included VIM containers, fields, and actions to UIM client descriptor.
   * 
   * @param containerList containers from included VIM file
   * @param fieldList fields from included VIM file
   * @param actionList actions from included VIM file
   * @param parentContainer parent container for the UIM field
   */
  private void addContainers(final Set<PageContainer> containerList,
    final Set<PageField> fieldList, final Set<PageAction> actionList,
    final PageContainer parentContainer) {
    // Get the highest container ID
    final int maxContainerID = getContainers().size();

    // The current count serves as the highest ID, so IDs are expected to run from 1 without gaps.
    // With 3 containers here, included container 2 becomes 5.
    for (final PageContainer container : containerList) {

      // Top-level included containers are hung under the including page's parentContainer, which
      // may be null.
      if (container.getParentContainer() == null) {
        containers.add(new PageContainer(
          maxContainerID + container.getContainerID(),
          container.getRawLabel(), container.getDescription(),
          container.getType(), parentContainer));
      } else {
        final PageContainer parent = container.getParentContainer();
        final PageContainer newParentContainer =
          new PageContainer(maxContainerID + parent.getContainerID(),
            parent.getRawLabel(), parent.getDescription(), parent.getType(),
            parent.getParentContainer());
        containers.add(new PageContainer(maxContainerID
          + container.getContainerID(), container.getRawLabel(),
          container.getDescription(), container.getType(),
          newParentContainer));
      }
    }

    // Get the highest field ID
    final int maxFieldID = getFields().size();

    for (final PageField field : fieldList) {

      // A field with no container keeps its original ID, without the offset.
      if (field.getContainer() == null) {

        fields.add(field);
      } else {
        // The container is rebuilt with the same offset ID as the copy added above. Its own parent
        // is carried over unchanged.
        final PageContainer newContainer =
          new PageContainer(maxContainerID
            + field.getContainer().getContainerID(),
            field.getContainer().getRawLabel(), field.getContainer()
              .getDescription(),
            field.getContainer().getType(),
            field.getContainer().getParentContainer());
        final PageField newField =
          new PageField(maxFieldID + field.getFieldID(),
            field.getInterfaceField(), field.getRawLabel(),
            field.getDomain(), field.getBaseDomain(), newContainer,
            field.getInterfaceName(), "", "", "", false);
        newField.setLink(field.getLink());
        fields.add(newField);
      }
    }

    // Get the highest action ID
    final int maxActionID = getActions().size();

    for (final PageAction action : actionList) {

      final PageLink link = action.getLink();

      // A view keeps "THIS" links unresolved, and they are resolved to this page's ID here. The
      // link object is shared with the included descriptor and is changed in place.
      if ((link != null) && link.getPageID().equals("THIS")) {
        link.setPageID(getPageID());
      }

      // An action with no container keeps its original ID, without the offset.
      if (action.getContainer() == null) {

        actions.add(action);
      } else {
        final PageContainer newContainer =
          new PageContainer(maxContainerID
            + action.getContainer().getContainerID(),
            action.getContainer().getRawLabel(), action.getContainer()
              .getDescription(),
            action.getContainer().getType(),
            action.getContainer().getParentContainer());
        final PageAction newAction =
          new PageAction(maxActionID + action.getActionID(),
            action.getRawLabel(), newContainer, action.getCategory(),
            action.getType());
        newAction.setLink(link);
        actions.add(newAction);
      }
    }

  }

  /**
   * Add parsed UIM action/client info to client descriptor
   * 
   * @param actionID the ID for the action
   * @param label the raw label for the action
   * @param container the container for the action
   * @param category Distinguishes between different kinds of PageActions
   * @param type the action type
   * @param linkPageID the page ID for the action link
   */
  public void addAction(final int actionID, final String label,
    final PageContainer container, final PageAction.Category category,
    final String type, final String linkPageID) {

    final PageAction action =
      new PageAction(actionID, label, container, category, type);

    if (!(linkPageID.isEmpty())) {
      final PageLink link = new PageLink("", linkPageID, "");
      action.setLink(link);
    }
    actions.add(action);
  }

  /**
   * Add parsed VIM info to UIM client descriptor; this essentially copies the
   * page-level metadata from the included VIM descriptor to the UIM descriptor
   * including the list of interfacaes, fields, containers, and actions.
   * 
   * @param includedClient the included VIM to copy
   * @param parentContainer the parent container for the UIM field
   */
  public void addIncludeClientDescriptor(
    final UIMClientDescriptor includedClient,
    final PageContainer parentContainer) {

    // Interfaces are always merged. Title and scriptlet/URI flags are copied only while this page
    // has no title, so the first included view with a title wins.
    addInterfaces(includedClient.getInterfaces());

    // Update page title only if not set previously
    if (getPageTitle().isEmpty()) {
      setPageTitle(includedClient.getPageTitle());

      if (includedClient.isJSPScriptlet()) {
        setJSPScriptletInd(true);
      }
      if (includedClient.isURISource()) {
        setURISourceInd(true);
      }
    }

    // The properties file is derived from the VIM path: a/b/Foo.vim gives a/b/Foo.properties. It
    // is registered only if it exists.
    if (!ClientVisitor.isLoadedFromConfigFile()) {
      // add to propertyFile when searching without the specified configuration file
      final File propertyFile =
        new File(includedClient.getMetadataPath().replace(kVIMExt,
          ".properties"));
      if (propertyFile.exists()) {
        addPropertyFile((propertyFile).getAbsolutePath());
      }
    }
    addContainers(includedClient.getContainers(), includedClient.getFields(),
      includedClient.getActions(), parentContainer);
  }

  /**
   * The live set is returned, so changes by callers change this descriptor.
   */
  public Set<PageField> getFields() {
    return (fields);
  }

  public Set<PageContainer> getContainers() {
    return (containers);
  }

  public Set<PageAction> getActions() {
    return (actions);
  }

  /**
   * Checks whether client is a view
   * 
   * @return true if the client is a view
   */
  public boolean getViewInd() {
    return viewInd;
  }

  /**
   * Add the set of property files to the client descripter
   * @param propertyFiles set of property file names
   */
  public void setPropertyFiles(final Set<String> propertyFiles) {
    // Merges into the existing set rather than replacing it.
    this.propertyFiles.addAll(propertyFiles);
  }

  /**
   * Add a property file to the client descriptor
   * @param propertyFile file path
   */
  public void addPropertyFile(final String propertyFile) {
    this.propertyFiles.add(propertyFile);
  }

  /**
   * Get the text of the page title from the page's property files
   *
   * @return The page title text
   */
  @Override
  public String getPageTitleLabel() {
    return getProperty(getPageTitle());
  }

  /**
   * Retrieve the property associated with the specified key
   * @param key a key specified in build file
   * @return the raw string associated with the key
   */
  public String getProperty(final String key) {

    // Lookup order is the bundle named after the page ID, then the VIM bundles. Returns "" when
    // the key is found nowhere.
    String propertyValue = "";

    if (vimprbSet == null) {
      vimprbSet = new HashSet<PropertyResourceBundle>();
      // Files that cannot be read are logged and skipped. The remaining files still load.
      for (final String propertyFile : this.propertyFiles) {
        File f;

        // The bundle reads the whole file, so the stream is closed once it is built.
        try (FileInputStream fis = new FileInputStream(propertyFile)) {
          f = new File(propertyFile);
          //vim's property resources bundle and uim's property resources bundle should be managed differently.
          if (f
 .getName().substring(0,
            f.getName().length()
              - ".properties".length())
            .equals(getPageID())) {
            // The file's base name is compared with the page ID: "Foo.properties" matches page
            // "Foo". If several files match, the last one read wins.
            uimprb = new PropertyResourceBundle(fis);
          } else {
            vimprbSet.add(new PropertyResourceBundle(fis));
          }

        } catch (final IOException e) {
          System.err
            .printf(
              "Property file %s load error, skipping. Stack trace follows:%n",
              propertyFile);
          e.printStackTrace();
        }
      }
    }

    if (uimprb != null) {
      try {
        // A missing key only leaves propertyValue empty, so the VIM bundles are searched next.
        propertyValue = uimprb.getString(key);
      } catch (final MissingResourceException e) {
      }
    }

    //look up through the entire vim property set
    if (propertyValue.isEmpty()) {

      // The first VIM bundle with a non-empty value wins. HashSet order is not fixed, so which VIM
      // supplies a key defined in several is not fixed either.
      for (final PropertyResourceBundle prb : vimprbSet) {
        try {
          propertyValue = prb.getString(key);
        } catch (final MissingResourceException e) {
        }

        if (!(propertyValue.isEmpty())) {
          return propertyValue;
        }
      }
    }
    return (propertyValue);
  }
}

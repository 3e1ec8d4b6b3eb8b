package norvora.util.tools.codemining.client;

import norvora.util.tools.codemining.client.type.PageAction;
import norvora.util.tools.codemining.client.type.PageContainer;
import norvora.util.tools.codemining.client.type.PageField;
import norvora.util.tools.codemining.client.type.PageLink;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Container for client-specific metadata from a XIM file.
 */
public class XIMClientDescriptor extends ClientDescriptor {

  /**
   * Constructor for client descriptor.
   * 
   * @param path Absolute path to client descriptor file
   * @param name File name (without extension) of descriptor file
   */
  public XIMClientDescriptor(final String path, final String name) {
    // dependParser is static and loaded by the first instance whose load succeeds; every later
    // descriptor shares it whatever its path. A failed load leaves it null, so the next
    // construction tries again.
    super(path, name);

    if (dependParser == null) {
      dependParser = loadDependencyFile(getDependConfigFileName(path));
    }
  }

  /**
   * Add client field information to client descriptor.
   * 
   * @param field Client field to add to client descriptor
   */
  public void addField(final PageField field) {
    fields.add(field);
  }

  /**
   * Add client container information to client descriptor.
   * 
   * @param container Client container to add to client descriptor
   */
  public void addContainer(final PageContainer container) {
    containers.add(container);
  }

  /**
   * Add client action information to client descriptor.
   * 
   * @param clientAction Client action to add to client descriptor
   */
  public void addAction(final PageAction clientAction) {
    actions.add(clientAction);
  }

  /**
   * Add client link information to client descriptor.
   * 
   * @param link Client link to add to client descriptor
   */
  public void addLink(final PageLink link) {
    links.add(link);
  }

  /**
   * Returns set of client field information from client descriptor.
   * 
   * @return Set of client fields
   */
  public Set<PageField> getFields() {
    return (fields);
  }

  /**
   * Returns set of client container information from client descriptor.
   * 
   * @return Set of client containers
   */
  public Set<PageContainer> getContainers() {
    return (containers);
  }

  /**
   * Returns set of client action information from client descriptor.
   * 
   * @return Set of client actions
   */
  public Set<PageAction> getActions() {
    return (actions);
  }

  /**
   * Returns set of client link information from client descriptor.
   * 
   * @return Set of client links
   */
  public Set<PageLink> getLinks() {
    return (links);
  }

  /**
   * The component comes from the dependency data, keyed by page ID. It is "" when no dependency
   * file was loaded.
   */
  public String getComponent() {

    if (dependParser != null) {
      return dependParser.getComponent(getPageID());
    }

    return "";
  }

  /**
   * When dependency data exists, the UIM file path it records for the page replaces the XIM path.
   */
  public String getMetadataPath() {

    if (dependParser != null) {
      return dependParser.getUIMFilePath(getPageID());
    }

    return super.getMetadataPath();
  }

  /**
   * Returns the name of the dependency config file.
   *
   * @param fileName Absolute path to XIM metadata file.
   *
   * @return the name of the dependency config file.
   *
   */
  private static String getDependConfigFileName(final String fileName) {
    // The path must contain "build\xim", or indexOf returns -1 and substring throws. Everything
    // before that marker is the client directory.
    String dependFileName = kDependConfigFileName;
    final String clientPath =
      fileName.substring(0, fileName.indexOf("build" + File.separator + "xim"));
    // V6_0_4_0 uses a per-locale file: with default locale en_US the pattern gives
    // /build/xim/en_US/depend.xml. If that file does not exist, the "en" file is used.
    if (ClientVisitor.getXIMVersion() == ClientVisitor.XIM_Version.V6_0_4_0) {

      dependFileName =
        new File(clientPath
          + MessageFormat.format(kDependConfigFileNameOverriden,
            Locale.getDefault())).exists() ? MessageFormat.format(
          kDependConfigFileNameOverriden, Locale.getDefault())
          : MessageFormat.format(kDependConfigFileNameOverriden,
            kDefaultLocale);
    }

    return (clientPath + dependFileName);

  }

  /**
   * Loads dependency configuration file specified by depend.xml
   * @param fileName Filename of dependency configuration file to load
   */
  private static ClientDependencyDataSaxParser loadDependencyFile(
    final String fileName) {
    ClientDependencyDataSaxParser dependParser = null;

    // A missing file returns null without a message. A parse error logs and also returns null.
    if (new File(fileName).exists()) {
      dependParser = new ClientDependencyDataSaxParser();

      try {
        dependParser.parse("file:///" + fileName);

        dependParser.reset();
      } catch (final SAXException e) {
        System.err
          .printf(
            "Client dependency configuration file %s parsing error, skipping. Stack trace follows:%n",
            fileName);
        e.printStackTrace();

        dependParser = null;
      } catch (final IOException e) {
        System.err
          .printf(
            "Client dependency configuration file %s parsing error, skipping. Stack trace follows:%n",
            fileName);
        e.printStackTrace();

        dependParser = null;
      }
    }

    return (dependParser);
  }

  private Set<PageField> fields = new HashSet<PageField>();

  private Set<PageContainer> containers = new HashSet<PageContainer>();

  private Set<PageAction> actions = new HashSet<PageAction>();

  private Set<PageLink> links = new HashSet<PageLink>();

  private static final String kDefaultLocale = "en";
  private static final String kDependConfigFileName = "\\build\\xim\\depend-NEW.xml".replace('\\', File.separatorChar);
  private static final String kDependConfigFileNameOverriden =
    "\\build\\xim\\{0}\\depend.xml".replace('\\', File.separatorChar);
  private static ClientDependencyDataSaxParser dependParser = null;
}

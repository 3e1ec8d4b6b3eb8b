package norvora.util.tools.codemining.client;

import norvora.util.tools.codemining.client.type.PageAction;
import norvora.util.tools.codemining.client.type.PageContainer;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;
import org.xml.sax.SAXException;

/**
 * Contains methods to handle SAX parsing events for UIM files. The parser is
 * event driven, so there is no return value.
 */
public class UIMSaxParser extends SAXParser {

  /**
   * Sets the file name of the UIM file
   * 
   * @param fileName The UIM file name
   */
  public void setFileName(final String fileName) {
    this.fileName = fileName;
  }

  /**
   * Sets the client descriptor for the UIM file
   * 
   * @param clientDescriptor The client descriptor object
   */
  public void setClientDescriptor(final UIMClientDescriptor clientDescriptor) {
    this.clientDescriptor = clientDescriptor;
  }

  /**
   * The counters restart for each document, so the first field, action and titled container each
   * get ID 1.
   */
  @Override
  public void startDocument(final XMLLocator locator, final String encoding,
    final NamespaceContext namespaceContext, final Augmentations augments)
    throws XNIException {
    //Initialize Control ID counter; thie ID is unique for all fields/actions,
    //as well as containers
    controlID = 0;
    // Initialize field and action ID counters; these are unique across containers
    fieldID = 0;
    actionID = 0;
    // Set top-level container counter
    currentControlID = 0;
    // Set container parent to none
    parentControlID = 0;
    // Reset action category
    actionCategory = null;
    // Reset link pageID
    linkPageID = "";
    // Reset container for include client descriptor
    container = null;
  }

  @Override
  public void startElement(final QName element, final XMLAttributes attributes,
    final Augmentations augments) throws XNIException {
    // A missing PHASE becomes "". The operation is recorded as CLASS and OPERATION joined by a
    // dot, e.g. "Person.read".
    if (element.rawname.equals("SERVER_INTERFACE")) {
      // Server interface invoked in a client
      final String className = attributes.getValue("CLASS");
      final String operationName = attributes.getValue("OPERATION");
      String phase = attributes.getValue("PHASE");
      final String interfaceName = attributes.getValue("NAME");

      if (phase == null) {
        phase = "";
      }

      // TO DO: use busineess domain?
      clientDescriptor.addInterface(interfaceName, phase, className + "."
        + operationName);

    } else if (element.rawname.equals("INCLUDE")) {
      //Check if depended on VIM is already loaded
      final String includeFileName = attributes.getValue("FILE_NAME");
      // A VIM parsed earlier is reused from the cache. Otherwise it is parsed by a fresh parser,
      // because this parser's state is in the middle of the current document. The included VIM's
      // own includes recurse the same way.
      if (includeFileName != null) {
        UIMClientDescriptor includedClient =
          UIMClientDescriptor.getClientDescriptor(includeFileName);
        if (includedClient == null) {

          final File includedFile =
            ClientVisitor.getVIMMetadataFile(includeFileName);

          if (includedFile != null) {
            includedClient =
              new UIMClientDescriptor(includedFile.getPath(),
                includedFile.getName(), true);

            // View was not already parsed; parse view
            final UIMSaxParser parser = new UIMSaxParser();
            parser.setFileName(includedFile.getPath());
            parser.setClientDescriptor(includedClient);
            try {
              parser.parse("file:///" + includedFile);
              parser.reset();
            } catch (final SAXException e) {
              System.err
                .printf(
                  "Client metadata file %s parsing error, skipping. Stack trace follows:%n",
                  includedFile.getPath());
              e.printStackTrace();
              includedClient = null;
            } catch (final IOException e) {
              System.err
                .printf(
                  "Client metadata file %s parsing error, skipping. Stack trace follows:%n",
                  includedFile.getPath());
              e.printStackTrace();
              includedClient = null;
            }
          } else {
            System.err.printf(
              "Not found VIM file %s included in UIM file %s, skipping.\n",
              includeFileName, fileName);
          }
        }

        // The counters move past the merged items so later IDs follow them. If controlID is 2 and
        // the view adds 3 containers, the next titled cluster gets ID 6.
        if (includedClient != null) {
          //add client descriptor to the data structure
          UIMClientDescriptor.addClientDescriptor(includedClient);

          clientDescriptor.addIncludeClientDescriptor(includedClient,
            container);

          controlID += includedClient.getContainers().size();
          fieldID += includedClient.getFields().size();
          actionID += includedClient.getActions().size();
        }
      }

    } else if (element.rawname.equals("ACTION_SET")) {
      // TO DO: support other types of action sets
      // Action set element found; check if list menu
      final String type = attributes.getValue("TYPE");
      // The category holds for every action until this ACTION_SET closes.
      if ((type != null) && (type.equals("LIST_ROW_MENU"))) {
        // Indicate that action set is for list menu
        actionCategory = PageAction.Category.LIST_ROW_MENU;
      }
    } else if (element.rawname.equals("ACTION_CONTROL")) {
      // Action control element found
      actionLabel = attributes.getValue("LABEL");
      if (actionLabel == null) {
        actionLabel = "";
      }

      actionType = attributes.getValue("TYPE");
      if (actionType == null) {
        actionType = "";
      }

      inActionControl = true;
    } else if (element.rawname.equals("CONTAINER")) {
      // Container element found
      containerLabel = attributes.getValue("LABEL");
      if (containerLabel == null) {
        containerLabel = "";
      }

    } else if (element.rawname.equals("CLUSTER")) {
      final String style = attributes.getValue("STYLE");

      if ((style != null) && (style.equals("tab-renderer"))) {
        inTabRendererCluster = true;
      }

      // Incremement top-level container counter
      currentControlID++;
      openContainers.push(container);

      // Only a titled cluster creates a container. currentControlID counts the cluster and list
      // nesting depth whether or not a title is present.
      final String clusterTitle = attributes.getValue("TITLE");

      if (clusterTitle != null) {
        controlID++;
        container =
          clientDescriptor.addContainer(controlID, clusterTitle,
            PageContainer.Type.CLUSTER, container);
        parentControlID = controlID;
      }

    } else if (element.rawname.equals("LIST")) {
      // Incremement top-level container counter
      currentControlID++;
      openContainers.push(container);

      final String listTitle = attributes.getValue("TITLE");

      if (listTitle != null) {
        controlID++;
        container =
          clientDescriptor.addContainer(controlID, listTitle,
            PageContainer.Type.LIST, container);
        parentControlID = controlID;
      }

    } else if (element.rawname.equals("FIELD")) {
      // Field element found
      final String fieldControl = attributes.getValue("CONTROL");
      // Fields with CONTROL="SKIP" leave inField false, so their SOURCE and TARGET are ignored.
      if ((fieldControl == null) || (!fieldControl.equals("SKIP"))) {
        fieldLabel = attributes.getValue("LABEL");
        if (fieldLabel == null) {
          fieldLabel = "";
        }

        inField = true;
      }
    } else if (element.rawname.equals("SOURCE")) {
      // Source element found; extract interface and property attributes
      if (inField && !inLink) {
        interfaceName = attributes.getValue("NAME");
        fieldIdentifier = attributes.getValue("PROPERTY");
      } else if (inPageTitle) {
        // Inside PAGE_TITLE the SOURCE must carry a NAME attribute. Only NAME "TEXT" sets the page
        // title, from PROPERTY.
        final String name = attributes.getValue("NAME");
        final String pageTitle = attributes.getValue("PROPERTY");
        if (name.equals("TEXT")) {

          // set page title
          clientDescriptor.setPageTitle(pageTitle);
        }

      }
    } else if (element.rawname.equals("TARGET")) {
      // Target element found; extract interface and property attributes
      // ignore target if it's behaviour is set in an earlier source or target could
      // be table or a date widget with a calendar target.
      if (inField && !inLink && fieldIdentifier.isEmpty()) {
        // TARGET supplies the property only when no earlier SOURCE did.
        interfaceName = attributes.getValue("NAME");
        fieldIdentifier = attributes.getValue("PROPERTY");
      }
    } else if (element.rawname.equals("LINK")) {
      // Link element found
      if (inActionControl || inField) {
        linkPageID = attributes.getValue("PAGE_ID");
        if (linkPageID != null) {
          // In a UIM, "THIS" becomes the page ID now. A view keeps "THIS", and it is resolved when
          // the view is included.
          if (linkPageID.equals("THIS")) {
            // link to this is only valid if this uim is not view metadata
            // else the action is not a link
            linkPageID =
              clientDescriptor.getViewInd() ? "THIS" : clientDescriptor
                .getPageID();
          }
        } else {
          linkPageID = "";
        }

        inLink = true;
      }
      // save time to check if link is url_source or not later
      if (attributes.getValue("URI_SOURCE_NAME") != null) {
        clientDescriptor.setURISourceInd(true);
      }
    } else if (element.rawname.equals("PAGE_TITLE")) {
      inPageTitle = true;
    } else if (element.rawname.equals("MENU")) {
      // check if it is a subMenu
      final String menuMode = attributes.getValue("MODE");
      if ((menuMode != null) && (menuMode.equals("IN_PAGE_NAVIGATION"))) {
        actionCategory = PageAction.Category.IN_PAGE_NAVIGATION;
      }
    } else if (element.rawname.equals("DETAILS_ROW")) {
      inDetailsRow = true;
    } else if (element.rawname.equals("INLINE_PAGE")) {
      if (inDetailsRow) {
        // InLineView element found, mark Action as IN_LINE_PAGE action
        linkPageID = attributes.getValue("PAGE_ID");
        if (linkPageID == null) {
          linkPageID = "";
        }
        actionCategory = PageAction.Category.INLINE_PAGE;
      }

      // save time to check if link is url_source or not later
      if (attributes.getValue("URI_SOURCE_NAME") != null) {
        clientDescriptor.setURISourceInd(true);
      }
      inDetailsRow = true;

    } else if (element.rawname.equals("JSP_SCRIPTLET")) {
      // JSP scriptlet found
      clientDescriptor.setJSPScriptletInd(true);
    }
  }

  @Override
  public void endElement(final QName element, final Augmentations augments)
    throws XNIException {
    // A field is added only when a property was found and the interface is neither TEXT nor PAGE.
    // Its label falls back to the container label.
    if (element.rawname.equals("FIELD")) {
      // Field parsed; if in container and valid, add to field list
      if (inField && (!fieldIdentifier.isEmpty())
          && (!(interfaceName.equals("TEXT")))
        && (!(interfaceName.equals("PAGE")))) {
        // Incremement field counter
        fieldID++;

        if ((fieldLabel.isEmpty()) && (!(containerLabel.isEmpty()))) {
          fieldLabel = containerLabel;
        }

        clientDescriptor.addField(fieldID, fieldIdentifier, fieldLabel,
          container, interfaceName, linkPageID);

      }

      // This state resets after every FIELD, including skipped ones, so nothing carries into the
      // next field.
      linkPageID = "";
      interfaceName = "";
      fieldIdentifier = "";
      inField = false;
      fieldLabel = "";
    }

    if (element.rawname.equals("LINK")) {
      inLink = false;
      // a new link will be set when a new action control starts.
    } else if (element.rawname.equals("CONTAINER")) {
      containerLabel = "";
    } else if (element.rawname.equals("CLUSTER")) {
      // Decrement top-level container counter
      currentControlID--;
      // The container goes back to the one that held this cluster. parentControlID clears only when
      // the outermost cluster or list closes.
      container = openContainers.pop();
      if (currentControlID == 0) {
        parentControlID = 0;
      }
      inTabRendererCluster = false;
    } else if (element.rawname.equals("LIST")) {
      // Decrement top-level container counter
      currentControlID--;
      container = openContainers.pop();
      if (currentControlID == 0) {
        parentControlID = 0;
      }
    } else if (element.rawname.equals("ACTION_SET")) {
      actionCategory = null;
    } else if (element.rawname.equals("ACTION_CONTROL")) {

      // An action outside any set defaults to page level. The category stays set for later actions
      // until an ACTION_SET closes or another element changes it.
      if (actionCategory == null) {
        actionCategory = PageAction.Category.PAGE_LEVEL_ACTION;
      }

      actionID++;
      clientDescriptor.addAction(actionID, actionLabel, container,
        actionCategory, actionType, linkPageID);

      actionLabel = "";
      linkPageID = "";
      actionType = "";
      inActionControl = false;
    } else if (element.rawname.equals("PAGE_TITLE")) {
      inPageTitle = false;
    } else if (element.rawname.equals("DETAILS_ROW")) {
      inDetailsRow = false;
    } else if (element.rawname.equals("INLINE_PAGE")) {
      // An inline page without a PAGE_ID adds no action.
      if (!linkPageID.isEmpty()) {
        // Add page level action for InlineView page
        actionID++;
        clientDescriptor.addAction(actionID, actionLabel, container,
          PageAction.Category.INLINE_PAGE, actionType, linkPageID);
        linkPageID = "";
      }
    }
  }

  // UIM file name
  private String fileName;

  // Client descriptor for available fields, actions, and pages
  private UIMClientDescriptor clientDescriptor;

  // Field label
  private String fieldLabel = "";

  // Field id can happen inside and outside a container
  // Line id of field if it is not inside a container
  private int fieldID;

  // Action label
  private String actionLabel = "";

  // Action id can happen inside and outside a container
  private int actionID;

  private PageAction.Category actionCategory;

  // Action type
  private String actionType = "";

  // Link to PageID
  private String linkPageID = "";

  // Field property name
  private String fieldIdentifier = "";

  // Interface name (SOURCE or TARGET)
  private String interfaceName = "";

  // Container label
  private String containerLabel = "";

  private int controlID;

  private int currentControlID = 0;

  private int parentControlID = 0;

  boolean inLink;
  boolean inField;
  boolean inTabRendererCluster;
  boolean inActionControl;
  boolean inPageTitle;
  boolean inMenu;
  boolean inDetailsRow;

  // Current page container
  PageContainer container;

  // The containers that held each open cluster or list, innermost first
  private final LinkedList<PageContainer> openContainers = new LinkedList<PageContainer>();
}

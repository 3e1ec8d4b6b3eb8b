/*
 * Walks a XIM page as Xerces XNI callbacks and records on the client descriptor what it finds:
 * popup and scriptlet flags, title, server interfaces, containers, fields, actions and links.
 * setClientDescriptor must be called before parsing, because the element handlers write into that
 * descriptor. startElement and endElement share cursor state: the current container, field and
 * action, the open action set type, the action category, and flags for being inside an ACTION or a
 * static menu. Containers are tracked by nesting depth, so closing an element restores the nearest
 * enclosing named container, which becomes the parent of new containers and the owner of new
 * fields and actions.
 */
package norvora.util.tools.codemining.client;

import norvora.util.tools.codemining.client.type.PageAction;
import norvora.util.tools.codemining.client.type.PageAction.Category;
import norvora.util.tools.codemining.client.type.PageContainer;
import norvora.util.tools.codemining.client.type.PageField;
import norvora.util.tools.codemining.client.type.PageLink;

import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;

/**
 * Parser Class to to load XIM File into to JAVA Objects for processing using the Xerces SAX Classes.
 * 
 */
public class XIMSaxParser extends SAXParser {
  private XIMClientDescriptor clientDescriptor;
  private int containerID;
  private int fieldID;
  private int actionID;
  /**
   * Nesting depth of open CONTAINER, CLUSTER and LIST elements; it rises on every such start tag
   * even when no container is created, so each end tag's decrement stays paired with it.
   */
  private int containerNodeID;
  private String actionSetType;
  private Category actionCategory;
  private PageField field;
  private PageAction action;
  private PageContainer container;
  /**
   * Maps a nesting depth to the container created at that depth; depths that produced no container
   * have no entry.
   */
  private Map<Integer, PageContainer> containerList;
  boolean inAction;
  boolean inStaticModeMenu;

  /**
   * 
   * @param clientDescriptor Class containing all information about the JSP page
   */
  public void setClientDescriptor(
    final XIMClientDescriptor clientDescriptor) {
    this.clientDescriptor = clientDescriptor;
  }

  @Override
  public void startDocument(final XMLLocator locator, final String encoding,
    final NamespaceContext namespaceContext,
    final Augmentations augmentations) throws XNIException {
    // Counters restart at zero so the first container, field and action of each document get ID 1.
    containerID = 0;
    fieldID = 0;
    actionID = 0;
    actionSetType = null;
    actionCategory = null;
    containerNodeID = 0;
    field = null;
    action = null;
    container = null;
    containerList = new HashMap<Integer, PageContainer>();
  }

  @Override
  public void startElement(final QName qName, final XMLAttributes attributes,
    final Augmentations augmentations) throws XNIException {

    String answer;

    // PAGE
    if (qName.rawname.equals("PAGE")) {
      answer = attributes.getValue("POPUP_PAGE");

      // True only when POPUP_PAGE equals "true" in any letter case; an absent attribute gives
      // false.
      clientDescriptor.setPopupPageInd((answer != null && answer
        .toLowerCase().equals("true")));
    }

    // SERVER_INTERFACE
    if (qName.rawname.equals("SERVER_INTERFACE")) {
      answer = attributes.getValue("CLASS");
      final String operationName = attributes.getValue("OPERATION");
      final String phase = attributes.getValue("PHASE");
      final String interfaceName = attributes.getValue("NAME");
      // The operation is stored as CLASS.OPERATION, e.g. CLASS "a.B" and OPERATION "run" give
      // "a.B.run".
      clientDescriptor.addInterface(interfaceName, phase, answer + "."
        + operationName);

    }

    // Set Page Title
    if (qName.rawname.equals("TITLE_ELEMENT")) {
      answer = attributes.getValue("VALUE");
      if (answer != null) {
        clientDescriptor.setPageTitle(answer);
      }
      // API mining
    } else if (qName.rawname.equals("ACTION_SET")) {
      actionSetType = attributes.getValue("TYPE");

    } else if (qName.rawname.equals("ACTION")) {
      inAction = true;

    } else if (qName.rawname.equals("ACTION_CONTROL")) {
      // Controls nested in an ACTION element or a static menu are not recorded as actions.
      if (inAction !=true && inStaticModeMenu !=true) {
        final String actionLabel = attributes.getValue("LABEL");
        final String type = attributes.getValue("TYPE");

        if (actionSetType != null && actionSetType.equals("LIST_ROW_MENU")) {
          actionCategory = Category.LIST_ROW_MENU;
        }

        // The category lives in a field, so a value set by an earlier LIST_ROW_MENU action set or
        // IN_PAGE_NAVIGATION menu carries over; the page-level default applies only while it is
        // still unset.
        if (actionCategory == null) {
          actionCategory = Category.PAGE_LEVEL_ACTION;
        }

        actionID = actionID + 1;
        action = new PageAction(actionID, actionLabel, container,
          actionCategory, type);
        clientDescriptor.addAction(action);
      }

      // CONTAINER
    } else if (qName.rawname.equals("CONTAINER")) {
      answer = attributes.getValue("LABEL");

      // An unlabelled container creates nothing, so the current container stays the enclosing one.
      if (answer != null && !answer.isEmpty()) {
        container = createContainer(containerNodeID, answer, "",
          PageContainer.Type.CONTAINER, container);
      }
      containerNodeID++;

      // CLUSTER
    } else if (qName.rawname.equals("CLUSTER")) {
      answer = attributes.getValue("STYLE");
      // Tab-renderer clusters are never recorded but still count toward the depth.
      if (answer == null || !answer.equals("tab-renderer")) {
        final String title = attributes.getValue("TITLE");
        final String description = attributes.getValue("DESCRIPTION");

        if ((title != null && !title.isEmpty())
          || (description != null && !description.isEmpty())) {
          container = createContainer(containerNodeID, title, description,
            PageContainer.Type.CLUSTER, container);
        }
      }
      containerNodeID++;

      // LIST
    } else if (qName.rawname.equals("LIST")) {
      final String title = attributes.getValue("TITLE");
      final String description = attributes.getValue("DESCRIPTION");

      if ((title != null && !title.isEmpty())
        || (description != null && !description.isEmpty())) {
        container = createContainer(containerNodeID, title, description,
          PageContainer.Type.LIST, container);
      }
      containerNodeID++;

      // FIELD
    } else if (qName.rawname.equals("FIELD")) {
      // The label falls back from LABEL to VALUE to empty; the identifier falls back from
      // SOURCE_FIELD to TARGET_FIELD.
      String fieldLabel = attributes.getValue("LABEL");
      if (fieldLabel == null) {
        fieldLabel = attributes.getValue("VALUE");
      }
      if (fieldLabel == null) {
        fieldLabel = "";
      }

      String fieldIdentifier = attributes.getValue("SOURCE_FIELD");
      if (fieldIdentifier == null) {
        fieldIdentifier = attributes.getValue("TARGET_FIELD");
      }

      final String fieldDomain = attributes.getValue("DOMAIN");
      final String fieldBaseDomain = attributes.getValue("BASE_DOMAIN");
      final String labelAbbreviation = attributes
        .getValue("LABEL_ABBREVIATION");
      final String description = attributes.getValue("DESCRIPTION");
      final String altText = attributes.getValue("ALT_TEXT");
      final String sourceBean = attributes.getValue("SOURCE_BEAN");
      final String mandatory = attributes.getValue("MANDATORY");
      fieldID++;
      // An empty label borrows the enclosing container's raw label, e.g. an unlabelled field
      // inside a cluster titled "Address" gets "Address".
      if ((fieldLabel == null || fieldLabel.isEmpty()) && container != null
        && !container.getRawLabel().isEmpty()) {
        fieldLabel = container.getRawLabel();
      }
      // Boolean.valueOf gives true only for "true" ignoring case, so a missing MANDATORY gives
      // false. The field stays current until its end tag so a nested LINK can attach to it.
      field = new PageField(fieldID, fieldIdentifier, fieldLabel,
        fieldDomain, fieldBaseDomain, container, sourceBean,
        labelAbbreviation, description, altText,
        Boolean.valueOf(mandatory));

      clientDescriptor.addField(field);

    } else if (qName.rawname.equals("MENU")) {
      final String menuMode = attributes.getValue("MODE");
      // A MENU with no MODE, or with MODE STATIC, counts as static; any other mode clears the
      // flag.
      inStaticModeMenu = (menuMode == null);
      if (menuMode != null) {
        if (menuMode.equals("IN_PAGE_NAVIGATION")) {
          actionCategory = Category.IN_PAGE_NAVIGATION;
        }
        // If menu is not dynamic it is a static menu
        inStaticModeMenu = (menuMode.equals("STATIC"));
      }

    } else if (qName.rawname.equals("INLINE_PAGE")) {

      // A URI-sourced inline page only sets the indicator; otherwise a PAGE_ID yields an
      // unlabelled INLINE_PAGE action, numbered from the same sequence as ACTION_CONTROL actions,
      // linked to that page with openModal "false".
      if (attributes.getValue("URI_SOURCE_NAME") != null) {
        clientDescriptor.setURISourceInd(true);
      }

      else {
        answer = attributes.getValue("PAGE_ID");
        if (answer != null) {
          actionID = actionID + 1;
          action = new PageAction(actionID, "", container,
            Category.INLINE_PAGE, "");
          PageLink link;
          link = new PageLink("", answer, "false");
          action.setLink(link);
          clientDescriptor.addAction(action);
        }
      }

    } else if (qName.rawname.equals("JSP_SCRIPTLET")) {
      clientDescriptor.setJSPScriptletInd(true);

    }
    // A PAGE_ID of THIS stands for the descriptor's own page ID. The link goes to the open field
    // if there is one, else to the open action; with neither open it is dropped, though the URI
    // source flag may still be set.
    if (qName.rawname.equals("LINK")) {
      answer = attributes.getValue("PAGE_ID");
      final String label = attributes.getValue("LABEL");
      final String openModal = attributes.getValue("OPEN_MODAL");
      if (answer != null) {
        if (answer.equals("THIS")) {
          answer = clientDescriptor.getPageID();
        }

        if (field != null) {
          field.setLink(new PageLink(label, answer, openModal));
        } else if (action != null) {
          action.setLink(new PageLink(label, answer, openModal));
        }
        if (attributes.getValue("URI_SOURCE_NAME") != null) {
          clientDescriptor.setURISourceInd(true);
        }
      }
    }
  }

  @Override
  public void endElement(final QName qName, final Augmentations augmentations)
    throws XNIException {

    if (qName.rawname.equals("ACTION_SET")) {
      actionSetType = null;

    } else if (qName.rawname.equals("ACTION")) {
      inAction = false;

    } else if (qName.rawname.equals("CONTAINER")
      || qName.rawname.equals("CLUSTER") || qName.rawname.equals("LIST")) {
      // Decrementing first gives the depth at which the closing element was opened; its entry is
      // removed and the current container falls back to the nearest shallower one. Example:
      // CONTAINER A at depth 0, untitled CLUSTER at 1, LIST L at 2; closing L scans depths 2, 1, 0
      // and restores A.
      containerNodeID--;
      containerList.remove(containerNodeID);
      container = getNodeContainer(containerNodeID);

    } else if (qName.rawname.equals("FIELD")) {
      // Clearing these ends the window in which a LINK attaches to the field or action.
      field = null;
    } else if (qName.rawname.equals("ACTION_CONTROL")
      || qName.rawname.equals("INLINE_PAGE")) {
      action = null;
    } else if (qName.rawname.equals("MENU")) {
      inStaticModeMenu = false;
    }

  }

  /**
   * Create a sub container within a parent container
   * 
   * @param containerNodeID
   * @param title
   * @param description
   * @param type ie PageContainer
   * @param parentContainer
   * @return
   */

  private PageContainer createContainer(final int containerNodeID,
    final String title, final String description,
    final PageContainer.Type type, final PageContainer parentContainer) {
    // Registers the new container on the descriptor and under its depth, so getNodeContainer can
    // restore it when deeper elements close.
    PageContainer container = null;
    containerID = containerID + 1;
    container = new PageContainer(containerID, title, description,
      type, parentContainer);
    clientDescriptor.addContainer(container);
    containerList.put(containerNodeID, container);

    return container;
  }

  /**
   * @param containerNodeID
   * @return
   */
  private PageContainer getNodeContainer(final int containerNodeID) {
    PageContainer container = null;

    // Scans from the given depth down to 0 and returns the first container found, or null when no
    // enclosing element created one.
    for (int i = containerNodeID; i >= 0; i--) {
      container = containerList.get(i);
      if (container != null) {
        return container;
      }
    }

    return container;
  }
}

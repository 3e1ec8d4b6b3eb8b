package norvora.util.tools.codemining.wfref;

import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;

/**
 * This class defines a parser for parsing an event DMX data file and stores all information related to events in a map for future lookup.
 */
public class EventDataSaxParser extends SAXParser {
  private static Map<String, String> eventList = new HashMap<String, String>();
  private String eventClass = new String();
  private String eventType = new String();
  private String workflowName = new String();
  private String element = new String();
  private boolean value;

  /**
   * @inheritDoc
   */
  @Override
  public void startElement(QName name, XMLAttributes attributes,
      Augmentations augmentations) throws XNIException {
    // Text is captured only while directly inside a value element; any other start tag turns
    // capture off.
    value = false;
    if (name.rawname.equals("attribute")) {
      element = attributes.getValue("name");
    } else if (name.rawname.equals("value")) {
      value = true;
    }
  }

  /**
   * 
   * @inheritDoc
   */
  @Override
  public void endElement(QName name, Augmentations augmentations)
      throws XNIException {
    if (name.rawname.equals("value")) {
      value = false;
    } else if (name.rawname.equals("row")) {
      // When we reach the end of a row we can store all the scraped data
      eventList.put(eventClass.toUpperCase() + "." + eventType.toUpperCase(),
          workflowName.toUpperCase());

      // Reset after each row so values never carry over into the next row.
      eventClass = new String();
      eventType = new String();
      workflowName = new String();
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void characters(XMLString text, Augmentations augmentations)
      throws XNIException {
    if (value) {
      String nameValue = new String(text.ch, text.offset, text.length);
      if (element.equals("EVENTCLASS")) {
        // Text for one value may arrive across several characters calls, so pieces are appended
        // rather than assigned.
        eventClass += nameValue;
      } else if (element.equals("EVENTTYPE")) {
        eventType += nameValue;
      } else if (element.equals("PROCESSTOSTART")) {
        workflowName += nameValue;
      }
    }
  }

  /**
   * Method returns the workflow name associated with an event class and event type.
   * @param eventClass
   *          Workflow event class.
   * @param eventType
   *          Workflow event type.
   * @return String
   *          Returns a workflow name if the event class & event type combination exists otherwise null.
   */
  public static String getWorkflowName(String eventClass, String eventType) {
    // Keys are stored upper-cased, so callers must pass upper-case class and type to get a match.
    return eventList.get(eventClass + "." + eventType);
  }

  /**
   * Method checks if the event class and event type combination corresponds to a valid workflow.
   * @param eventClass
   *          Workflow event class.
   * @param eventType
   *          Workflow event type.
   * @return
   *          Returns true if the event class and event type combination corresponds to a valid workflow otherwise false.
   */
  public static boolean containsEvent(String eventClass, String eventType) {
    return eventList.containsKey(eventClass + "." + eventType);
  }
}

package norvora.util.tools.codemining.msgref;

import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * <b>Maps validation data from the validationconfiguration.dmx files</b>
 */
public class ValidationDataSaxParser extends SAXParser {

  /**
   * Static and shared by all parsers and files. A later row with the same exceptionID replaces the
   * earlier one.
   */
  private static Map<String, ValidationDataEntry> validationList = new HashMap<String, ValidationDataEntry>();

  private String element = new String();
  /**
   * Appended to because characters may deliver one text value in several chunks.
   */
  private StringBuffer exceptionID = new StringBuffer();
  private boolean configurableInd;
  private boolean enabledInd;
  // Signals that the characters are the value for the element
  private boolean value;

  /**
   * Creates the parser with external entity resolution disabled
   */
  public ValidationDataSaxParser() {
    try {
      // Stops DMX files from pulling in external entities. If a feature is unsupported, the
      // defaults stay.
      setFeature("http://xml.org/sax/features/external-general-entities", false);
      setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
      // the parser configuration does not support these features; keep defaults
    }
  }

  /**
   * Parses the start element storing the element&#39;s name attribute
   */
  @Override
  public void startElement(QName qname, XMLAttributes attributes,
    Augmentations augs) throws XNIException {
    // Text is captured only between the value start and end tags.
    value = false;

    if (qname.rawname.equals("attribute")) {
      // The name attribute selects which field the next value fills.
      element =
        attributes.getValue("name");
    } else if (qname.rawname.equals("value")) {
      value = true;
    }
  }

  /**
   * Inserts the element to the HashMap and clears relevant memory
   */
  @Override
  public void endElement(QName qname, Augmentations augs) throws XNIException {
    if (qname.rawname.equals("value")) {
      value = false;
    } else if (qname.rawname.equals("row")) {
      // A row is stored when it ends, keyed by the collected exceptionID in lower case, as it is
      // looked up.
      validationList.put(
        exceptionID.toString().toLowerCase(),
        new ValidationDataEntry(exceptionID.toString(), configurableInd,
          enabledInd));
      exceptionID = new StringBuffer();
    }
  }

  /**
   * Populates the message element when the characters are the value a message
   * element
   */
  @Override
  public void characters(XMLString text, Augmentations augs)
    throws XNIException {
    if (value) {
      if (element.equals("exceptionID")) {
        exceptionID.append(new String(text.ch, text.offset, text.length));
      } else if (element.equals("configurable")) {
        // Only the exact text "1" counts as true.
        configurableInd = new String(text.ch, text.offset, text.length).equals("1");
      } else if (element.equals("enabled")) {
        enabledInd = new String(text.ch, text.offset, text.length).equals("1");
      }
    }
  }

  /**
   * Gets the configurable validation data for an instance
   *
   * @param instanceID
   *          instanceID
   * @return the validation data entry, or null if none is found
   */
  public static ValidationDataEntry getValidationData(String instanceID) {
    // The ID is shortened to the text after its second-to-last dot and then lowercased.
    // containsValidationInstance lowercases but does not shorten.
    return validationList.get(Util.simpleMemberName(instanceID).toLowerCase());
  }

  /**
   * Checks if configurable validation already contained in list
   *
   * @param instanceID
   *          instanceID
   * @return true if the instance is contained in the list
   */
  public static boolean containsValidationInstance(String instanceID) {
    return validationList.containsKey(instanceID.toLowerCase());
  }
}

package norvora.util.tools.codemining.client.type;

import norvora.util.tools.codemining.client.ClientVisitor;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Base class , contains any functionality common to types of pages.
 * 
 */
public class BaseField {
  /**
   * Base path for help-text bundles; pagePropertyBundleLocation below is for label bundles.
   */
  private final static String helpPropertyBundleLocation = "norvora/util/properties/help/";
  private final static String pagePropertyBundleLocation = "norvora/util/properties/page/";

  private String label;

  public BaseField(final String label) {
    // Never null after construction.
    this.label = (label != null)?label:"";
  }

  public String getRawLabel() {
    return label;
  }
  
  public void setRawLabel(final String label) {
     this.label = label;
  }

  private static String getLocaleString(final String language,
    final String country) {
    // E.g. "en" with "US" gives "en_US"; an empty country gives "en". This is used as the bundle
    // path prefix.
    String answer = language;
    if (country != null && country.length() != 0) {
      answer = answer + "_" + country;
    }

    return answer;

  }

  private static Locale getLocale(final String language, final String country) {
    Locale answer;

    if (country != null && country.length() != 0) {
      answer = new Locale(language, country);
    } else {
      answer = new Locale(language);
    }

    return answer;

  }

  /**
   * Retrives the label
   * 
   * @param pageID reference to the xim file
   * @return
   */
  public  String getLabel(final String pageID) {    
	return getProperty(pageID, label, false);
  }
  
  /**
   * Retrives the label Name
   * 
   * 
   * @return
   */
  public  String getPropetyName() {
    // Text between the first and last double quote, e.g. "\"Page.Title\"" gives Page.Title.
    // Returns empty when there is no quote or only one.
    final int beginIndex = label.indexOf("\"") + 1;
    final int endIndex = label.lastIndexOf("\"");
    if (beginIndex <= endIndex) {
      return label.substring(beginIndex, endIndex);
    }
    return "";
  }
  
  /**
   * Retrives the help text
   * 
   * @param pageID reference to the xim file
   * @return
   */
  public String getHelpText(final String pageID) {
    return getProperty(pageID, label, true);
  }
  
  /**
   * Retrieves the property from the xim distributed pageID.properties 
   * 
   * @param pageID 	  - xim name without suffix
   * @param key   	  - xim property key  
   * @param isHelpText - whether the key provided is for a help key       
   * @return
   */  
    public static String getProperty(final String pageID, final String key, boolean isHelpText) {
	  
      String answer = "";
      final String language = Locale.getDefault().getLanguage();
	  final String country = Locale.getDefault().getCountry();
	  
	  //Old version has no properties file, the key itself holds the text.
	  if (ClientVisitor.getXIMVersion() == ClientVisitor.XIM_Version.V6_0_4_0){
		  // For this version the key is the text itself, HTML-unescaped. Help text and the
		  // "Help.PageDescription" key always give an empty string.
		  return (!isHelpText && !key.equals("\"Help.PageDescription\"")) ? StringEscapeUtils.unescapeHtml(key) : "";  
	  }
	  
	  if (key != null && key.length() != 0) {
	  
	  // Only quoted keys are looked up. An unquoted key, or one with a single quote, gives an empty
	  // string.
	  final int beginIndex = key.indexOf("\"") + 1;
	  final int endIndex =key.lastIndexOf("\"");
	  
	  if (beginIndex <= endIndex) {
		  
		 String actualKey = key.substring(beginIndex, endIndex);
		 String bundleLocation = pagePropertyBundleLocation;
		 	
	     ResourceBundle labels = null;
    	
	     if(isHelpText){
	    	 if(ClientVisitor.getXIMVersion() == ClientVisitor.XIM_Version.V6_0_4_3iFix){
	    		//help text is kept in the page bundle under the "<key>.Help" name
	    		 actualKey = actualKey + ".Help";
	    	 }
	    	 else{
	    		 // Other versions read help from the separate help bundle path.
	    		 bundleLocation = helpPropertyBundleLocation;
	    	 } 
	     }
	     
	     try {	        			
			// Tries the default-locale prefix first, e.g.
			// "en_US/norvora/util/properties/page/<pageID>", then falls back to "root/".
			labels = ResourceBundle.getBundle(getLocaleString(language,country)+"/"+bundleLocation + pageID, getLocale(language, country));
		 } catch (final MissingResourceException e) {
		  		 //Nothing found
	     }
		 
		 if (labels == null) {
		   try {
			labels = ResourceBundle.getBundle("root/"+bundleLocation	+ pageID);
		   } catch (final MissingResourceException e) {
			answer = "";
		   }    		 
		 } 
		 
		 if (labels != null) {
	       final Enumeration<String> keys = labels.getKeys();
		   String nextKey;
	       while (keys.hasMoreElements()) {
	    	nextKey = keys.nextElement();
	    	// Linear scan. Help keys also match after their first two dot-separated segments are
	    	// dropped by getKey.
	    	if (actualKey.equals(nextKey) || (isHelpText && actualKey.equals(getKey(nextKey)))) {
				answer = labels.getString(nextKey);
				return answer;
	        }
	      }  
	     }  
	   }    
	  }
	  return answer;
      }
    
  //we have a key like  "Help_1234.Help.Name".  Need to break it to "Name"
  private static String getKey(String helpKey) {
	  
	  // E.g. "Help_1234.Help.Name" gives "Name". With no dot, indexOf returns -1, so that step
	  // leaves the string unchanged.
	  helpKey = helpKey.substring(helpKey.indexOf(".")+1);
	  helpKey = helpKey.substring(helpKey.indexOf(".")+1);
	  
	  return helpKey;
  }
    
}

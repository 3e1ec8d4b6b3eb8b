package norvora.util.tools.codemining.client;

import norvora.util.tools.codemining.msgref.Util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XNIException;

/**
 * This class parses any include data for the jsps.
 */
public class ClientDependencyDataSaxParser extends SAXParser {
  /**
   * This map will contain a list of files that are depended on. This should
   * be contained by page name. The values for include (on a page name) will be
   * taken as
   *
   * page1.uim=~\file1.uim ~\file2.uim
   */
  private Map<String, Set<String>> dependList = new HashMap<String, Set<String>>();

  /**
   * This set contains the names of the files found within the current DEPEND
   * element. Each file is taken from the NAME attribute of a FILE element, for
   * example:
   *
   * <FILE NAME="C:\Scratch\TestApp\TestEJB\source\curam\AFDForm.uim"/>
   */
  private Set<String> fileList;

  /**
   * This list will contain a list of all the .vim files that are found from
   * the includes.
   */
  private Set<String> vimFileList = new HashSet<String>();

  /**
   * This list will contain a list of all the .uim files that are found from
   * the includes.
   */
  private Set<String> uimFileList = new HashSet<String>();

  /** The name of the last found page ID within the xml file */
  private String pageID = new String();

  /**
   * The name of the last found file within the xml file
   */
  private String fileName = new String();

  /**
   * {@inheritDoc}
   *
   * This will pick out the names that are used within the XML.
   */
  @Override
  public void startElement(QName qName, XMLAttributes attributes,
    Augmentations augmentations) throws XNIException {
    if (qName.rawname.equals("DEPEND")) {
      pageID = attributes.getValue("PAGE_ID");
      // Only a DEPEND element creates fileList, so FILE elements are expected inside a DEPEND.
      // Each page gets its own new set, and the map keeps a reference to that set.
      fileList = new HashSet<String>();
    } else if (qName.rawname.equals("FILE")) {
      fileName = attributes.getValue("NAME");
      fileList.add(fileName);
      // Extension matching ignores case here and in the lookup methods below, so "A.UIM" is a uim
      // file.
      if (fileName.toLowerCase().endsWith(".uim")) {
        uimFileList.add(fileName);
      } else if (fileName.toLowerCase().endsWith(".vim")) {
        vimFileList.add(fileName);
      }
    }
  }

  /**
   * {@inheritDoc}
   *
   * This will add the dependant list to the map
   */
  @Override
  public void endElement(QName qName, Augmentations augmentations)
      throws XNIException {
    if (qName.rawname.equals("DEPEND")) {
      // Runs only when the DEPEND closes, so the set holds every FILE child. A repeated PAGE_ID
      // replaces the earlier set rather than merging with it.
      dependList.put(pageID, fileList);
    }
  }

  /**
   * Given a name of an uim file, it will return the files which this depends
   * on.
   *
   * This is the list of direct includes. No other files contained within those
   * files are returned.
   *
   * @param pageID - The id of the page which represents the uim file
   * @return A set of strings, representing the included files.
   */
  public Set<String> getDependent(String pageID) {
    // Returns the stored set itself, or null when the page ID was never seen.
    return dependList.get(pageID);
  }

  /**
   * Given a name of a uim/vim file, it will return the files which this
   * depends on.
   *
   * This will only return the names of .properties files.
   *
   * This is the list of direct includes. No other files contained within those
   * files are returned.
   *
   * @param pageID - The id of the page which represents the uim file
   * @return A set of strings containing the properties files
   */
  public Set<String> getDependetProperties(String pageID) {
    Set<String> dependentProps = new HashSet<String>();

    // getDependent returns null for an unknown page ID, so callers should check containsDependency
    // first.
    for (String depend : getDependent(pageID)) {
      if (!(depend.toLowerCase().endsWith(".uim")
            || depend.toLowerCase().endsWith(".vim"))) {
        continue;
      }

      // For example, "~\x\Page.vim" becomes "~\x\Page.properties". Files with other extensions
      // were skipped above, and the result set collapses duplicates.
      final String fileExtension = depend.substring(depend.length()
          - ".uim".length());

      dependentProps.add(depend.replace(fileExtension, ".properties"));
    }

    return dependentProps;
  }

  /**
   * This method will indicate if this instance of the object contains a
   * dependency for the page ID.
   *
   * @param pageID The PageID that you want to know if it exists
   *
   * @return <code>true</code> indiciates that the PageID exists, otherwise
   *         <code>false</code>
   */
  public boolean containsDependency(String pageID) {
    return dependList.containsKey(pageID);
  }

  /**
   * This will get a list of all of the dependencies that can be contained
   * within the entire document.
   *
   * @return A list of all of the dependencies found within this appilcation.
   *
   *         The key represents the page ID, with the value containing all of
   *         the dependencies for that file specified directly as children.
   *         These do not include any children includes.
   */
  public Map<String, Set<String>> getAllDependencies() {
    // This is the live internal map, so changes made by callers are seen by this parser.
    return dependList;
  }

  /**
   * This will get a list of all of the UIM files including their full path
   * that have been found within the application.
   *
   * @return A complete list of all the uim files that have been found within
   *         the application
   */
  public Set<String> getUIMFileList() {
    return uimFileList;
  }

  /**
   * This will get a list of all of the VIM files including their full path
   * that have been found within the application.
   *
   * @return A complete list of all the vim files that have been found within
   *         the application
   */
  public Set<String> getVIMFileList() {
    return vimFileList;
  }

  /**
   * This returns the component for a set of includes. This will be taken as
   * the first folder after the components folder.
   *
   * It should be only one, so no list will be returned
   *
   * @param pageID - The page id of the file which we want to get the uim file
   *          for.
   * @return The User Interface Metadata Component
   */
  public String getComponent(String pageID) {
    String component = "";

    for (String dependency : getDependent(pageID)) {
      if (dependency.toLowerCase().endsWith(".uim")
          && dependency.contains(Util.kComponentsPath)) {
        component = dependency.substring(dependency.indexOf(Util.kComponentsPath)
            + Util.kComponentPathLength);

        // Keeps only the first folder after the components marker, so the uim path needs at least
        // one more separator after that folder.
        component = component.substring(0, component.indexOf(File.separator));

        // The first match wins. The dependencies are a HashSet, so when several uim files match,
        // which one is chosen is not defined.
        break;
      }
    }

    // This is an empty string when no uim dependency lies under a components folder.
    return component;
  }

  /**
   * This will return the file path for the uim file that the page depends on.
   *
   * It will only return the first entry. If more than one exists, then the
   * other one is lost.
   *
   * @param pageID - The page id of the file which we want to get the uim file
   *          for.
   * @return The path of the uim file, or an empty string if there is none
   */
  public String getUIMFilePath(String pageID) {
    String uimFilePath = "";

    // Same as in getComponent: the first uim in HashSet iteration order is returned, and "" if
    // there is none.
    for (String dependency : getDependent(pageID)) {
      if (dependency.toLowerCase().endsWith(".uim")) {
        uimFilePath = dependency;
        break;
      }
    }

    return uimFilePath;
  }

}

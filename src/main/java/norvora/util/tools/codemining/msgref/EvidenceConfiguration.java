package norvora.util.tools.codemining.msgref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

/**
 * Read evidence configuration elements from file and store in a multi map
 *
 */
public class EvidenceConfiguration {

  /** the evidence config file name*/
  private final String evidenceConfigFileName;

  /** the evidence config file*/
  private File fEvidenceConfigFile;


  /**
   * local class to hold evidence configuration item
   *
   */
  private class EvidenceConfigurationItem {
    /** evidence class */
    CtClass evidenceClass;

    /** evidence method name */
    String evidenceMethodName;
  }

  /**
   * multi map to store the evidence configuration.
   */
  @SuppressWarnings("serial")
  private final MultiMap evidenceMap = new MultiValueMap();


  /**
   * Constructor.
   *
   * @param evidenceConfigFile File containing the config.
   */
  public EvidenceConfiguration(String evidenceConfigFile) {
    evidenceConfigFileName = evidenceConfigFile;
  }

  /**
   * load the evidence file.
   * @throws Exception if error
   */
  public void load() throws Exception {
    // A missing or blank file name leaves the map empty without an error, so contains() is always
    // false.
    if (evidenceConfigFileName == null || evidenceConfigFileName.trim().length() == 0) {
      //warning evidence configuration not specified
    } else {
      fEvidenceConfigFile = new File(evidenceConfigFileName.trim());
      if (fEvidenceConfigFile.isDirectory()) {
        throw new Exception("Evidence configuration file "  + evidenceConfigFileName + " is a directory! Please specify a file.");
      } else if (!fEvidenceConfigFile.exists()) {
        throw new Exception("Evidence configuration file " +  evidenceConfigFileName + " not found.");
      } else {
        readEvidenceConfigFile();
      }
    }
  }

  /**
   * read the evidence configuration  file
   * @throws IOException is error
   */
  private void readEvidenceConfigFile() throws IOException {
    // Each line is "caller class.method,evidence class name" with an optional third field naming
    // the controller "class.method". Fields are not trimmed after the split.
    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fEvidenceConfigFile))) {
      String line = bufferedReader.readLine();
      while(line != null)
      {
        String trimedLine = line.trim();
          if(trimedLine.length()!=0){
            addEvidenceConfigurationItem(trimedLine);
          }
        line = bufferedReader.readLine();
      }
    }
  }

   /**
     * add the evidence configuration item to map
     *
     * @param evidenceData  serche data
     */
    private void addEvidenceConfigurationItem(String evidenceData) {
      String[] strArray = evidenceData.split(",");
      // A line without a comma throws here and stops the read. Items read before it stay in the
      // map.
      String methodName =strArray[0];
      String className= strArray[1];
      String evidenceMethodName="";
      if(strArray.length > 2){
        evidenceMethodName = strArray[2];
      }
      CtClass evidenceClass = null;
      try {
        // If the class is not found, the item is not stored.
        evidenceClass = ClassPool.getDefault().getCtClass(className);
      } catch (NotFoundException e) {
        System.err.printf("Error in evidence class %s load, skipping. Stack trace follows:%n", className);
        e.printStackTrace();
        return;
      }
      EvidenceConfigurationItem eci = new EvidenceConfigurationItem();
      eci.evidenceClass = evidenceClass;
      eci.evidenceMethodName = evidenceMethodName;
      // The multi map keeps every value for a key, so repeated lines add repeated items.
      evidenceMap.put(methodName,eci);
    }

    /**
     *
     * @param methodName method name
     * @param evidenceMethodName evidence method name
     * @return List<CtClass> list of ctclass
     */
    public ArrayList<CtClass> getEvidenceClass(String methodName, String evidenceMethodName) {
      ArrayList<CtClass> returnList = new ArrayList<CtClass>();
      // The cast relies on the multi map's default ArrayList value collection. The result is null
      // for an unknown key, so callers check contains() first.
      @SuppressWarnings("unchecked") ArrayList<EvidenceConfigurationItem> eciList = (ArrayList<EvidenceConfigurationItem>) evidenceMap.get(methodName);
      for (EvidenceConfigurationItem item : eciList) {
        // An empty third field matches any controller method.
        if(item.evidenceMethodName.isEmpty() || item.evidenceMethodName.equals(evidenceMethodName)){
          returnList.add(item.evidenceClass);
        }
      }
      return returnList;
    }

    /**
     * contains the key
     * @param methodName method name
     * @return true if contains, else false;
     */
    public boolean contains(String methodName) {
      return evidenceMap.containsKey(methodName);
    }

    /**
     * @return size.
     */
    public int size() {
      // This counts all items across all keys, not the number of distinct callers.
      return evidenceMap.values().size();
    }
}

package norvora.util.tools.codemining.property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

/**
 * Class to load .properties files.
 */
public class PropertyLoader {

  public static final String kPropertyFileExt = ".properties"; //$NON-NLS-1$

  private Map<String, Map<String, String>> propertyData;

  private String propertyDir;

  private FileInputStream fis;

  private PropertyResourceBundle prb;

  private String resourceFileName = ""; //$NON-NLS-1$

  /**
   * Instantiates a new property loader.
   * 
   * @param propertyDir
   *          folder with property files to load
   */
  public PropertyLoader(String propertyDir) {

    propertyData = new HashMap<String, Map<String, String>>();
    this.propertyDir = propertyDir;
  }

  /**
   * Load
   */
  public void load() {

    Map<String, String> propertyList;

    // Skip load if property folder does not exist
    if (!new File(propertyDir).exists()) {
      // A missing folder leaves the map empty and throws nothing.
      System.err.printf("Client property folder %s does not exist\n", //$NON-NLS-1$
        propertyDir);

      return;
    }

    // Scan property folder, list all files with .properties ext
    String[] propertyFiles = new File(propertyDir).list(
      new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {

          return name.endsWith(kPropertyFileExt);
        }
      });

    for (String fileName : propertyFiles) {

      try {

        File propertyFile = new File(propertyDir, fileName);

        // These locals shadow the fields, so the bundle cached by loadPoperty is left alone.
        PropertyResourceBundle prb;
        try (FileInputStream fis = new FileInputStream(propertyFile)) {
          prb = new PropertyResourceBundle(fis);
        }

        propertyList = new HashMap<String, String>();
        // Enumerate property keys and save properties in a
        // look up table
        Enumeration<String> keys = prb.getKeys();

        while (keys.hasMoreElements()) {
          String propertyName = keys.nextElement();
          String text = prb.getString(propertyName);
          
          propertyList.put(propertyName, text);
        }

        // The file is keyed by its name with the extension; getPoperty appends the extension
        // itself.
        propertyData.put(propertyFile.getName(), propertyList);
      } catch (IOException e) {
        System.err.printf("Property file %s load error, skipping. Stack trace follows:%n", //$NON-NLS-1$
          fileName);
        e.printStackTrace();
      }
    }
  }

  /**
   * Get property file contents
   * 
   * @param fileName
   *          file name, with property file extension
   * @return propertyList a map with the property values
   */
  public Map<String, String> getPoperties(String fileName) {

    return propertyData.get(fileName);
  }

  /**
   * Get property values
   * 
   * @param fileName
   *          file name, without property file extension
   * @param propertyName
   *          property name
   * 
   * @return text property value
   */
  public String getPoperty(String fileName, String propertyName) {

    String propertyValue = ""; //$NON-NLS-1$

    // This returns "" for an empty name or a file that was not loaded. It returns null when the
    // file was loaded but the key is absent.
    if (!propertyName.isEmpty()) {
      // Get the file properties using hash map
      if (propertyData.get(fileName + kPropertyFileExt) != null) {
        // Get the property value
        propertyValue = propertyData.get(fileName + kPropertyFileExt)
          .get(propertyName);
      }
    }

    return propertyValue;
  }

  /**
   * Load property
   * 
   * @param fileName
   *          file name, without property file extension
   * @param propertyName
   *          property name
   * 
   * @return text property value
   */
  public String loadPoperty(String fileName, String propertyName) {

    String propertyValue = ""; //$NON-NLS-1$

    if (fileName.isEmpty() || propertyName.isEmpty()) {

      return propertyValue;
    }

    File propertyFile = new File(propertyDir, fileName + kPropertyFileExt);

    // Skip load if property folder does not exist
    if (!new File(propertyDir).exists()) {
      System.err.printf("Client property file %s does not exist\n", //$NON-NLS-1$
        propertyDir);

      return propertyValue;
    }

    try {

      // One bundle is cached, and its stream is closed once the bundle has read it; the file is
      // reopened only when the path changes. Repeated lookups in the same file therefore reuse it.
      if (!resourceFileName.equals(propertyFile.getAbsolutePath())) {

        if (fis != null) {
          fis.close();
        }

        fis = new FileInputStream(propertyFile);

        prb = new PropertyResourceBundle(fis);
        fis.close();

        // Set only once the bundle is read, so a file that failed to load is tried again.
        resourceFileName = propertyFile.getAbsolutePath();
      }

      // An absent key throws MissingResourceException, which is caught below, and "" is returned.
      propertyValue = prb.getString(propertyName);

    } catch (IOException e) {

      System.err.printf("Property file %s load error, skipping. Stack trace follows:%n", //$NON-NLS-1$
        fileName);
      e.printStackTrace();
    } catch (MissingResourceException e) {

      System.err.printf("Property file %s key %s load error, skipping. Stack trace follows:%n", //$NON-NLS-1$
        fileName, propertyName);
      e.printStackTrace();
    }

    return propertyValue;
  }

  /**
   * Clear property list
   */
  public void clear() {

    // Only the loaded map is cleared; the bundle cached by loadPoperty stays.
    propertyData.clear();
  }
}

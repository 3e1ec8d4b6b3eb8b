package norvora.util.tools.codemining.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Configuration list class
 */
public class ConfigList {

  /** The file name. */
  private final String fileName;

  /** The file. */
  private File file;

  /** The config list. */
  private final Set<String> configList = new HashSet<String>();

  /**
   * Constructor.
   *
   * @param fileName
   *          name of the exclude or include list
   */
  public ConfigList(String fileName) {
    this.fileName = fileName;
  }

  /**
   * Load.
   *
   * @throws Exception
   *           the exception
   */
  public void load() throws Exception {

    // A null or blank name leaves the list empty, so isExcluded always returns false.
    if (fileName == null || fileName.trim().length() == 0) {

      return;
    }

    // Try to open the configuration file
    file = new File(fileName.trim());

    // The directory check comes first, so a directory gets its own message.
    if (file.isDirectory()) {

      throw new Exception("Configuration file " + fileName //$NON-NLS-1$
          + " is a directory!  Please specify a file."); //$NON-NLS-1$
    }

    if (!file.exists()) {

      throw new Exception("Configuration file " + fileName //$NON-NLS-1$
          + " does not exist."); //$NON-NLS-1$
    }

    // read the file
    readFile();

  }

  /**
   * Read file.
   *
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  private void readFile() throws IOException {

    // read the configuration file
    BufferedReader bufferedReader = new BufferedReader(new FileReader(file));

    // read the first line
    String line = bufferedReader.readLine();

    while (line != null) {

      // Entries are trimmed and blank lines skipped; duplicate lines collapse into one entry. The
      // file is read with the platform default charset.
      String trimedLine = line.trim();
      if (trimedLine.length() != 0) {
        // add to the list
        configList.add(trimedLine);
      }

      // read next line
      line = bufferedReader.readLine();

    }
    // close the file
    bufferedReader.close();
  }

  /**
   * Checks if is excluded.
   *
   * @param configItem
   *          config item
   * @return true, if is excluded
   */
  public boolean isExcluded(String configItem) {

    // The match is exact and case-sensitive against trimmed entries, so the item is not trimmed
    // here.
    return configList.contains(configItem);
  }

  /**
   * Size.
   *
   * @return the int
   */
  public int size() {
    return configList.size();
  }

  /**
   * Gets the items.
   *
   * @return collection of items
   */
  public Iterable<String> getItems() {

    // The iterator is the set's own, so calling remove() on it changes the list.
    return new Iterable<String>() {

      @Override
      public Iterator<String> iterator() {

        return configList.iterator();
      }
    };
  }

}

package norvora.util.tools.codemining.msgref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents the excluded messages file. Each non-empty line of the file
 * holds a message key to be excluded.
 *
 */
public class ExcludedMessages {

  /** The name of the file containing the list of excluded message keys */
  private final String excludedMessagesFile;

  /** The excluded messages file */
  private File fExcludedMessagesFile;

  /**
   * The set of messages to be excluded.
   */
  private final Set<String> excludedMessages = new HashSet<String>();

  /**
   * Constructor.
   *
   * @param excludedMessagesFile File containing the list of messages to be
   * excluded.
   */
  public ExcludedMessages(String excludedMessagesFile) {
    this.excludedMessagesFile = excludedMessagesFile;
  }

  /**
   * Load the excluded messages file, creating the internal data structure
   * holding the complete list of messages to be excluded.
   *
   * @throws Exception If there is a problem reading the list.
   */
  public void load() throws Exception {

    // With no file named, nothing is excluded and isExcluded() is always false.
    if (excludedMessagesFile == null || excludedMessagesFile.trim().length() == 0) {
      // Warning: Excluded messages file not specified.
    } else {
      fExcludedMessagesFile = new File(excludedMessagesFile.trim());
      if (fExcludedMessagesFile.isDirectory()) {
        throw new Exception("Excluded messages file "  + excludedMessagesFile
            + " is a directory!  Please specify a file.");
      } else if (!fExcludedMessagesFile.exists()) {
        throw new Exception("Excluded messages file " + excludedMessagesFile
            + " does not exist.");
      }

      // This is reached only for an existing non-directory file, because the other cases throw.
      readExcludedMessagesFile();
    }

  }

  /**
   * Creates the complete list of messages to be excluded in a data structure
   * which can be subsequently searched.
   *
   * @throws IOException If a problem is encountered accessing or reading the
   * excluded messages file.
   */
  private void readExcludedMessagesFile() throws IOException {
    BufferedReader bufferedReader = new BufferedReader(new FileReader(fExcludedMessagesFile));

    String line = bufferedReader.readLine();

    while (line != null) {
      String trimedLine = line.trim();
      if (trimedLine.length() != 0) {
        // Lines are trimmed, so surrounding whitespace is ignored. The set drops duplicates, so
        // size() counts distinct keys, not lines.
        excludedMessages.add(trimedLine);
      }
      line = bufferedReader.readLine();
    }

    bufferedReader.close();
  }

  /**
   * Tests whether a message represented by the given message constant is in
   * the list of messages to be excluded.
   *
   * @param messageConstant The message constant to search for in the list of
   * messages to be excluded.
   *
   * @return True if the given message is in the list of excluded messages,
   * false otherwise.
   */
  public boolean isExcluded(String messageConstant) {
    // This is an exact, case-sensitive match against the trimmed file lines.
    return excludedMessages.contains(messageConstant);
  }

  /**
   * @return The total number of messages contained in the excluded messages
   * file.
   */
  public int size() {
    return excludedMessages.size();
  }
}

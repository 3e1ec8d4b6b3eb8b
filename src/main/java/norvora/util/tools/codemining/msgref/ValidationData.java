package norvora.util.tools.codemining.msgref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.xml.sax.SAXException;

/**
 * <b>Holder for configurable validation data</b>
 * <p>
 * Data for configurable validations found in components, core, and project data
 * files are read in and mapping maintained. If an instances file is provided
 * then that is also used for detailing the used configurable validations.
 */
public class ValidationData {
  /**
   * Stays empty when no server directory is given, and load then skips the DMX scan.
   */
  private String validationDataPath = new String();
  private final String validationInstanceFile;
  private File fMessageInstanceFile;
  /**
   * MultiValueMap keeps every value put under a key, so repeated keys accumulate entries.
   */
  private final MultiMap validationData = new MultiValueMap();

  /**
   * Hold message instances data
   *
   * @param serverDir
   *          path to the server
   * @param validationInstanceFile
   *          configurable validation instances input file that details the
   *          enabled/disabled configurable validations and rolled up validation
   *          messages to enabled/disabled configurable validations
   */
  public ValidationData(String serverDir, String validationInstanceFile) {
    if (!serverDir.isEmpty()) {
      // kComponentsPath uses the platform separator, e.g. "/srv" becomes "/srv/components/".
      validationDataPath = serverDir + Util.kComponentsPath;
    }
    this.validationInstanceFile = validationInstanceFile;
  }

  /**
   * Loads configurable validation data from the .dmx files located in the
   * provided server directory
   *
   * @throws Exception
   *           exceptions are thrown until a suitable prompt is possible to
   *           inform failure
   */
  public void load() throws Exception {
    FilenameFilter dmxFilter = new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
        // Matches this file name in any letter case, in any folder below the components path.
        return name.toLowerCase().equals("validationconfiguration.dmx");
      }
    };

    ArrayList<File> dmxFiles = new ArrayList<File>();
    if (!validationDataPath.isEmpty()) {
      if (!new File(validationDataPath).exists()) {
        throw new Exception("Validation DMX data folder " + validationDataPath
          + " does not exist.");
      }

      dmxFiles =
        Util.listFiles(new File(validationDataPath), dmxFilter, true);
      // One parser is reused for all files. Its entries go to a static map that is kept across
      // files.
      ValidationDataSaxParser parser = new ValidationDataSaxParser();

      for (File dmxFile : dmxFiles) {
        try {
          parser.parse("file:///" + dmxFile.getPath());
          parser.reset();
        } catch (SAXException e) {
          System.err
            .printf(
              "Configurable validations data file %s parsing error, skipping. Stack trace follows:%n",
              dmxFile.getPath());
          e.printStackTrace();
        } catch (IOException e) {
          System.err
            .printf(
              "Configurable validations data file %s parsing error, skipping. Stack trace follows:%n",
              dmxFile.getPath());
          e.printStackTrace();
        }
      }
    }

    System.out.printf("%s validation configurations data files found\n",
      dmxFiles.size());

    // A null or blank instances file name skips the instances file entirely.
    if ((validationInstanceFile != null)
      && (validationInstanceFile.trim().length() != 0)) {
      fMessageInstanceFile = new File(validationInstanceFile.trim());
      if (fMessageInstanceFile.isDirectory()) {
        throw new Exception("Validation message instances file "
          + validationInstanceFile
          + " is a directory!  Please specify a file.");
      }
      if (!fMessageInstanceFile.exists()) {
        throw new Exception("Validation message instances file "
          + validationInstanceFile + " does not exist.");
      }

      readMessageInstancesFile();
    }
  }

  /**
   * Loads the semicolon separated messages instances file for the purpose of
   * determining which configurable validation is configurable or not.
   *
   * @throws IOException
   *           IO exceptions are thrown up until a suitable prompt is possible
   *           to inform failure
   */
  private void readMessageInstancesFile() throws IOException {
    BufferedReader bufferedReader =
      new BufferedReader(new FileReader(fMessageInstanceFile));
    String line = bufferedReader.readLine();

    while (line != null) {
      String trimedLine = line.trim();
      if (trimedLine.length() != 0) {
        addValidationInstanceData(trimedLine);
      }
      line = bufferedReader.readLine();
    }
    bufferedReader.close();
  }

  /**
   * Helper method to parse line/s from the configurable message instances input
   * file
   *
   * @param messageData
   *          message data to parse
   */
  private void addValidationInstanceData(String messageData) {
    // Each line is "constant;field1;field2;method". Lines with fewer than four fields are ignored.
    // The key is "constant|field1|field2", with field2 dropped when it is "0", so "MSG;X;0;m"
    // gives "MSG|X|".
    String[] strArray = messageData.split(";");
    if (strArray.length > 3) {
      String messageConst = strArray[0];
      String messageInst = messageConst + "|" + strArray[1] + "|";
      if (!strArray[2].equals("0")) {
        messageInst += strArray[2];
      }
      String method = strArray[3];

      if (ValidationDataSaxParser
        .containsValidationInstance(messageInst.toLowerCase())) {
        ValidationDataEntry validationDataEntry =
          ValidationDataSaxParser.getValidationData(messageInst.toLowerCase());
        // This changes the entry held in the parser's map, so every holder of it sees the change.
        validationDataEntry.setConfigurableInd(true);
        // The key is the method name followed by the constant with no separator. getValidationData
        // and containsValidationData build the same key.
        validationData.put((method + messageConst), validationDataEntry);
      }
    }
  }

  /**
   * Get configurable validation data
   *
   * @param message
   *          message const
   * @param method
   *          method name that the invocation was found to belong
   * @return configurable validation data
   */
  @SuppressWarnings("unchecked")
  public ArrayList<ValidationDataEntry> getValidationData(String message,
    String method) {
    // The message is reduced to its last two dotted parts before it is appended to the method
    // name.
    return (ArrayList<ValidationDataEntry>) validationData.get(method
      + Util.simpleMemberName(message));
  }

  /**
   * Checks mapping for configurable validations
   *
   * @param message
   *          message const
   * @param method
   *          method name that the invocation was found to belong
   * @return true if the map contains the const
   */
  public boolean containsValidationData(String message, String method) {
    return validationData.containsKey(method + Util.simpleMemberName(message));
  }

  /**
   * Configurable validation list size
   *
   * @return Number of configurable validations found
   */
  public int size() {
    // Counts every stored entry, not distinct keys.
    return validationData.values().size();
  }
}

package norvora.util.tools.codemining.wfref;

import norvora.util.tools.codemining.msgref.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * This class is used to store the workflow configuration data in memory for lookup
 */
public class WorkflowData {
  private final String configurationFileName;

  /**
   * Set only when a configuration file is given.
   */
  private File fConfigurationData;

  private String eventDataPath = new String();

  /**
   * Map containing configuration data for method lookup
   */
  private final Map<String, WorkflowDataEntry> workflowData = new HashMap<String, WorkflowDataEntry>();

  /**
   * Constructor for workflow data
   * @param serverDir
   *          Directory containing CTE server files
   * @param configurationFileName
   *          Path to the configuration file
   */
  public WorkflowData(String serverDir, String configurationFileName) {
    this.configurationFileName = configurationFileName;

    // With an empty server directory, no event data is loaded and only the configuration file is
    // read.
    if (!serverDir.isEmpty()) {
      eventDataPath = serverDir + Util.kComponentsPath;
    }
  }

  /**
   * Method parses the event DMX files to obtain the event information and workflow names associated with them,
   * then reads the workflow configuration file.
   * @throws Exception
   *           Error is thrown if we have trouble accesing the event data files or parsing the configuration file to obtain workflow information.
   */
  public void load() throws Exception {

    FilenameFilter dmxFilter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // Matches the event file name case-insensitively.
        return name.toLowerCase().equals("procenactmentevt.dmx");
      }
    };
    ArrayList<File> dmxFiles = new ArrayList<File>();
    if (!eventDataPath.isEmpty()) {
      if (new File(this.eventDataPath).exists()) {
        dmxFiles = Util.listFiles(new File(this.eventDataPath), dmxFilter, true);
      } else {
        // A server directory that does not exist is fatal, not skipped.
        throw new Exception("Event DMX data folder " + this.eventDataPath
            + " does not exist.");
      }
      // Parsing fills the static map in EventDataSaxParser, which later lookups read.
      EventDataSaxParser parser = new EventDataSaxParser();
      // Do not resolve external entities in the data files
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      for (File file : dmxFiles) {
        try {
          // One parser is reused for all files and reset after each successful parse. A file that
          // fails is logged and skipped.
          parser.parse("file:///" + file.getPath());
          parser.reset();
        } catch (SAXException e) {
          System.err
              .printf(
                  "Event dmx data file %s parsing error, skipping. Stack trace follows:%n",
                  file.getPath());

          e.printStackTrace();
        } catch (IOException e) {
          System.err
              .printf(
                  "Event dmx data file %s parsing error, skipping. Stack trace follows:%n",
                  file.getPath());

          e.printStackTrace();
        }
      }
    }
    System.out.printf("%s event data files found\n", dmxFiles.size());

    // The configuration file is optional. A null or blank name skips it, and the name is trimmed
    // before use.
    if (this.configurationFileName != null
        && !this.configurationFileName.trim().isEmpty()) {
      this.fConfigurationData = new File(this.configurationFileName.trim());
      if (this.fConfigurationData.isDirectory()) {
        throw new Exception("Workflow configuration file "
            + this.configurationFileName
            + " is a directory!  Please specify a file.");
      } else if (!this.fConfigurationData.exists()) {
        throw new Exception("Workflow configuration file "
            + this.configurationFileName + " does not exist.");
      } else {
        this.readConfigurationFile();
      }
    }

  }

  /**
   * Method reads the configuration file containing information about methods and workflows they reference.
   * @throws IOException
   *           Any IO exception encountered while processing the configuration file.
   */
  private void readConfigurationFile() throws IOException {

    // Open the file
    BufferedReader bufferedReader = new BufferedReader(new FileReader(
        this.fConfigurationData));

    // Skip the header
    bufferedReader.readLine();

    String line = bufferedReader.readLine();

    while (line != null) {
      String trimedLine = line.trim();
      // Blank lines are ignored.
      if (trimedLine.length() != 0) {
        addConfigurationData(trimedLine);
      }
      line = bufferedReader.readLine();
    }

    bufferedReader.close();

  }

  /**
   * Method builds a map of bpo-workflows that we end up lookin up while preparing diagrams.
   * @param configurationData
   *          Workflow configuration data as an input.
   */
  private void addConfigurationData(String configurationData) {
    // A line needs exactly four tab-separated, non-empty fields: method, workflow names, file
    // names and stream. Any other line is dropped silently. Because split drops trailing empty
    // fields, a line with an empty last field has fewer than four.
    String strArray[] = configurationData.split("\t");
    if (strArray.length == 4) {
      String methodName = strArray[0];
      String nameList = strArray[1];
      String fileNameList = strArray[2];
      String streamName = strArray[3];

      if (!methodName.isEmpty() && !nameList.isEmpty()
          && !fileNameList.isEmpty() && !streamName.isEmpty()) {
        try {
          if (!this.workflowData.containsKey(methodName)) {
            this.workflowData.put(methodName, new WorkflowDataEntry(methodName,
                nameList, fileNameList, streamName));
          } else {
            WorkflowDataEntry wde = this.workflowData.get(methodName);
            wde.modify(nameList, fileNameList, streamName);
          }
        } catch (Exception e) {
          System.err
              .printf(
                  "Error in workflow configuration data, skipping. Stack trace follows:%n");

          e.printStackTrace();
        }

      }
    }
  }

  /**
   * Method returns the workflow data for a particular method.
   * @param methodName
   *          BPO method name configured in workflow data file.
   * @return WorkflowDataEntry
   *         Returns an instance of workflow data entry corresponding to the bpo method name.
   */
  public WorkflowDataEntry getWorkflowData(String methodName) {
    return this.workflowData.get(methodName);
  }

  /**
   * Method to check if the workflow data corresponds to a particular method name.
   * @param methodName
   *          BPO method name configured in workflow data file.
   * @return boolean
   *         Returns true if method name exists in configuration data otherwise false.
   */
  public boolean containsWorkflowData(String methodName) {
    return this.workflowData.containsKey(methodName);
  }

  /**
   * Method returns the number of methods appearing in the configuration file.
   * @return int
   *         Returns no. of methods appearing in the configuration file.
   */
  public int size() {
    return this.workflowData.size();
  }

}

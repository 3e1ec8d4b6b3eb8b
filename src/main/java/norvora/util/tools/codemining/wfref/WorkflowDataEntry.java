/*
 * Holds one configured method's stream name and a map from each workflow name to its file name.
 * The map is built by pairing two comma-separated lists by position. A later call to modify merges
 * more pairs into the same map and replaces the stream name.
 */
package norvora.util.tools.codemining.wfref;

import java.util.HashMap;
import java.util.Map;

public class WorkflowDataEntry {

  private String methodName;

  private Map<String, String> nameList;

  private String streamName;

  WorkflowDataEntry(String methodName, String nameList, String fileNameList,
      String streamName) throws Exception {
    this.methodName = methodName;
    this.streamName = streamName;



    String strNameArray[] = nameList.split(",");
    String strFileNameArray[] = fileNameList.split(",");

    // Pairing needs equal counts. "A,B" with "a.xml,b.xml" gives {A=a.xml, B=b.xml}, while "A"
    // with "a.xml,b.xml" throws.
    if (strNameArray.length != strFileNameArray.length) {

      throw new Exception("Workflow configuration data error: BPO Method - "
          + methodName + ", workflow name list " + nameList
          + " does not match data list " + fileNameList);

    } else {

      this.nameList = new HashMap<String, String>(strNameArray.length);

      for (int i = 0; i < strNameArray.length; i++) {

        this.nameList.put(strNameArray[i], strFileNameArray[i]);

      }
    }
  }

  public void modify(String nameList, String fileNameList, String streamName)
      throws Exception {
    // This is assigned before the length check, so it changes even when the exception below is
    // thrown.
    this.streamName = streamName;

    String strNameArray[] = nameList.split(",");
    String strFileNameArray[] = fileNameList.split(",");

    if (strNameArray.length != strFileNameArray.length) {

      throw new Exception("Workflow configuration data error: BPO Method - "
          + this.methodName + " workflow name list " + nameList
          + " does not match data list " + fileNameList);

    } else {

      for (int i = 0; i < strNameArray.length; i++) {

        // A name already in the map gets the new file name, and new names are added.
        this.nameList.put(strNameArray[i], strFileNameArray[i]);

      }
    }
  }

  public String getMethodName() {
    return this.methodName;
  }

  public Map<String, String> getNameList() {
    return this.nameList;
  }

  public String getStreamName() {
    return this.streamName;
  }
}

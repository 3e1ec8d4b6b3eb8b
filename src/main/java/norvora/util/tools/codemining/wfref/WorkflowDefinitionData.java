/*
 * Loads workflow definitions and a tab-separated subject data file, then works out which subject
 * details apply to a workflow. load scans each component's workflow folders for XML files, parses
 * each through WorkflowInformationFetcher and keys the results by upper-cased workflow name. It
 * then reads the subject file row by row into the static subjectData multimap of
 * WorkflowSubjectDataEntry objects. The getSubjectData methods combine a loaded definition's
 * activities with those entries. When no subject details are found, they record tab-separated
 * lines in the static subjectInitConfigData map, which getSubjectInitConfigData reads back. load
 * must run before the lookups, and the static maps are shared by every instance.
 */
package norvora.util.tools.codemining.wfref;

import norvora.util.tools.codemining.classpath.MethodDescriptor;
import norvora.util.tools.codemining.msgref.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

public class WorkflowDefinitionData {

  // constants

  /**
   * Place holder for subject.
   */
  private static final String kTaskSubject = "%1s";

  /**
   * Sub path of workflow definition files.
   */
  private static final String kWorkflowPath = "workflow";

  // member variables

  private String workflowDefinitionDataPath = new String();

  /**
   * Map of workflow definition data.
   * The keys are upper-cased workflow names.
   * The value objects are the associated workflow definition data.
   */
  private final Map<String, WorkflowResult> workflowData = new HashMap<>();

  /**
   * Kept untrimmed here; load trims it before opening, and a null or blank value skips the subject
   * file.
   */
  private final String subjectFileName;

  /**
   * Keys are the XOR of the workflow method's and the workflow name's hash codes. Each key ends up
   * holding a single WorkflowSubjectDataEntry, because a new entry is added only when the key has
   * none. Being static, it is replaced by each constructor call.
   */
  public static MultiMap subjectData = null;

  /**
   * Counts the non-empty lines of the current subject file; it is reset to zero at the start of
   * each read.
   */
  private static int lineNo = 0;
  /**
   * Collects tab-separated lines for workflows whose subject details were not found; a line built
   * for a key already in use replaces the earlier one. Being static, it accumulates across
   * instances and calls.
   */
  private static Map<Integer, String> subjectInitConfigData = new HashMap<>();

  /**
   * Constructor.
   * 
   * @param serverDir the path to the server folder containing the components
   *          folder
   * @param subjectFileName the comprehensive subject data file name
   */
  public WorkflowDefinitionData(String serverDir, String subjectFileName) {
    // An empty serverDir leaves the path empty, which makes load skip the workflow scan. The
    // separator is the platform's, so "/srv" becomes "/srv/components/".
    if (!serverDir.isEmpty()) {
      workflowDefinitionDataPath = serverDir + Util.kComponentsPath;
    }
    subjectData = new MultiValueMap();
    this.subjectFileName = subjectFileName;
  }

  /**
   * Loads data for all relevant workflow definition data files.
   * 
   * @throws Exception - thrown if
   *           <ul>
   *             <li>the workflow definition data folder does not exist</li>
   *             <li>the subject data file is a directory or does not
   *             exist</li>
   *             <li>the subject data file could not be read</li>
   *           </ul>
   */
  public void load() throws Exception {

    // valid workflow definition data path?
    ArrayList<File> components = new ArrayList<File>();
    // Stays empty when no server folder was given, so only the subject file is processed.
    Map<String, File> wdList = new HashMap<>();
    if (!workflowDefinitionDataPath.isEmpty()) {
      if (!(new File(workflowDefinitionDataPath).exists())) {
        throw (new Exception(
          "Workflow definition data folder " + workflowDefinitionDataPath
            + " does not exist."));
      } else {
        // list all component directories
        components = Util.listComponentDir(workflowDefinitionDataPath);
        // list all workflow definition data files in the current code base
        wdList = listWorkflowDefinitionDataFiles(components);

        // Iterates by upper-cased file name, so each distinct file name is parsed once.
        for (Map.Entry<String, File> wd : wdList.entrySet()) {

          WorkflowInformationFetcher fetcher =
            new WorkflowInformationFetcher(wd.getValue().getPath());
          // A file that fails to parse is logged and skipped, so one bad file does not stop the
          // others from loading.
          try {
            WorkflowResult result = fetcher.fetch();
            // fetch returns null for XML files without a workflow name; those are ignored.
            if (result != null) {
              // A later file declaring the same name, in any case, replaces the earlier result;
              // HashMap iteration order decides which one remains.
              workflowData.put(result.getName().toUpperCase(), result);
            }
          } catch (Exception e) {
            System.err.printf("Error processing workflow definition data file %s\n",
                    wd.getValue().getPath());
            e.printStackTrace();
          }
        }
      }
    }

    // Prints 0 when the workflow scan was skipped.
    System.out.printf("%s server components found\n", components.size());

    if (subjectFileName != null && !subjectFileName.trim().isEmpty()) {
      File subjectFile = new File(subjectFileName.trim());
      if (subjectFile.isDirectory()) {
        throw (new Exception(
            "Workflow subject data file " + subjectFileName + " is a directory!  Please specify a file.")); 
      }
      if (!subjectFile.exists()) {
        throw (new Exception(
            "Workflow subject data file " + subjectFileName + " does not exist."));
      }
      
      readSubjectFile(subjectFile);
    }
  }

  /**
   * Reads the subject file one line at a time; empty lines are neither counted nor parsed, and
   * every other line goes to addWorkflowSubjecData.
   */
  private void readSubjectFile(File subjectFile) throws IOException {
    BufferedReader bufferedReader =
        new BufferedReader(new FileReader(subjectFile));
    String line;
    
    line = bufferedReader.readLine();
    lineNo = 0;
    
    while (line != null) {
      if (line.length() != 0) {
        lineNo++;
        addWorkflowSubjecData(line);
      }
      line = bufferedReader.readLine();
    }
    bufferedReader.close();
  }

  private void addWorkflowSubjecData(String subjectData) {
    // Columns are 0 workflow method, 1 workflow name, 2 subject, 3 param and 4 param value, then
    // optional 5 param value params, 6 method name and 7 nested params, which default to empty.
    // split drops trailing empty strings, so a row whose fifth column is empty with nothing after
    // it yields four fields and is skipped.
    String[] fields = subjectData.split("\t");
    
    if (fields.length > 4) {
      String workflowMethod = fields[0];
      String workflowName = fields[1];
      String subject = fields[2];
      String param = fields[3];
      String paramValue = fields[4];

      String paramValueParams = new String();
      String methodName = new String();
      String paramValueParamParams = new String();

      if (fields.length > 5) {
        paramValueParams = fields[5];
      } 
      
      if(fields.length > 6) {
        methodName = fields[6];
      }
      
      if (fields.length > 7) {
        paramValueParamParams = fields[7];
      }
      
      // Rows with the same workflow method and name meet under one key, the XOR of their two hash
      // codes.
      List<WorkflowSubjectDataEntry> subjectList =
        (ArrayList<WorkflowSubjectDataEntry>) WorkflowDefinitionData.subjectData.get(
          workflowMethod.hashCode() ^ workflowName.hashCode());

      // The first row for a key creates the entry; later rows add their details to it, so a key
      // never holds more than one entry.
      if (subjectList == null || subjectList.isEmpty()) {
        WorkflowSubjectDataEntry wsde = new WorkflowSubjectDataEntry(workflowName,
          methodName, subject, param, paramValue, paramValueParams,
          paramValueParamParams);
        WorkflowDefinitionData.subjectData.put(workflowMethod.hashCode() ^ workflowName.hashCode(), wsde);        
      } else {
        for(WorkflowSubjectDataEntry entry : subjectList) {
          entry.addSubjectDetails(methodName, subject, param, paramValue, paramValueParams, paramValueParamParams);
        }
      }
    }
  }

  /**
   * Accepts files whose name ends in "xml" inside directories whose path ends in "workflow". Files
   * are keyed by upper-cased file name, so when two components have the same file name only the
   * last one listed is kept.
   */
  private Map<String, File> listWorkflowDefinitionDataFiles(ArrayList<File> components) {
    Map<String, File> wdList = new HashMap<>();
    
    // list all workflow definition data files for all components in the current
    // code base
    FilenameFilter workflowFilter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return (dir.getPath().endsWith(kWorkflowPath) && name.endsWith("xml"));
      }
    };

    for (File component : components) {
      ArrayList<File> wdFiles = Util.listFiles(component, workflowFilter, true);
      for (File wd : wdFiles) {
        wdList.put(wd.getName().toUpperCase(), wd);
      }
    }
    return wdList;
  }

  /**
   * Gets the workflow definition data associated with a given workflow name.
   * 
   * @param workflowName - the workflow name
   * @return a WorkflowResult object for the associated workflow definition data
   *         if present; null otherwise.
   */
  public WorkflowResult getWorkflowData(String workflowName) {
    // Upper-cases the argument to match the keys written by load, so lookups ignore case; a null
    // name throws NullPointerException.
    return workflowData.get(workflowName.toUpperCase());
  }

  /**
   * Gets the number of workflow definitions files loaded into memory.
   * 
   * @return the number of workflow definitions files.
   */
  public int size() {
    // Counts distinct upper-cased workflow names, so two files declaring the same name count once.
    return workflowData.size();
  }

  /**
   * Builds the subject details for a workflow referenced from method. Activities whose subject is
   * exactly kTaskSubject take their details from the subject file entries for the workflowMethod
   * and workflowName pair. Other activities contribute their own subject and params, keyed by
   * subject, so activities with equal subjects collapse to the last one. The result is never
   * empty: a blank WorkflowSubjectDetails is added when nothing else was found.
   */
  public Set<WorkflowSubjectDetails> getSubjectData(MethodDescriptor method, String workflowMethod, String workflowName) {
    Map<Integer,WorkflowSubjectDetails> subjectList = new HashMap<>(); 
    // look up the loaded workflow definition
    WorkflowResult workflowDefinition = this.getWorkflowData(workflowName);
    
    if(workflowDefinition != null) { 
        if (workflowDefinition.getActivities().iterator().hasNext()) {
          for (ActivityInfo activity : workflowDefinition.getActivities()) {
              if (activity.getSubject().equals(kTaskSubject)) {
                  List<WorkflowSubjectDataEntry> taskSubjectList = (ArrayList<WorkflowSubjectDataEntry>) subjectData.get(workflowMethod.hashCode() ^
                  workflowName.hashCode());
                  if(taskSubjectList != null) {
                    for(WorkflowSubjectDataEntry entry : taskSubjectList) {
                      for(WorkflowSubjectDetails subjectDetails : entry.getWorkflowSubject()) {
                        // Method-independent details are keyed by the param value's hash, so rows
                        // with the same param value keep only the last one.
                        subjectList.put(subjectDetails.getParamValue().hashCode(), subjectDetails);
                      }

                      if (!entry.isSubjectMethodListEmpty()) {
                        // Method-specific details count only when their "Class.method" key matches
                        // a method reachable from the referencing method. They are keyed by the
                        // param value hash XOR that name's hash, so the same param value under two
                        // methods keeps both.
                        for (MethodDescriptor calledMethod : method.getReachableMethods()) {
                          if (entry.subjectListContainsMethod(calledMethod.getClassName() + "." + calledMethod.getMethodName())) {
                            for (WorkflowSubjectDetails subjEntry : entry.getWorkflowSubject(calledMethod.getClassName() + "." + calledMethod.getMethodName())) {
                              subjectList.put(subjEntry.getParamValue().hashCode() ^ (calledMethod.getClassName() + "." + calledMethod.getMethodName()).hashCode(), subjEntry);
                            }
                          }
                        }
                      }
                    }
                    
                    // The map is shared by all activities, so this fallback runs only if nothing
                    // at all has been collected so far, including from earlier activities.
                    if(subjectList.isEmpty()) {
                      System.err.printf("Workflow subject details not found for %s workflow. Referencing method - %s.%s, workflow method - %s, \n", workflowName, method.getClassName(), method.getMethodName(), workflowMethod);
                      // Falls back to the definition's own subject and params. It records one line
                      // per param for getSubjectInitConfigData, keyed by the XOR of the method,
                      // name and param hashes.
                      subjectList.put(workflowMethod.hashCode(), new WorkflowSubjectDetails(activity.getSubject(), activity.getParamSet()));
                      for(String param : activity.getParams()) {
                        String line = String.format("%s\t%s\t%s\t%s", workflowMethod, workflowName, activity.getSubject(), param);
                        subjectInitConfigData.put(workflowMethod.hashCode() ^ workflowName.hashCode() ^ param.hashCode(), line);
                      }
                    }
                  } else {
                    // No subject file entry exists for this pair, so the same fallback is applied
                    // without the emptiness check.
                    System.err.printf("Workflow subject details not found for %s workflow. Referencing method - %s.%s, workflow method - %s, \n", workflowName, method.getClassName(), method.getMethodName(), workflowMethod);
                    subjectList.put(workflowMethod.hashCode(), new WorkflowSubjectDetails(activity.getSubject(), activity.getParamSet()));
                    for(String param : activity.getParams()) {
                      String line = String.format("%s\t%s\t%s\t%s", workflowMethod, workflowName, activity.getSubject(), param);
                      subjectInitConfigData.put(workflowMethod.hashCode() ^ workflowName.hashCode() ^ param.hashCode(), line);        
                    }
                  }
              } else {
                subjectList.put(activity.getSubject().hashCode(), new WorkflowSubjectDetails(activity.getSubject(), activity.getParamSet()));
              }
          }
        } else {
          // A definition with no activities yields one blank details object.
          subjectList.put(workflowMethod.hashCode(), new WorkflowSubjectDetails());
        }
    } else {
       System.err.printf("Workflow definition not found for %s workflow\n", workflowName);
    }
    
    // Also reached when the definition is missing, so callers always get at least one element.
    if(subjectList.isEmpty()) {
      subjectList.put(workflowMethod.hashCode(), new WorkflowSubjectDetails());
    }
    
    // WorkflowSubjectDetails does not override equals, so the set keeps every collected value.
    return new HashSet<>(subjectList.values());    
  
  }

  /**
   * Looks the name up in any case, as getWorkflowData does. The method column of the recorded
   * lines is left empty.
   */
  public Set<WorkflowSubjectDetails> getSubjectData(String workflowName) {
    Map<Integer, WorkflowSubjectDetails> subjectList = new HashMap<>();
    // look up the loaded workflow definition
    WorkflowResult workflowDefinition = this.getWorkflowData(workflowName);
    
    if(workflowDefinition != null) { 
      if (workflowDefinition.getActivities().iterator().hasNext()) {
        for (ActivityInfo activity : workflowDefinition.getActivities()) {
          // Only kTaskSubject activities are recorded here, with an empty method column and a key
          // of name hash XOR param hash.
          if(activity.getSubject().equals(kTaskSubject)) {
            for(String param : activity.getParams()) {
              String line = String.format("%s\t%s\t%s\t%s", "", workflowName, activity.getSubject(), param);
              subjectInitConfigData.put(workflowName.hashCode() ^ param.hashCode(), line);
            }
          }
          // Every activity, including kTaskSubject ones, contributes its own subject and params;
          // activities with equal subjects replace each other.
          subjectList.put(activity.getSubject().hashCode(), new WorkflowSubjectDetails(activity.getSubject(), activity.getParamSet()));
        }
      } else {
        subjectList.put(workflowName.hashCode(), new WorkflowSubjectDetails());
      }
    } else {
      System.err.printf("Workflow definition not found for %s workflow\n", workflowName);
    }
    
    if(subjectList.isEmpty()) {
      subjectList.put(workflowName.hashCode(), new WorkflowSubjectDetails());
    }
    
    return new HashSet<>(subjectList.values());    
  }

  /**
   * Counts all values across keys; with one entry per key, this equals the number of distinct
   * method and name pairs read.
   */
  public int subjectSize() {
    return subjectData.values().size();
  }

  /**
   * Returns a new set built from the accumulated lines, so changing it leaves the stored map
   * untouched.
   */
  public static Set<String> getSubjectInitConfigData() {
    return new HashSet<>(subjectInitConfigData.values());
  }

}

/*
 * Holds what was read from one workflow definition: string properties set one at a time, plus the
 * workflow's activities. The four activity-info strings summarise the activities by kind, while
 * the activity set holds the ActivityInfo objects themselves. Setters store values as given, with
 * no checks, so any field never set stays null.
 */
package norvora.util.tools.codemining.wfref;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The data read from one workflow definition file by WorkflowInformationFetcher.
 */
public class WorkflowResult {

  private String name;
  private String fileName;
  private String description;
  private String category;
  private String componentName;
  private String released;
  private String manualActivityInfo;
  private String decisionActivityInfo;
  private String parallelActivityInfo;
  private String routeActivityInfo;
  /**
   * A LinkedHashSet keeps activities in the order they were added. ActivityInfo defines no equals
   * or hashCode, so a repeat is dropped only when the same object is added again. Two distinct
   * activities with equal ids are both kept.
   */
  private final Set<ActivityInfo> activities = new LinkedHashSet<ActivityInfo>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }

  public void setReleased(String released) {
    this.released = released;
  }

  /**
   * @param manualActivityInfo the manual activity ids, or "N/A"
   */
  public void setManualActivityInfo(String manualActivityInfo) {
    this.manualActivityInfo = manualActivityInfo;
  }

  public void setDecisionActivityInfo(String decisionActivityInfo) {
    this.decisionActivityInfo = decisionActivityInfo;
  }

  public void setParallelActivityInfo(String parallelActivityInfo) {
    this.parallelActivityInfo = parallelActivityInfo;
  }

  public void setRouteActivityInfo(String routeActivityInfo) {
    this.routeActivityInfo = routeActivityInfo;
  }

  /**
   * @param activity an activity of the workflow, kept in the order added
   */
  public void addActivity(ActivityInfo activity) {
    activities.add(activity);
  }

  /**
   * Returns the field itself, not a copy, so anything a caller adds to it changes this result.
   */
  public Set<ActivityInfo> getActivities() {
    return activities;
  }
}

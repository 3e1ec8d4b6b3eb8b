package sample.wf.impl;

/** Fixture: a method the workflow configuration names as starting a workflow. */
public class Starter {
  public void startReview(String caseRef) {
  }
}

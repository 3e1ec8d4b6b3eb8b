package sample.wf.batch;

import norvora.util.type.FacadeMethod;
import sample.wf.impl.Starter;

/** Fixture: a batch process reaching a workflow. */
public class Nightly {
  @FacadeMethod
  public void run() {
    new Starter().startReview("all");
  }
}

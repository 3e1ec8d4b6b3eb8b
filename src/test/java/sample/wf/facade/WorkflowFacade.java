package sample.wf.facade;

import norvora.util.type.BizInterface;
import norvora.util.type.BizInterfaceType;
import norvora.util.type.FacadeMethod;
import sample.wf.impl.Approval;
import sample.wf.impl.Starter;

/** Fixture: a facade reaching workflows. */
@BizInterface(BizInterfaceType.FACADE)
public class WorkflowFacade {
  /** A batch method, declared before the facade methods. */
  @FacadeMethod
  public void closeDay() {
  }

  public void approveCase() {
    new Approval().approve();
  }

  public void reviewCase(String caseRef) {
    new Starter().startReview(caseRef);
  }
}

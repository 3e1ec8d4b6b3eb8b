package sample.app.evidence.entity.impl;

import sample.app.message.CaseMessages;

/** Fixture: the evidence entity that the controller runs. */
public class IncomeEvidence {
  public void preinsert(Object details) {
  }

  public void validate(Object details) {
    System.out.println(CaseMessages.ERR_INCOME_NEGATIVE);
  }

  public void insertEvidence(Object details) {
  }
}

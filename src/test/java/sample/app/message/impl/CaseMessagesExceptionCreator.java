package sample.app.message.impl;

/** Fixture: the exception creator of the CaseMessages catalog. */
public class CaseMessagesExceptionCreator {
  public static RuntimeException ERR_CASE_CLOSED(String caseID) {
    return new RuntimeException(caseID);
  }
}

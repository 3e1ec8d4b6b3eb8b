/*
 * Implements the CaseService interface; check rejects a null name with an IllegalArgumentException
 * carrying the ERR_NAME_MISSING text.
 */
package sample.app.impl;

import sample.app.message.CaseMessages;

/** Fixture: the classic implementation of sample.app.intf.CaseService. */
public class CaseService implements sample.app.intf.CaseService {
  @Override
  public void check(String name) {
    // Only null is rejected; an empty name passes.
    if (name == null) {
      throw new IllegalArgumentException(CaseMessages.ERR_NAME_MISSING.toString());
    }
  }
}

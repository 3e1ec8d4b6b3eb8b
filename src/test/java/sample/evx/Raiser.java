package sample.evx;

import norvora.sample.CaseEvents;
import sample.ct.impl.GenderEntry;

/** Fixture: reads an event field and compares with a code table entry. */
public class Raiser {
  public String raise(String gender) {
    if (GenderEntry.MALE.equals(gender)) {
      return CaseEvents.approved;
    }
    return null;
  }
}

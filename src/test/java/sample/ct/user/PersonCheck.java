package sample.ct.user;

import sample.ct.impl.GenderEntry;

/** Fixture: code that references code table entries. */
public class PersonCheck {

  public boolean isMale(String code) {
    // The constant is the receiver here, so a null code gives false.
    return GenderEntry.MALE.equals(code);
  }

  public boolean isFemale(String code) {
    // The code is the receiver here, so a null code throws NullPointerException.
    return code.equals(GenderEntry.FEMALE);
  }

  public int length(String code) {
    return code.length();
  }
}

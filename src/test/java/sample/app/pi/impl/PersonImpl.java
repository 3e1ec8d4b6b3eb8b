/*
 * Implements Person.insert by delegating to the EntityImpl base class, and declares three
 * package-private validation hooks, of which only mandatoryFieldValidation prints a catalog
 * message.
 */
package sample.app.pi.impl;

import norvora.util.persistence.helper.EntityImpl;
import sample.app.message.CaseMessages;
import sample.app.pi.intf.Person;
import sample.app.pi.struct.PersonDtls;

/** Fixture: a PI entity implementation. */
public class PersonImpl extends EntityImpl<PersonDtls> implements Person {
  @Override
  public void insert(PersonDtls details) {
    super.insert(details);
  }

  void mandatoryFieldValidation() {
    System.out.println(CaseMessages.ERR_PERSON_NAME);
  }

  void crossFieldValidation() {
  }

  void crossEntityValidation() {
  }
}

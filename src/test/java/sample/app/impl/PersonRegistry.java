package sample.app.impl;

import norvora.util.persistence.helper.EntityImpl;
import sample.app.pi.struct.PersonDtls;

/** Fixture: a class that is no entity and calls the persistence base class's insert. */
public class PersonRegistry {
  public void save(EntityImpl<PersonDtls> person, PersonDtls details) {
    person.insert(details);
  }
}

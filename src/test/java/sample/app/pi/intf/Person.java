/*
 * Guice binds this interface to PersonImpl through @ImplementedBy whenever no explicit binding
 * exists.
 */
package sample.app.pi.intf;

import com.google.inject.ImplementedBy;

import sample.app.pi.impl.PersonImpl;
import sample.app.pi.struct.PersonDtls;

/** Fixture: a PI entity interface. */
@ImplementedBy(PersonImpl.class)
public interface Person {
  void insert(PersonDtls details);
}

/*
 * An entity-annotated class whose one method returns an empty string, called by
 * CaseFacade.readAddress.
 */
package sample.app.entity;

import norvora.util.type.BizInterface;
import norvora.util.type.BizInterfaceType;

/** Fixture: an entity class. */
@BizInterface(BizInterfaceType.ENTITY)
public class Address {
  public String read() {
    return "";
  }
}

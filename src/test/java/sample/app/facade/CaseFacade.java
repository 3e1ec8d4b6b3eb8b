/*
 * A facade-annotated class whose methods each reach a different kind of callee: catalog messages,
 * a service interface, an exception creator, a PI entity interface, an entity class, and evidence
 * insertion both through a service and directly on the controller.
 */
package sample.app.facade;

import norvora.core.sl.infrastructure.impl.EvidenceControllerInterface;
import norvora.util.type.BizInterface;
import norvora.util.type.BizInterfaceType;
import sample.app.entity.Address;
import sample.app.evidence.service.impl.IncomeEvidence;
import sample.app.intf.CaseService;
import sample.app.message.CaseMessages;
import sample.app.message.impl.CaseMessagesExceptionCreator;
import sample.app.pi.intf.Person;
import sample.app.pi.struct.PersonDtls;

/** Fixture: the facade of the scanned application. */
@BizInterface(BizInterfaceType.FACADE)
public class CaseFacade {
  /**
   * Typed by the interface in sample.app.intf, so open calls check through that interface.
   */
  private CaseService service;

  public void open(String name) {
    System.out.println(CaseMessages.INF_CASE_OPENED);
    service.check(name);
  }

  public void close(String caseID) {
    // Always throws; the method never returns normally.
    throw CaseMessagesExceptionCreator.ERR_CASE_CLOSED(caseID);
  }

  public void register(Person person, PersonDtls details) {
    person.insert(details);
  }

  public String readAddress(Address address) {
    return address.read();
  }

  public void addIncome(EvidenceControllerInterface controller, Object details) {
    new IncomeEvidence().create(controller, details);
  }

  /**
   * Reaches the same insertEvidence as addIncome, but with no service in between.
   */
  public void addIncomeDirect(EvidenceControllerInterface controller, Object details) {
    controller.insertEvidence(details);
  }

  public void skip() {
    System.out.println(CaseMessages.ERR_EXCLUDED);
  }
}

/*
 * An evidence service whose create passes the details straight to the controller's insertEvidence,
 * with no steps of its own.
 */
package sample.app.evidence.service.impl;

import norvora.core.sl.infrastructure.impl.EvidenceControllerInterface;

/** Fixture: an evidence service. */
public class IncomeEvidence {
  public void create(EvidenceControllerInterface controller, Object details) {
    controller.insertEvidence(details);
  }
}

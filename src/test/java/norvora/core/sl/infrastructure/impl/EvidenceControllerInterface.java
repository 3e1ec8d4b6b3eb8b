package norvora.core.sl.infrastructure.impl;

/** Fixture: the scanned application's evidence controller. */
public interface EvidenceControllerInterface {
  void insertEvidence(Object details);

  void modifyEvidence(Object details);
}

package sample.wf.events;

import norvora.util.events.struct.EventKey;

/** Fixture: an event class, its events as fields. */
public class CASE {
  public static final EventKey CASEAPPROVED = new EventKey();
}

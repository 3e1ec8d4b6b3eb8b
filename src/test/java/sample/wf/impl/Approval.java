package sample.wf.impl;

import norvora.util.events.impl.EventService;
import norvora.util.events.struct.Event;
import sample.wf.events.CASE;

/** Fixture: raises an event that starts a workflow. */
public class Approval {
  public void approve() {
    Event e = new Event();
    e.eventKey = CASE.CASEAPPROVED;
    EventService.raiseEvent(e);
  }
}

package norvora.util.events.impl;

import norvora.util.events.struct.Event;

/** Fixture: the scanned application's event service. */
public class EventService {
  public static void raiseEvent(Event event) {
  }
}

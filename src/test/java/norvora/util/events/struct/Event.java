package norvora.util.events.struct;

/** Fixture: the scanned application's event. */
public class Event {
  public EventKey eventKey;
}

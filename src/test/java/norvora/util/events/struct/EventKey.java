package norvora.util.events.struct;

/** Fixture: the scanned application's event key. */
public class EventKey {
  public String eventClass;
  public String eventType;
}

package norvora.sample;

/** Fixture: an event class of the scanned application. */
public class CaseEvents {
  public static String approved = "APPROVED";
}

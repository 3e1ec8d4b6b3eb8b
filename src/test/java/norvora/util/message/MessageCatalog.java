package norvora.util.message;

/** Fixture: the scanned application's message catalog type. */
public class MessageCatalog {
  public MessageCatalog(String bundleName) {
  }
}

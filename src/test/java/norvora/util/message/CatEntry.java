package norvora.util.message;

/** Fixture: the scanned application's message entry type. */
public class CatEntry {
  public CatEntry(MessageCatalog catalog, String id) {
  }
}

/*
 * A catalog of CatEntry constants, each bound to one shared MessageCatalog under a key equal to
 * its field name.
 */
package sample.app.message;

import norvora.util.message.CatEntry;
import norvora.util.message.MessageCatalog;

/** Fixture: a message catalog. */
public class CaseMessages {
  /**
   * Must stay above the entries: static initializers run in textual order, so entries declared
   * earlier would receive a null catalog.
   */
  private static final MessageCatalog kCatalog = new MessageCatalog("sample.app.message.CaseMessages");
  public static final CatEntry INF_CASE_OPENED = new CatEntry(kCatalog, "INF_CASE_OPENED");
  public static final CatEntry ERR_NAME_MISSING = new CatEntry(kCatalog, "ERR_NAME_MISSING");
  public static final CatEntry ERR_CASE_CLOSED = new CatEntry(kCatalog, "ERR_CASE_CLOSED");
  public static final CatEntry ERR_PERSON_NAME = new CatEntry(kCatalog, "ERR_PERSON_NAME");
  public static final CatEntry ERR_INCOME_NEGATIVE = new CatEntry(kCatalog, "ERR_INCOME_NEGATIVE");
  public static final CatEntry ERR_EXCLUDED = new CatEntry(kCatalog, "ERR_EXCLUDED");
}

package sample.ct;

/** Fixture: a code table class of the scanned application. */
public class Gender {
  public static final String TABLENAME = "Gender";
  public static final String DEFAULTCODE = "M";

  public static String getDefaultCode() {
    return DEFAULTCODE;
  }
}

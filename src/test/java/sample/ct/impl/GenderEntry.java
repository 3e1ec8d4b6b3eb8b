package sample.ct.impl;

/** Fixture: the entry class of the Gender code table (values are not compile-time constants). */
public class GenderEntry {
  public static final String MALE = "M".intern();
  public static final String FEMALE = "F".intern();
}

package sample.app.pi.struct;

/** Fixture: the details of the Person entity. */
public class PersonDtls {
  public String name;
}

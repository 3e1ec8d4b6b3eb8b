package sample.app.intf;

/** Fixture: a classic interface. */
public interface CaseService {
  void check(String name);
}

package sample.counts;

/** Fixture: an interface. */
public interface Shape {
  int sides();
}

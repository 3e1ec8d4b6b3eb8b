package sample.counts;

/** Fixture: an exception creator. */
public class PlainExceptionCreator {
}

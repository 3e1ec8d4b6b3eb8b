package norvora.util.persistence.helper;

/** Fixture: the scanned application's persistence base class. */
public abstract class EntityImpl<D> {
  public void insert(D details) {
  }

  public void modify(D details) {
  }
}

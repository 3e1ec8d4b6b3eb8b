package sample.app.pi.intf;

import com.google.inject.ImplementedBy;

import sample.lib.ArchiveImpl;

/** Fixture: a PI interface whose implementation lies outside the scanned classes. */
@ImplementedBy(ArchiveImpl.class)
public interface Archive {
  void store(String name);
}

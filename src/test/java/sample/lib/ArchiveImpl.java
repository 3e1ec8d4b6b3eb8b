package sample.lib;

import sample.app.pi.intf.Archive;

/** Fixture: the implementation of Archive, in a library that is not scanned. */
public class ArchiveImpl implements Archive {
  @Override
  public void store(String name) {
  }
}

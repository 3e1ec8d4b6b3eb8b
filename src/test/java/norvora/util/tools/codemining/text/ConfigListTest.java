/*
 * Checks the list loaded from a configuration file: entries are trimmed, blank and whitespace-only
 * lines skipped and a repeated entry counted once. Loading a missing file or a folder fails with a
 * message starting with "Configuration file ".
 */
package norvora.util.tools.codemining.text;

import static norvora.util.tools.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigListTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsTrimmedEntriesAndSkipsBlankLines() throws Exception {
    File file = write(new File(tmp.getRoot(), "exclude.txt"),
        "  core.Messages.ERR_ONE  \n\n\t\ncore.Messages.ERR_TWO\ncore.Messages.ERR_ONE\n");
    // The path is padded with spaces, so the constructor is expected to trim it before load opens
    // the file.
    ConfigList list = new ConfigList(" " + file.getPath() + " ");
    list.load();
    assertEquals(2, list.size());
    assertTrue(list.isExcluded("core.Messages.ERR_ONE"));
    assertFalse(list.isExcluded(" core.Messages.ERR_ONE"));
    TreeSet<String> items = new TreeSet<String>();
    for (String item : list.getItems()) {
      items.add(item);
    }
    assertEquals("[core.Messages.ERR_ONE, core.Messages.ERR_TWO]", items.toString());
  }

  @Test
  public void refusesAMissingFileOrAFolder() throws Exception {
    // An empty name makes the File resolve to the temporary folder itself, which covers the folder
    // case.
    for (String name : new String[] {"missing.txt", ""}) {
      try {
        new ConfigList(new File(tmp.getRoot(), name).getPath()).load();
        throw new AssertionError("no exception for " + name);
      } catch (Exception e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Configuration file "));
      }
    }
  }
}

/*
 * Checks that the property loader reads the .properties files of one folder and serves values by
 * file base name and key. getPoperty gives null for a key missing from a loaded file. loadPoperty
 * gives an empty string for a missing key, and getPoperty also gives an empty string for
 * notes.txt, which is not a .properties file.
 */
package norvora.util.tools.codemining.property;

import static norvora.util.tools.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyLoaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loadsEachPageFileOfTheFolder() throws Exception {
    File dir = tmp.newFolder("page");
    write(new File(dir, "Person_home.properties"), "Page.Title=Person Home\n");
    write(new File(dir, "Case_list.properties"), "Page.Title=Cases\nField.Label.Name=Name\n");
    write(new File(dir, "notes.txt"), "Page.Title=Not a property file\n");
    PropertyLoader loader = new PropertyLoader(dir.getPath());
    loader.load();

    assertEquals("Person Home", loader.getPoperty("Person_home", "Page.Title"));
    assertEquals("Name", loader.getPoperty("Case_list", "Field.Label.Name"));
    // Here the full file name with its extension is passed, where the other lookups use the base
    // name; Case_list holds two keys.
    assertEquals(2, loader.getPoperties("Case_list.properties").size());
    assertNull(loader.getPoperty("Person_home", "Field.Label.Name"));
    assertEquals("", loader.getPoperty("notes", "Page.Title"));
    assertEquals("Cases", loader.loadPoperty("Case_list", "Page.Title"));
    assertEquals("", loader.loadPoperty("Case_list", "Absent.Key"));
  }
}

/*
 * Checks the deprecated-property tagger: main finds the .properties files under the input folder,
 * including subfolders, prints counts and writes tagged copies into the output folder. A key whose
 * .Deprecated entry is true gets wrapped in NON-TRANSLATABLE comments, with its related Help and
 * Deprecated entries in a second block. A file with nothing to tag is not copied.
 */
package norvora.util.tools.codemining.property;

import static norvora.util.tools.TestFiles.read;
import static norvora.util.tools.TestFiles.stdout;
import static norvora.util.tools.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagDeprecatedPropertiesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void tagsDeprecatedPropertiesIntoTheOutputFolder() throws Exception {
    File in = tmp.newFolder("in");
    File out = new File(tmp.getRoot(), "out");
    write(new File(in, "pages/Person_home.properties"), "Title=Person\n"
        + "Field.Old=Old value \\\n  continued\n"
        + "Field.Old.Help=Old help\n"
        + "Field.Old.Deprecated=true\n"
        + "Field.New=New\n");
    write(new File(in, "Other.properties"), "Title=Other\n");
    // the input folder as shell completion gives it, with a trailing separator
    String printed = stdout(() -> TagDeprecatedProperties.main(new String[] {
        "-inputDir", in.getPath() + File.separator, "-outputDir", out.getPath()}));
    // Two files are found, one of them in a subfolder, and only Person_home holds a deprecated
    // key.
    assertTrue(printed, printed.contains("2 property files found\n1 property files with 1 deprecated properties\n"));

    // The backslash continuation line stays with Field.Old inside the first block.
    String tagged = "Title=Person\n"
        + "# START NON-TRANSLATABLE\n"
        + "Field.Old=Old value \\\n  continued\n"
        + "# END NON-TRANSLATABLE\n"
        + "# START NON-TRANSLATABLE\n"
        + "Field.Old.Help=Old help\n"
        + "Field.Old.Deprecated=true\n"
        + "# END NON-TRANSLATABLE\n"
        + "Field.New=New\n";
    File result = new File(out, "pages/Person_home.properties");
    assertEquals(tagged, read(result));
    assertFalse(new File(out, "Other.properties").exists());

    // Tagging the tagged output again, in place, changes nothing.
    TagDeprecatedProperties.main(new String[] {"-inputDir", out.getPath()});
    assertEquals(tagged, read(result));
  }
}

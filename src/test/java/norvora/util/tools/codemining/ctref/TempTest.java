/*
 * Writes code table files into Temp's fixed folder and a subfolder of it, runs Temp's main, and
 * checks its output. The output is every java_identifier found in .ctx files, quoted, one per line
 * and sorted, followed by a count of code tables and files.
 */
package norvora.util.tools.codemining.ctref;

import static norvora.util.tools.TestFiles.stdout;
import static norvora.util.tools.TestFiles.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

public class TempTest {

  /** Temp's fixed folder, a relative path on this machine. */
  private final File dir = new File("C:/Documents and Settings/someuser/Desktop/sample custom codetable");

  @After
  public void removeFolder() throws Exception {
    FileUtils.deleteDirectory(new File("C:"));
  }

  @Test
  public void printsTheSortedIdentifiersOfItsFolder() throws Exception {
    write(new File(dir, "a.ctx"), "<codetables><codetable java_identifier=\"ZOO\"/>"
        + "<codetable java_identifier=\"ANIMAL\"/></codetables>");
    write(new File(dir, "sub/b.ctx"), "<codetables><codetable java_identifier=\"MID\"/></codetables>");
    // This file ends in .xml rather than .ctx, so NOT is left out and only 2 files are counted.
    write(new File(dir, "c.xml"), "<codetables><codetable java_identifier=\"NOT\"/></codetables>");
    String out = stdout(() -> Temp.main(new String[0]));
    // ANIMAL and ZOO come from a.ctx and MID from sub/b.ctx, giving 3 code tables in 2 files after
    // sorting.
    assertEquals("\"ANIMAL\",\n\"MID\",\n\"ZOO\",\n\n3 codetables in 2 files\n\n", out);
  }
}

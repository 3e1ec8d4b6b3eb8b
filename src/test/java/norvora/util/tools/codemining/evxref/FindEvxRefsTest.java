/*
 * Runs the event cross-reference tool's main over copies of three sample class trees in a
 * temporary folder. It then checks the captured standard output for the code table count, one
 * reference line, a section header and the closing summary line.
 */
package norvora.util.tools.codemining.evxref;

import static norvora.util.tools.TestFiles.copyClasses;
import static norvora.util.tools.TestFiles.stdout;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindEvxRefsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsCodeTableAndEventReferences() throws Exception {
    File classes = copyClasses(tmp.newFolder("classes"), "sample/ct", "sample/evx", "norvora/sample");
    // The exclude value is written as a regular expression with escaped dots, matching names under
    // sample.ct.user.
    String out = stdout(() -> FindEvxRefs.main(new String[] {"-path", classes.getPath(),
        "-exclude", "sample\\.ct\\.user\\..*"}));
    assertTrue(out, out.contains("1 code table classes\n"));
    assertTrue(out, out.contains("Ref to sample.ct.Gender from sample.evx.Raiser.raise, 2 entries\n"));
    assertTrue(out, out.contains("***************** norvora.sample.CaseEvents\n"));
    assertTrue(out, out.contains("1 of 1 code table classes referenced 1 times from 1 methods\n"));
  }
}

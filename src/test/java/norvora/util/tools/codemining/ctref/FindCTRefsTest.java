/*
 * Runs FindCTRefs on the sample/ct fixtures, either as a class folder or split between a jar and a
 * folder given as one ";"-separated path. Each way must find the one code table class,
 * sample.ct.Gender, referenced twice from the two PersonCheck methods. The check covers the
 * printed summary, the CSV rows and the XML element.
 */
package norvora.util.tools.codemining.ctref;

import static norvora.util.tools.TestFiles.copyClasses;
import static norvora.util.tools.TestFiles.jar;
import static norvora.util.tools.TestFiles.read;
import static norvora.util.tools.TestFiles.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindCTRefsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private void assertScan(String path) throws Exception {
    File csv = new File(tmp.getRoot(), "ct.csv");
    File xml = new File(tmp.getRoot(), "ct.xml");
    String out = stdout(() -> FindCTRefs.main(new String[] {
        "-path", path, "-csv", csv.getPath(), "-xml", xml.getPath() }));
    assertTrue(out, out.contains("1 code table classes\n"));
    assertTrue(out, out.contains("1 of 1 code table classes referenced 2 times from 2 methods\n"));
    // Splitting on "\n" gives one entry per CSV row, and each row pairs a code table with a
    // referencing method signature.
    List<String> lines = Arrays.asList(read(csv).split("\n"));
    assertEquals(2, lines.size());
    assertTrue(lines.contains("sample.ct.Gender,sample.ct.user.PersonCheck.isMale(java.lang.String)"));
    assertTrue(lines.contains("sample.ct.Gender,sample.ct.user.PersonCheck.isFemale(java.lang.String)"));
    assertTrue(read(xml).contains("<CODETABLE NAME=\"sample.ct.Gender\"/>"));
  }

  @Test
  public void scansAFolderOfClasses() throws Exception {
    assertScan(copyClasses(tmp.newFolder("classes"), "sample/ct").getPath());
  }

  @Test
  public void scansAJarAndAFolderTogether() throws Exception {
    File all = copyClasses(tmp.newFolder("all"), "sample/ct");
    File users = copyClasses(tmp.newFolder("users"), "sample/ct/user");
    // PersonCheck is removed before jarring, so it is seen only once, from the users folder, and
    // the counts stay at 2.
    new File(all, "sample/ct/user/PersonCheck.class").delete();
    File appJar = jar(all, new File(tmp.getRoot(), "app.jar"));
    // The jar and the folder are joined by ";" into a single -path value.
    assertScan(appJar.getPath() + ";" + users.getPath());
  }
}

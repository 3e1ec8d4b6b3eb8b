/*
 * Runs two command line tools over the compiled sample/counts fixture classes and checks what they
 * print to standard output. One tool reads a jar built from the classes, and the other reads the
 * class folder directly.
 */
package norvora.util.tools.codemining.apps;

import static norvora.util.tools.TestFiles.copyClasses;
import static norvora.util.tools.TestFiles.jar;
import static norvora.util.tools.TestFiles.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void countJarContentsCountsEachCategoryAndOwnMethods() throws Exception {
    File classes = copyClasses(tmp.newFolder("classes"), "sample/counts");
    String app = jar(classes, new File(tmp.getRoot(), "app.jar")).getPath();
    // The -v option adds one line per class naming its superclass, as in the "-> java.lang.Object"
    // line checked below.
    String out = stdout(() -> CountJarContents.main(new String[] {"-i", app, "-v"}));
    assertTrue(out, out.contains("sample.counts.Plain -> java.lang.Object\n"));
    assertTrue(out, out.contains("Classes       : 1\nClass methods : 4\n  Public      : 1\n"
        + "  Private     : 1\n  Protected   : 1\n  Special     : 0\nNested classes: 1\n"
        + "Interfaces    : 1\n"));
    assertTrue(out, out.contains("Exception crtr: 1\n"));
  }

  @Test
  public void countToolStaticsListsEveryMutableStatic() throws Exception {
    File classes = copyClasses(tmp.newFolder("classes"), "sample/counts");
    // CountToolStatics is given the class folder itself, not a jar.
    String out = stdout(() -> CountToolStatics.main(new String[] {"-i", classes.getPath()}));
    assertEquals("sample.counts.Plain\n  public I pub\n  private Ljava/lang/String; priv\n"
        + "  protected J prot\n  default Ljava/util/List; names\n", out);
  }
}

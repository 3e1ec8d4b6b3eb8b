/*
 * Checks the documentation rewriter, which turns the documentation of entity classes into escaped
 * HTML. The test feeds four classes and looks for each rewritten text in the output. norvora tags
 * become bold or italic headings, link tags become anchors named after the target's simple class
 * name, and the exclude tag is dropped. A class with another stereotype keeps its text.
 */
package norvora.util.tools.datadictionary;

import static norvora.util.tools.TestFiles.read;
import static norvora.util.tools.TestFiles.write;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommentsParserTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void rewritesEntityDocumentationInTheBuildFolder() throws Exception {
    write(new File(tmp.getRoot(), "model/model.xml"), "<MODEL>"
        + "<CLASS STEREOTYPE=\"entity\"><CLASS.DOCUMENTATION>@norvora.logicalname Person "
        + "@norvora.definition A human. @norvora.description D. @norvora.example E. "
        + "@norvora.technotes T. @deprecated Old. See {@link a.b.Address the address}."
        + "</CLASS.DOCUMENTATION></CLASS>"
        + "<CLASS STEREOTYPE=\"entity\"><CLASS.DOCUMENTATION>@norvora.logicalname Case Note</CLASS.DOCUMENTATION></CLASS>"
        + "<CLASS STEREOTYPE=\"entity\"><CLASS.DOCUMENTATION>See {x} and {@link a.b.Case the case}. "
        + "@norvora.exclude</CLASS.DOCUMENTATION></CLASS>"
        + "<CLASS STEREOTYPE=\"struct\"><CLASS.DOCUMENTATION>@norvora.example kept"
        + "</CLASS.DOCUMENTATION></CLASS></MODEL>");
    // The arguments are the root, then the model and output paths relative to it, so out.xml lands
    // directly under the root.
    CommentsParser.main(new String[] {tmp.getRoot().getPath(), "model/model.xml", "out.xml"});

    String xml = read(new File(tmp.getRoot(), "out.xml"));
    assertTrue(xml, xml.contains("<CLASS.DOCUMENTATION>&lt;b&gt;Person:&lt;/b&gt; &lt;i&gt;A human.&lt;/i&gt; "
        + "D. &lt;p&gt;&lt;b&gt;Example&lt;/b&gt;&lt;/p&gt;E. "
        + "&lt;p&gt;&lt;b&gt;Technical Notes&lt;/b&gt;&lt;/p&gt;T. &lt;b&gt;Deprecated&lt;/b&gt;Old. "
        + "See &lt;a href=Address.html&gt;the address&lt;/a&gt;.</CLASS.DOCUMENTATION>"));
    // a logical name with nothing after it runs to the end of the text
    assertTrue(xml, xml.contains("<CLASS.DOCUMENTATION>&lt;b&gt;Case Note:&lt;/b&gt;</CLASS.DOCUMENTATION>"));
    // a brace that is no link stays, and the links after it are converted
    assertTrue(xml, xml.contains("<CLASS.DOCUMENTATION>See {x} and &lt;a href=Case.html&gt;the case&lt;/a&gt;. "
        + "</CLASS.DOCUMENTATION>"));
    // The struct class is not an entity, so its example tag is left untouched.
    assertTrue(xml, xml.contains("<CLASS.DOCUMENTATION>@norvora.example kept</CLASS.DOCUMENTATION>"));
  }
}

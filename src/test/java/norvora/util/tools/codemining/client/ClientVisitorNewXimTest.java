/*
 * Checks that a page XIM under build/xim/NEW_XIM is reported. The page id is tied to a .uim path
 * through depend-NEW.xml, and the component is taken as the folder after "components". The field's
 * label and description are also checked.
 */
package norvora.util.tools.codemining.client;

import static norvora.util.tools.TestFiles.write;
import static norvora.util.tools.TestFiles.xpath;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientVisitorNewXimTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsHelpFromThePageBundleWithoutTheHelpFolder() throws Exception {
    File client = new File(tmp.getRoot(), "client");
    write(new File(client, "build/xim/NEW_XIM/CaseList.xim"), ClientPages.kXim);
    write(new File(client, "build/xim/depend-NEW.xml"), "<ANY><DEPEND PAGE_ID=\"CaseList\"><FILE NAME=\""
        + new File(client, "components/cases/list/CaseList.uim").getPath() + "\"/></DEPEND></ANY>");
    // A folder is created under the report's file name next to this output, so the report cannot
    // be written there.
    File xml = new File(tmp.newFolder("out"), "client.xml");
    // a field count report that cannot be written is skipped
    new File(xml.getParentFile(), "FieldCountReport.csv").mkdir();
    // This run passes only -clientxml. The scanned classes come from ClientPages.scan.
    ClientPages.scan(tmp.getRoot(), client, "-clientxml", xml.getPath());

    // A field is keyed by its SOURCE_FIELD value. The page is matched by PAGE_ID together with the
    // component "cases" taken from its path.
    String name = "/CLIENT_DATA/PAGE[@PAGE_ID='CaseList' and @COMPONENT='cases']/FIELD[@NAME='DISPLAY.dtls.name']";
    assertEquals("Name The name from the page bundle.", xpath(xml, name + "/@LABEL") + " "
        + xpath(xml, name + "/@DESCRIPTION"));
  }
}

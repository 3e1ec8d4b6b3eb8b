/*
 * Writes a XIM page under build/xim/ximTemp and links its id to a .uim path through
 * depend-NEW.xml. It then runs the scan with the client XML and the message CSV. It checks the
 * page's component, file name and title, and its facade with a javadoc link. It also checks the
 * container numbers, the action, and a field's label and mandatory flag. Labels in the XIM are
 * quoted keys such as '"Cluster.Title.Details"' and come out as their resolved text.
 */
package norvora.util.tools.codemining.client;

import static norvora.util.tools.TestFiles.read;
import static norvora.util.tools.TestFiles.write;
import static norvora.util.tools.TestFiles.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientVisitorXimTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesThePageReportOfXimPages() throws Exception {
    File client = new File(tmp.getRoot(), "client");
    write(new File(client, "build/xim/ximTemp/CaseHome.xim"), ClientPages.kXim);
    File uim = new File(client, "components/core/case/CaseHome.uim");
    write(new File(client, "build/xim/depend-NEW.xml"), "<ANY><DEPEND PAGE_ID=\"CaseHome\"><FILE NAME=\""
        + uim.getPath() + "\"/></DEPEND></ANY>");
    File out = tmp.newFolder("out");
    File xml = new File(out, "client.xml");
    ClientPages.scan(tmp.getRoot(), client, "-clientxml", xml.getPath(),
        "-msgcsv", new File(out, "msg.csv").getPath());

    String page = "/CLIENT_DATA/PAGE[@PAGE_ID='CaseHome']";
    // FILE_NAME is the .uim path from the dependency file, not the path of the XIM.
    assertEquals("core " + uim.getPath() + " Case Home The home page of a case.",
        xpath(xml, page + "/@COMPONENT") + " " + xpath(xml, page + "/@FILE_NAME") + " "
        + xpath(xml, page + "/@PAGE_TITLE") + " " + xpath(xml, page + "/@DESCRIPTION"));
    // The javadoc reference is the class's package path plus the operation's signature, here
    // open(java.lang.String).
    assertEquals("sample/app/facade/CaseFacade.html#open(java.lang.String) DISPLAY",
        xpath(xml, page + "/FACADE[@INTERFACE='CaseFacade.open']/@JAVA_DOC_REF") + " "
        + xpath(xml, page + "/FACADE/@PHASE"));
    // The cluster is numbered 1 and the list 2, in the order they appear on the page.
    assertEquals("Details CLUSTER", xpath(xml, page + "/CONTAINER[@CONTAINER_ID='1']/@LABEL") + " "
        + xpath(xml, page + "/CONTAINER[@CONTAINER_ID='1']/@TYPE"));
    assertEquals("Cases LIST", xpath(xml, page + "/CONTAINER[@CONTAINER_ID='2']/@LABEL") + " "
        + xpath(xml, page + "/CONTAINER[@CONTAINER_ID='2']/@TYPE"));
    assertEquals("Close CaseList PAGE_LEVEL_ACTION", xpath(xml, page + "/ACTION/@LABEL") + " "
        + xpath(xml, page + "/ACTION/@PAGE_ID") + " " + xpath(xml, page + "/ACTION/@CATEGORY"));
    String name = page + "/FIELD[@NAME='DISPLAY.dtls.name']";
    // MANDATORY is copied from the field, and CONTAINER_ID 1 places the field in the Details
    // cluster.
    assertEquals("Name The name of the person on the case. true 1", xpath(xml, name + "/@LABEL") + " "
        + xpath(xml, name + "/@DESCRIPTION") + " " + xpath(xml, name + "/@MANDATORY") + " "
        + xpath(xml, name + "/@CONTAINER_ID"));
    assertEquals("Case", xpath(xml, page + "/FIELD[@NAME='DISPLAY.list.caseID']/@LABEL"));
    assertEquals("CaseList", xpath(xml, page + "/LINK/@PAGE_ID"));
    // Both side reports are written into the same folder as the client XML.
    assertTrue(new File(out, "FieldCountReport.csv").exists());
    assertTrue(new File(out, "EmptyLabelFieldReport.csv").exists());

    // the message report's screen section takes the page's component from its path
    String msg = read(new File(out, "msg.csv"));
    assertTrue(msg, msg.startsWith("core\n,CaseHome.xim\n,,sample.app.facade.CaseFacade.open\n"));
  }
}

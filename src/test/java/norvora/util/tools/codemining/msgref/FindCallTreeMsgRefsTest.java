/*
 * Runs the call-tree message reference tool over the application and input files that ScannedApp
 * lays out, then inspects the XML, CSV and count report it writes. XPath queries pick the messages
 * listed under each facade method. They check several routes by which a method reaches a message,
 * the exclusion list, and the validation data matched from the server folder and instances file.
 * MessageRefCountReport.csv is read from the output folder without being named on the command
 * line.
 */
package norvora.util.tools.codemining.msgref;

import static norvora.util.tools.TestFiles.read;
import static norvora.util.tools.TestFiles.values;
import static norvora.util.tools.TestFiles.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindCallTreeMsgRefsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void reportsTheMessagesEachFacadeMethodReaches() throws Exception {
    File root = tmp.getRoot();
    File app = ScannedApp.app(root);
    // inputs must run before main, because the arguments point at the excluded list, evidence
    // configuration, server folder and instances file it writes under the same root.
    ScannedApp.inputs(root);
    File out = tmp.newFolder("out");
    File xml = new File(out, "msg.xml");
    FindCallTreeMsgRefs.main(new String[] {"-path", app.getPath(), "-xml", xml.getPath(),
        "-csv", new File(out, "msg.csv").getPath(),
        "-excludedMsgFile", new File(root, "excluded.txt").getPath(),
        "-evidenceConfigFile", new File(root, "evidence.txt").getPath(),
        "-validationDMXPath", new File(root, "server").getPath(),
        "-validationInstanceFile", new File(root, "instances.txt").getPath()});

    // The %s is filled with a facade method name; the first expectation shows values joining
    // several matches with a space.
    String method = "/MESSAGE_DATA/FACADE_DATA/FACADE_METHOD[@METHOD='%s']/MESSAGE/MESSAGE_CONSTANT";
    String msg = "sample.app.message.CaseMessages.";
    // a field read, and the classic intf to impl route
    assertEquals(msg + "ERR_NAME_MISSING " + msg + "INF_CASE_OPENED", values(xml, String.format(method, "open")));
    // an exception creator call
    assertEquals(msg + "ERR_CASE_CLOSED", values(xml, String.format(method, "close")));
    // an @ImplementedBy interface to its entity's validation
    assertEquals(msg + "ERR_PERSON_NAME", values(xml, String.format(method, "register")));
    // the evidence service/entity pair, and the evidence configuration file, whose missing class is skipped
    assertEquals(msg + "ERR_INCOME_NEGATIVE", values(xml, String.format(method, "addIncome")));
    assertEquals(msg + "ERR_INCOME_NEGATIVE", values(xml, String.format(method, "addIncomeDirect")));
    // the excluded message is not reported
    assertEquals("0", xpath(xml, "count(//FACADE_METHOD[@METHOD='skip'])"));
    assertEquals("CaseFacade.open", xpath(xml, "//FACADE_METHOD[@METHOD='open']/@INTERFACE"));

    // the exception ID is matched whatever its case
    String validated = "//FACADE_METHOD[@METHOD='open']/MESSAGE[MESSAGE_CONSTANT='" + msg + "ERR_NAME_MISSING']/";
    // The three results are joined with spaces so one comparison covers CONFIGURABLE, ENABLED and
    // MESSAGE_INSTANCE. The instance text is the exceptionID written into the server validation
    // file.
    assertEquals("Yes true CaseMessages.ERR_NAME_MISSING|name|", xpath(xml, validated + "CONFIGURABLE")
        + " " + xpath(xml, validated + "ENABLED") + " " + xpath(xml, validated + "MESSAGE_INSTANCE"));
    assertEquals("No false", xpath(xml, "//MESSAGE[MESSAGE_CONSTANT='" + msg + "INF_CASE_OPENED']/CONFIGURABLE")
        + " " + xpath(xml, "//MESSAGE[MESSAGE_CONSTANT='" + msg + "INF_CASE_OPENED']/ENABLED"));
    assertEquals("The case %1s is closed it can't change.",
        xpath(xml, "//MESSAGE[MESSAGE_CONSTANT='" + msg + "ERR_CASE_CLOSED']/MESSAGE_TEXT"));

    String csv = read(new File(out, "msg.csv"));
    assertTrue(csv, csv.startsWith("sample\n"));
    assertTrue(csv, csv.contains(",CaseFacade.open\n"));
    // CSV lines are indented by leading commas: none for the package, one for the facade method
    // and two for each message, which is followed by its text and two flags.
    assertTrue(csv, csv.contains(",," + msg + "ERR_NAME_MISSING,The name must be entered.,true,true\n"));
    // two facade methods reach the income message, one reaches the closed case message
    String counts = read(new File(out, "MessageRefCountReport.csv"));
    assertTrue(counts, counts.contains(msg + "ERR_INCOME_NEGATIVE, 2\n"));
    assertTrue(counts, counts.contains(msg + "ERR_CASE_CLOSED, 1\n"));
  }
}

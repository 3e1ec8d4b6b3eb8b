/*
 * Runs the combined call-tree tool once over the same scanned application and reads its entity XML
 * and CSV, message CSV and code table CSV. Entities are checked per facade method by XPath. The
 * message CSV is checked for a validated message and for the excluded message's absence. The code
 * table references are compared after sorting.
 */
package norvora.util.tools.codemining.msgref;

import static norvora.util.tools.TestFiles.read;
import static norvora.util.tools.TestFiles.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindCallTreeRefsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void reportsEntitiesMessagesAndCodeTables() throws Exception {
    File root = tmp.getRoot();
    File app = ScannedApp.app(root);
    ScannedApp.inputs(root);
    File out = tmp.newFolder("out");
    File entXml = new File(out, "ent.xml");
    FindCallTreeRefs.main(new String[] {"-path", app.getPath(),
        "-msgcsv", new File(out, "msg.csv").getPath(), "-entxml", entXml.getPath(),
        "-entcsv", new File(out, "ent.csv").getPath(), "-ctcsv", new File(out, "ct.csv").getPath(),
        "-excludedMsgFile", new File(root, "excluded.txt").getPath(),
        "-evidenceConfigFile", new File(root, "evidence.txt").getPath(),
        "-serverDir", new File(root, "server").getPath(),
        "-validationInstanceFile", new File(root, "instances.txt").getPath()});

    String method = "/ENTITY_DATA/FACADE_DATA/FACADE_METHOD[@METHOD='%s']/ENTITY/@QUALIFIED_NAME";
    // the PI entity is reported as its intf name, the @BizInterface(ENTITY) class as itself
    assertEquals("sample.app.pi.intf.Person", values(entXml, String.format(method, "register")));
    assertEquals("sample.app.entity.Address", values(entXml, String.format(method, "readAddress")));
    // open reaches no entity, so the query yields an empty string.
    assertEquals("", values(entXml, String.format(method, "open")));
    assertEquals("sample\n,CaseFacade.readAddress\n,,sample.app.entity.Address\n"
        + ",CaseFacade.register\n,,sample.app.pi.intf.Person\n", read(new File(out, "ent.csv")));

    String msg = read(new File(out, "msg.csv"));
    assertTrue(msg, msg.contains(",CaseFacade.open\n,,sample.app.message.CaseMessages.ERR_NAME_MISSING,"
        + "The name must be entered.,true,true\n"));
    assertFalse(msg, msg.contains("ERR_EXCLUDED"));
    // The code table lines are split, sorted and rejoined through a TreeSet, so the comparison
    // does not depend on the order main writes them; duplicate lines would also collapse to one.
    assertEquals("sample.ct.Gender,sample.ct.user.PersonCheck.isFemale(java.lang.String)\n"
        + "sample.ct.Gender,sample.ct.user.PersonCheck.isMale(java.lang.String)\n",
        String.join("\n", new TreeSet<String>(Arrays.asList(read(new File(out, "ct.csv")).split("\n"))))
        + "\n");
  }
}

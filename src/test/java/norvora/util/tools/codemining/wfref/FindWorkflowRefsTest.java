/*
 * Runs the workflow reference tool over the layout from WorkflowInputs and checks its XML and CSV
 * reports and the subject init file written beside them. Workflows are found both through the
 * event data in the server folder and through methods listed in the configuration file. Each
 * workflow carries the description and file name read from its definition.
 */
package norvora.util.tools.codemining.wfref;

import static norvora.util.tools.TestFiles.read;
import static norvora.util.tools.TestFiles.values;
import static norvora.util.tools.TestFiles.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindWorkflowRefsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void reportsWorkflowsRaisedByEventsAndByConfiguredMethods() throws Exception {
    File root = tmp.getRoot();
    File app = WorkflowInputs.layOut(root);
    File out = tmp.newFolder("out");
    File xml = new File(out, "wf.xml");
    FindWorkflowRefs.main(new String[] {"-path", app.getPath(),
        "-serverDir", new File(root, "server").getPath(),
        "-config", new File(root, "config.txt").getPath(),
        "-subject", new File(root, "subject.txt").getPath(),
        "-xml", xml.getPath(), "-csv", new File(out, "wf.csv").getPath()});

    assertEquals("Approves a case CaseApproval.xml", xpath(xml, "/WORKFLOW_DATA/WORKFLOW[@NAME='CASEAPPROVAL']/@DESCRIPTION")
        + " " + xpath(xml, "/WORKFLOW_DATA/WORKFLOW[@NAME='CASEAPPROVAL']/@FILE_NAME"));
    assertEquals("Reviews a case CaseReview.xml", xpath(xml, "/WORKFLOW_DATA/WORKFLOW[@NAME='CaseReview']/@DESCRIPTION")
        + " " + xpath(xml, "/WORKFLOW_DATA/WORKFLOW[@NAME='CaseReview']/@FILE_NAME"));

    String method = "/WORKFLOW_DATA/METHOD_DATA/METHOD[@NAME='%s']";
    // a facade method declared after a batch method is still a facade method
    assertEquals("Facade", xpath(xml, String.format(method, "approveCase") + "/@TYPE"));
    assertEquals("CASEAPPROVAL", values(xml, String.format(method, "approveCase") + "/WORKFLOW/@NAME"));
    // approveCase has no line in the subject file, and its expected subject is the bare %1s.
    assertEquals("%1s", xpath(xml, String.format(method, "approveCase") + "/WORKFLOW/SUBJECT"));
    assertEquals("CaseReview", values(xml, String.format(method, "reviewCase") + "/WORKFLOW/@NAME"));
    assertEquals("Batch", xpath(xml, String.format(method, "run") + "/@TYPE"));
    // The subject text, its parameter and PARAMETER_VALUE come from the subject file line for
    // Starter.startReview. That line's third column gives the text, the fourth the parameter name
    // and the fifth CASE_REF.
    String subject = String.format(method, "run") + "/WORKFLOW[@NAME='CaseReview']/SUBJECT[@PARAMETER_VALUE='CASE_REF']";
    assertEquals("Review of the case %1s=caseRef", xpath(xml, subject) + " " + xpath(xml, subject + "/@PARAMETERS"));

    String csv = read(new File(out, "wf.csv"));
    // Each workflow row holds name, file, quoted subject, parameters and three quoted columns; in
    // the batch row the first of these holds CASE_REF.
    assertTrue(csv, csv.startsWith("FACADE DATA\nsample\n,WorkflowFacade.approveCase\n"
        + ",,CASEAPPROVAL,CaseApproval.xml,\"%1s\",%1s=caseID,\"\",\"\",\"\"\n"));
    assertTrue(csv, csv.contains("BATCH PROCESS DATA\nsample\n,Nightly.run\n"));
    assertTrue(csv, csv.contains(",,CaseReview,CaseReview.xml,\"Review of the case\",%1s=caseRef,\"CASE_REF\",\"\",\"\"\n"));
    assertEquals("\tCASEAPPROVAL\t%1s\t%1s=caseID\n\tCASEAPPROVAL\t%1s\t%1s=ownerID\n", read(new File(out, "WorkflowSubjectInit.properties")));
  }
}

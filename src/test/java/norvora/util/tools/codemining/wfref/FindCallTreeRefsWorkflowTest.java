/*
 * Runs the combined call-tree tool with only workflow options over the layout from WorkflowInputs
 * and checks the workflow CSV. Its facade and batch sections each list package, method and
 * workflow rows with a growing number of leading commas.
 */
package norvora.util.tools.codemining.wfref;

import static norvora.util.tools.TestFiles.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import norvora.util.tools.codemining.msgref.FindCallTreeRefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindCallTreeRefsWorkflowTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesTheWorkflowReportAsCsvAlone() throws Exception {
    File root = tmp.getRoot();
    File app = WorkflowInputs.layOut(root);
    File out = tmp.newFolder("out");
    FindCallTreeRefs.main(new String[] {"-path", app.getPath(),
        "-serverDir", new File(root, "server").getPath(),
        "-workflowConfigFile", new File(root, "config.txt").getPath(),
        "-workflowSubjectFile", new File(root, "subject.txt").getPath(),
        "-wfcsv", new File(out, "wf.csv").getPath()});

    String csv = read(new File(out, "wf.csv"));
    // The workflow reached through the event data is named CASEAPPROVAL here, while the one from
    // the configuration file keeps the spelling CaseReview given there.
    assertTrue(csv, csv.startsWith("FACADE DATA\nsample\n,WorkflowFacade.approveCase\n,,CASEAPPROVAL,"));
    assertTrue(csv, csv.contains(",WorkflowFacade.reviewCase\n,,CaseReview,"));
    // Nightly.run appears under the batch heading, so one scan fills both sections.
    assertTrue(csv, csv.contains("BATCH PROCESS DATA\nsample\n,Nightly.run\n,,CaseReview,"));
    // with no XML report, the subject lines still to fill in go beside the CSV, one for each
    // task of each parallel activity
    assertEquals("\tCASEAPPROVAL\t%1s\t%1s=caseID\n\tCASEAPPROVAL\t%1s\t%1s=ownerID\n", read(new File(out, "WorkflowSubjectInit.properties")));
  }
}

package norvora.util.tools.codemining.wfref;

import static norvora.util.tools.TestFiles.read;
import static norvora.util.tools.TestFiles.values;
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
  public void writesTheWorkflowReport() throws Exception {
    File root = tmp.getRoot();
    File app = WorkflowInputs.layOut(root);
    File out = tmp.newFolder("out");
    File xml = new File(out, "wf.xml");
    FindCallTreeRefs.main(new String[] {"-path", app.getPath(),
        "-serverDir", new File(root, "server").getPath(),
        "-workflowConfigFile", new File(root, "config.txt").getPath(),
        "-workflowSubjectFile", new File(root, "subject.txt").getPath(),
        "-wfxml", xml.getPath(), "-wfcsv", new File(out, "wf.csv").getPath()});

    assertEquals("CASEAPPROVAL CaseReview", values(xml, "/WORKFLOW_DATA/WORKFLOW/@NAME"));
    String method = "/WORKFLOW_DATA/METHOD_DATA/METHOD[@NAME='%s']/WORKFLOW/@NAME";
    assertEquals("CASEAPPROVAL", values(xml, String.format(method, "approveCase")));
    assertEquals("CaseReview", values(xml, String.format(method, "reviewCase")));
    assertEquals("CaseReview", values(xml, String.format(method, "run")));
    assertTrue(read(new File(out, "wf.csv")).contains(",WorkflowFacade.reviewCase\n"));
  }
}

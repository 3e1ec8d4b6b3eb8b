/*
 * Writes the input files for the workflow tests under a root folder, copies the compiled sample
 * classes into app and returns that folder. The definitions are built as XML strings. activity
 * gives a message with one subject text and one attribute parameter, and parallelTask wraps such a
 * message in a task inside a manual activity inside a parallel activity.
 */
package norvora.util.tools.codemining.wfref;

import static norvora.util.tools.TestFiles.copyClasses;
import static norvora.util.tools.TestFiles.write;

import java.io.File;

/**
 * Test helper: lays out under root the scanned workflow application (app/), a server folder with
 * its event data and workflow definitions, a workflow configuration file and a subject file.
 */
final class WorkflowInputs {

  private WorkflowInputs() { }

  private static String activity(String subject, String param) {
    return "<message><message-text><localized-text><locale>" + subject
        + "</locale></localized-text></message-text><message-parameters><wdo-attribute name=\""
        + param + "\"/></message-parameters></message>";
  }

  /**
   * The inner manual activity takes id + 1, so callers must leave that id free: parallelTask(3,
   * ...) uses 3 and 4, and parallelTask(11, ...) uses 11 and 12.
   */
  private static String parallelTask(int id, String param) {
    return "<parallel-activity id=\"" + id + "\"><manual-activity id=\"" + (id + 1) + "\"><task>"
        + activity("%1s", param) + "</task></manual-activity></parallel-activity>";
  }

  static File layOut(File root) throws Exception {
    File core = new File(root, "server/components/core");
    // One event row links event class CASE and type CASEAPPROVED to the process CaseApproval
    // defined below.
    write(new File(core, "events/ProcEnactmentEvt.dmx"), "<table><row>"
        + "<attribute name=\"EVENTCLASS\"><value>CASE</value></attribute>"
        + "<attribute name=\"EVENTTYPE\"><value>CASEAPPROVED</value></attribute>"
        + "<attribute name=\"PROCESSTOSTART\"><value>CaseApproval</value></attribute></row></table>");
    write(new File(core, "workflow/CaseApproval.xml"), "<workflow-process id=\"1\" category=\"C\" "
        + "released=\"true\"><name>CaseApproval</name><description><localized-text><locale>Approves a case"
        + "</locale></localized-text></description><activities><manual-activity id=\"2\"><task>"
        + activity("%1s", "caseID") + "</task></manual-activity>" + parallelTask(3, "ownerID")
        + parallelTask(11, "caseID") + "</activities></workflow-process>");
    // CaseReview mixes a manual task with decision, parallel and route activities, each with its
    // own message text around the same caseRef parameter.
    write(new File(core, "workflow/CaseReview.xml"), "<workflow-process id=\"5\" category=\"C\" "
        + "released=\"true\"><name>CaseReview</name><description><localized-text><locale>Reviews a case"
        + "</locale></localized-text></description><activities>"
        + "<manual-activity id=\"6\"><task>" + activity("%1s", "caseRef") + "</task></manual-activity>"
        + "<decision-activity id=\"7\">" + activity("Decide on %1s", "caseRef") + "</decision-activity>"
        + "<parallel-activity id=\"8\"><manual-activity id=\"9\"><task>" + activity("Check %1s", "caseRef")
        + "</task></manual-activity></parallel-activity>"
        + "<route-activity id=\"10\"><notification><subject>" + activity("Review of %1s done", "caseRef")
        + "</subject></notification></route-activity></activities></workflow-process>");
    // Both files are tab separated; the configuration file begins with a header row and the
    // subject file has none.
    write(new File(root, "config.txt"), "Method\tWorkflows\tFiles\tStream\n"
        + "sample.wf.impl.Starter.startReview\tCaseReview\tCaseReview.xml\tReviews\n");
    write(new File(root, "subject.txt"),
        "sample.wf.impl.Starter.startReview\tCaseReview\tReview of the case\tcaseRef\tCASE_REF\n");
    return copyClasses(new File(root, "app"), "sample/wf", "norvora/util/events");
  }
}

package norvora.util.tools.codemining.msgref;

import static norvora.util.tools.TestFiles.copyClasses;
import static norvora.util.tools.TestFiles.write;

import java.io.File;

/**
 * Test helper: lays out the small scanned application under root: its classes in app/, the
 * excluded message list, the evidence configuration, the server's validation data and the
 * validation instances file.
 */
final class ScannedApp {

  private ScannedApp() { }

  static File app(File root) throws Exception {
    return copyClasses(new File(root, "app"), "sample/app", "sample/ct", "norvora/util/message",
        "norvora/util/persistence", "norvora/core");
  }

  static void inputs(File root) throws Exception {
    write(new File(root, "excluded.txt"), "sample.app.message.CaseMessages.ERR_EXCLUDED\n");
    write(new File(root, "evidence.txt"),
        "sample.app.facade.CaseFacade.addIncomeDirect,sample.app.evidence.entity.impl.Missing\n"
        + "sample.app.facade.CaseFacade.addIncomeDirect,sample.app.evidence.entity.impl.IncomeEvidence\n");
    write(new File(root, "server/components/core/data/validationconfiguration.dmx"),
        "<table><row><attribute name=\"exceptionID\"><value>CaseMessages.ERR_NAME_MISSING|name|</value>"
        + "</attribute><attribute name=\"configurable\"><value>0</value></attribute>"
        + "<attribute name=\"enabled\"><value>1</value></attribute></row></table>");
    write(new File(root, "instances.txt"),
        "CaseMessages.ERR_NAME_MISSING;name;0;sample.app.impl.CaseService.check(java.lang.String)\n");
  }
}

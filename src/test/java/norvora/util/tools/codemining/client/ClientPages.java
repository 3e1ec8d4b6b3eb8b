package norvora.util.tools.codemining.client;

import static norvora.util.tools.TestFiles.copyClasses;

import java.io.File;

import norvora.util.tools.codemining.msgref.FindCallTreeRefs;

/**
 * Test helper: the scanned application and a FindCallTreeRefs run over a client folder.
 */
final class ClientPages {

  private ClientPages() { }

  /** The page XIM text of a page with a server interface, a cluster with a field, an action with a link and a list. */
  static final String kXim = "<PAGE><SERVER_INTERFACE NAME=\"DISPLAY\" CLASS=\"CaseFacade\" OPERATION=\"open\" "
      + "PHASE=\"DISPLAY\"/><TITLE_ELEMENT VALUE='\"Page.Title\"'/><CLUSTER TITLE='\"Cluster.Title.Details\"'>"
      + "<FIELD LABEL='\"Field.Label.Name\"' SOURCE_FIELD=\"DISPLAY.dtls.name\" DOMAIN=\"SVR_STRING\" "
      + "BASE_DOMAIN=\"SVR_STRING\" MANDATORY=\"true\"/></CLUSTER><ACTION_SET TYPE=\"TOP\">"
      + "<ACTION_CONTROL LABEL='\"ActionControl.Label.Close\"' TYPE=\"ACTION\"><LINK PAGE_ID=\"CaseList\"/>"
      + "</ACTION_CONTROL></ACTION_SET><LIST TITLE='\"List.Title.Cases\"'><FIELD LABEL='\"Field.Label.Case\"' "
      + "SOURCE_FIELD=\"DISPLAY.list.caseID\" DOMAIN=\"CASE_ID\"/></LIST></PAGE>";

  /** Runs FindCallTreeRefs on the scanned application and the client, with more options. */
  static void scan(File root, File client, String... options) throws Exception {
    File app = copyClasses(new File(root, "app"), "sample/app", "norvora/util/message",
        "norvora/util/persistence", "norvora/core");
    String[] args = new String[options.length + 4];
    args[0] = "-path";
    args[1] = app.getPath();
    args[2] = "-clientDir";
    args[3] = client.getPath();
    System.arraycopy(options, 0, args, 4, options.length);
    FindCallTreeRefs.main(args);
  }
}

/*
 * Writes two UIM pages and a shared view, runs the scan with the client XML and both entity
 * reports, and checks each report. PersonHome has a server interface, nested clusters, a list and
 * a field. Both pages include the view under a lower-case file name, while the view file itself is
 * PersonActions.vim. Labels, titles and help text resolve through the properties file beside each
 * file.
 */
package norvora.util.tools.codemining.client;

import static norvora.util.tools.TestFiles.read;
import static norvora.util.tools.TestFiles.values;
import static norvora.util.tools.TestFiles.write;
import static norvora.util.tools.TestFiles.xpath;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientVisitorUimTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesThePageReportOfUimPagesWithTheirViews() throws Exception {
    File client = new File(tmp.getRoot(), "client");
    File person = new File(client, "components/core/person");
    write(new File(person, "PersonHome.uim"), "<PAGE PAGE_ID=\"PersonHome\"><PAGE_TITLE><CONNECT>"
        + "<SOURCE NAME=\"TEXT\" PROPERTY=\"Page.Title\"/></CONNECT></PAGE_TITLE>"
        + "<SERVER_INTERFACE NAME=\"DISPLAY\" CLASS=\"CaseFacade\" OPERATION=\"register\" PHASE=\"DISPLAY\"/>"
        + "<CLUSTER TITLE=\"Cluster.Title.Details\"><CLUSTER TITLE=\"Cluster.Title.Extra\"></CLUSTER>"
        + "<FIELD LABEL=\"Field.Label.Name\"><CONNECT>"
        + "<SOURCE NAME=\"DISPLAY\" PROPERTY=\"dtls.name\"/></CONNECT></FIELD></CLUSTER>"
        + "<LIST TITLE=\"List.Title.Cases\"></LIST><INCLUDE FILE_NAME=\"personactions.vim\"/></PAGE>");
    // a second page includes the same view, named in its own case
    write(new File(person, "PersonEdit.uim"), "<PAGE><INCLUDE FILE_NAME=\"personactions.vim\"/></PAGE>");
    write(new File(person, "PersonHome.properties"), "Page.Title=Person Home\n"
        + "Help.PageDescription=The home page of a person.\nCluster.Title.Details=Details\n"
        + "Field.Label.Name=Name\nField.Label.Name.Help=The person's name.\nList.Title.Cases=Cases\n"
        + "Cluster.Title.Extra=Extra\n");
    File views = new File(client, "components/shared/views");
    write(new File(views, "PersonActions.vim"), "<VIEW><ACTION_SET><ACTION_CONTROL "
        + "LABEL=\"ActionControl.Label.Edit\" TYPE=\"ACTION\"><LINK PAGE_ID=\"PersonEdit\"/></ACTION_CONTROL>"
        + "<ACTION_CONTROL LABEL=\"ActionControl.Label.Close\" TYPE=\"DISMISS\"/></ACTION_SET>"
        + "<CLUSTER TITLE=\"Cluster.Title.Outer\"><CLUSTER TITLE=\"Cluster.Title.Inner\"><FIELD LABEL=\"Field.Label.Age\">"
        + "<CONNECT><SOURCE NAME=\"DISPLAY\" PROPERTY=\"dtls.age\"/></CONNECT></FIELD></CLUSTER></CLUSTER></VIEW>");
    write(new File(views, "PersonActions.properties"), "ActionControl.Label.Edit=Edit\nField.Label.Age=Age\n"
        + "ActionControl.Label.Close=Close\nCluster.Title.Outer=Outer\nCluster.Title.Inner=Inner\n");
    File out = tmp.newFolder("out");
    File xml = new File(out, "client.xml");
    ClientPages.scan(tmp.getRoot(), client, "-clientxml", xml.getPath(),
        "-entcsv", new File(out, "ent.csv").getPath(), "-entxml", new File(out, "ent.xml").getPath());

    String page = "/CLIENT_DATA/PAGE[@PAGE_ID='PersonHome']";
    // Both UIM pages are reported. PersonEdit has no PAGE_ID attribute, yet it is found under that
    // id below.
    assertEquals("2", xpath(xml, "count(/CLIENT_DATA/PAGE)"));
    // "core" is the folder after "components". The title and description come from Page.Title and
    // Help.PageDescription.
    assertEquals("core Person Home The home page of a person.", xpath(xml, page + "/@COMPONENT") + " "
        + xpath(xml, page + "/@PAGE_TITLE") + " " + xpath(xml, page + "/@DESCRIPTION"));
    // The facade is reported as CLASS.OPERATION of the server interface.
    assertEquals("CaseFacade.register", xpath(xml, page + "/FACADE/@INTERFACE"));
    // the list beside the cluster has no parent, and the field after the nested cluster is in the
    // outer one; the view's outer cluster follows the page's three containers, and its inner
    // cluster and field hang under it
    assertEquals("1 2 3 4 5", values(xml, page + "/CONTAINER/@CONTAINER_ID"));
    // Details is 1, since the name field is in container 1. Extra and Cases take 2 and 3. The
    // parent ids "1 4" belong to Extra and Inner.
    assertEquals("Cases Details Extra Inner Outer", values(xml, page + "/CONTAINER/@LABEL"));
    assertEquals("1 4", values(xml, page + "/CONTAINER/@PARENT_CONTAINER_ID"));
    assertEquals("4 5", xpath(xml, page + "/CONTAINER[@LABEL='Outer']/@CONTAINER_ID") + " "
        + xpath(xml, page + "/CONTAINER[@LABEL='Inner']/@CONTAINER_ID"));
    assertEquals("Age Name", values(xml, page + "/FIELD/@LABEL"));
    // The field's source is NAME plus PROPERTY of its CONNECT source, without the "DISPLAY."
    // prefix.
    assertEquals("5 1", xpath(xml, page + "/FIELD[@NAME='dtls.age']/@CONTAINER_ID") + " "
        + xpath(xml, page + "/FIELD[@NAME='dtls.name']/@CONTAINER_ID"));
    // The description comes from the label key with ".Help" appended.
    assertEquals("The person's name.", xpath(xml, page + "/FIELD[@NAME='dtls.name']/@DESCRIPTION"));
    // Both actions come from the included view, including the DISMISS one that has no link.
    assertEquals("Close Edit", values(xml, page + "/ACTION/@LABEL"));
    assertEquals("PersonEdit", values(xml, page + "/ACTION/@PAGE_ID"));
    assertEquals("PersonEdit", xpath(xml, page + "/LINK/@PAGE_ID"));
    // The other page that includes the view gets the same actions.
    assertEquals("Close Edit", values(xml, "/CLIENT_DATA/PAGE[@PAGE_ID='PersonEdit']/ACTION/@LABEL"));
    assertEquals("Person Home", xpath(new File(out, "ent.xml"), "//SCREEN_DATA/PAGE/@PAGE_TITLE"));

    // the entity report's screen section reads UIM pages too, a row a line
    assertEquals("core\n,PersonHome.uim\n,,sample.app.facade.CaseFacade.register\n,,,sample.app.pi.intf.Person\n",
        read(new File(out, "ent.csv")));
  }
}

/*
 * Builds a small client tree in a temporary folder, runs the Ant target "appviews" of
 * example/build.xml over it, and checks the text of the XML it writes. The fixture chains an
 * application to a section, the section to a tab, and the tab to a context page, a menu and a
 * navigation. Each of these resolves its titles from the properties file beside it. Two pages
 * exist on disk; a third is named only in the navigation.
 */
package norvora.util.tools.applicationview;

import static norvora.util.tools.AntRun.run;
import static norvora.util.tools.TestFiles.read;
import static norvora.util.tools.TestFiles.write;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationViewParserTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The output path is fixed and relative, outside the TemporaryFolder, so the rule does not clean
   * it up.
   */
  private final File output = new File("tmp", "AppViews.xml");

  @After
  public void removeOutput() {
    // The file goes first because File.delete removes a folder only when it is empty.
    output.delete();
    output.getParentFile().delete();
  }

  /**
   * Writes under client/tab, the folder later passed to Ant as tab.dir.
   */
  private void tab(String name, String text) throws Exception {
    write(new File(tmp.getRoot(), "client/tab/" + name), text);
  }

  @Test
  public void writesTheApplicationsTabsAndPages() throws Exception {
    File client = new File(tmp.getRoot(), "client");
    tab("CaseApp.app", "<ac:application xmlns:ac=\"urn:a\" title=\"Application.Title\">"
        + "<ac:section-ref id=\"CaseSection\"/></ac:application>");
    tab("CaseApp.properties", "Application.Title=Case Worker\n");
    // Maps the tab id CaseHome to the category name Primary, which the output numbers as
    // categoryid 1.
    tab("CaseAppCategories.properties", "CaseHome=Primary\n");
    tab("CaseSection.sec", "<sc:section xmlns:sc=\"urn:s\" title=\"Section.Title\">"
        + "<sc:tab id=\"CaseHome\"/></sc:section>");
    tab("CaseSection.properties", "Section.Title=Cases\n");
    tab("CaseHome.tab", "<tc:tab-config xmlns:tc=\"urn:t\"><tc:context tab-title=\"Tab.Title\" "
        + "page-id=\"P_ctx\"/><tc:menu id=\"CaseHomeMenu\"/><tc:navigation id=\"CaseHomeNav\"/>"
        + "</tc:tab-config>");
    tab("CaseHome.properties", "Tab.Title=Case Home\n");
    tab("CaseHomeMenu.mnu", "<mc:menu xmlns:mc=\"urn:m\"><mc:menu-item page-id=\"P_list\" "
        + "title=\"Menu.New\"/></mc:menu>");
    tab("CaseHomeMenu.properties", "Menu.New=New Case\n");
    tab("CaseHomeNav.nav", "<nc:navigation xmlns:nc=\"urn:n\"><nc:nodes>"
        + "<nc:navigation-page page-id=\"P_list\" title=\"Nav.List\"/>"
        + "<nc:navigation-page page-id=\"P_gone\" title=\"Nav.Gone\"/></nc:nodes></nc:navigation>");
    tab("CaseHomeNav.properties", "Nav.List=Case List\nNav.Gone=Gone\n");
    File pages = new File(client, "components/core/pages");
    // The JSP_SCRIPTLET and URI_SOURCE_PROPERTY elements show up as the markers JSPSCRIPTLET and
    // URISOURCE in the expected output.
    write(new File(pages, "P_list.uim"), "<PAGE><JSP_SCRIPTLET/></PAGE>");
    write(new File(pages, "P_ctx.uim"), "<PAGE><URI_SOURCE_PROPERTY/></PAGE>");
    // Lists the absolute paths of the two real pages. P_gone has no page file and is not listed
    // here, and it comes out marked DEAD_END.
    write(new File(client, "build/xim/depend-NEW.xml"), "<DEPENDENCIES><FILE NAME=\""
        + new File(pages, "P_list.uim").getAbsolutePath() + "\"/><FILE NAME=\""
        + new File(pages, "P_ctx.uim").getAbsolutePath() + "\"/></DEPENDENCIES>");

    // The name/value pairs become Ant user properties, the same as -D options.
    run("appviews", "client.dir", client.getPath(), "tab.dir", client.getPath() + "/tab");

    String xml = read(output);
    // The application's description is expected to be empty because no properties file gives one.
    assertTrue(xml, xml.contains("<app-name description=\"\" id=\"CaseApp\" name=\"Case Worker\">"
        + "<category categoryid=\"1\" name=\"Primary\">"
        + "<tab name=\"Case Home\" section=\"Cases\" tabId=\"CaseHome\">"
        + "<context-panel><page marker=\"URISOURCE\" name=\"P_ctx\"/></context-panel>"
        + "<actions-menu><page label=\"New Case\" marker=\"JSPSCRIPTLET\" name=\"P_list\"/></actions-menu>"
        + "<navigation-item><page label=\"Case List\" marker=\"JSPSCRIPTLET\" name=\"P_list\"/></navigation-item>"
        + "<navigation-item><page label=\"Gone\" marker=\"DEAD_END\" name=\"P_gone\"/></navigation-item>"
        + "</tab></category></app-name>"));
  }
}

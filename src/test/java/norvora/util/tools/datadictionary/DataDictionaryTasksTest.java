/*
 * Runs the data dictionary Ant targets through AntRun against small input trees in a temporary
 * folder, then checks the combined XML files in the output folder with XPath. Each test covers one
 * target: codetables, messages, inftables or datamanager. Inputs go under in/ through the in
 * helper, and every target writes into out/.
 */
package norvora.util.tools.datadictionary;

import static norvora.util.tools.AntRun.run;
import static norvora.util.tools.TestFiles.write;
import static norvora.util.tools.TestFiles.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataDictionaryTasksTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Relative paths with slashes create nested folders under in, so each target sees a tree of
   * several depths.
   */
  private File in(String path, String text) throws Exception {
    return write(new File(tmp.getRoot(), "in/" + path), text);
  }

  private String out() {
    return new File(tmp.getRoot(), "out").getPath();
  }

  @Test
  public void combineCodetablesGivesEachCodetableItsPackage() throws Exception {
    // The .ctx and .itx files sit at different depths and both are combined, while notes.txt and
    // the other element are left out. That leaves root with exactly two children, both codetable.
    in("ct/a/core.ctx", "<codetables package=\"core\"><codetable name=\"Gender\"><code value=\"M\"/>"
        + "</codetable><other/></codetables>");
    in("ct/b/c/ext.itx", "<codetables package=\"ext\"><codetable name=\"Country\"/></codetables>");
    in("ct/b/notes.txt", "not a code table");
    run("codetables", "codetables.dir", tmp.getRoot() + "/in/ct", "out.dir", out());

    File result = new File(out(), "codetables.xml");
    assertEquals("2", xpath(result, "count(/root/*)"));
    assertEquals("2", xpath(result, "count(/root/codetable)"));
    // The package attribute of each codetables root is expected on each of its codetable elements.
    assertEquals("core", xpath(result, "/root/codetable[@name='Gender']/@package"));
    assertEquals("M", xpath(result, "/root/codetable[@name='Gender']/code/@value"));
    assertEquals("ext", xpath(result, "/root/codetable[@name='Country']/@package"));
  }

  @Test
  public void combineMessagesNamesEachRootByItsFile() throws Exception {
    // Each messages root is kept whole and named by its file name with extension, so Core.xml and
    // Ext.iml are the lookup keys.
    in("msg/Core.xml", "<messages package=\"core\"><message name=\"ERR_A\"/></messages>");
    in("msg/sub/Ext.iml", "<messages package=\"ext\"><message name=\"ERR_B\"/></messages>");
    run("messages", "messages.dir", tmp.getRoot() + "/in/msg", "out.dir", out());

    File result = new File(out(), "messages.xml");
    assertEquals("2", xpath(result, "count(/root/messages)"));
    assertEquals("ERR_A", xpath(result, "/root/messages[@name='Core.xml']/message/@name"));
    assertEquals("ext", xpath(result, "/root/messages[@name='Ext.iml']/@package"));

    // a malformed message file fails the build
    in("msg/Bad.xml", "<messages>");
    try {
      run("messages", "messages.dir", tmp.getRoot() + "/in/msg", "out.dir", out());
      fail("a malformed message file passed");
    } catch (BuildException e) {
      assertTrue(e.toString(), e.toString().contains("SAXParseException"));
    }
  }

  @Test
  public void combineInfTablesTakesScriptAndComponentTables() throws Exception {
    in("server/components/core/data/ddl/Core_Tables.xml",
        "<tables><entities><entity name=\"Person\"/></entities></tables>");
    in("server/components/core/data/ddl/Core_TablesDoc.xml",
        "<entities><entity name=\"Person\"><doc>A person</doc></entity></entities>");
    // Skip_Tables.xml lies outside a data/ddl folder and is expected to be left out.
    in("server/components/core/other/Skip_Tables.xml",
        "<tables><entities><entity name=\"Skipped\"/></entities></tables>");
    in("sde/Sde_Tables.xml", "<tables><entities><entity name=\"Users\"/></entities></tables>");
    run("inftables", "server.dir", tmp.getRoot() + "/in/server",
        "sdejscripts.dir", tmp.getRoot() + "/in/sde", "out.dir", out());

    File tables = new File(out(), "inf_tables.xml");
    assertEquals("2", xpath(tables, "count(/root/entities/entity)"));
    // The sde tables come first, and each entity's model attribute is the part of its file name
    // before _Tables: Sde_Tables.xml gives Sde and Core_Tables.xml gives Core.
    assertEquals("Users", xpath(tables, "/root/entities/entity[1]/@name"));
    assertEquals("Sde", xpath(tables, "/root/entities/entity[1]/@model"));
    assertEquals("Core", xpath(tables, "/root/entities/entity[@name='Person']/@model"));
    File docs = new File(out(), "inf_tables_doc.xml");
    // The TablesDoc file is combined into its own output rather than into inf_tables.xml.
    assertEquals("A person", xpath(docs, "/entities/entity[@name='Person']/doc"));
  }

  @Test
  public void parseDataManagerConfigWritesTablesConstraintsAndIndices() throws Exception {
    // The config lists table, constraint and index entries with a base of sdejscripts or basedir.
    // No file exists for Missing_Tables.xml, and the build-generated App_Tables.xml is only
    // expected in the output when include.app.tables is set.
    in("dm.xml", "<datamanager><target name=\"tables\">"
        + "<entry name=\"Sde_Tables.xml\" base=\"sdejscripts\"/>"
        + "<entry name=\"components/core/data/ddl/Core_Tables.xml\" base=\"basedir\"/>"
        + "<entry name=\"components/core/data/ddl/Missing_Tables.xml\" base=\"basedir\"/>"
        + "<entry name=\"build/svr/gen/ddl/App_Tables.xml\" base=\"basedir\"/></target>"
        + "<target name=\"constraints\">"
        + "<entry name=\"components/core/data/ddl/Core_Constraints.xml\" base=\"basedir\" type=\"xml\"/>"
        + "<entry name=\"components/core/data/ddl/Core_Constraints.sql\" base=\"basedir\" type=\"sql\"/>"
        + "</target><target name=\"indices\">"
        + "<entry name=\"components/core/data/ddl/Core_Indices.xml\" base=\"basedir\"/></target></datamanager>");
    in("sde/Sde_Tables.xml", "<tables><entities><entity name=\"Users\"/></entities></tables>");
    in("server/components/core/data/ddl/Core_Tables.xml",
        "<tables><entities><entity name=\"Person\"/></entities></tables>");
    in("server/components/core/data/ddl/Core_TablesDoc.xml",
        "<entities><entity name=\"Person\"><doc>A person</doc></entity></entities>");
    in("server/build/svr/gen/ddl/App_Tables.xml",
        "<tables><entities><entity name=\"AppTable\"/></entities></tables>");
    in("server/components/core/data/ddl/Core_Constraints.xml", "<constraints>"
        + "<primarykeys><name>PK_PERSON</name></primarykeys>"
        + "<foreignkeys><key name=\"FK_1\"/></foreignkeys>"
        + "<uniqueindices><uniqueindex name=\"UI_1\"/></uniqueindices>"
        + "<uniqueconstraints><constraint name=\"UC_1\"/></uniqueconstraints></constraints>");
    // The sql constraints entry points at a non-XML file, yet the run is expected to succeed, so
    // that entry is not parsed as XML.
    in("server/components/core/data/ddl/Core_Constraints.sql", "not xml");
    in("server/components/core/data/ddl/Core_Indices.xml",
        "<root><indices><index name=\"IX_1\"/><index name=\"IX_2\"/></indices></root>");
    String[] props = {"datamanager.config", tmp.getRoot() + "/in/dm.xml",
        "server.dir", tmp.getRoot() + "/in/server", "sdejscripts.dir", tmp.getRoot() + "/in/sde",
        "out.dir", out()};
    run("datamanager", props);

    File infTables = new File(out(), "inf_tables.xml");
    assertEquals("Sde Core", xpath(infTables, "/root/entities/entity[1]/@model") + " "
        + xpath(infTables, "/root/entities/entity[2]/@model"));
    // Only Users and Person are counted: the missing file adds nothing and App_Tables.xml stays
    // out without include.app.tables.
    assertEquals("2", xpath(infTables, "count(/root/entities/entity)"));
    assertEquals("A person", xpath(new File(out(), "inf_tables_doc.xml"), "/entities/entity/doc"));
    File constraints = new File(out(), "constraints.xml");
    assertEquals("PK_PERSON", xpath(constraints, "/root/primarykeys/name"));
    assertEquals("FK_1", xpath(constraints, "/root/foreignkeys/key/@name"));
    assertEquals("UI_1", xpath(constraints, "/root/uniqueindices/uniqueindex/@name"));
    assertEquals("UC_1", xpath(constraints, "/root/uniqueconstraints/constraint/@name"));
    assertEquals("2", xpath(new File(out(), "indices.xml"), "count(/root/indices/index)"));
    // Without the property no tables.xml is written at all.
    assertFalse(new File(out(), "tables.xml").exists());

    // Copies the properties and appends include.app.tables=true for a second run into the same
    // output folder.
    String[] withApp = new String[props.length + 2];
    System.arraycopy(props, 0, withApp, 0, props.length);
    withApp[props.length] = "include.app.tables";
    withApp[props.length + 1] = "true";
    run("datamanager", withApp);
    File tables = new File(out(), "tables.xml");
    // tables.xml then holds all three entities, AppTable with model App taken from its file name.
    assertEquals("3", xpath(tables, "count(/root/entities/entity)"));
    assertEquals("App", xpath(tables, "/root/entities/entity[@name='AppTable']/@model"));
    assertTrue(new File(out(), "tables_doc.xml").exists());
  }
}

/*
 * Checks the model-to-SQL converter: main reads a model XML file and writes data.sql and
 * schema.sql into the output folder. The test compares both files against expected statements. A
 * second test expects a RuntimeException when the same tag appears under two different parent
 * tags.
 */
package norvora.util.tools.codemining.model;

import static norvora.util.tools.TestFiles.read;
import static norvora.util.tools.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XML2SQLTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesSchemaAndData() throws Exception {
    File model = write(new File(tmp.getRoot(), "model.xml"),
        "<MODEL name=\"Demo\"><CLASS name=\"Person\"><ATTRIBUTE name=\"id\" type=\"int\"/></CLASS>"
        + "<CLASS name=\"It's\"/></MODEL>");
    File out = new File(tmp.getRoot(), "out");
    XML2SQL.main(new String[] {"-i", model.getPath(), "-o", out.getPath()});

    // Ids are expected in document order: MODEL 1, Person 2, its attribute 3 and the second CLASS
    // 4. Each row also carries its parent's id, and the root MODEL row puts 0 in xid. The
    // apostrophe in It's comes out as &apos;, so no raw quote sits inside the SQL string.
    assertEquals("insert into MODEL(name,MODELxid, xid) values ('Demo',1, 0);\n"
        + "insert into CLASS(name,CLASSxid, MODELxid) values ('Person',2, 1);\n"
        + "insert into ATTRIBUTE(name,type,ATTRIBUTExid, CLASSxid) values ('id','int',3, 2);\n"
        + "insert into CLASS(name,CLASSxid, MODELxid) values ('It&apos;s',4, 1);\n",
        read(new File(out, "data.sql")));
    String schema = read(new File(out, "schema.sql"));
    assertTrue(schema, schema.contains("create table MODEL (name VARCHAR,MODELxid int primary key, xid int);\n"
        + "create unique index MODELidx on MODEL(xid, MODELxid);\n"));
    assertTrue(schema, schema.contains("create table CLASS (name VARCHAR,CLASSxid int primary key, MODELxid int);\n"));
    assertTrue(schema, schema.contains("create table ATTRIBUTE (")
        && schema.contains("ATTRIBUTExid int primary key, CLASSxid int);\n"));
  }

  @Test(expected = RuntimeException.class)
  public void refusesATagUnderTwoParents() throws Exception {
    File model = write(new File(tmp.getRoot(), "model.xml"),
        "<MODEL><CLASS><NOTE/></CLASS><NOTE/></MODEL>");
    XML2SQL.main(new String[] {"-i", model.getPath(), "-o", tmp.newFolder("out").getPath()});
  }
}

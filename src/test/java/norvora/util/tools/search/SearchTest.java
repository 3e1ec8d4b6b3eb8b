/*
 * Builds a small HTML documentation tree in a temporary folder before each test, indexes it
 * through IndexContent.main and keeps the console report. Each test then queries that index
 * through QueryIndex, by main or by query, checking counts, order by score, names, URLs and
 * category labels, or it reads the saved report.
 */
package norvora.util.tools.search;

import static norvora.util.tools.TestFiles.stdout;
import static norvora.util.tools.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import norvora.util.tools.search.QueryIndex.SearchResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchTest {

  /**
   * Each test gets a fresh folder, so each one indexes its own copy of the tree.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File docs;
  private File index;
  private String indexOutput;

  /**
   * Every page gets the same head with a description meta tag; only the body differs.
   */
  private static String page(String body) {
    return "<html><head><meta name=\"description\" content=\"Generated page\"></head><body>"
        + body + "</body></html>";
  }

  @Before
  public void indexADocTree() throws Exception {
    // The canonical folder is the base of both the -inputDir argument and the Workflow path
    // expected in the report, so the two share one form.
    docs = tmp.newFolder("docs").getCanonicalFile();
    write(new File(docs, "pages/Person_home.html"), page(
        "<div data-name=\"Person_home\" data-category=\"title\">Person Home Page</div>"
        + "<div data-category=\"field\">First Name, Surname</div>"));
    write(new File(docs, "pages/Case_list.html"), page(
        "<div data-name=\"Case_list\" data-category=\"title\">Case List</div>"
        + "<div data-category=\"field\">Person Name</div>"
        + "<div data-category=\"action\">Open case</div>"));
    write(new File(docs, "domains/domains.html"), page(
        "<div data-name=\"SVR_DATE\" data-category=\"title\">SVR_DATE</div>"
        + "<td data-category=\"details\">A date</td>"
        + "<div data-name=\"CASE_ID\" data-category=\"title\">CASE_ID</div>"
        + "<td data-category=\"attribute\">Case.caseID</td>"));
    write(new File(docs, "index-properties.html"), page(
        "<div data-name=\"Person.Label\" data-category=\"property\">Person label</div>"));
    index = new File(tmp.getRoot(), "index");
    // The report is captured once here, before each test, for the assertions on skipped and
    // indexed types.
    indexOutput = stdout(() -> IndexContent.main(new String[] {
        "-inputDir", docs.getPath() + File.separator, "-indexDir", index.getPath()}));
  }

  @Test
  public void queryFindsPagesByOneAndTwoWords() throws Exception {
    String out = stdout(() -> QueryIndex.main(new String[] {
        "-indexDir", index.getPath(), "-type", "Page", "-term", "person"}));
    assertTrue(out, out.contains("2 results found for Page type and person term\n"));
    List<SearchResult> results = new QueryIndex().query(index.getPath(), "Page", "person");
    assertEquals("Person_home", results.get(0).name);
    // Person_home matches in its title and Case_list only in a field; the title match scores
    // higher, so it comes first.
    assertEquals("Page Title", results.get(0).categoryList);
    assertEquals("/pages/Person_home.html", results.get(0).url);
    assertEquals("Case_list", results.get(1).name);
    assertEquals("Fields and Columns", results.get(1).categoryList);
    assertTrue(results.get(0).score > results.get(1).score);

    // Only Case_list holds either word, one in its title and one in an action, so both labels are
    // joined.
    results = new QueryIndex().query(index.getPath(), "Page", "case open");
    assertEquals(1, results.size());
    assertEquals("Case_list", results.get(0).name);
    assertEquals("Page Title, Links and Actions", results.get(0).categoryList);
    // A term that no page contains gives an empty list.
    assertEquals(0, new QueryIndex().query(index.getPath(), "Page", "nowhere").size());
  }

  @Test
  public void aFileWithSeveralNamesGetsTheNameInItsUrl() throws Exception {
    List<SearchResult> results = new QueryIndex().query(index.getPath(), "Domain", "date");
    assertEquals(1, results.size());
    assertEquals("SVR_DATE", results.get(0).name);
    // domains.html names two sections, so the matching section name is appended to the URL;
    // index-properties.html names one and keeps the plain path.
    assertEquals("/domains/domains.html?SVR_DATE", results.get(0).url);
    assertEquals("Domain Name, Domain Definition Details", results.get(0).categoryList);
    results = new QueryIndex().query(index.getPath(), "Property", "label");
    assertEquals("/index-properties.html", results.get(0).url);
  }

  @Test
  public void aTypeWithNoFolderIsReportedAndTheRestIndexed() throws Exception {
    // No workflow folder exists, so Workflow is reported with its expected folder and zero files,
    // while Page still reports its two.
    assertTrue(indexOutput, indexOutput.contains("HTML file(s) not found for Workflow type in "
        + new File(docs, "workflow").getPath() + ".\n0 files(s) indexed for Workflow type.\n"));
    assertTrue(indexOutput, indexOutput.contains("2 files(s) indexed for Page type.\n"));
  }
}

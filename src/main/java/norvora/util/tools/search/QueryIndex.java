/*
 * A command-line search over a Lucene index built from documents, printing each matching file with
 * its score, name, categories, type and URL. main reads -indexDir, -type and -term, checks them,
 * times the search and prints the results. query runs in two phases on one open searcher. First it
 * finds file entries (CategoryInd "0") of the given Type whose Content contains every term. Then,
 * for each term, it finds category entries (CategoryInd "1") and collects their Category numbers
 * by Name. Each file's score is the sum of IndexCategory scores for its category hits, and results
 * are sorted by score descending, then name ascending.
 */
package norvora.util.tools.search;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Full text search against a document index.
 * File name and category are included in the returned output.
 */
public class QueryIndex {

  /**
   * Entry point for Search CLI.
   * @param args
   *          Search command line option.
   * @throws Exception
   *           Encounter any error occurred at search.
   */
  public static void main(final String[] args) throws Exception {
    final QueryIndex query = new QueryIndex();
    String prevArg = null;
    String indexDir = null;
    String type = null;
    String term = null;

    // Each non-empty argument is assigned to the option named by the argument before it, so "-term
    // foo bar" sets term to "foo" and ignores "bar", and a repeated flag overwrites the earlier
    // value; an empty argument is skipped but still becomes prevArg.
    for (final String arg : args) {
      if (!arg.isEmpty()) {

        if ("-indexDir".equals(prevArg)) {
          indexDir = arg;
        } else if ("-type".equals(prevArg)) {
          type = arg;
        } else if ("-term".equals(prevArg)) {
          term = arg;
        }
      }

      prevArg = arg;
    }

    // Validation runs before the timer starts, so a missing option or missing directory throws
    // without searching.
    query.validateInputArgs(indexDir, type, term);
    final long lStartTime = System.currentTimeMillis();
    query.search(indexDir, type, term);
    final long totalTime = System.currentTimeMillis() - lStartTime;
    // Seconds are the remainder after whole minutes: 125000 ms gives 2 min and 125 - 120 = 5 sec.
    System.out.printf("Search complete. Total time %d min, %d sec",
        Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(totalTime)),
        Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(totalTime)
            - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(totalTime))));
  }

  /************** Search search index and print query output **************/
  private void search(final String indexDir, final String type,
      final String criteria) throws Exception {

    // A term of only spaces passes main's check, but it is empty after trim, so the validation
    // inside query throws.
    final ArrayList<SearchResult> resultList = query(indexDir, type,
        criteria.trim());
    System.out.printf("%d results found for %s type and %s term\n",
        Integer.valueOf(resultList.size()), type, criteria);
    System.out.println("******** GROUPED and SORTED RESULTS ******************");
    System.out.println("Score\tname\tcategory list\ttype\turl");

    // A file with no category hits prints score 0 and an empty category list.
    for (final SearchResult result : resultList) {
      System.out.println(result.score + "\t" + result.name + "\t"
          + result.categoryList + "\t" + result.type + "\t" + result.url);
    }
  }

  private void validateInputArgs(final String indexDir, final String type,
      final String criteria) throws Exception {

    if ((indexDir == null) || indexDir.isEmpty()) {
      throw new Exception("Please provide index directory name.");
    }

    if ((type == null) || type.isEmpty()) {
      throw new Exception("Please provide search type.");
    }

    if ((criteria == null) || criteria.isEmpty()) {
      throw new Exception("Please provide search criteria.");
    }

    if (!(new File(indexDir)).exists()) {
      throw new Exception("Index directory " + indexDir + " not found.");
    }
  }

  /************** Query search index **************/
  public ArrayList<SearchResult> query(final String indexDir,
      final String type, final String criteria) throws Exception {
    // Validation repeats here because query is public and can be called without going through
    // main.
    this.validateInputArgs(indexDir, type, criteria);

    // Asking for Integer.MAX_VALUE hits means no match is cut off by a page size.
    final int hitsPerPage = Integer.MAX_VALUE;

    /*** for file and category retrieve ****/
    // The searcher, reader and directory are closed whether the query returns or throws.
    try (final Directory dir = FSDirectory.open(new File(indexDir));
        final IndexReader reader = IndexReader.open(dir);
        final IndexSearcher searcher = new IndexSearcher(reader)) {

      /*** file query ****/
      final BooleanQuery fileQuery = new BooleanQuery();
      // The same Type clause is reused in every category query below, so files and categories are
      // matched on the same type.
      final Query queryType = new TermQuery(new Term("Type", type));
      fileQuery.add(queryType, BooleanClause.Occur.MUST);

      final Query fileQueryCategoryInd = new TermQuery(
          new Term("CategoryInd", "0"));
      fileQuery.add(fileQueryCategoryInd, BooleanClause.Occur.MUST);

      // The criteria is lowercased and split on whitespace, and each piece becomes a "*piece*"
      // wildcard under MUST, so "foo bar" matches only files whose Content contains both
      // substrings.
      final String[] termList = StringUtils.split(criteria.toLowerCase());

      for (int i = 0; i < termList.length; i++) {
        final Query queryContent = new WildcardQuery(
            new Term("Content", "*" + termList[i] + "*"));
        fileQuery.add(queryContent, BooleanClause.Occur.MUST);

      }

      final TopDocs docs = searcher.search(fileQuery, hitsPerPage);

      final ScoreDoc[] fileHits = docs.scoreDocs;
      final ArrayList<SearchResult> resultList = new ArrayList<>(
          fileHits.length);

      // Only the stored URL, Name and Type are copied. categoryList starts empty so
      // addCategoryContent can tell when to add a separator, and score starts at 0.
      for (int i = 0; i < fileHits.length; i++) {
        final int docId = fileHits[i].doc;
        final Document document = searcher.doc(docId);
        final SearchResult result = new SearchResult();
        result.url = document.get("URL");
        result.name = document.get("Name");
        result.type = document.get("Type");
        result.categoryList = new String();
        resultList.add(result);
      }

      /*** category query ****/
      final Map<String, List<Integer>> fileCategoryList = new HashMap<>();

      // One category query runs per term rather than one combined query. A category entry matching
      // two terms is therefore collected twice for the same name, and its score is added twice.
      for (int i = 0; i < termList.length; i++) {
        final BooleanQuery categoryQuery = new BooleanQuery();
        categoryQuery.add(queryType, BooleanClause.Occur.MUST);

        final Query categoryQueryCategoryInd = new TermQuery(
            new Term("CategoryInd", "1"));
        categoryQuery.add(categoryQueryCategoryInd, BooleanClause.Occur.MUST);

        final Query queryContent = new WildcardQuery(
            new Term("Content", "*" + termList[i] + "*"));
        categoryQuery.add(queryContent, BooleanClause.Occur.MUST);

        final TopDocs categoryDocs = searcher.search(categoryQuery, hitsPerPage);

        final ScoreDoc[] categoryHits = categoryDocs.scoreDocs;

        for (int j = 0; j < categoryHits.length; j++) {
          final Document doc = searcher.doc(categoryHits[j].doc);
          final String name = doc.get("Name");
          // Category is stored as a decimal string; a non-numeric value makes Integer.valueOf
          // throw NumberFormatException and aborts the whole query.
          final int categoryInt = Integer
              .valueOf(doc.get("Category")).intValue();

          if (fileCategoryList.containsKey(name)) {
            fileCategoryList.get(name).add(Integer.valueOf(categoryInt));
          } else {
            final List<Integer> categorySet = new ArrayList<>();
            categorySet.add(Integer.valueOf(categoryInt));
            fileCategoryList.put(name, categorySet);
          }
        }

      }

      // Results are joined to category hits only by Name. Category hits whose name matches no file
      // result are ignored.
      for (final SearchResult result : resultList) {
        addCategoryContent(result, fileCategoryList.get(result.name));

      }

      // The comparators are set before sorting because the no-argument constructor leaves both
      // null.
      final CompositeComparator<SearchResult> compComparator = new CompositeComparator<>();
      compComparator.setMajor(new CategoryComparator());
      compComparator.setMinor(new NameComparator());
      Collections.sort(resultList, compComparator);

      return resultList;
    }
  }

  /**
   * Adds the score of every entry, duplicates included, then lists each distinct category once in
   * ascending number order. For [5, 2, 5] the score grows by getScore(2) + 2 × getScore(5), and
   * the list reads as the descriptions for 2 and then 5, joined by ", ".
   */
  private void addCategoryContent(final SearchResult searchResult,
      final List<Integer> categoryList) {
    // a file may match without any matching category entries
    if (categoryList == null) {
      return;
    }

    for (final Integer category : categoryList) {
      searchResult.score += IndexCategory.getScore(
          searchResult.type, category.intValue());
    }

    final TreeSet<Integer> categorySet = new TreeSet<>(categoryList);

    for (final Integer category : categorySet) {
      if (!searchResult.categoryList.isEmpty()) {
        searchResult.categoryList += ", ";
      }

      searchResult.categoryList += IndexCategory
          .getIndexCategoryDescription(searchResult.type, category.intValue());
    }

  }

  /**
   * A result row filled by query. It is an inner class, so each instance belongs to an enclosing
   * QueryIndex.
   */
  public class SearchResult {

    public String name;
    public String type;
    public String url;
    public String categoryList;
    public long score;
  }

  /**
   * Orders by major and consults minor only when major reports a tie. Both must be set, by
   * constructor or setters, before compare is called.
   */
  public class CompositeComparator<E> implements Comparator<E> {

    protected Comparator<E> major;
    protected Comparator<E> minor;

    public CompositeComparator(final Comparator<E> major, final Comparator<E> minor) {
      this.major = major;
      this.minor = minor;
    }

    public CompositeComparator() {
    }

    @Override
    public int compare(final E o1, final E o2) {
      final int result = this.major.compare(o1, o2);

      if (result != 0) {
        return result;
      }

      return this.minor.compare(o1, o2);
    }

    public void setMajor(final Comparator<E> major) {
      this.major = major;
    }

    public void setMinor(final Comparator<E> minor) {
      this.minor = minor;
    }

  }

  /**
   * Orders by score with the higher score first, and treats equal scores as ties.
   */
  public class CategoryComparator implements Comparator<SearchResult> {

    @Override
    public int compare(final SearchResult obj1, final SearchResult obj2) {

      if (obj1.score > obj2.score) {
        return -1;
      } else if (obj1.score < obj2.score) {
        return 1;
      }

      return 0;
    }
  }

  public class NameComparator implements Comparator<SearchResult> {

    @Override
    public int compare(final SearchResult obj1, final SearchResult obj2) {
      // Case-sensitive lexicographic order. A result whose name is null makes this throw
      // NullPointerException.
      return obj1.name.compareTo(obj2.name);
    }
  }

}

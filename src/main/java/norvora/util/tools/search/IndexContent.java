package norvora.util.tools.search;

import norvora.util.tools.search.parser.ContentHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.HtmlMapper;
import org.apache.tika.parser.html.HtmlParser;

/**
 * This class is responsible for parsing HTML files, understanding the
 * structure of HTML files, categorizing the contents and indexing them into
 * Lucene indices.
 *
 */
public class IndexContent {

  /*
   * List of type and folder names. Each document type is associated with a
   * folder (or a single file) containing the HTML to be indexed.
   */
  private final static Map<String, String> indexTypeList = new HashMap<String, String>();
  static {
    // Keys must match the type names in IndexCategory. A type missing there gets category 99 and a
    // score of 0.
    indexTypeList.put("Application", "appviews");
    indexTypeList.put("Codetable", "codetables");
    indexTypeList.put("Domain", "domains");
    indexTypeList.put("Entity", "entities");
    indexTypeList.put("Message", "messages");
    indexTypeList.put("Page", "pages");
    indexTypeList.put("Workflow", "workflow");

    // Property names a single file rather than a folder, so createIndex indexes it directly
    // instead of listing it.
    indexTypeList.put("Property", "index-properties.html");
  }

  /** Path to the HTML documentation file's root directory. */
  private String htmlDir  = null;

  /** Path to the Lucene index directory. */
  private String indexDir = null;

  /** Trigger debug output. */
  private boolean debugModeInd = false;

  /**
   * Main method of Indexer.
   */
  public static void main(String[] args) throws Exception {

    IndexContent index = new IndexContent();
    index.acceptInputArgs(args);
    if (!index.validateInputArgs()) {
      // A non-zero exit status signals bad arguments to the caller.
      System.exit(-1);
    }
    index.createIndex();
  }

  /**
   * Process input arguments.
   *
   */
  private void acceptInputArgs(String[] args) {

    String prevArg = null;
    for (String arg : args) {
      // A flag's value is the argument right after it. An empty argument is skipped but still
      // becomes prevArg, so it consumes the flag. "-debug" takes effect only when a non-empty
      // argument follows it. For a repeated flag, the last value wins.
      if (!arg.isEmpty()) {
        // Enable debug mode
        if ("-debug".equals(prevArg)) {
          this.debugModeInd = true;
        }

        // Path to the HTML input file directory.
        if ("-inputDir".equals(prevArg)) {
          htmlDir = arg;
        }
        // Path to the Lucene index output directory.
        else if ("-indexDir".equals(prevArg)) {
          indexDir = arg;
        }
      }
      prevArg = arg;
    }
  }

  /**
   * Validates input arguments and paths specified in it.
   *
   */
  private boolean validateInputArgs() {

    if (htmlDir == null || htmlDir.isEmpty() || indexDir == null
        || indexDir.isEmpty()) {
      System.err.printf(
          "Usage -inputDir <input HTML dir> -indexDir <output index dir>\n");
      return false;
    }

    // Ensure input HTML directory exists and is accessible
    if (!new File(htmlDir).exists()) {
      System.err.printf("Input HTML directory %s not found.\n", htmlDir);
      return false;
    }

    // Ensure output directory exists, and if not, create one.
    File f = new File(indexDir);
    // mkdir creates only the last path element, so the parent of the index directory must already
    // exist.
    if (!f.exists() && !f.mkdir()) {
      System.err.printf("Index directory %s cannot be created.\n", indexDir);
      return false;
    }

    return true;
  }

  /**
   * Create Lucene index for every HTML files found in the HTML directory.
   *
   */
  private void createIndex() throws Exception {

    // Open or create a disk-based index directory at the specified path.
    Directory dir = FSDirectory.open(new File(indexDir));

    // Simple index analyzer
    Analyzer analysis = new StandardAnalyzer(Version.LUCENE_36);
    IndexWriterConfig config =
        new IndexWriterConfig(Version.LUCENE_36, analysis);
    // With the default open mode an existing index is appended to. Rerunning over the same index
    // directory adds the documents again.
    IndexWriter idx = new IndexWriter(dir, config);

    FilenameFilter htmlFilter = new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {

        // Accepts any name ending in "html", including ".xhtml".
        return name.endsWith("html");
      }
    };

    Set<Map.Entry<String, String>> indexTypeSetList = indexTypeList.entrySet();
    Iterator<Map.Entry<String, String>> indexTypeIterator =
        indexTypeSetList.iterator();

    // Iterate throught the list of document type and corresponding input file
    // directory name.
    while (indexTypeIterator.hasNext()) {
      int fileCount = 0;
      Map.Entry<String, String> indexType = indexTypeIterator.next();
      String indexTypeKey = indexType.getKey();
      System.out.printf("Indexing HTML files for %s type...\n", indexTypeKey);

      File file = new File(htmlDir, indexType.getValue());
      if (file.exists()) {
        if (file.isDirectory()) {
          File[] files = file.listFiles(htmlFilter);
          for (int i = 0; i < files.length; i++) {
            indexFile(files[i], indexTypeKey, idx);
          }
          // The count is the number of files handed to indexFile, and it is printed even when some
          // were skipped as missing.
          fileCount = files.length;
        } else {
          indexFile(file, indexTypeKey, idx);
          fileCount = 1;
        }
      } else {
        System.out.printf("HTML file(s) not found for %s type in %s.\n",
            indexTypeKey, file.getPath());
      }
      System.out.printf("%d files(s) indexed for %s type.\n", fileCount,
          indexTypeKey);
    }

    // Closing commits the added documents; until then they are not visible to searchers.
    idx.close();
  }

  /**
   * Index a HTML file for a given document type.
   *
   */
  private void indexFile(File file, String indexType, IndexWriter idxWriter)
      throws Exception {

    if (!file.exists()) {
      System.err.printf("File %s can not be found.\n", file.getPath());
      return;
    }

    FileInputStream is = new FileInputStream(file);
    Metadata metadata = new Metadata();
    metadata.set(Metadata.RESOURCE_NAME_KEY, file.getName());

    Parser parser = new HtmlParser();
    ContentHandler contenthandler = new ContentHandler(-1);
    ParseContext context = new ParseContext();
    // HtmlParser takes its mapper from the parse context, so this replaces the default element
    // mapping.
    context.set(HtmlMapper.class,
        new norvora.util.tools.search.parser.HtmlMapper());
    try {
      parser.parse(is, contenthandler, metadata, context);
    } finally {
      // The stream is closed even when parsing throws.
      is.close();
    }

    // Create category and content documents for a given type and filename.
    Set<Document> docList =
        createDocuments(file, metadata, indexType, contenthandler);
    for (Document doc : docList) {
      idxWriter.addDocument(doc);
    }
    if (debugModeInd) {
      System.out.printf("Lucene index with %s type created for %s.\n",
          indexType, file.getPath());
    }
  }

  /**
   * Create set of content documents for a given file based on input file type.
   *
   */
  private Set<Document> createDocuments(File file, Metadata metadata,
      String indexType, ContentHandler contentHandler) throws Exception {

    Set<Document> docList = new HashSet<Document>();
    // The result is relative to htmlDir, however htmlDir is written. For example, with htmlDir
    // "C:\doc", "C:\doc\pages\a.html" becomes "\pages\a.html".
    String filename = file.getCanonicalPath().substring(
        new File(htmlDir).getCanonicalPath().length());

    // A name with no categories still gets a content document, with empty content.
    for (String name : contentHandler.getNameList()) {
      String documentContent = new String();

      if (debugModeInd) {
        System.out.println("**** FILENAME: " + filename + " ****");
      }

      // If the file contains more than one content (e.g. domain and
      // attribute), the URL should include the name (e.g. attribute doma).
      // If the file contains only one content, let's just use the file name
      // for the URL.
      boolean sectionInd = (contentHandler.getNameList().size() > 1);
      // With one name the URL is "\pages\a.html"; with several names it becomes
      // "\pages\a.html?name".
      String url = filename;
      if (sectionInd) {
        url = filename + "?" + name;
      }

      // Save the description category information in a document.
      // Document contains the file name as well as description content.
      // If the description is associated with a section, the section name
      // must be included, along with the file name.
      String description = metadata.get("description");
      // The description comes from the whole file, so it is added once for every name. Its
      // category value is the "description" index, or one past the highest for types without one
      // (4 for Codetable).
      if (description != null && !description.isEmpty()) {

        String category = "description";
        if (debugModeInd) {
          System.out.println("CATEGORY: " + category);
        }
        docList
            .add(createCategoryDocument(indexType, name, category, description));
      }

      // Save all categories of information of a file in a separate document.
      // Document contains the category name as well as file name and content.
      // If the category contains more than one section, the section name must
      // be included, along with the file name.
      for (Map.Entry<String, String> item : contentHandler.getCategoryContent(
          name).entrySet()) {
        if (debugModeInd) {
          System.out.println("CATEGORY: " + item.getKey().toUpperCase());
        }
        // Category documents carry no URL. The content document joins their values with ";", so
        // "x" and "y" become "x;y;".
        docList.add(createCategoryDocument(indexType, name, item.getKey(),
            item.getValue()));

        // Save all file content, regardless of category.
        // Document contains the file name and the entire page's content.
        documentContent = documentContent + item.getValue() + ";";
      }

      // Create content document for searching with every word indexed.
      docList.add(createDocument(url, indexType, name, documentContent));
    }

    return docList;
  }

  /**
   * Create a content document (URL, document type, name and content
   * keywords).
   *
   */
  private Document createDocument(String url, String type, String name,
      String content) throws Exception {

    Document doc = new Document();
    // Stored for display only, so it cannot be searched.
    doc.add(new Field("URL", url, Field.Store.YES, Field.Index.NO));
    doc.add(new Field("Type", type, Field.Store.YES, Field.Index.NOT_ANALYZED));
    doc.add(new Field("Name", name, Field.Store.YES, Field.Index.NO));
    doc.add(new Field("Content", content, Field.Store.NO, Field.Index.ANALYZED));
    // CategoryInd is 0 for content documents and 1 for category documents, so a query can select
    // one kind.
    doc.add(new Field("CategoryInd", Integer.toString(0), Field.Store.NO,
        Field.Index.NOT_ANALYZED));

    if (debugModeInd) {
      System.out.printf("\t%s\t%s\t%s\t%s\n", content, url, type, name);
    }

    return doc;
  }

  /**
   * Create a category document (category type, name and content).
   *
   */
  private Document createCategoryDocument(String type, String name,
      String category, String content) throws Exception {

    Document doc = new Document();
    doc.add(new Field("Type", type, Field.Store.YES, Field.Index.NOT_ANALYZED));
    // Here Name is indexed as one exact token, while content documents only store it.
    doc.add(new Field("Name", name, Field.Store.YES, Field.Index.NOT_ANALYZED));
    // The category is kept as the decimal string of its ordinal, for example "0" for a title.
    doc.add(new Field("Category", Integer.toString(IndexCategory
        .getMetadataIndexValue(type, category)), Field.Store.YES,
        Field.Index.NOT_ANALYZED));
    doc.add(new Field("Content", content, Field.Store.NO, Field.Index.ANALYZED));
    doc.add(new Field("CategoryInd", Integer.toString(1), Field.Store.NO,
        Field.Index.NOT_ANALYZED));

    if (debugModeInd) {
      System.out.printf("\t%s\t%s\t%s\t%s\n", content, type, name,
          IndexCategory.getMetadataIndexValue(type, category));
    }

    return doc;
  }
}

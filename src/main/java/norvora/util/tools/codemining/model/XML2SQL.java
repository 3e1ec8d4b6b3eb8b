/*
 * Converts an XML document into SQL, with one table per element tag and one insert row per
 * element. generateData walks the tree depth-first and numbers elements from 1. As it goes, it
 * records each tag's parent tag and the union of that tag's attributes in two maps. generateSchema
 * then reads those maps, so it must run after generateData. Both scripts go into the directory
 * named by -o, and the input is read from the file named by -i.
 */
package norvora.util.tools.codemining.model;

import norvora.util.tools.codemining.xml.XMLElement;
import norvora.util.tools.codemining.xml.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

public class XML2SQL {

  private String outputFile;

  private String inputFile;

  /**
   * Tag to the single parent tag it may appear under; a second parent aborts the conversion.
   */
  private Map<String, String> mapEntityToParent = new HashMap<>();

  /**
   * Tag to every attribute name seen on any element with that tag, which becomes its table's
   * column list.
   */
  private Map<String, Set<String>> mapEntityToAttributes = new HashMap<>();

  /**
   * Element IDs are assigned in pre-order, so the root gets 1.
   */
  private int nextID = 1;

  public static void main(final String[] args) {

    XML2SQL x = new XML2SQL();

    String prevArg = null;
    for (String arg : args) {

      if ("-o".equals(prevArg)) {
        x.outputFile = arg;
      } else if ("-i".equals(prevArg)) {
        x.inputFile = arg;
      }

      prevArg = arg;
    }

    x.doIt();
  }

  private void doIt() {

    File fOutput = new File(outputFile);
    // The output path must already be a directory or be creatable as one.
    if ((fOutput.exists() && fOutput.isDirectory()) || fOutput.mkdirs()) {

      Document doc = XMLUtil.internParse(new File(inputFile));
      XMLElement docElem = XMLElement.getDocumentElement(doc);

      PrintStream fData = outFile(fOutput, "data.sql");
      // The root has no parent tag and gets parent ID 0.
      generateData(docElem, null, fData, 0);
      fData.close();

      PrintStream fSchema = outFile(fOutput, "schema.sql");
      generateSchema(fSchema);
      fSchema.close();

    } else {
      throw new RuntimeException("Can't create output directory " + fOutput);
    }
  }

  private void generateSchema(final PrintStream fSchema) {

    // Tables are written in HashMap key order, not document order.
    for (String eTag : mapEntityToAttributes.keySet()) {
      Set<String> attributes = mapEntityToAttributes.get(eTag);

      String pTag = mapEntityToParent.get(eTag);
      eTag = normalise(eTag);
      pTag = normalise(pTag);

      fSchema.printf("create table %s (", eTag);

      for (String attrName : attributes) {
        attrName = normalise(attrName);
        fSchema.printf("%s VARCHAR,", attrName);
      }

      // Example: tag item under order with attribute name gives columns name VARCHAR, itemxid int
      // primary key, orderxid int. For the root tag, which has no parent, the link column is just
      // xid.
      fSchema.printf("%sxid int primary key, %sxid int);\n", eTag,
        pTag == null ? "" : pTag);
      fSchema.printf("create unique index %sidx on %s(%sxid, %sxid);\n", eTag,
        eTag, pTag == null ? "" : pTag, eTag);
    }
  }

  private void generateData(final XMLElement elem, final XMLElement parent,
    final PrintStream fData, int parentID) {

    String eTag = elem.getTagName();

    String pTag = null;

    // Sanity-check parent
    if (parent != null) {
      // A tag must always appear under the same parent tag, since its table has a single parent
      // link column.
      pTag = mapEntityToParent.get(eTag);
      if (pTag == null) {
        pTag = parent.getTagName();
        mapEntityToParent.put(eTag, pTag);
      } else if (!pTag.equals(parent.getTagName())) {
        String msg =
          String.format("%s appears with different parents %s and %s", eTag,
            pTag, parent.getTagName());
        throw new RuntimeException(msg);
      }
    }

    // Get the set of all the attributes we do ever see for this element type
    Set<String> attributes = mapEntityToAttributes.get(eTag);
    if (attributes == null) {
      attributes = new HashSet<>();
      mapEntityToAttributes.put(eTag, attributes);
    }

    // Normalising after the map lookups keeps the maps keyed by raw tags; dots become underscores,
    // so a.b becomes a_b.
    eTag = normalise(eTag);
    pTag = normalise(pTag);

    // Create stmt for this element
    fData.printf("insert into %s(", eTag);

    // The row lists only this element's attributes, while the set gathers the union for the
    // schema. Both loops rely on getAttributeNames giving the same order twice so that names and
    // values line up.
    for (String attrName : elem.getAttributeNames()) {
      attributes.add(attrName);
      fData.printf("%s,", normalise(attrName));
    }

    fData.printf("%sxid, %sxid) values (", eTag, pTag == null ? "" : pTag);

    for (String attrName : elem.getAttributeNames()) {
      // Every value is written as a quoted string after munge.
      fData.printf("'%s',", munge(elem.getAttribute(attrName)));
    }

    // Example: the root row ends (1, 0), its first child (2, 1), and that child's first child (3,
    // 2).
    fData.printf("%s, %s);\n", nextID++, parentID);

    // Add children (after allocating this node an ID)
    parentID = nextID - 1;

    for (XMLElement child : elem.children()) {
      generateData(child, elem, fData, parentID);
    }
  }

  private String normalise(final String s) {
    return s == null ? null : s.replace('.', '_');
  }

  private String munge(final String s) {
    // Single quotes become "&apos;" and newlines become a literal backslash-n, e.g. "it's" becomes
    // "it&apos;s".
    return s.indexOf('\'') < 0 && s.indexOf('\n') < 0 ? s : s.replace("'",
      "&apos;").replace("\n", "\\n");
  }

  private PrintStream outFile(final File fOutputDir, final String fileName) {
    try {
      return new PrintStream(new FileOutputStream(new File(fOutputDir,
        fileName)));
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
}

/*
 * Collects the java_identifier attribute of each codetable element in every .ctx file under a
 * fixed directory. It then prints them sorted, one per line in quotes with a trailing comma,
 * followed by the name and file counts.
 */
package norvora.util.tools.codemining.ctref;

import norvora.util.tools.codemining.xml.XMLElement;
import norvora.util.tools.codemining.xml.XMLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Temp {
  private static final String kDir = "C:/Documents and Settings/someuser/Desktop/sample custom codetable";

  public static void main(final String[] args) {
    new Temp().doIt();
  }

  void doIt() {
    final List<File> fileList = new ArrayList<File>();
    final List<String> ctList = new ArrayList<String>();

    // Files are gathered depth-first across all subdirectories before any is parsed.
    recurseDirectory(new File(kDir), fileList);
    int numFile = 0;
    for (final File f : fileList) {
      ++numFile;
      final XMLElement docElem = XMLElement.getDocumentElement(XMLUtil.simpleParse(f));
      for (final XMLElement codetable : docElem.children("codetable")) {
        ctList.add(codetable.getAttribute("java_identifier"));
      }
    }
    // Sorting the whole list mixes the names from all files into one alphabetical order, with
    // duplicates kept.
    Collections.sort(ctList);
    for (final String ct : ctList) {
      System.out.printf("\"%s\",\n", ct);
    }

    System.out.printf("\n%s codetables in %s files\n\n", ctList.size(), numFile);
  }

  private void recurseDirectory(final File dir, final List<File> files) {

    for (final File child : dir.listFiles()) {
      if (child.isDirectory()) {
        recurseDirectory(child, files);
      } else if (child.getName().endsWith(".ctx")) {
        files.add(child);
      }
    }
  }
}

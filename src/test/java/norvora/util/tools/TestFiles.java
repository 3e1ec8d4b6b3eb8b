package norvora.util.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import norvora.util.tools.codemining.xml.XMLUtil;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.NodeList;

/**
 * Test helper: writes input files, reads output files, copies compiled fixture classes and
 * captures what a main prints.
 */
public final class TestFiles {

  /** The folder the test classes and fixtures are compiled to. */
  public static final File kTestClasses = new File("target/test-classes");

  private TestFiles() { }

  /** A task that may throw. */
  public interface Job {
    void run() throws Exception;
  }

  public static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  public static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** Copies the compiled classes of the given package folders (e.g. "sample/ct") into dest. */
  public static File copyClasses(File dest, String... packageDirs) throws IOException {
    for (String dir : packageDirs) {
      FileUtils.copyDirectory(new File(kTestClasses, dir), new File(dest, dir));
    }
    return dest;
  }

  /** Packs every file below dir into a jar. */
  public static File jar(File dir, File jarFile) throws IOException {
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jarFile))) {
      for (File f : FileUtils.listFiles(dir, null, true)) {
        String name = dir.toURI().relativize(f.toURI()).getPath();
        out.putNextEntry(new ZipEntry(name));
        out.write(Files.readAllBytes(f.toPath()));
        out.closeEntry();
      }
    }
    return jarFile;
  }

  /** Runs the job and returns what it printed to standard output. */
  public static String stdout(Job job) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try {
      job.run();
    } finally {
      System.setOut(old);
    }
    return bytes.toString("UTF-8");
  }

  /** Evaluates an XPath expression on an XML file, as a string. */
  public static String xpath(File file, String expression) throws Exception {
    return XPathFactory.newInstance().newXPath().evaluate(expression, XMLUtil.simpleParse(file));
  }

  /** The text of every node an XPath expression selects in an XML file, sorted and joined by " ". */
  public static String values(File file, String expression) throws Exception {
    NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression,
        XMLUtil.simpleParse(file), XPathConstants.NODESET);
    List<String> result = new ArrayList<String>();
    for (int i = 0; i < nodes.getLength(); i++) {
      result.add(nodes.item(i).getTextContent());
    }
    Collections.sort(result);
    return String.join(" ", result);
  }
}

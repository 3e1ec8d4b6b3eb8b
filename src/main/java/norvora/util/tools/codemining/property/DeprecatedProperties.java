package norvora.util.tools.codemining.property;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class to append 'Non-Translatable' tags for deprecated properties
 */
public class DeprecatedProperties {

  /** The start - non-translatable tag. */
  private final static String kStartTag = "# START NON-TRANSLATABLE";

  /** The end - non-translatable tag. */
  private final static String kEndTag = "# END NON-TRANSLATABLE";

  /** Name pattern to identify help messages properties */
  private static final String kPropertyHelp = ".Help";

  /** Name pattern to identify deprecated properties */
  private static final String kPropertyDeprecated = ".Deprecated";

  /** The lines of property files */
  public List<String> propertyData = new ArrayList<>();

  /** The deprecated property list. */
  Set<String> deprecatedPropertyList = new HashSet<>();

  /** The count. */
  private static long count;


  /**
   * Load.
   *
   * @param inStream
   *          input stream object
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public void load(InputStream inStream) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
    String line;
    while ((line = reader.readLine()) != null) {
      propertyData.add(line);
      String propertyKey = getPropertyKey(line);
      // The base name is stored rather than the full key, so the Name, Name.Help and
      // Name.Deprecated lines are all tagged by store().
      if (propertyKey.endsWith(kPropertyDeprecated)) {
        deprecatedPropertyList.add(getUIMPropertyKey(line));
        // The count is static, so it adds up across every instance in the JVM. It counts
        // .Deprecated lines, not distinct names, so a duplicated key counts twice.
        count++;
      }
    }
  }

  /**
   * Store.
   *
   * @param out
   *          output stream object
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public void store(OutputStream out) throws IOException {
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
    boolean endTagNextLine = false;

    for (int i = 0; i < propertyData.size(); i++) {
      String line = propertyData.get(i);

      String propertyKey = getUIMPropertyKey(line);

      if (deprecatedPropertyList.contains(propertyKey)) {

        // A start tag is written only when the previous line is neither a start tag nor a line
        // with the same base name. Adjacent lines such as Name.Help then Name share one block, and
        // a file that is already tagged is not tagged again.
        if ((i < 1) || !(propertyData.get(i - 1).equals(kStartTag))) {
          if ((i < 1)
              || !(getUIMPropertyKey(propertyData.get(i - 1)).equals(propertyKey))) {
            writer.println(kStartTag);
          }
        }

        writer.println(line); // For the Propert key line

        // An end tag follows only when the next line is neither an end tag nor a line with the
        // same base name.
        if ((propertyData.size() <= i + 1)
            || !(propertyData.get(i + 1).equals(kEndTag))) {
          if ((propertyData.size() <= i + 1) || !(getUIMPropertyKey(
            propertyData.get(i + 1)).equals(propertyKey))) {
            // A continued value gets its end tag after the last continuation line
            if (line.endsWith("\\") && (propertyData.size() > i + 1)
                && !(propertyData.get(i + 1).contains("="))) {
              // Continuation lines have no '=', so they would not match the deprecated name. The
              // end tag waits until the last of them.
              endTagNextLine = true;
            } else {
              writer.println(kEndTag);
            }
          }
        }
        continue;
      }
      writer.println(line);

      // The deferred end tag is written once the continuation run stops: this line has no trailing
      // backslash, it is the last line, or the next line holds '='.
      if (endTagNextLine
          && (!line.endsWith("\\") || (propertyData.size() == i + 1)
              || propertyData.get(i + 1).contains("="))) {
        if ((propertyData.size() <= i + 1)
            || !(propertyData.get(i + 1).equals(kEndTag))) {
          writer.println(kEndTag);
        }
        endTagNextLine = false;
      }
    }

    // Closing the writer also closes the stream passed in.
    writer.flush();
    writer.close();
  }

  /**
   * Gets the property key of a line.
   *
   * @param line
   *          the property file line
   * @return the trimmed text before the first '=', or an empty string
   */
  private String getPropertyKey(String line) {
    String propertyKey = "";

    // Lines without '=' give "", as do blank lines and most comments. For example, "
    // a.b.Deprecated = x" gives "a.b.Deprecated".
    if (!line.isEmpty()) {
      int pos = line.indexOf("=");
      if (pos > -1) {
        propertyKey = line.substring(0, pos);
      }
    }

    return propertyKey.trim();
  }

  /**
   * Gets the property key as specified in the UIM Message keys. This assumes
   * the Property key itself is of the form Name.Help, or Name.Deprecated or
   * plain Name
   *
   * @param line
   *          the property file line
   * @return the property name without the .Help or .Deprecated suffix
   */
  private String getUIMPropertyKey(String line) {
    String propertyName = "";
    String key = getPropertyKey(line);

    // For example, "Name.Help" and "Name.Deprecated" both give "Name".
    if (key.endsWith(kPropertyHelp)) {
      propertyName = key.substring(0, key.length() - kPropertyHelp.length());
    } else if (key.endsWith(kPropertyDeprecated)) {
      propertyName =
        key.substring(0, key.length() - kPropertyDeprecated.length());
    } else {
      propertyName = key;
    }
    return propertyName.trim();
  }

  /**
   * Contains deprecated properties
   *
   * @return true, if the deprecated property list is not empty
   */
  public boolean containsDeprecatedProperty() {
    return (!deprecatedPropertyList.isEmpty());
  }

  /**
   * Gets the count
   *
   * @return the number of deprecated properties loaded so far
   */
  public static long getDeprecatedPropertyCount() {

    return count;
  }

}

package norvora.util.tools.codemining.property;

import norvora.util.tools.codemining.msgref.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class to append 'Non-Translatable' tags for deprecated properties
 */
public class TagDeprecatedProperties {

  /** command-line options <B>-inputDir</B>. */
  private static final String kCmdInputDir = "-inputDir"; //$NON-NLS-1$

  /** command-line options <B>-outputDir</B>. */
  private static final String kCmdOutputDir = "-outputDir"; //$NON-NLS-1$

  // ___________________________________________________________________________
  /** The input directory. */
  private String inputDir = ""; //$NON-NLS-1$

  /** The output directory. */
  private String outputDir = ""; //$NON-NLS-1$

  /** Count of deprecated tagged property files */
  Long count = 0L;

  // ___________________________________________________________________________
  /**
   * Main.
   *
   * @param args
   *          the args
   */
  public static void main(String[] args) {

    TagDeprecatedProperties p = new TagDeprecatedProperties();
    p.doIt(args);
  }

  // ___________________________________________________________________________
  /**
   * Start program and do the tagging deprecated properties in property files
   * under the dir specified in command line
   *
   * @param args
   *          the command-line arguments
   */
  private void doIt(String[] args) {

    String prevArg = null;
    for (String arg : args) {
      if (!arg.isEmpty()) {
        // Each value is taken from the argument after its option. Later occurrences win, and
        // unknown or empty arguments are ignored.
        if (kCmdInputDir.equals(prevArg)) {
          inputDir = arg;
        } else if (kCmdOutputDir.equals(prevArg)) {
          outputDir = arg;
        }
      }
      prevArg = arg;
    }

    // No output dir given, so tag the files in place
    if (outputDir.isEmpty()) {
      // With no output folder, the input files are overwritten.
      outputDir = inputDir;
    } else {
      File fOutputDir = new File(outputDir);

      if (!fOutputDir.exists()) {
        if (!fOutputDir.mkdirs()) {
          System.err.printf("Output folder %s can not be created.\n", //$NON-NLS-1$
            outputDir);

          return;
        }
      }
    }

    if (!inputDir.isEmpty()) {
      // Skip load if property folder does not exist
      if (!new File(inputDir).exists()) {
        System.err.printf("Property folder %s does not exist.\n", //$NON-NLS-1$
          inputDir);
      } else {
        Set<File> fileList = listPropertyFiles(inputDir);

        System.out.printf("%s property files found\n", fileList.size()); //$NON-NLS-1$

        for (File f : fileList) {
          tagPropertyFile(f);
        }
      }

    } else {
      System.err.printf("Property files path should be provided as %s argument.\n", //$NON-NLS-1$
        kCmdInputDir);
    }

    // This is printed on every path. The deprecated count is the static total over all files read
    // in this run.
    System.out.printf("%s property files with %s deprecated properties\n", //$NON-NLS-1$
      count, DeprecatedProperties.getDeprecatedPropertyCount());

    System.out.println("Tagging complete"); //$NON-NLS-1$
  }

  // ___________________________________________________________________________
  /**
   * Scan the passed directory recursively and list all files whose names end
   * with "properties"
   *
   * @param path
   *          the path
   * @return the set of property files
   */
  private Set<File> listPropertyFiles(String path) {

    FilenameFilter propertyFilter = new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {

        // The name must end with "properties", with no dot required, so it is looser than the
        // ".properties" extension.
        return (name.endsWith("properties")); //$NON-NLS-1$
      }
    };

    ArrayList<File> fileSet =
      Util.listFiles(new File(path), propertyFilter, true);

    // The set removes duplicate entries, and iteration order is unspecified.
    return new HashSet<File>(fileSet);
  }

  // ___________________________________________________________________________
  /**
   * Tag property key and value, commenting out deprecated properties with
   * non-translatable tags
   *
   * @param f
   *          the property file
   */
  private void tagPropertyFile(File f) {

    InputStream propIS = null;

    try {
      propIS = new FileInputStream(f.getAbsolutePath());
    } catch (FileNotFoundException e) {
      System.err.printf("Property file %s not found, skipping. Stack trace follows:%n", //$NON-NLS-1$
        f.getAbsolutePath());
      e.printStackTrace();
    }

    if (propIS != null) {

      DeprecatedProperties props = new DeprecatedProperties();

      // If reading fails part way, the file is skipped, so no partial content is written back.
      try (InputStream in = propIS) {
        props.load(in);

      } catch (IOException e1) {
        System.err.printf("Property file %s read exception, skipping. Stack trace follows:%n", //$NON-NLS-1$
          f.getAbsolutePath());
        e1.printStackTrace();
        return;
      }

      // write the file only if it contains deprecated properties
      if (props.containsDeprecatedProperty()) {
        OutputStream propOS = null;

        if (!inputDir.equals(outputDir)) {
          // The file keeps its path below inputDir, so inputDir "props" and outputDir "out" map
          // "props/pages/a.properties" to "out/pages/a.properties".
          f = new File(outputDir, new File(inputDir).toPath().relativize(f.toPath()).toString());

          if (!f.getParentFile().exists()) {
            if (f.getParentFile().mkdirs() == false) {

              // A failure is only reported; opening the output stream below will then fail and
              // skip the file.
              System.err.printf("Output folder %s can not be created.\n", //$NON-NLS-1$
                f.getParent());
            }
          }

          try {
            if (!f.exists()) {
              if (f.createNewFile() == false) {

                System.err.printf("Output file %s can not be created.\n", //$NON-NLS-1$
                  f.getAbsolutePath());
              }
            }
          } catch (IOException e) {
            System.err.printf("Property file %s write error, skipping. Stack trace follows:%n", //$NON-NLS-1$
              f.getAbsolutePath());
            e.printStackTrace();
          }
        }

        try {
          // Opening truncates the file. In place mode this is the input itself, already read fully
          // into memory.
          propOS = new FileOutputStream(f.getAbsolutePath());
        } catch (FileNotFoundException e) {
          System.err.printf("Property file %s write error, skipping. Stack trace follows:%n", //$NON-NLS-1$
            f.getAbsolutePath());
          e.printStackTrace();

        }

        if (propOS != null) {
          try (OutputStream out = propOS) {
            props.store(out);

            // Only files that were stored without error are counted.
            count++;
          } catch (IOException e) {
            System.err.printf("Property file %s write exception, skipping. Stack trace follows:%n", //$NON-NLS-1$
              f.getAbsolutePath());
            e.printStackTrace();

          }
        }
      }
    }

  }
}

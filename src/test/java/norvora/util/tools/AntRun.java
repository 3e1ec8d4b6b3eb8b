package norvora.util.tools;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Test helper: runs a target of example/build.xml in Ant, as the README's command does.
 */
public final class AntRun {

  private AntRun() { }

  /** Runs the target with the given name/value pairs as -D properties. */
  public static void run(String target, String... properties) {
    Project project = new Project();
    File buildFile = new File("example/build.xml").getAbsoluteFile();
    project.setUserProperty("ant.file", buildFile.getPath());
    for (int i = 0; i < properties.length; i += 2) {
      project.setUserProperty(properties[i], properties[i + 1]);
    }
    project.init();
    ProjectHelper.configureProject(project, buildFile);
    project.executeTarget(target);
  }
}

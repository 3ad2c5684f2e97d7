/*
 * Creates a Gradle project in this JVM inside the given folder, applies the conduit plugin, fills
 * its extension from the command-line arguments, runs the generation task directly and prints
 * every file it wrote. main only checks the argument count and turns the result of build into an
 * exit code: 2 for too few arguments, 1 for any exception, 0 otherwise. build has to set the
 * toolchain, repository and extension before it asks the task's onlyIf predicate, because that
 * predicate depends on the configured classes.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.geysermc.conduit.gradle.ConduitExtension;
import org.geysermc.conduit.gradle.GenerateConduitClasses;
import org.gradle.api.Project;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.jvm.toolchain.JavaLanguageVersion;
import org.gradle.testfixtures.ProjectBuilder;

/// A stand-in for a Gradle build, which cannot run on these machines: Gradle's own ProjectBuilder creates the
/// project in-process, this program applies the plugin by its id, configures `conduit { }` as a build script
/// would, and runs `generateConduitClasses`.
///
/// Usage: `GradleBuild <project dir> <target package> <context jar>[,<jar>..] [<class>..]`, with the plugin jar and
/// the Gradle API on the class path and `--add-opens java.base/java.lang=ALL-UNNAMED`.
public class GradleBuild {

    public static void main(String[] args) {
        // The project folder, target package and context jars are required. Class names are
        // optional, so three arguments pass this check and lead to the skip path in build.
        if (args.length < 3) {
            System.err.println("Usage: GradleBuild <project dir> <target package> <context jar>[,<jar>..] [<class>..]");
            System.exit(2);
        }
        // Gradle's services keep threads alive after the build, so the program ends the JVM itself.
        try {
            build(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void build(String[] args) throws IOException {
        Project project = ProjectBuilder.builder().withProjectDir(new File(args[0])).build();
        // Applying the plugin by id registers the extension and the task that are looked up below.
        // Gradle's getByType and getByName throw when either is missing.
        project.getPluginManager().apply("dev.opencollab.conduit");
        project.getExtensions().getByType(JavaPluginExtension.class)
                .getToolchain().getLanguageVersion().set(JavaLanguageVersion.of(25));
        // The conduit library and generator come from the local Maven repository that `mvn install` fills.
        project.getRepositories().mavenLocal();

        ConduitExtension conduit = project.getExtensions().getByType(ConduitExtension.class);
        conduit.getTargetPackage().set(args[1]);
        // As in a build script, a relative path would be read from the project folder: make it the caller's.
        conduit.contextJars(Arrays.stream(args[2].split(",")).map(jar -> new File(jar).getAbsoluteFile()).toArray());
        // With exactly three arguments the copied range is empty, so no classes are configured and
        // the onlyIf check below skips the task.
        conduit.classes(Arrays.copyOfRange(args, 3, args.length));

        // The cast reaches exec() and getOutputDirectory(), which the plain Task type lacks.
        GenerateConduitClasses task = (GenerateConduitClasses) project.getTasks().getByName("generateConduitClasses");
        // Calling exec() directly bypasses Gradle's own onlyIf check, so the predicate is
        // evaluated here by hand through TaskInternal.
        if (!((TaskInternal) task).getOnlyIf().isSatisfiedBy((TaskInternal) task)) {
            System.out.println("generateConduitClasses skipped: no conduit classes are configured");
            return;
        }
        System.out.println("generateConduitClasses: conduit " + conduit.getVersion().get());
        task.exec();
        // Walks the output folder after generation. Sorting gives a stable print order, and
        // try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.walk(task.getOutputDirectory().get().getAsFile().toPath())) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println("Generated " + file));
        }
    }
}

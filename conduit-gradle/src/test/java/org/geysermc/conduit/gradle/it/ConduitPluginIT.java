/*
 * Checks the packaged plugin in a fresh project for each test. Applying it adds two
 * configurations, the extension's version and output folder, and the main source set and
 * compileJava wiring. The task is skipped without classes, exec() rejects an empty context and
 * then a missing package, and a real run writes an interface and clears old output. apply() runs
 * before each test and sets the shared project, conduit and task fields, so every test starts from
 * an unconfigured extension. The conduit.version and conduit.jar system properties come from the
 * test JVM's settings.
 */
package org.geysermc.conduit.gradle.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.geysermc.conduit.gradle.ConduitExtension;
import org.geysermc.conduit.gradle.GenerateConduitClasses;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.jvm.toolchain.JavaLanguageVersion;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// Runs against the packaged plugin jar, in a project that Gradle's ProjectBuilder creates. The package differs
/// from the plugin's, so the plugin's package, and its Implementation-Version, comes from the jar.
class ConduitPluginIT {

    /**
     * JUnit gives each test a new empty folder, which serves as the project folder, so each test's
     * build/generated/conduit starts out empty.
     */
    @TempDir
    Path dir;
    Project project;
    ConduitExtension conduit;
    GenerateConduitClasses task;

    @BeforeEach
    void apply() {
        project = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
        project.getPluginManager().apply("dev.opencollab.conduit");
        conduit = project.getExtensions().getByType(ConduitExtension.class);
        task = (GenerateConduitClasses) project.getTasks().getByName("generateConduitClasses");
    }

    @Test
    void applyingThePluginWiresTheGeneratorIntoTheBuild() {
        assertNotNull(project.getConfigurations().findByName("conduitGenerator"));
        assertNotNull(project.getConfigurations().findByName("conduitContext"));
        // The extension's version must match the conduit.version property handed to the test JVM.
        assertEquals(System.getProperty("conduit.version"), conduit.getVersion().get());

        File output = conduit.getOutputDirectory().get().getAsFile();
        assertEquals(dir.resolve("build/generated/conduit").toFile(), output);
        SourceSet main = project.getExtensions().getByType(SourceSetContainer.class).getByName("main");
        // The output folder is a source folder of main, so generated interfaces compile with the
        // project's own code.
        assertTrue(main.getJava().getSrcDirs().contains(output));
        Task compileJava = project.getTasks().getByName("compileJava");
        // compileJava depends on the generation task, so the interfaces exist before compilation
        // starts.
        assertTrue(compileJava.getTaskDependencies().getDependencies(compileJava).contains(task));
    }

    @Test
    void theTaskIsSkippedWithoutClasses() {
        // With no classes the predicate is false. One class name is enough to make it true.
        assertFalse(((TaskInternal) task).getOnlyIf().isSatisfiedBy((TaskInternal) task));
        conduit.classes("org.geysermc.conduit.asm.Opaque");
        assertTrue(((TaskInternal) task).getOnlyIf().isSatisfiedBy((TaskInternal) task));
    }

    @Test
    void execFailsOnAnEmptyContextOrPackage() {
        conduit.classes("org.geysermc.conduit.asm.Opaque");
        // The checks come in a fixed order: the empty context fails first, and only after a jar is
        // added does the missing target package fail.
        assertEquals("conduit { context(...) / contextJars(...) } is empty, there is nothing to generate against.",
                assertThrows(IllegalStateException.class, task::exec).getMessage());

        conduit.contextJars(System.getProperty("conduit.jar"));
        assertEquals("conduit { targetPackage } is not set.",
                assertThrows(IllegalStateException.class, task::exec).getMessage());
    }

    @Test
    void execWritesTheInterfacesAndRemovesStaleFiles() throws IOException {
        // The toolchain and the local Maven repository are set up here because this test, unlike
        // the others, runs the generator for real.
        project.getExtensions().getByType(JavaPluginExtension.class)
                .getToolchain().getLanguageVersion().set(JavaLanguageVersion.of(25));
        project.getRepositories().mavenLocal();
        conduit.getTargetPackage().set("com.example.api");
        conduit.contextJars(System.getProperty("conduit.jar"));
        conduit.classes("org.geysermc.conduit.asm.Opaque");
        // This file is placed in the output folder before the run. The check below shows that
        // exec() empties the folder instead of writing over it.
        Path stale = Files.createDirectories(dir.resolve("build/generated/conduit/old")).resolve("Stale.java");
        Files.writeString(stale, "interface Stale {}\n");

        task.exec();

        // The interface lands in the target package's folder and names its source class in
        // @Conduit, with dots.
        assertTrue(Files.readString(dir.resolve("build/generated/conduit/com/example/api/Opaque.java"))
                .contains("@Conduit(\"org.geysermc.conduit.asm.Opaque\")"));
        assertFalse(Files.exists(stale));
    }
}

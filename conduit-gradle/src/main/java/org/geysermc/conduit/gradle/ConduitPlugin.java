/*
 * Applies the Java plugin, creates two non-consumable configurations for the generator and its
 * context, and registers the conduit extension bound to the context configuration. The library
 * coordinate is derived lazily from the extension's version and added to both the generator
 * classpath and implementation, so a version set in the build script after apply is still used.
 * The generation task reads its inputs from the extension, and its output directory becomes a main
 * Java source directory built by that task, so compiling main runs generation first.
 */
package org.geysermc.conduit.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.jvm.toolchain.JavaToolchainService;

/**
 * Registers the {@code conduit} extension and a task that generates Conduit interfaces into a
 * source directory of the project's main source set.
 */
public class ConduitPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        // Needed first: the getByType lookups for JavaPluginExtension and SourceSetContainer below
        // fail if the Java plugin is absent.
        project.getPluginManager().apply(JavaPlugin.class);

        // The generator and its context live in configurations that never leak onto the
        // project's own classpaths.
        Configuration generator = project.getConfigurations().create("conduitGenerator", configuration -> {
            configuration.setCanBeConsumed(false);
            configuration.setDescription("The Conduit generator, kept off the project's own classpaths.");
        });
        Configuration context = project.getConfigurations().create("conduitContext", configuration -> {
            configuration.setCanBeConsumed(false);
            configuration.setDescription("Dependencies the generated conduits are read from.");
        });

        ConduitExtension conduit = project.getExtensions()
                .create("conduit", ConduitExtension.class, context);

        // The conduit library tracks the plugin version, so the two stay in lockstep.
        conduit.getVersion().convention(ConduitPlugin.class.getPackage().getImplementationVersion());

        conduit.getOutputDirectory().convention(project.getLayout().getBuildDirectory().dir("generated/conduit"));
        // Resolved context dependencies join any loose jars, so one collection feeds the task.
        conduit.getContextJars().from(context);

        // Mapped lazily, e.g. version 1.2.0 gives "dev.opencollab:conduit:1.2.0"; one provider
        // feeds both configurations, so generator and compiled code share a version.
        Provider<String> dependency = conduit.getVersion().map(version -> "dev.opencollab:conduit:" + version);
        project.getDependencies().addProvider(generator.getName(), dependency);
        project.getDependencies().addProvider("implementation", dependency);

        JavaPluginExtension javaExtension = project.getExtensions().getByType(JavaPluginExtension.class);
        JavaToolchainService toolchains = project.getExtensions().getByType(JavaToolchainService.class);

        TaskProvider<GenerateConduitClasses> generate = project.getTasks().register(
                "generateConduitClasses",
                GenerateConduitClasses.class,
                task -> {
                    task.setGroup("conduit");
                    // Checked at execution time; an empty class list skips the task instead of
                    // running the generator with no classes.
                    task.onlyIf("conduit classes are configured", ignored -> !conduit.getClasses().get().isEmpty());
                    task.classpath(generator);
                    // An unset package becomes the empty string, which exec then rejects with a
                    // readable error.
                    task.getTargetPackage().set(conduit.getTargetPackage().orElse(""));
                    task.getClasses().set(conduit.getClasses());
                    task.getContextJars().from(conduit.getContextJars());
                    task.getOutputDirectory().set(conduit.getOutputDirectory());
                    // The generator JVM runs on the project's configured Java toolchain.
                    task.getJavaLauncher().set(toolchains.launcherFor(javaExtension.getToolchain()));
                }
        );

        // builtBy makes tasks that consume main Java sources, such as compileJava, depend on
        // generateConduitClasses.
        project.getExtensions().getByType(SourceSetContainer.class)
                .named(SourceSet.MAIN_SOURCE_SET_NAME, main -> main.getJava()
                        .srcDir(project.files(conduit.getOutputDirectory()).builtBy(generate)));
    }
}

package org.geysermc.conduit.gradle;

import javax.inject.Inject;

import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.Provider;

/**
 * The {@code conduit} extension.
 *
 * <pre>{@code
 * conduit {
 *     targetPackage = "com.example.project.mod.api.v1"
 *     classes = [
 *         "com.example.project.ExampleMod",
 *         "com.example.project.auth.AuthFactory",
 *         "com.example.project.rpc.module.MessageModule.MessageFactory",
 *         "com.example.project.rpc.module.IdentityModule"
 *     ]
 *     context(project(":api"))
 * }
 * }</pre>
 */
public abstract class ConduitExtension {
    /**
     * Only this configuration's name is used, as the target for dependencies added through
     * context(...).
     */
    private final Configuration context;

    /**
     * Receives the configuration passed as the extra argument to extensions.create.
     */
    @Inject
    public ConduitExtension(Configuration context) {
        this.context = context;
    }

    @Inject
    protected abstract DependencyHandler getDependencies();

    /**
     * The package the generated conduits are placed in.
     */
    public abstract Property<String> getTargetPackage();

    /**
     * The version of the {@code dev.opencollab:conduit} library emitted sources build against.
     *
     * <p>Defaults to the version of the conduit-gradle plugin itself, so the library and
     * the generator stay in lockstep.
     */
    public abstract Property<String> getVersion();

    /**
     * The directory the generated sources are written into.
     *
     * <p>Replaced in full on each run, so nothing outside this directory is ever touched.
     */
    public abstract DirectoryProperty getOutputDirectory();

    /**
     * The jars the generator reads classes from, including the resolved context dependencies.
     *
     * <p>Passed to the generator as an argument rather than placed on its classpath.
     */
    public abstract ConfigurableFileCollection getContextJars();

    /**
     * The classes to generate conduits for.
     */
    public abstract ListProperty<String> getClasses();

    /**
     * Loose jars to load classes from in addition to the Gradle artifacts, see {@link #getContextJars()}.
     */
    public void contextJars(Object... jars) {
        // Appends to any jars already added; accepts whatever a Gradle file collection accepts.
        getContextJars().from(jars);
    }

    /**
     * Adds dependencies to the context, the project and library jars generated conduits
     * are read from, which never end up on the project's compile or runtime classpaths.
     */
    public void context(Object... notations) {
        for (Object notation : notations) {
            // A Provider goes through addProvider so its value is read only when the configuration
            // is resolved.
            if (notation instanceof Provider<?> provider) {
                getDependencies().addProvider(context.getName(), provider);
            } else {
                getDependencies().add(context.getName(), notation);
            }
        }
    }

    /**
     * Adds classes to the set of classes to generate conduits for.
     */
    public void classes(String... names) {
        // Appends to earlier entries; duplicates are not removed.
        getClasses().addAll(names);
    }
}

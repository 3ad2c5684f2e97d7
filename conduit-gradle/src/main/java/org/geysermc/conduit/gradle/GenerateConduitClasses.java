/*
 * Checks that context jars and a target package are present, deletes the whole output directory,
 * then builds the generator's arguments and hands off to JavaExec. The argument order is fixed:
 * the package directory under the output root, the package name, the comma-joined absolute context
 * jar paths, then each class name.
 */
package org.geysermc.conduit.gradle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.FileSystemOperations;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Classpath;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.JavaExec;
import org.gradle.api.tasks.OutputDirectory;

/**
 * Runs the Conduit generator in a separate JVM, replacing the output directory on each run.
 */
public abstract class GenerateConduitClasses extends JavaExec {

    @Input
    public abstract Property<String> getTargetPackage();

    @Input
    public abstract ListProperty<String> getClasses();

    /**
     * Jar contents and order count toward up-to-date checks, not just file paths.
     */
    @Classpath
    public abstract ConfigurableFileCollection getContextJars();

    @OutputDirectory
    public abstract DirectoryProperty getOutputDirectory();

    @Inject
    protected abstract FileSystemOperations getFileSystemOperations();

    public GenerateConduitClasses() {
        getMainClass().set("org.geysermc.conduit.generate.ConduitGenerator");
        setDescription("Generates Conduit interfaces from the configured context jars.");
    }

    @Override
    public void exec() {
        if (getContextJars().isEmpty()) {
            throw new IllegalStateException(
                "conduit { context(...) / contextJars(...) } is empty," +
                    " there is nothing to generate against."
            );
        }

        // The plugin maps an unset targetPackage to an empty string, so this catches a missing
        // package.
        if (getTargetPackage().get().isEmpty()) {
            throw new IllegalStateException("conduit { targetPackage } is not set.");
        }

        File root = getOutputDirectory().get().getAsFile();
        // Clearing first keeps files for classes no longer configured from surviving a rerun.
        getFileSystemOperations().delete(spec -> spec.delete(root));

        List<String> args = new ArrayList<>();
        // E.g. package com.example.api under root build/generated/conduit gives the absolute path
        // of build/generated/conduit/com/example/api.
        args.add(new File(root, getTargetPackage().get().replace('.', '/')).getAbsolutePath());
        args.add(getTargetPackage().get());
        args.add(getContextJars().getFiles().stream().map(File::getAbsolutePath).collect(Collectors.joining(",")));
        args.addAll(getClasses().get());
        setArgs(args);

        super.exec();
    }
}

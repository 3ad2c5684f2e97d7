/*
 * Builds a new ConduitClassLoader and adds every given jar or class folder with the context flag
 * set, so their classes can be read while the scan skips them. A path that cannot become a URL
 * fails with UncheckedIOException, and no paths at all give an empty loader.
 */
package org.geysermc.conduit;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.nio.file.Path;

import org.geysermc.conduit.asm.ConduitClassLoader;
import org.jetbrains.annotations.NotNull;

/// The jars, or class folders, that conduits are read from.
public record ConduitContext(@NotNull ConduitClassLoader classLoader) {

    @NotNull
    public static ConduitContext load(@NotNull Path @NotNull ... jars) {
        ConduitClassLoader loader = new ConduitClassLoader();
        for (Path jar : jars) {
            try {
                loader.addJar(jar.toUri().toURL(), true);
            } catch (MalformedURLException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new ConduitContext(loader);
    }
}

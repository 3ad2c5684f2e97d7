package org.geysermc.conduit.asm;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/// A URL class loader whose parent is the loader of this class, and which can grow by added jars.
public class ConduitClassLoader extends URLClassLoader {

    /// The jars that were added as context jars.
    private final List<URL> contextJars = new ArrayList<>();

    public ConduitClassLoader(@NotNull URL @NotNull ... urls) {
        // The parent is the loader that loaded this class, so classes visible there are found
        // through it before the added URLs.
        super(urls, ConduitClassLoader.class.getClassLoader());
    }

    public void addJar(@NotNull URL url) {
        // A jar added this way is searched but never reported as a context jar.
        this.addJar(url, false);
    }

    public void addJar(@NotNull URL url, boolean contextJar) {
        super.addURL(url);
        if (contextJar) {
            contextJars.add(url);
        }
    }

    public boolean isContextJar(URL url) {
        // Only URLs added with contextJar set match, by URL equality; URLs given to the
        // constructor never do.
        return contextJars.contains(url);
    }
}

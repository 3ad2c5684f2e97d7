package org.geysermc.conduit.asm;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// The name, superclass and interfaces of a class, in internal form.
public record ClassInfo(@NotNull String name, @Nullable String superName, @NotNull List<String> interfaces) {

    @NotNull
    public String binaryName() {
        // Internal form separates packages with '/', so "java/lang/String" becomes
        // "java.lang.String"; a '$' in a nested name is kept as is.
        return name.replace('/', '.');
    }
}

package org.geysermc.conduit.asm;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/// Matches internal class names that are listed exactly, or that lie under a listed package prefix (a name ending in
/// a dot or slash).
public record Opaque(Set<String> classes, Set<String> packages) implements Predicate<String> {

    public static final Opaque NONE = new Opaque(Set.of(), Set.of());

    public static Opaque of(String... names) {
        Set<String> classes = new HashSet<>();
        Set<String> packages = new HashSet<>();
        for (String name : names) {
            // A trailing dot turns into a trailing slash, so "a.b." becomes the package prefix
            // "a/b/" and "a.b.C" an exact class "a/b/C".
            String internal = name.replace('.', '/');
            (internal.endsWith("/") ? packages : classes).add(internal);
        }
        return new Opaque(Set.copyOf(classes), Set.copyOf(packages));
    }

    @Override
    public boolean test(String owner) {
        if (classes.contains(owner)) return true;
        // A prefix also matches every subpackage, since only the start of the owner is compared.
        for (String prefix : packages)
            if (owner.startsWith(prefix)) return true;
        return false;
    }
}

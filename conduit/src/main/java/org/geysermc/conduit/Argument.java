/*
 * Groups two method annotations that read a conduit method from the value's arguments, one by
 * position and one by member name. The private constructor keeps the class from being created.
 */
package org.geysermc.conduit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// Reads a conduit method from an argument of the value.
public final class Argument {

    private Argument() {}

    /// The argument at this position.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Index {
        /**
         * Counts from zero: in the tests, Index(0) on a value built with ("Sword", 3) gives
         * "Sword".
         */
        int value();
    }

    /// The member of this name.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Named {
        String value();
    }
}

/*
 * Groups method annotations that read a conduit method from calls instead of arguments. Calls
 * takes the recorded calls of a name made on the value, Chain takes the calls of a name that wrap
 * the value as receivers, and Index picks a no-argument instance method by its place in the class
 * file. The private constructor keeps the class from being created.
 */
package org.geysermc.conduit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// Reads a conduit method from calls on the value, or from one of its class's methods.
public final class Method {

    private Method() {}

    /// The recorded calls of this name on the value.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Calls {
        String value();
    }

    /// The calls of this name in the value's own receiver chain.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Chain {
        /**
         * In the tests, tag("sharp") and then tag("metal") around the value read as ["sharp",
         * "metal"], innermost first.
         */
        String value();
    }

    /// The no-argument instance method at this position in the class file.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Index {
        int value();
    }
}

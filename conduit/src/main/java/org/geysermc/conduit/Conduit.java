/*
 * Declares the type annotation that ties a conduit interface to a class name, plus the method
 * annotations that say how a method reads the value. Implementation reports the class behind the
 * value, and Bind gives one route, repeatable through the Binds container. All of them are kept at
 * run time so they can be read from the interface by reflection.
 */
package org.geysermc.conduit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/// Marks an interface that views a symbolic value of the class named by `value`.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Conduit {

    /**
     * The target class name with dots, for example "p.Pair", where Value uses '/' instead.
     */
    String value();

    /// The method returns the name of the class that implements the value.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Implementation {}

    /// One route to a member's value. -1 and the empty string mean "not stated".
    ///
    /// `arg` and `span` pick the arguments, `from` rebases on an argument of the value, `key` names a map key's
    /// argument, `calls` and `chain` name the calls read, `descriptor` and `producer` filter them.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @Repeatable(Binds.class)
    @interface Bind {
        int arg() default -1;

        /**
         * The number of arguments taken from arg onward. In the tests, arg = 1, span = 2 over
         * three arguments fills a Pair from the second and third, and a span that runs past the
         * last argument gives null.
         */
        int span() default 1;

        /**
         * With from = 0, arg = 0, the bind reads argument 0 of the value's argument 0. On a holder
         * whose first argument was built with ("inner", 1), this gives "inner".
         */
        int from() default -1;

        int key() default -1;

        String calls() default "";

        String chain() default "";

        String descriptor() default "";

        String producer() default "";
    }

    /// Holds repeated binds.
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Binds {
        Bind[] value();
    }
}

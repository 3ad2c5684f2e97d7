/*
 * Holds what summarizing one method gave: its return value, its field stores and the calls left in
 * place. assigned() answers field lookups against the store list.
 */
package org.geysermc.conduit;

import java.util.List;
import java.util.Objects;

/// What a method does: the value it returns, the fields it assigns and the calls it leaves unresolved.
///
/// A static field's assignment has a null target; an unguarded invocation has a null condition.
public record Summary(Value returned, List<Assignment> assignments, List<Invocation> invocations) {

    public record Assignment(Value target, String className, String field, Value value) {}

    /// A call made when `condition` holds.
    public record Invocation(Value condition, Value call) {}

    /// The value assigned to `field` of `target`, or null when the method assigns none.
    public Value assigned(Value target, String field) {
        // Searches in list order and returns the first match, so a field assigned twice gives its
        // first listed value. The target is compared with Objects.equals, so passing null finds
        // static-field stores.
        for (Assignment assignment : assignments) {
            if (assignment.field().equals(field) && Objects.equals(assignment.target(), target)) {
                return assignment.value();
            }
        }
        return null;
    }
}

/*
 * Models the symbolic values that bytecode analysis produces, as a sealed set of records, so a
 * switch over Value can cover every case. Values nest: a call's receiver and arguments, an
 * operation's operands and a conditional's branches are values themselves. A call such as
 * tag("sharp") on a new Item is an InstanceCall whose receiver is a Constructed. Records compare
 * by their parts, so two trees built from equal parts are equal, which the tests rely on.
 */
package org.geysermc.conduit;

import java.util.List;

/// A value as bytecode analysis sees it: a literal, a call, a field read, or an expression over other values.
///
/// Class names are in internal form, with '/' between packages.
public sealed interface Value {

    /**
     * Any constant, null included, becomes a Literal. Equality goes through the boxed value, so
     * literal(3) and literal(3L) are different values.
     */
    static Value literal(Object value) {
        return new Literal(value);
    }

    /// A constant: a number, a string, a boolean, a type, or null.
    record Literal(Object value) implements Value {}

    /// A value the analysis cannot follow; `reason` says why.
    record Unknown(String reason) implements Value {}

    /// The receiver of the method analysed.
    record This() implements Value {}

    /// The method's parameter at `index`, counted in arguments, not slots.
    record Parameter(int index) implements Value {}

    /// The result of `new` before its constructor ran.
    record Uninitialized(String className) implements Value {}

    /**
     * The object that `new` produced once its constructor ran, with the constructor's arguments in
     * order.
     */
    record Constructed(String className, List<Value> args) implements Value {}

    record StaticCall(String className, String methodName, List<Value> args) implements Value {}

    /**
     * Because the receiver is itself a value, chained calls nest inward and the last call in the
     * chain is the outermost record.
     */
    record InstanceCall(String className, String methodName, Value receiver, List<Value> args) implements Value {}

    /// A static field.
    record Field(String className, String fieldName) implements Value {}

    record InstanceField(Value receiver, String className, String fieldName) implements Value {}

    /// A lambda or method reference: the interface method `name` and the call site's `descriptor`, the method that
    /// implements it, and the values it captured. The implementation is null when it is not a metafactory lambda.
    record Lambda(String name, String descriptor, String implOwner, String implMethod, String implDescriptor,
                  boolean implStatic, List<Value> captures) implements Value {}

    /// Any one of several values.
    record Multiple(List<Value> values) implements Value {}

    /**
     * Stands for `then` when the condition holds and `otherwise` when it fails. Nesting these
     * records expresses a multi-way choice.
     */
    record Conditional(Value condition, Value then, Value otherwise) implements Value {}

    /**
     * Operands are kept in source order: level > 5 over parameter 0 is GREATER with the operands
     * [parameter 0, 5].
     */
    record Operation(Operator operator, List<Value> operands) implements Value {}

    /// An array of known length; `elements` is the list given, so stores into it show.
    record Array(String componentType, List<Value> elements) implements Value {}

    record InstanceOf(Value value, String type) implements Value {}

    enum Operator {
        ADD,
        SUBTRACT,
        MULTIPLY,
        DIVIDE,
        REMAINDER,
        SHIFT_LEFT,
        SHIFT_RIGHT,
        UNSIGNED_SHIFT_RIGHT,
        AND,
        OR,
        XOR,
        NEGATE,
        TRUNCATE,
        COMPARE,
        // From EQUAL through LOGICAL_NOT every operation gives a boolean: keep them one block.
        EQUAL,
        NOT_EQUAL,
        LESS,
        GREATER_OR_EQUAL,
        GREATER,
        LESS_OR_EQUAL,
        LOGICAL_AND,
        LOGICAL_OR,
        LOGICAL_NOT,
        LENGTH,
        INDEX,
        CONCAT
    }
}

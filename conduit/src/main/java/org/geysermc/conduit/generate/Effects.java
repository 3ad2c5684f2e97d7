package org.geysermc.conduit.generate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.geysermc.conduit.shaded.org.objectweb.asm.Handle;
import org.geysermc.conduit.shaded.org.objectweb.asm.Opcodes;
import org.geysermc.conduit.shaded.org.objectweb.asm.Type;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.ClassNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.FieldInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.MethodInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.MethodNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.TypeInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.VarInsnNode;

/**
 * Effect summaries of methods, computed from bytecode rather than source so a lambda's body is captured too.
 *
 * <p>A method is reduced to the state that matters: which fields it assigns, from which of its parameters,
 * the field-collection entries it adds, and what it returns.
 */
final class Effects {

    /**
     * Looks a class up by its internal name while bound, so the constructor of a value built with
     * {@code new} can be read to see what its fields hold.
     */
    static final ScopedValue<Function<String, ClassNode>> CLASSES = ScopedValue.newInstance();

    /**
     * An expression on a value the caller owns.
     *
     * <ul>
     *   <li>{@code PARAMETER} is the method's {@code p}-th argument.</li>
     *   <li>{@code FIELD} is one of the method's own fields.</li>
     *   <li>{@code OTHER} is invented inside the method and therefore never a caller choice.</li>
     * </ul>
     *
     * When a lambda body is analysed, its parameters are bound to the expressions it was given rather
     * than to fresh {@code PARAMETER} expressions.
     */
    record Expr(Expr.Kind kind, int parameter, String field, String type, List<Expr> arguments) {
        enum Kind {
            PARAMETER, FIELD, THIS, CONSTRUCTED, CALL, LAMBDA, OTHER
        }

        static final Expr THIS = new Expr(Kind.THIS, -1, null, null, List.of());

        static final Expr OTHER = new Expr(Kind.OTHER, -1, null, null, List.of());

        static Expr call(String owner, String method, Expr receiver) {
            return new Expr(Kind.CALL, -1, method, owner, List.of(receiver));
        }

        /** The receiver a call was made on, or {@link #OTHER} when it has none. */
        Expr receiver() {
            // For CONSTRUCTED and LAMBDA expressions this is their first argument or capture.
            return this.arguments.isEmpty() ? OTHER : this.arguments.get(0);
        }

        static Expr parameter(int index) {
            return new Expr(Kind.PARAMETER, index, null, null, List.of());
        }

        static Expr field(String name) {
            return new Expr(Kind.FIELD, -1, name, null, List.of());
        }

        /** {@code captures} are the values closed over when the lambda was created. */
        static Expr lambda(Handle implementation, List<Expr> captures) {
            // field holds name plus descriptor and type holds the owner. apply matches a method on
            // exactly these.
            return new Expr(Kind.LAMBDA, -1, implementation.getName() + implementation.getDesc(), implementation.getOwner(), captures);
        }
    }

    /** What {@link #of} returns for each method. */
    record Summary(String name,
                   String descriptor,
                   boolean returnsThis,
                   String returnsField,
                   Map<String, Integer> assigns,
                   Set<String> flags,
                   Map<String, List<Expr>> appends,
                   List<Construction> constructions,
                   List<Construction> delegates,
                   Construction forwards,
                   int returnsParameter,
                   boolean isStatic) {
    }

    /** A call and the expressions handed to it. */
    record Construction(String type, List<Expr> arguments) {
    }

    private Effects() {
    }

    /** One summary for each non-synthetic method. Constructors are not methods here. */
    static List<Summary> of(ClassNode node) {
        List<Summary> summaries = new ArrayList<>();
        for (MethodNode method : node.methods) {
            // Lambda bodies are synthetic, so they are never summarised on their own. They are
            // reached only through apply when a computeIfAbsent hands one over.
            if ("<init>".equals(method.name) || (method.access & Opcodes.ACC_SYNTHETIC) != 0) {
                continue;
            }
            summaries.add(summarise(node, method));
        }
        return summaries;
    }

    /** The call a constructor makes to another constructor of its own class, or null when there is none. */
    static Construction selfDelegate(ClassNode node, MethodNode constructor) {
        // This returns the first construction whose type is this class, which includes a new of
        // the class itself inside the constructor.
        for (Construction construction : summarise(node, constructor).constructions()) {
            if (construction.type().equals(node.name)) {
                return construction;
            }
        }
        return null;
    }

    /**
     * Every value a constructor leaves in one of its own fields, by field name.
     *
     * <p>Taken from the same walk that summarises a method.
     */
    static Map<String, Expr> constructorFields(ClassNode node, MethodNode constructor) {
        Map<String, Expr> fields = new LinkedHashMap<>();
        // put overwrites, so the last store to each field wins, including stores that are not
        // parameters.
        interpret(node, constructor, fields::put, null, null, passThroughOf(node), null);
        return fields;
    }

    /**
     * Which parameter each static method returns, or -1, worked out before anything that calls them.
     */
    private static Map<String, Integer> passThroughOf(ClassNode node) {
        Map<String, Integer> passThrough = new LinkedHashMap<>();
        for (MethodNode method : node.methods) {
            if ((method.access & Opcodes.ACC_STATIC) != 0) {
                // Each static is summarised with an empty map, so a static that returns another
                // static's result is not resolved through this map. Only the passesThrough
                // heuristic applies to it.
                passThrough.put(method.name + method.desc, summarise(node, method, Map.of()).returnsParameter());
            }
        }
        return passThrough;
    }

    private static Summary summarise(ClassNode node, MethodNode method) {
        // The pass-through map is rebuilt for every method summarised, which re-walks every static
        // of the class each time.
        return summarise(node, method, passThroughOf(node));
    }

    private static Summary summarise(ClassNode node, MethodNode method, Map<String, Integer> passThrough) {
        Map<String, Integer> assigns = new LinkedHashMap<>();
        Set<String> flags = new LinkedHashSet<>();
        Map<String, List<Expr>> appends = new LinkedHashMap<>();
        List<Construction> constructions = new ArrayList<>();
        List<Construction> delegates = new ArrayList<>();
        // Single-element arrays let the Sink and the callbacks write results back.
        boolean[] returnsThis = {false};
        String[] returnsField = {null};
        int[] returnsParameter = {-1};
        // Static calls in the order they are made; the last one is what the method forwards to.
        List<Construction> statics = new ArrayList<>();
        interpret(node, method, (field, value) -> {
                    // Only a parameter stored directly counts as an assignment. A store of a
                    // derived value becomes a flag, and only when the method takes no arguments.
                    if (value.kind() == Expr.Kind.PARAMETER) {
                        assigns.put(field, value.parameter());
                    }
                    else if (Type.getArgumentTypes(method.desc).length == 0) {
                        flags.add(field);
                    }
                },
                (field, arguments) -> appends.computeIfAbsent(field, key -> arguments),
                new Sink(constructions, delegates, returnsThis, returnsField, statics, returnsParameter, new Expr[1]),
                passThrough,
                null);
        // A method forwards only when it returns neither this nor a field. It then forwards to the
        // last static call made, even if that call's result was not what it returned.
        Construction forwards = !returnsThis[0] && returnsField[0] == null && !statics.isEmpty() ? statics.getLast() : null;
        return new Summary(method.name,
                method.desc,
                returnsThis[0],
                returnsField[0],
                assigns,
                flags,
                appends,
                constructions,
                delegates,
                forwards,
                returnsParameter[0],
                (method.access & Opcodes.ACC_STATIC) != 0);
    }

    private record Sink(List<Construction> constructions,
                        List<Construction> delegates,
                        boolean[] returnsThis,
                        String[] returnsField,
                        List<Construction> statics,
                        int[] returnsParameter,
                        Expr[] returned) {
    }

    private interface Assignment {
        void accept(String field, Expr value);
    }

    private interface Append {
        void accept(String field, List<Expr> arguments);
    }

    /**
     * Walks a method forwards and threads a symbolic expression through local variables and the operand
     * stack, so a value keeps its identity across a store and a load rather than being forgotten at the
     * first temporary. Control flow is not modelled.
     *
     * <p>{@code bound} is present when a lambda body is analysed rather than a method: its parameters are
     * the lambda's captures first and then its invoked arguments.
     */
    private static void interpret(ClassNode node,
                                  MethodNode method,
                                  Assignment assignment,
                                  Append append,
                                  Sink sink,
                                  Map<String, Integer> passThrough,
                                  List<Expr> bound) {
        Deque<Expr> stack = new ArrayDeque<>();
        Type[] parameters = Type.getArgumentTypes(method.desc);
        Map<Integer, Expr> locals = new LinkedHashMap<>();
        boolean instance = (method.access & Opcodes.ACC_STATIC) == 0;
        if (instance) {
            locals.put(0, Expr.THIS);
        }
        // For a lambda body the bound expressions take the parameter slots they cover; an instance
        // body's first bound expression is its captured receiver, already in slot 0.
        int slot = instance ? 1 : 0;
        int first = instance && bound != null ? 1 : 0;
        for (int i = 0; i < parameters.length; i++) {
            // Slots advance by type size, so long and double take two. Example: an instance method
            // (JI) puts parameter 0 in slot 1 and parameter 1 in slot 3.
            locals.put(slot, bound != null && first + i < bound.size() ? bound.get(first + i) : Expr.parameter(i));
            slot += parameters[i].getSize();
        }
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            int op = insn.getOpcode();
            // Labels, line numbers and frames have negative opcodes and touch no state.
            if (op < 0) {
                continue;
            }
            switch (op) {
                // The stack holds one entry per value whatever its size.
                case Opcodes.ILOAD, Opcodes.LLOAD, Opcodes.FLOAD, Opcodes.DLOAD, Opcodes.ALOAD ->
                        stack.push(locals.getOrDefault(((VarInsnNode) insn).var, Expr.OTHER));
                case Opcodes.ISTORE, Opcodes.LSTORE, Opcodes.FSTORE, Opcodes.DSTORE, Opcodes.ASTORE ->
                        locals.put(((VarInsnNode) insn).var, pop(stack));
                case Opcodes.DUP -> {
                    if (!stack.isEmpty()) {
                        stack.push(stack.peek());
                    }
                }
                case Opcodes.POP -> pop(stack);
                // Control flow is ignored, so the last ARETURN in instruction order sets returned
                // and returnsParameter. returnsThis and returnsField stay set once any return sets
                // them.
                case Opcodes.ARETURN -> {
                    // Records what the method hands back
                    Expr returned = pop(stack);
                    if (sink == null) {
                        continue;
                    }
                    sink.returned()[0] = returned;
                    if (returned.kind() == Expr.Kind.THIS) {
                        sink.returnsThis()[0] = true;
                    }
                    if (returned.kind() == Expr.Kind.FIELD) {
                        sink.returnsField()[0] = returned.field();
                    }
                    if (returned.kind() == Expr.Kind.PARAMETER) {
                        sink.returnsParameter()[0] = returned.parameter();
                    }
                }
                case Opcodes.GETFIELD -> {
                    Expr receiver = pop(stack);
                    FieldInsnNode field = (FieldInsnNode) insn;
                    // Only fields declared on this class and read through this become FIELD
                    // expressions.
                    if (receiver.kind() == Expr.Kind.THIS && node.name.equals(field.owner)) {
                        stack.push(Expr.field(field.name));
                    }
                    else if (receiver.kind() == Expr.Kind.CONSTRUCTED) {
                        stack.push(constructedField(receiver, field.name));
                    }
                    else {
                        stack.push(Expr.OTHER);
                    }
                }
                case Opcodes.PUTFIELD -> {
                    Expr value = pop(stack);
                    // Both values are popped even when the store is ignored, to keep the stack
                    // aligned.
                    Expr receiver = pop(stack);
                    FieldInsnNode field = (FieldInsnNode) insn;
                    if (receiver.kind() == Expr.Kind.THIS && node.name.equals(field.owner)) {
                        assignment.accept(field.name, value);
                    }
                }
                case Opcodes.INVOKEVIRTUAL, Opcodes.INVOKESPECIAL, Opcodes.INVOKESTATIC, Opcodes.INVOKEINTERFACE -> {
                    MethodInsnNode call = (MethodInsnNode) insn;
                    // Arguments sit above the receiver, so they are popped first.
                    List<Expr> arguments = popAll(stack, Type.getArgumentTypes(call.desc).length);
                    Expr receiver = (op == Opcodes.INVOKESTATIC) ? Expr.OTHER : pop(stack);
                    // After NEW and DUP, the receiver popped is the DUP copy and the value below
                    // it is the NEW. That NEW value is swapped for one that carries the arguments.
                    // A super or this call inside a constructor is recorded as a construction of
                    // that type too.
                    if ("<init>".equals(call.name)) {
                        // The value its NEW left behind is replaced by one carrying the constructor's arguments.
                        if (!stack.isEmpty() && stack.peek().kind() == Expr.Kind.CONSTRUCTED) {
                            pop(stack);
                        }
                        Expr constructed = new Expr(Expr.Kind.CONSTRUCTED, -1, null, call.owner, arguments);
                        stack.push(constructed);
                        if (sink != null) {
                            sink.constructions().add(new Construction(call.owner, arguments));
                        }
                        continue;
                    }
                    // Statics are keyed by method name alone, not owner.
                    if (sink != null && op == Opcodes.INVOKESTATIC) {
                        sink.statics().add(new Construction(call.name, arguments));
                    }
                    // Any add or put on an own field counts, whatever its owner type. For put,
                    // both key and value are recorded.
                    if (append != null && receiver.kind() == Expr.Kind.FIELD && ("add".equals(call.name) || "put".equals(call.name))) {
                        append.accept(receiver.field(), arguments);
                    }
                    if (sink != null && receiver.kind() == Expr.Kind.THIS && node.name.equals(call.owner)) {
                        sink.delegates().add(new Construction(call.name, arguments));
                    }
                    // The key is the first argument. It is appended after the lambda's captures as
                    // the lambda's parameter.
                    if ("computeIfAbsent".equals(call.name) && arguments.size() == 2 && arguments.get(1).kind() == Expr.Kind.LAMBDA) {
                        // The value computeIfAbsent produces is whatever its lambda returns for the key.
                        stack.push(apply(node, arguments.get(1), arguments.getFirst(), sink, passThrough));
                    }
                    else {
                        // Void calls push nothing.
                        if (Type.getReturnType(call.desc).getSort() != Type.VOID) {
                            // A static of this class known to return one of its parameters hands back that argument
                            Integer handedBack = op == Opcodes.INVOKESTATIC && node.name.equals(call.owner) ? passThrough.get(call.name + call.desc) : null;
                            // The index is checked against the actual argument count before use.
                            if (handedBack != null && handedBack >= 0 && handedBack < arguments.size()) {
                                stack.push(arguments.get(handedBack));
                            }
                            else if (op == Opcodes.INVOKESTATIC && passesThrough(call.desc, arguments)) {
                                stack.push(arguments.getFirst());
                            }
                            // A call on this within its own class is taken to return this.
                            else if (receiver.kind() == Expr.Kind.THIS && node.name.equals(call.owner)) {
                                stack.push(Expr.THIS);
                            }
                            else if (receiver.kind() == Expr.Kind.PARAMETER) {
                                // Only the receiver is kept. The call's own arguments are dropped.
                                stack.push(Expr.call(call.owner, call.name, receiver));
                            }
                            else {
                                stack.push(Expr.OTHER);
                            }
                        }
                    }
                }
                case Opcodes.INVOKEDYNAMIC -> {
                    InvokeDynamicInsnNode indy = (InvokeDynamicInsnNode) insn;
                    List<Expr> captures = popAll(stack, Type.getArgumentTypes(indy.desc).length);
                    // Captures are consumed even when nothing is pushed.
                    if (Type.getReturnType(indy.desc).getSort() == Type.VOID) {
                        continue;
                    }
                    // For LambdaMetafactory the second bootstrap argument is the implementation
                    // method handle. Other dynamic calls, such as string concatenation, yield
                    // OTHER.
                    boolean lambda = "java/lang/invoke/LambdaMetafactory".equals(indy.bsm.getOwner()) && indy.bsmArgs.length > 1 && indy.bsmArgs[1]
                            instanceof Handle;
                    stack.push(lambda ? Expr.lambda((Handle) indy.bsmArgs[1], captures) : Expr.OTHER);
                }
                // The value carries no arguments until its <init> call replaces it.
                case Opcodes.NEW -> stack.push(new Expr(Expr.Kind.CONSTRUCTED, -1, null, ((TypeInsnNode) insn).desc, List.of()));
                default -> {
                    // Opcodes not listed here leave the stack as it is, but for binary arithmetic,
                    // which takes its two operands. pop returns OTHER on an empty stack, so a short
                    // stack never throws.
                    if (binary(op)) {
                        pop(stack);
                        pop(stack);
                    }
                    if (produces(op)) {
                        stack.push(Expr.OTHER);
                    }
                }
            }
        }
    }

    /**
     * Runs a lambda's implementation on its captures followed by {@code argument} and returns what it hands
     * back, or {@link Expr#OTHER} when that is not known.
     *
     * <p>The implementation has to be in this class.
     */
    private static Expr apply(ClassNode node, Expr lambda, Expr argument, Sink sink, Map<String, Integer> passThrough) {
        // Only implementations declared in this class can be run.
        if (!node.name.equals(lambda.type())) {
            return Expr.OTHER;
        }
        MethodNode implementation = null;
        for (MethodNode method : node.methods) {
            if (lambda.field().equals(method.name + method.desc)) {
                implementation = method;
            }
        }
        if (implementation == null) {
            return Expr.OTHER;
        }

        List<Expr> arguments = new ArrayList<>(lambda.arguments());
        arguments.add(argument);
        // Constructions made inside the lambda go into the caller's list. Everything else it
        // records is discarded.
        Sink inner = new Sink(sink == null ? new ArrayList<>() : sink.constructions(),
                new ArrayList<>(),
                new boolean[1],
                new String[1],
                new ArrayList<>(),
                new int[]{-1},
                new Expr[1]);
        // Field stores and appends inside the lambda are ignored.
        interpret(node, implementation, (field, value) -> {
        }, null, inner, passThrough, arguments);
        return inner.returned()[0] == null ? Expr.OTHER : inner.returned()[0];
    }

    /**
     * Translates {@code expr.field} for a value built with {@code new}. What that field became is
     * whatever the class's own constructor put in it from one of its parameters.
     */
    private static Expr constructedField(Expr constructed, String field) {
        // Without a bound lookup, or when the class is not found, the field is unknown.
        ClassNode type = CLASSES.isBound() ? CLASSES.get().apply(constructed.type()) : null;
        if (type == null) {
            return Expr.OTHER;
        }
        for (MethodNode constructor : type.methods) {
            // Constructors are matched by argument count only. The first matching one that stored
            // the field from a parameter decides.
            if ("<init>".equals(constructor.name) && Type.getArgumentTypes(constructor.desc).length == constructed.arguments().size()) {
                Expr assigned = constructorFields(type, constructor).get(field);
                if (assigned != null && assigned.kind() == Expr.Kind.PARAMETER) {
                    // The index is in range because the constructor's argument count equals the
                    // constructed arguments' count.
                    return constructed.arguments().get(assigned.parameter());
                }
            }
        }
        return Expr.OTHER;
    }

    /**
     * Whether a static call is taken to hand back its first argument: that argument is a parameter or a
     * field, and it is the only one or the return type matches its type.
     */
    private static boolean passesThrough(String descriptor, List<Expr> arguments) {
        if (arguments.isEmpty()) {
            return false;
        }
        Expr first = arguments.get(0);
        if (first.kind() != Expr.Kind.PARAMETER && first.kind() != Expr.Kind.FIELD) {
            return false;
        }
        Type[] parameters = Type.getArgumentTypes(descriptor);
        // Example: String f(String, int) passes through because its return type equals the first
        // parameter. int f(String, int) does not.
        return arguments.size() == 1 || (parameters.length > 0 && Type.getReturnType(descriptor).equals(parameters[0]));
    }

    /** Opcodes that leave one new value on the operand stack. */
    private static boolean produces(int op) {
        // The range covers constants, BIPUSH, SIPUSH and LDC.
        return (op >= Opcodes.ACONST_NULL && op <= Opcodes.LDC)
                || op == Opcodes.GETSTATIC
                || binary(op);
    }

    /** Binary arithmetic up to DREM, then shifts and bitwise operations: two operands in, one value out. */
    private static boolean binary(int op) {
        return op >= Opcodes.IADD && op <= Opcodes.DREM || op >= Opcodes.ISHL && op <= Opcodes.LXOR;
    }

    private static Expr pop(Deque<Expr> stack) {
        return stack.isEmpty() ? Expr.OTHER : stack.pop();
    }

    /** Pops {@code count} values, returned in declaration order (first argument first). */
    private static List<Expr> popAll(Deque<Expr> stack, int count) {
        List<Expr> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Popping yields the last argument first, and addFirst restores the order. Example:
            // with c on top, then b, then a, the result is [a, b, c].
            out.addFirst(pop(stack));
        }
        return out;
    }
}

/*
 * Turns one method's bytecode into a Summary by walking its instruction list once, front to back,
 * while carrying a symbolic State that holds locals, operand stack, path guards, field writes and
 * void calls left unresolved. summarize builds the entry frame and calls walk. walk handles jumps,
 * switches and returns itself and hands every other instruction to step. Forked states are parked
 * per target label until the walk reaches that label, where mergeAll joins them into conditional
 * values. invoke may recurse into walk with a callee frame that shares the caller's effects.
 * Static field reads and array lengths may start nested Summarizers that share the class and
 * static-field caches but keep their own step counters.
 */
package org.geysermc.conduit.asm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;

import org.geysermc.conduit.Summary;
import org.geysermc.conduit.Value;
import org.geysermc.conduit.shaded.org.objectweb.asm.ClassReader;
import org.geysermc.conduit.shaded.org.objectweb.asm.Opcodes;
import org.geysermc.conduit.shaded.org.objectweb.asm.Type;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.ClassNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.FieldInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.IincInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.IntInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.JumpInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.LabelNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.MethodInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.MethodNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.TableSwitchInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.TypeInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.VarInsnNode;

/**
 * Symbolically executes a method's bytecode into a {@link Summary}: its returned value, the field
 * assignments it makes and the calls it leaves unresolved.
 * <p>
 * Branches fork the symbolic state under path guards and are merged again at their join labels,
 * so values that differ between paths become conditional values. Resolvable callees are inlined
 * up to a fixed depth, and the whole walk is bounded by a step limit.
 */
public final class Summarizer {
    /**
     * Calls are inlined only while the caller's depth is below this. The summarized method walks
     * at depth 0 and each inlined callee at depth + 1, so at most eight nested callee frames are
     * walked.
     */
    private static final int INLINE_DEPTH = 8;
    /**
     * Per jump instruction, the number of times a backward jump is counted within one walk. Once
     * the count passes this limit, even a jump whose condition folds to true is no longer
     * followed.
     */
    private static final int BACK_JUMPS = 4096;
    /**
     * Budget of visited instructions and labels, counted through the shared steps field across
     * every nested inlined walk. Exceeding it throws Exhausted, and summarize then returns null.
     * The value is 1,048,576.
     */
    private static final int STEP_LIMIT = 1 << 20;
    /**
     * Largest literal length for which a new array is modelled element by element; larger,
     * negative or non-literal sizes give an unknown array value.
     */
    private static final int ARRAY_LIMIT = 4096;
    /**
     * mergeAll searches for the best pair to merge only while at most this many states wait at one
     * label.
     */
    private static final int MERGE_SEARCH = 64;

    /**
     * Filler for the second slot of long and double values, both on the stack and in locals.
     * select turns a slot that is this filler on only one side into null.
     */
    private static final Value TOP = new Value.Unknown("top");
    private static final Value TRUE = Value.literal(true);
    private static final Value FALSE = Value.literal(false);
    /**
     * The int literal 0. It is the implicit right operand of the IFEQ family of jumps and the
     * default element of int-like arrays.
     */
    private static final Value ZERO = Value.literal(0);

    /**
     * Indexed by (op - IADD) / 4, because the JVM orders add, subtract, multiply, divide and
     * remainder each as I, L, F, D. For example, LMUL is IADD + 9, which gives MULTIPLY at index 2
     * and Kind LONG at 9 % 4 = 1.
     */
    private static final Value.Operator[] ARITHMETIC = {
            Value.Operator.ADD,
            Value.Operator.SUBTRACT,
            Value.Operator.MULTIPLY,
            Value.Operator.DIVIDE,
            Value.Operator.REMAINDER
    };
    /**
     * Indexed by (op - ISHL) / 2, because each shift comes as an int/long pair. For example, LUSHR
     * is ISHL + 5, which gives UNSIGNED_SHIFT_RIGHT with Kind LONG.
     */
    private static final Value.Operator[] SHIFTS = {
            Value.Operator.SHIFT_LEFT,
            Value.Operator.SHIFT_RIGHT,
            Value.Operator.UNSIGNED_SHIFT_RIGHT
    };
    /**
     * Indexed by (op - IAND) / 2 over the int/long pairs of and, or and xor.
     */
    private static final Value.Operator[] BITWISE = {
            Value.Operator.AND,
            Value.Operator.OR,
            Value.Operator.XOR
    };
    /**
     * Follows the opcode order of both IFEQ..IFLE and IF_ICMPEQ..IF_ICMPLE, so condition indexes
     * it by the offset from either base.
     */
    private static final Value.Operator[] JUMPS = {
            Value.Operator.EQUAL,
            Value.Operator.NOT_EQUAL,
            Value.Operator.LESS,
            Value.Operator.GREATER_OR_EQUAL,
            Value.Operator.GREATER,
            Value.Operator.LESS_OR_EQUAL
    };

    private final ConduitClassLoader loader;
    /**
     * Internal class name to parsed node. A null entry records a class that could not be found or
     * read. The map is shared with every nested summarizer.
     */
    private final Map<String, ClassNode> classes;
    /**
     * Owner to the static field values its class initializer assigns. An empty map is inserted
     * before that initializer is summarized, so a read of the same owner during that summary falls
     * back to the call scanner instead of recursing.
     */
    private final Map<String, Map<String, Value>> staticFields;
    /**
     * Built with a match predicate that always returns false and a callback that ignores matches.
     * Here it serves only for its staticField lookup, configured with the same opaque test.
     */
    private final CallScanner statics;
    private final Opaque opaque;
    /**
     * Keys of the form owner.name+descriptor for the methods currently being inlined. invoke adds
     * a key before walking a callee and removes it in a finally block.
     */
    private final Set<String> active = new HashSet<>();
    /**
     * Lazily filled map from field name to the value the root class's constructors assign on this.
     * Nested constructor summarizers get an empty immutable map, so they never start another
     * constructor scan.
     */
    private Map<String, Value> constructed;
    /**
     * Internal name of the class passed to the latest summarize call. Virtual calls on this are
     * resolved against it first.
     */
    private String root;
    /**
     * Never reset, so the STEP_LIMIT budget covers all summarize calls made on the same instance.
     */
    private int steps;

    /**
     * Creates a summarizer with fresh class and static field caches.
     */
    public Summarizer(ConduitClassLoader loader, Opaque opaque) {
        this(loader, new HashMap<>(), new HashMap<>(), opaque);
    }

    /**
     * Shares the class and static field caches with other summarizers.
     */
    private Summarizer(
            ConduitClassLoader loader,
            Map<String, ClassNode> classes,
            Map<String, Map<String, Value>> staticFields,
            Opaque opaque
    ) {
        this.loader = loader;
        this.classes = classes;
        this.staticFields = staticFields;
        this.opaque = opaque;
        // The predicate and the callback never act, so only the scanner's static field lookup
        // matters here.
        statics = new CallScanner(loader, (owner, name, descriptor) -> false, match -> {});
        statics.opaque(opaque);
    }

    /**
     * Summarizes a method whose parameters are all symbolic.
     */
    public Summary summarize(String className, String methodName, String descriptor) {
        return summarize(className, methodName, descriptor, null);
    }

    /**
     * Summarizes one method; given arguments replace the matching symbolic parameters. Returns
     * null when the method cannot be found or the step limit is exceeded.
     */
    public Summary summarize(String className, String methodName, String descriptor, List<Value> arguments) {
        // Dotted class names become internal names; for example, a.b.C becomes a/b/C.
        root = className.replace('.', '/');
        // With arguments, the first lookup also requires that number of parameters, which picks an
        // overload when the descriptor is null. If that finds nothing, a second lookup drops the
        // arity check.
        Resolved target = resolve(root, methodName, descriptor, arguments == null ? -1 : arguments.size());
        if (target == null && arguments != null) {
            target = resolve(root, methodName, descriptor);
        }
        if (target == null) {
            return null;
        }
        MethodNode method = target.method();
        // At least one slot, so that the local and store methods always have an array to work on,
        // even when maxLocals is zero.
        Value[] locals = new Value[Math.max(method.maxLocals, 1)];
        int slot = 0;
        // Instance methods receive this in slot 0, and parameters start after it.
        if ((method.access & Opcodes.ACC_STATIC) == 0) {
            locals[slot++] = new Value.This();
        }
        Type[] types = Type.getArgumentTypes(method.desc);
        // Parameters are numbered by argument position, not by slot. For static (JI)V, slot 0
        // holds Parameter(0), slot 1 holds TOP and slot 2 holds Parameter(1). Missing arguments
        // stay symbolic, and extra ones are ignored.
        for (int i = 0; i < types.length; i++) {
            locals[slot] = arguments != null && i < arguments.size()
                    ? arguments.get(i) : new Value.Parameter(i);
            if (types[i].getSize() == 2) {
                locals[slot + 1] = TOP;
            }
            slot += types[i].getSize();
        }
        State exit;
        // Exhausted can be thrown from any depth of inlined walks; it discards the whole summary.
        try {
            exit = walk(target, new State(locals), 0);
        } catch (Exhausted e) {
            return null;
        }
        // A null exit means no path reached a return, for example because every path throws; the
        // result is an empty summary.
        if (exit == null) {
            return new Summary(null, List.of(), List.of());
        }
        // Each exit state's stack holds only the returned value, followed by TOP for wide values,
        // so the first element is the merged return value.
        Value returned = Type.getReturnType(method.desc).getSort() != Type.VOID && !exit.stack.isEmpty()
                ? exit.stack.getFirst() : null;
        List<Summary.Assignment> assignments = new ArrayList<>(exit.writes.size());
        // One assignment per written key, in the insertion order of the LinkedHashMap.
        exit.writes.forEach((key, write) -> assignments.add(new Summary.Assignment(
                key.target(),
                write.className(),
                key.field(),
                write.value()
        )));
        return new Summary(returned, List.copyOf(assignments), List.copyOf(exit.calls));
    }

    /**
     * Walks a resolved method and merges every reachable return into one exit state.
     */
    private State walk(Resolved target, State entry, int depth) {
        MethodNode method = target.method();
        // States that jumped forward to a label, waiting until the walk reaches that label and
        // merges them with the state that falls through.
        Map<LabelNode, List<State>> pending = new HashMap<>();
        // Guards of the state at the latest visit of each label. A backward jump is followed only
        // if the guards are unchanged since then.
        Map<LabelNode, List<Guard>> entered = new HashMap<>();
        // Per backward-jump instruction, how often the walk has reached it in this call.
        Map<AbstractInsnNode, Integer> backJumps = new HashMap<>();
        State exit = null;
        State current = entry;
        AbstractInsnNode insn = method.instructions.getFirst();
        // A single forward pass over the list. Only backward jumps whose condition folds to true
        // move the cursor back.
        while (insn != null) {
            if (++steps > STEP_LIMIT) {
                throw new Exhausted();
            }
            if (insn instanceof LabelNode label) {
                // Removing the entry means states parked at this label are merged only once, on
                // the first arrival.
                List<State> incoming = pending.remove(label);
                if (incoming != null) {
                    if (current != null) {
                        incoming.add(current);
                    }
                    // mergeAll receives at least one state here, because every pending list is
                    // created with an element already in it.
                    current = mergeAll(incoming);
                }
                if (current != null) {
                    entered.put(label, List.copyOf(current.guards));
                }
                insn = insn.getNext();
                continue;
            }
            int op = insn.getOpcode();
            // A null current marks unreachable code until a label brings parked states. Negative
            // opcodes are line-number and frame nodes, which carry no effect.
            if (current == null || op < 0) {
                insn = insn.getNext();
                continue;
            }
            if (insn instanceof JumpInsnNode jump) {
                // A JSR ends the path, just as RET and ATHROW do below.
                if (op == Opcodes.JSR) {
                    current = null;
                    insn = insn.getNext();
                    continue;
                }
                // The compared operands are popped before any fork, so both successors see the
                // stack without them.
                Value condition = condition(op, current::pop);
                Boolean taken = truth(condition);
                // A jump counts as backward when its target label comes earlier in the instruction
                // list. The count grows each time the jump is reached, whether or not it is taken.
                // In every case other than the one checked below, the walk continues past the jump
                // on the current state.
                if (method.instructions.indexOf(jump.label) < method.instructions.indexOf(jump)) {
                    int passes = backJumps.merge(jump, 1, Integer::sum);
                    if (taken == Boolean.TRUE && passes <= BACK_JUMPS
                            && current.guards.equals(entered.get(jump.label))) {
                        insn = jump.label;
                        continue;
                    }
                } else if (taken == Boolean.TRUE) {
                    pending.computeIfAbsent(jump.label, label -> new ArrayList<>()).add(current);
                    current = null;
                } else if (taken == null) {
                    // The jumping and the falling-through path share one fork, so a later merge
                    // can recombine them.
                    Fork fork = new Fork(false, condition, negate(condition));
                    // The parked copy gets its own lists, so the fall-through path cannot change
                    // it.
                    State jumped = current.copy();
                    jumped.guards.add(new Guard(fork, 0));
                    pending.computeIfAbsent(jump.label, label -> new ArrayList<>()).add(jumped);
                    current.guards.add(new Guard(fork, 1));
                }
                insn = insn.getNext();
                continue;
            }
            if (insn instanceof TableSwitchInsnNode table) {
                // A tableswitch covers every key from min to max; for example, min 2 and max 4
                // give keys 2, 3 and 4, in the order of table.labels.
                int[] keys = new int[table.max - table.min + 1];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = table.min + i;
                }
                switchOn(pending, current, keys, table.labels, table.dflt);
                // Every switch successor has been parked, and a switch has no fall-through, so the
                // path ends here.
                current = null;
                insn = insn.getNext();
                continue;
            }
            if (insn instanceof LookupSwitchInsnNode lookup) {
                int[] keys = lookup.keys.stream().mapToInt(Integer::intValue).toArray();
                switchOn(pending, current, keys, lookup.labels, lookup.dflt);
                current = null;
                insn = insn.getNext();
                continue;
            }
            // The opcode range IRETURN..RETURN covers all six return instructions.
            if (op >= Opcodes.IRETURN && op <= Opcodes.RETURN) {
                List<Value> returned = new ArrayList<>(2);
                if (op == Opcodes.LRETURN || op == Opcodes.DRETURN) {
                    // popWide returns the value below its TOP filler. The value is pushed again
                    // with a new filler so the exit stack keeps the two-slot layout.
                    returned.add(current.popWide());
                    returned.add(TOP);
                } else if (op != Opcodes.RETURN) {
                    returned.add(current.pop());
                }
                // Clearing the locals and the stack leaves only the return value, guards, writes
                // and calls to be merged across exits. A zero-length locals array means merge
                // compares no locals.
                current.stack = returned;
                current.locals = new Value[0];
                // Return states are merged one by one, in the order the walk meets them.
                exit = exit == null ? current : merge(exit, current);
                current = null;
                insn = insn.getNext();
                continue;
            }
            if (op == Opcodes.ATHROW || op == Opcodes.RET) {
                // Throws and subroutine returns end the current path.
                current = null;
                insn = insn.getNext();
                continue;
            }
            // step returns null when an inlined callee never returns, which makes the rest of this
            // path unreachable.
            current = step(insn, current, depth);
            insn = insn.getNext();
        }
        return exit;
    }

    /**
     * Routes a switch: a literal key goes to its single target, otherwise every arm and the default
     * receive a guarded copy of the state.
     */
    private static void switchOn(
            Map<LabelNode, List<State>> pending,
            State state,
            int[] keys,
            List<LabelNode> labels,
            LabelNode fallback
    ) {
        // The key is popped once, before the state is copied for each arm.
        Value key = state.pop();
        // A literal int key sends the state, without a guard, to the matching label or to the
        // default. For example, keys {1, 2} with key 2 choose labels[1], and key 5 chooses the
        // fallback.
        if (key instanceof Value.Literal(Integer known)) {
            LabelNode target = fallback;
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] == known) {
                    target = labels.get(i);
                }
            }
            pending.computeIfAbsent(target, label -> new ArrayList<>()).add(state);
            return;
        }
        // All arms, the default last, share one fork so merges can recombine them.
        Value[] conditions = new Value[keys.length + 1];
        List<Value> unmatched = new ArrayList<>(keys.length);
        for (int i = 0; i < keys.length; i++) {
            // For keys {1, 3} on a symbolic k, the arm conditions are k == 1, k == 3, and for the
            // default, k != 1 && k != 3.
            conditions[i] = compare(Value.Operator.EQUAL, key, Value.literal(keys[i]));
            unmatched.add(negate(conditions[i]));
        }
        conditions[keys.length] = all(unmatched);
        Fork fork = new Fork(true, conditions);
        for (int i = 0; i <= keys.length; i++) {
            State arm = state.copy();
            arm.guards.add(new Guard(fork, i));
            // Keys that share one label each park their own guarded copy there. mergeAll later
            // unions their arms because they share this fork.
            pending.computeIfAbsent(i < keys.length ? labels.get(i) : fallback, label -> new ArrayList<>())
                    .add(arm);
        }
    }

    /**
     * Executes one non-branching instruction against the symbolic state.
     */
    private State step(AbstractInsnNode insn, State s, int depth) {
        int op = insn.getOpcode();
        // Any instruction that CallScanner.constant recognizes is pushed as its value. Long and
        // double literals take two slots.
        Value constant = CallScanner.constant(insn);
        if (constant != null) {
            s.push(constant, constant instanceof Value.Literal(var value)
                    && (value instanceof Long || value instanceof Double));
            return s;
        }
        switch (op) {
            // The local method yields an Unknown marker for slots that were never set.
            case Opcodes.ILOAD, Opcodes.ALOAD, Opcodes.FLOAD -> s.push(s.local(((VarInsnNode) insn).var), false);
            case Opcodes.LLOAD, Opcodes.DLOAD -> s.push(s.local(((VarInsnNode) insn).var), true);
            case Opcodes.ISTORE, Opcodes.ASTORE, Opcodes.FSTORE -> s.store(((VarInsnNode) insn).var, s.pop(), false);
            case Opcodes.LSTORE, Opcodes.DSTORE -> s.store(((VarInsnNode) insn).var, s.popWide(), true);
            // The index is on top of the stack and the array below it. Long and double elements
            // also push their TOP filler.
            case Opcodes.IALOAD, Opcodes.LALOAD, Opcodes.FALOAD, Opcodes.DALOAD,
                    Opcodes.AALOAD, Opcodes.BALOAD, Opcodes.CALOAD, Opcodes.SALOAD -> {
                Value index = s.pop();
                s.push(element(s.pop(), index), op == Opcodes.LALOAD || op == Opcodes.DALOAD);
            }
            case Opcodes.IASTORE, Opcodes.LASTORE, Opcodes.FASTORE, Opcodes.DASTORE,
                    Opcodes.AASTORE, Opcodes.BASTORE, Opcodes.CASTORE, Opcodes.SASTORE -> {
                // The stored value is on top of the stack, then the index, then the array
                // reference.
                Value value = op == Opcodes.LASTORE || op == Opcodes.DASTORE ? s.popWide() : s.pop();
                Value index = s.pop();
                Value arrayValue = s.pop();
                // Only a literal, in-range index into a modelled array updates that array's
                // element list in place. Any other store leaves the model unchanged.
                if (arrayValue instanceof Value.Array(String unused, List<Value> elements)
                        && index instanceof Value.Literal(Object indexValue)
                        && indexValue instanceof Integer i
                        && i >= 0
                        && i < elements.size()) {
                    elements.set(i, value);
                }
            }
            case Opcodes.POP -> s.pop();
            // Two slots are removed, which covers one wide value (the value plus its TOP filler)
            // as well as two narrow values.
            case Opcodes.POP2 -> {
                s.pop();
                s.pop();
            }
            case Opcodes.DUP -> s.dup(1, 0);
            // DUP_X1 on [a, b] gives [b, a, b]; see State.dup for how the copy is placed.
            case Opcodes.DUP_X1 -> s.dup(1, 1);
            case Opcodes.DUP_X2 -> s.dup(1, 2);
            case Opcodes.DUP2 -> s.dup(2, 0);
            case Opcodes.DUP2_X1 -> s.dup(2, 1);
            case Opcodes.DUP2_X2 -> s.dup(2, 2);
            case Opcodes.SWAP -> {
                Value top = s.pop();
                Value below = s.pop();
                s.push(top, false);
                s.push(below, false);
            }
            case Opcodes.IADD, Opcodes.LADD, Opcodes.FADD, Opcodes.DADD, Opcodes.ISUB, Opcodes.LSUB,
                    Opcodes.FSUB, Opcodes.DSUB, Opcodes.IMUL, Opcodes.LMUL, Opcodes.FMUL, Opcodes.DMUL,
                    Opcodes.IDIV, Opcodes.LDIV, Opcodes.FDIV, Opcodes.DDIV, Opcodes.IREM, Opcodes.LREM,
                    Opcodes.FREM, Opcodes.DREM -> {
                // The kind is the offset within the I, L, F, D group; for example, FDIV is IADD +
                // 14, which gives DIVIDE and FLOAT.
                Kind kind = Kind.of((op - Opcodes.IADD) % 4);
                binary(s, ARITHMETIC[(op - Opcodes.IADD) / 4], kind, kind);
            }
            case Opcodes.INEG, Opcodes.LNEG, Opcodes.FNEG, Opcodes.DNEG -> {
                Kind kind = Kind.of(op - Opcodes.INEG);
                s.push(negative(kind.pop(s), kind), kind.wide);
            }
            case Opcodes.ISHL, Opcodes.LSHL, Opcodes.ISHR, Opcodes.LSHR, Opcodes.IUSHR, Opcodes.LUSHR -> {
                // The shift count is always popped as an int, even for long shifts.
                binary(s, SHIFTS[(op - Opcodes.ISHL) / 2], Kind.of((op - Opcodes.ISHL) % 2), Kind.INT);
            }
            case Opcodes.IAND, Opcodes.LAND, Opcodes.IOR, Opcodes.LOR, Opcodes.IXOR, Opcodes.LXOR -> {
                Kind kind = Kind.of((op - Opcodes.IAND) % 2);
                binary(s, BITWISE[(op - Opcodes.IAND) / 2], kind, kind);
            }
            case Opcodes.IINC -> {
                IincInsnNode iinc = (IincInsnNode) insn;
                // IINC adds a constant to an int local through the same folding path as IADD, so a
                // literal counter stays a literal.
                s.store(
                        iinc.var,
                        arithmetic(Value.Operator.ADD, Kind.INT, s.local(iinc.var), Value.literal(iinc.incr)),
                        false
                );
            }
            case Opcodes.GETSTATIC -> {
                FieldInsnNode field = (FieldInsnNode) insn;
                // A value this path wrote earlier with PUTSTATIC is read back before the class
                // initializer's value is consulted.
                Write written = s.writes.get(new Key(null, field.name));
                s.push(
                        written != null ? written.value() : staticField(field.owner, field.name),
                        wide(field.desc)
                );
            }
            case Opcodes.PUTSTATIC -> {
                FieldInsnNode field = (FieldInsnNode) insn;
                // A static write is keyed by a null target plus the field name.
                s.write(null, field.owner, field.name, s.pop(Type.getType(field.desc)));
            }
            case Opcodes.GETFIELD -> {
                FieldInsnNode field = (FieldInsnNode) insn;
                Value receiver = s.pop();
                // A write on an equal receiver earlier on this path is read back. Without one, the
                // read stays a symbolic field of that receiver.
                Write written = s.writes.get(new Key(receiver, field.name));
                s.push(
                        written != null ? written.value()
                                : new Value.InstanceField(receiver, field.owner, field.name),
                        wide(field.desc)
                );
            }
            case Opcodes.PUTFIELD -> {
                FieldInsnNode field = (FieldInsnNode) insn;
                // The value is popped before the receiver because it sits above the receiver on
                // the stack.
                Value value = s.pop(Type.getType(field.desc));
                s.write(s.pop(), field.owner, field.name, value);
            }
            case Opcodes.INVOKEVIRTUAL, Opcodes.INVOKESPECIAL, Opcodes.INVOKESTATIC,
                    Opcodes.INVOKEINTERFACE -> {
                return invoke((MethodInsnNode) insn, s, depth);
            }
            case Opcodes.INVOKEDYNAMIC -> {
                InvokeDynamicInsnNode dynamic = (InvokeDynamicInsnNode) insn;
                // Captured values are popped in declaration order, and the result is pushed as a
                // single slot.
                List<Value> captures = s.popArguments(dynamic.desc);
                Value made = "java/lang/invoke/StringConcatFactory".equals(dynamic.bsm.getOwner())
                        ? CallScanner.concatenation(dynamic, captures)
                        : CallScanner.lambda(dynamic, captures);
                s.push(made, false);
            }
            // A placeholder for an allocation whose constructor has not run; invoke replaces it
            // when the constructor call arrives.
            case Opcodes.NEW -> s.push(new Value.Uninitialized(((TypeInsnNode) insn).desc), false);
            case Opcodes.NEWARRAY -> s.push(array(s.pop(), primitiveDescriptor(((IntInsnNode) insn).operand)), false);
            case Opcodes.ANEWARRAY -> {
                String type = ((TypeInsnNode) insn).desc;
                // ANEWARRAY names either a class, as an internal name, or an array type. Both are
                // turned into a field descriptor, so array sees an L or [ prefix and uses a null
                // default.
                s.push(array(s.pop(), type.startsWith("[") ? type : "L" + type + ";"), false);
            }
            case Opcodes.ARRAYLENGTH -> s.push(length(s.pop()), false);
            // The value stays unchanged on the stack, with no type narrowing recorded.
            case Opcodes.CHECKCAST -> {}
            case Opcodes.INSTANCEOF -> s.push(new Value.InstanceOf(s.pop(), ((TypeInsnNode) insn).desc), false);
            case Opcodes.MONITORENTER, Opcodes.MONITOREXIT -> s.pop();
            case Opcodes.MULTIANEWARRAY -> {
                // Each dimension's count is popped, and the result is always an unknown array.
                for (int i = 0; i < ((MultiANewArrayInsnNode) insn).dims; i++) {
                    s.pop();
                }
                s.push(new Value.Unknown("array"), false);
            }
            default -> {
                // I2L through I2S are the conversion opcodes; LCMP through DCMPG are the
                // comparisons.
                if (op >= Opcodes.I2L && op <= Opcodes.I2S) {
                    convert(s, op);
                } else if (op >= Opcodes.LCMP && op <= Opcodes.DCMPG) {
                    // Opcodes up to FCMPG are float comparisons, LCMP excepted; DCMPL and DCMPG
                    // are double comparisons.
                    Kind kind = op == Opcodes.LCMP ? Kind.LONG : op <= Opcodes.FCMPG ? Kind.FLOAT : Kind.DOUBLE;
                    Value right = kind.pop(s);
                    Value left = kind.pop(s);
                    // A folded result is the int -1, 0 or 1. A symbolic COMPARE is later
                    // simplified by compare when a jump tests it against zero.
                    Value folded = fold(Value.Operator.COMPARE, kind, left, right);
                    s.push(
                            folded != null
                                    ? folded
                                    : new Value.Operation(Value.Operator.COMPARE, List.of(left, right)),
                            false
                    );
                }
            }
        }
        return s;
    }

    /**
     * Inlines resolvable, non-opaque callees up to the depth limit; other calls stay residual
     * call values.
     */
    private State invoke(MethodInsnNode call, State s, int depth) {
        int op = call.getOpcode();
        // Arguments are above the receiver on the stack, so they are popped first.
        List<Value> arguments = s.popArguments(call.desc);
        Value receiver = op == Opcodes.INVOKESTATIC ? null : s.pop();
        Type returns = Type.getReturnType(call.desc);
        // A constructor call on a fresh allocation only replaces the placeholder with a
        // Constructed value in this frame. The constructor body is not walked.
        if (call.name.equals("<init>") && receiver instanceof Value.Uninitialized uninitialized) {
            s.replace(uninitialized, new Value.Constructed(call.owner, arguments));
            return s;
        }
        Resolved target = null;
        // Opaque owners are never inlined, and neither is any call at the depth limit.
        if (depth < INLINE_DEPTH && !opaque.test(call.owner)) {
            if (receiver == null || (op == Opcodes.INVOKESPECIAL && receiver instanceof Value.This)) {
                // Static calls and special calls on `this` bind to the named owner.
                target = resolve(call.owner, call.name, call.desc);
            } else if (receiver instanceof Value.This) {
                // Virtual calls on `this` prefer the analyzed class's own override; calls on other
                // receivers are not inlined.
                target = resolve(root, call.name, call.desc);
                if (target == null) {
                    target = resolve(call.owner, call.name, call.desc);
                }
            }
        }
        if (target != null) {
            String key = target.owner().name + "." + call.name + call.desc;
            // A method already being inlined stays a residual call, which stops recursion.
            if (active.add(key)) {
                try {
                    // The callee frame shares this state's guards, writes and calls, and it gets
                    // its own stack and locals.
                    State exit = walk(target, s.enter(target.method(), receiver, arguments), depth + 1);
                    if (exit == null) {
                        // A callee with no returning path ends the caller's path as well.
                        return null;
                    }
                    // Merging inside the callee can replace these collections, so the caller
                    // adopts the exit state's versions.
                    s.guards = exit.guards;
                    s.writes = exit.writes;
                    s.calls = exit.calls;
                    if (returns.getSort() != Type.VOID) {
                        // The exit stack holds the return value, plus TOP when the value is wide.
                        s.stack.addAll(exit.stack);
                    }
                    return s;
                } finally {
                    active.remove(key);
                }
            }
        }
        Value result = receiver == null
                ? new Value.StaticCall(call.owner, call.name, arguments)
                : new Value.InstanceCall(call.owner, call.name, receiver, arguments);
        // Void calls are recorded with the current path condition, which is null when the path has
        // no guards. Non-void results are only pushed, and become part of whatever uses them.
        if (returns.getSort() == Type.VOID) {
            s.calls.add(new Summary.Invocation(s.condition(), result));
        } else {
            s.push(result, returns.getSize() == 2);
        }
        return s;
    }

    /**
     * Reads a static field, taking its value from the owner's class initializer when that can be
     * summarized and falling back to the call scanner otherwise.
     */
    private Value staticField(String owner, String name) {
        if (opaque.test(owner)) {
            return new Value.Field(owner, name);
        }
        Map<String, Value> fields = staticFields.get(owner);
        if (fields == null) {
            fields = new HashMap<>();
            // The placeholder is stored before the nested summary runs. That summary has its own
            // step budget; when it fails, it leaves this map empty.
            staticFields.put(owner, fields);
            Summary summary = new Summarizer(loader, classes, staticFields, opaque)
                    .summarize(owner, "<clinit>", "()V");
            // A null summary means there is no class initializer with a body, or its walk ran out
            // of steps.
            for (Summary.Assignment assignment : summary == null ? List.<Summary.Assignment>of() : summary.assignments()) {
                // Only static assignments, those with no target, to the owner's own fields are kept.
                if (assignment.target() == null && owner.equals(assignment.className())) {
                    fields.put(assignment.field(), assignment.value());
                }
            }
        }
        Value value = fields.get(name);
        // Fields the initializer did not assign, or assigned an unknown value, are looked up
        // through the call scanner.
        if (value == null || value instanceof Value.Unknown) {
            return statics.staticField(owner, name);
        }
        // For example, if A and B are both assigned an equal call result, reading A gives
        // Field(owner, "A") instead of the call.
        if ((value instanceof Value.StaticCall || value instanceof Value.InstanceCall)
                && fields.entrySet().stream().anyMatch(entry ->
                        !entry.getKey().equals(name) && value.equals(entry.getValue()))) {
            // A call result that several fields hold is read back as the field itself.
            return new Value.Field(owner, name);
        }
        return value;
    }

    /**
     * Yields a literal length for a modelled array. For a field of this, it uses the array the
     * root constructors assigned, if any. Otherwise the result is a symbolic LENGTH operation.
     */
    private Value length(Value array) {
        if (array instanceof Value.Array(String unused, List<Value> elements)) {
            return Value.literal(elements.size());
        }
        if (array instanceof Value.InstanceField(Value receiver, String owner, String field)
                && receiver instanceof Value.This) {
            Value assigned = constructed(field);
            if (assigned instanceof Value.Array(String unused, List<Value> elements)) {
                return Value.literal(elements.size());
            }
        }
        return new Value.Operation(Value.Operator.LENGTH, List.of(array));
    }

    /**
     * Looks up a field's value as assigned on `this` by the root class's constructors.
     */
    private Value constructed(String field) {
        // Filled once per instance from every constructor of the root class that has a body.
        if (constructed == null) {
            constructed = new HashMap<>();
            ClassNode node = classNode(root);
            for (MethodNode method : node == null ? List.<MethodNode>of() : node.methods) {
                if (!method.name.equals("<init>")) {
                    continue;
                }
                Summarizer nested = new Summarizer(loader, classes, staticFields, opaque);
                // The empty immutable map means array lengths inside constructors never trigger
                // another constructor scan.
                nested.constructed = Map.of();
                Summary summary = nested.summarize(root, method.name, method.desc);
                for (Summary.Assignment assignment : summary == null ? List.<Summary.Assignment>of() : summary.assignments()) {
                    if (assignment.target() instanceof Value.This) {
                        // When several constructors assign the same field, the first in method
                        // order wins.
                        constructed.putIfAbsent(assignment.field(), assignment.value());
                    }
                }
            }
        }
        return constructed.get(field);
    }

    /**
     * Folds a literal, in-range index into a modelled array. Any other read becomes a symbolic
     * INDEX operation.
     */
    private static Value element(Value array, Value index) {
        if (array instanceof Value.Array(String unused, List<Value> elements)
                && index instanceof Value.Literal(Object indexValue)
                && indexValue instanceof Integer i
                && i >= 0
                && i < elements.size()) {
            return elements.get(i);
        }
        return new Value.Operation(Value.Operator.INDEX, List.of(array, index));
    }

    private static Value array(Value size, String componentType) {
        if (!(size instanceof Value.Literal(Integer length))
                || length < 0
                || length > ARRAY_LIMIT) {
            return new Value.Unknown("array");
        }
        Value empty = switch (componentType.charAt(0)) {
            case 'J' -> Value.literal(0L);
            case 'F' -> Value.literal(0.0f);
            case 'D' -> Value.literal(0.0);
            case 'L', '[' -> Value.literal(null);
            default -> ZERO;
        };
        return new Value.Array(componentType, new ArrayList<>(Collections.nCopies(length, empty)));
    }

    /**
     * T_INT, and any other operand, maps to I.
     */
    private static String primitiveDescriptor(int type) {
        return switch (type) {
            case Opcodes.T_BOOLEAN -> "Z";
            case Opcodes.T_CHAR -> "C";
            case Opcodes.T_FLOAT -> "F";
            case Opcodes.T_DOUBLE -> "D";
            case Opcodes.T_BYTE -> "B";
            case Opcodes.T_SHORT -> "S";
            case Opcodes.T_LONG -> "J";
            default -> "I";
        };
    }

    /**
     * The right operand is on top of the stack and is popped with its own kind, which is int for
     * shifts. The result's width follows the left operand's kind.
     */
    private static void binary(State s, Value.Operator operator, Kind kind, Kind rightKind) {
        Value right = rightKind.pop(s);
        Value left = kind.pop(s);
        s.push(arithmetic(operator, kind, left, right), kind.wide);
    }

    private static Value arithmetic(Value.Operator operator, Kind kind, Value left, Value right) {
        Value folded = fold(operator, kind, left, right);
        return folded != null ? folded : new Value.Operation(operator, List.of(left, right));
    }

    /**
     * Folds numeric literals, and turns -(-x) back into x; any other value is wrapped in NEGATE.
     */
    private static Value negative(Value value, Kind kind) {
        if (value instanceof Value.Literal(Number n)) {
            return switch (kind) {
                case INT -> Value.literal(-n.intValue());
                case LONG -> Value.literal(-n.longValue());
                case FLOAT -> Value.literal(-n.floatValue());
                case DOUBLE -> Value.literal(-n.doubleValue());
            };
        }
        if (value instanceof Value.Operation(
                Value.Operator operator,
                List<Value> operands
        ) && operator == Value.Operator.NEGATE) {
            return operands.getFirst();
        }
        return new Value.Operation(Value.Operator.NEGATE, List.of(value));
    }

    /**
     * I2B, I2C and I2S read and produce int values, so they fall into the INT default of both
     * switches.
     */
    private static void convert(State s, int op) {
        Kind from = switch (op) {
            case Opcodes.L2I, Opcodes.L2F, Opcodes.L2D -> Kind.LONG;
            case Opcodes.F2I, Opcodes.F2L, Opcodes.F2D -> Kind.FLOAT;
            case Opcodes.D2I, Opcodes.D2L, Opcodes.D2F -> Kind.DOUBLE;
            default -> Kind.INT;
        };
        Kind to = switch (op) {
            case Opcodes.I2L, Opcodes.F2L, Opcodes.D2L -> Kind.LONG;
            case Opcodes.I2F, Opcodes.L2F, Opcodes.D2F -> Kind.FLOAT;
            case Opcodes.I2D, Opcodes.L2D, Opcodes.F2D -> Kind.DOUBLE;
            default -> Kind.INT;
        };
        Value value = from.pop(s);
        Value converted;
        // Literals are converted with Java cast semantics; for example, I2B of 200 gives -56, and
        // D2I of 3.9 gives 3.
        if (value instanceof Value.Literal(Number n)) {
            converted = switch (op) {
                case Opcodes.I2B -> Value.literal((int) (byte) n.intValue());
                case Opcodes.I2C -> Value.literal((int) (char) n.intValue());
                case Opcodes.I2S -> Value.literal((int) (short) n.intValue());
                default -> switch (to) {
                    case INT -> Value.literal(n.intValue());
                    case LONG -> Value.literal(n.longValue());
                    case FLOAT -> Value.literal(n.floatValue());
                    case DOUBLE -> Value.literal(n.doubleValue());
                };
            };
        } else if ((from == Kind.FLOAT || from == Kind.DOUBLE) && (to == Kind.INT || to == Kind.LONG)) {
            // Floating-point to integer conversions keep the JVM's truncation explicit.
            converted = new Value.Operation(Value.Operator.TRUNCATE, List.of(value));
        } else {
            // Non-literal widenings and narrowings between int and long, as well as I2B, I2C and
            // I2S, keep the value unchanged.
            converted = value;
        }
        s.push(converted, to.wide);
    }

    /**
     * Returns null unless both operands are numeric literals. It also returns null when the int or
     * long divisor is zero, and for operators the kind lacks, such as bitwise operations on float.
     * Int and long results wrap as in Java; for example, Integer.MAX_VALUE + 1 gives
     * Integer.MIN_VALUE. Float and double division by zero folds to infinity or NaN.
     */
    private static Value fold(Value.Operator operator, Kind kind, Value left, Value right) {
        if (!(left instanceof Value.Literal(Number x)) || !(right instanceof Value.Literal(Number y))) {
            return null;
        }
        Object result = switch (kind) {
            case INT -> {
                int a = x.intValue();
                int b = y.intValue();
                yield switch (operator) {
                    case ADD -> a + b;
                    case SUBTRACT -> a - b;
                    case MULTIPLY -> a * b;
                    case DIVIDE -> b == 0 ? null : a / b;
                    case REMAINDER -> b == 0 ? null : a % b;
                    case AND -> a & b;
                    case OR -> a | b;
                    case XOR -> a ^ b;
                    case SHIFT_LEFT -> a << b;
                    case SHIFT_RIGHT -> a >> b;
                    case UNSIGNED_SHIFT_RIGHT -> a >>> b;
                    case COMPARE -> Integer.compare(a, b);
                    default -> null;
                };
            }
            case LONG -> {
                long a = x.longValue();
                long b = y.longValue();
                yield switch (operator) {
                    case ADD -> a + b;
                    case SUBTRACT -> a - b;
                    case MULTIPLY -> a * b;
                    case DIVIDE -> b == 0 ? null : a / b;
                    case REMAINDER -> b == 0 ? null : a % b;
                    case AND -> a & b;
                    case OR -> a | b;
                    case XOR -> a ^ b;
                    // Long shifts take an int count, matching the int Kind popped by binary.
                    case SHIFT_LEFT -> a << y.intValue();
                    case SHIFT_RIGHT -> a >> y.intValue();
                    case UNSIGNED_SHIFT_RIGHT -> a >>> y.intValue();
                    case COMPARE -> Long.compare(a, b);
                    default -> null;
                };
            }
            case FLOAT -> {
                float a = x.floatValue();
                float b = y.floatValue();
                yield switch (operator) {
                    case ADD -> a + b;
                    case SUBTRACT -> a - b;
                    case MULTIPLY -> a * b;
                    case DIVIDE -> a / b;
                    case REMAINDER -> a % b;
                    case COMPARE -> Float.compare(a, b);
                    default -> null;
                };
            }
            case DOUBLE -> {
                double a = x.doubleValue();
                double b = y.doubleValue();
                yield switch (operator) {
                    case ADD -> a + b;
                    case SUBTRACT -> a - b;
                    case MULTIPLY -> a * b;
                    case DIVIDE -> a / b;
                    case REMAINDER -> a % b;
                    case COMPARE -> Double.compare(a, b);
                    default -> null;
                };
            }
        };
        return result == null ? null : Value.literal(result);
    }

    /**
     * Converts one JVM jump instruction to a comparison expression.
     * <p>
     * The supplier pops in bytecode order: for binary comparisons the right operand is demanded
     * first, while zero and null comparisons consume one value. A `goto` is always true.
     */
    static Value condition(int op, Supplier<Value> pop) {
        // IF_ICMPLT on stack [a, b] gives a < b, and IFNULL on [x] gives x == null.
        if (op == Opcodes.GOTO) {
            return TRUE;
        }
        if (op == Opcodes.IFNULL || op == Opcodes.IFNONNULL) {
            return compare(
                    op == Opcodes.IFNULL ? Value.Operator.EQUAL : Value.Operator.NOT_EQUAL,
                    pop.get(),
                    Value.literal(null)
            );
        }
        if (op == Opcodes.IF_ACMPEQ || op == Opcodes.IF_ACMPNE) {
            Value right = pop.get();
            return compare(
                    op == Opcodes.IF_ACMPEQ ? Value.Operator.EQUAL : Value.Operator.NOT_EQUAL,
                    pop.get(),
                    right
            );
        }
        // Only IF_ICMPEQ..IF_ICMPLE remain at or above this opcode, because GOTO, the ACMP pair
        // and the null checks have returned already.
        if (op >= Opcodes.IF_ICMPEQ) {
            Value right = pop.get();
            return compare(JUMPS[op - Opcodes.IF_ICMPEQ], pop.get(), right);
        }
        // IFEQ..IFLE compare the popped value against the int zero.
        return compare(JUMPS[op - Opcodes.IFEQ], pop.get(), ZERO);
    }

    /**
     * Simplifies comparisons against zero, folds literal operands and decides null checks on
     * values known to be non-null. Any other comparison stays a symbolic operation.
     */
    private static Value compare(Value.Operator operator, Value left, Value right) {
        if (ZERO.equals(right)) {
            if (left instanceof Value.Operation(
                    Value.Operator inner,
                    List<Value> operands
            ) && inner == Value.Operator.COMPARE) {
                // A COMPARE result tested against zero becomes a direct comparison; for example,
                // LCMP on a and b followed by IFLT gives a < b.
                return compare(operator, operands.get(0), operands.get(1));
            }
            if ((operator == Value.Operator.EQUAL || operator == Value.Operator.NOT_EQUAL) && isBoolean(left)) {
                // Booleans travel as ints, so x != 0 is x itself and x == 0 is its negation.
                return operator == Value.Operator.NOT_EQUAL ? left : negate(left);
            }
            // Comparing `c ? x : y` with zero, where exactly one of the literals x and y is zero,
            // reduces to `c` or its negation.
            if ((operator == Value.Operator.EQUAL || operator == Value.Operator.NOT_EQUAL)
                    && left instanceof Value.Conditional(Value condition, Value then, Value otherwise)
                    && then instanceof Value.Literal(Integer a)
                    && otherwise instanceof Value.Literal(Integer b)
                    && (a == 0) != (b == 0)) {
                // For example, (c ? 1 : 0) != 0 gives c, and (c ? 0 : 1) != 0 gives !c.
                return (operator == Value.Operator.NOT_EQUAL) == (a != 0) ? condition
                        : negate(condition);
            }
        }
        if (left instanceof Value.Literal(Number x) && right instanceof Value.Literal(Number y)) {
            // Both literals are compared as doubles. For example, 3 LESS 5 gives true; the default
            // branch covers GREATER_OR_EQUAL.
            int order = Double.compare(x.doubleValue(), y.doubleValue());
            Boolean result = switch (operator) {
                case EQUAL -> order == 0;
                case NOT_EQUAL -> order != 0;
                case LESS -> order < 0;
                case LESS_OR_EQUAL -> order <= 0;
                case GREATER -> order > 0;
                default -> order >= 0;
            };
            return Value.literal(result);
        }
        if (right instanceof Value.Literal(Object nothing) && nothing == null) {
            if (left instanceof Value.Literal(Object other)) {
                // Two literals, where the left one may be a string or a number, decide a null
                // check directly.
                return Value.literal((other == null) == (operator == Value.Operator.EQUAL));
            }
            // These values always refer to an object, so a null check on them is decided.
            if (left instanceof Value.This
                    || left instanceof Value.Constructed
                    || left instanceof Value.Array
                    || left instanceof Value.Lambda) {
                return Value.literal(operator == Value.Operator.NOT_EQUAL);
            }
        }
        return new Value.Operation(operator, List.of(left, right));
    }

    /**
     * Whether a value is already a boolean: an instanceof test, a boolean literal, or a comparison
     * or logical operation.
     */
    private static boolean isBoolean(Value value) {
        // This depends on the declaration order of Value.Operator: every operator declared from
        // EQUAL through LOGICAL_NOT counts as boolean.
        return value instanceof Value.InstanceOf
                || value instanceof Value.Literal(Object constant) && constant instanceof Boolean
                || value instanceof Value.Operation(
                        Value.Operator operator,
                        List<Value> operands
                ) && operator.compareTo(Value.Operator.EQUAL) >= 0
                        && operator.compareTo(Value.Operator.LOGICAL_NOT) <= 0;
    }

    /**
     * Flips boolean literals, swaps each comparison for its complement (LESS becomes
     * GREATER_OR_EQUAL) and strips a LOGICAL_NOT. Any other value is wrapped in LOGICAL_NOT.
     */
    private static Value negate(Value condition) {
        if (condition instanceof Value.Literal(Object constant) && constant instanceof Boolean b) {
            return Value.literal(!b);
        }
        if (condition instanceof Value.Operation(
                Value.Operator operator,
                List<Value> operands
        )) {
            Value.Operator negated = switch (operator) {
                case EQUAL -> Value.Operator.NOT_EQUAL;
                case NOT_EQUAL -> Value.Operator.EQUAL;
                case LESS -> Value.Operator.GREATER_OR_EQUAL;
                case LESS_OR_EQUAL -> Value.Operator.GREATER;
                case GREATER -> Value.Operator.LESS_OR_EQUAL;
                case GREATER_OR_EQUAL -> Value.Operator.LESS;
                default -> null;
            };
            if (negated != null) {
                return new Value.Operation(negated, operands);
            }
            if (operator == Value.Operator.LOGICAL_NOT) {
                return operands.getFirst();
            }
        }
        return new Value.Operation(Value.Operator.LOGICAL_NOT, List.of(condition));
    }

    /**
     * Flattens nested ANDs, drops TRUE and returns FALSE on the first FALSE. No conditions gives
     * TRUE and a single one is returned as it is. Duplicates are kept.
     */
    private static Value all(List<Value> conditions) {
        List<Value> kept = new ArrayList<>(conditions.size());
        for (Value condition : conditions) {
            if (FALSE.equals(condition)) {
                return FALSE;
            }
            if (condition instanceof Value.Operation(
                    Value.Operator operator,
                    List<Value> operands
            ) && operator == Value.Operator.LOGICAL_AND) {
                kept.addAll(operands);
            } else if (!TRUE.equals(condition)) {
                kept.add(condition);
            }
        }
        return switch (kept.size()) {
            case 0 -> TRUE;
            case 1 -> kept.getFirst();
            default -> new Value.Operation(Value.Operator.LOGICAL_AND, List.copyOf(kept));
        };
    }

    /**
     * Dual of all: it flattens nested ORs, drops FALSE and returns TRUE on the first TRUE. No
     * conditions gives FALSE.
     */
    private static Value any(List<Value> conditions) {
        List<Value> kept = new ArrayList<>(conditions.size());
        for (Value condition : conditions) {
            if (TRUE.equals(condition)) {
                return TRUE;
            }
            if (FALSE.equals(condition)) {
                continue;
            }
            // Within an OR, a conjunct that negates an earlier disjunct is redundant:
            // `a || (!a && b)` becomes `a || b`.
            if (condition instanceof Value.Operation(Value.Operator operator, List<Value> operands)
                    && operator == Value.Operator.LOGICAL_AND) {
                List<Value> rest = new ArrayList<>(operands);
                for (Value earlier : kept) {
                    // List.remove drops only the first equal operand, once for each earlier
                    // disjunct, so it depends on Value equality.
                    rest.remove(negate(earlier));
                }
                condition = all(rest);
            }
            if (condition instanceof Value.Operation(
                    Value.Operator operator,
                    List<Value> operands
            ) && operator == Value.Operator.LOGICAL_OR) {
                kept.addAll(operands);
            } else {
                kept.add(condition);
            }
        }
        return switch (kept.size()) {
            case 0 -> FALSE;
            case 1 -> kept.getFirst();
            default -> new Value.Operation(Value.Operator.LOGICAL_OR, List.copyOf(kept));
        };
    }

    /**
     * Returns TRUE or FALSE for a boolean literal, and null when the condition is still symbolic.
     */
    private static Boolean truth(Value condition) {
        return condition instanceof Value.Literal(Object constant) && constant instanceof Boolean b ? b : null;
    }

    /**
     * Only long and double field descriptors take two slots.
     */
    private static boolean wide(String descriptor) {
        return descriptor.equals("J") || descriptor.equals("D");
    }

    /**
     * Merges all states arriving at one label, pairing those with the longest shared guard prefix
     * first.
     */
    private static State mergeAll(List<State> states) {
        // Works on the given list in place. For example, with guards A [G1, H0], B [G1, H1] and C
        // [G0], A and B share one guard, so they merge first and recombine the H fork, and the
        // result is then merged with C. Ties go to the first pair found.
        while (states.size() > 1) {
            int first = 0;
            int second = 1;
            int longest = -1;
            // Beyond MERGE_SEARCH states the quadratic pairing search is skipped and the first
            // two states are merged.
            boolean search = states.size() <= MERGE_SEARCH;
            for (int i = 0; search && i < states.size(); i++) {
                for (int j = i + 1; j < states.size(); j++) {
                    int shared = sharedGuards(states.get(i), states.get(j));
                    if (shared > longest) {
                        longest = shared;
                        first = i;
                        second = j;
                    }
                }
            }
            State merged = merge(states.get(first), states.get(second));
            states.remove(second);
            // The merged state takes the first index, so a later search sees it in place of both
            // inputs.
            states.set(first, merged);
        }
        return states.getFirst();
    }

    /**
     * Returns the length of the common guard prefix of two states.
     */
    private static int sharedGuards(State a, State b) {
        // Fork guards are equal only for the same fork and the same arms, and a guard holding a
        // plain condition equals only itself.
        int shared = 0;
        while (shared < a.guards.size()
                && shared < b.guards.size()
                && a.guards.get(shared).equals(b.guards.get(shared))) {
            shared++;
        }
        return shared;
    }

    /**
     * Joins two guarded states. Locals, stack slots and field writes that differ become
     * conditional values chosen by the guards the two states do not share.
     */
    private static State merge(State a, State b) {
        // The shared prefix is kept as the merged guards; only the diverging suffixes decide
        // between the two sides.
        int prefix = sharedGuards(a, b);
        List<Guard> onlyA = a.guards.subList(prefix, a.guards.size());
        List<Guard> onlyB = b.guards.subList(prefix, b.guards.size());
        List<Guard> guards = new ArrayList<>(a.guards.subList(0, prefix));
        Value choose;
        // `choose` selects the first operand of `pick`; `flip` makes it select `b`'s side.
        boolean flip = false;
        if (onlyA.isEmpty()) {
            // When a has no extra guards, choose states b's extra guards and flip makes it pick b.
            // When neither has extra guards, TRUE picks a.
            choose = onlyB.isEmpty() ? TRUE : Guard.all(onlyB);
            flip = !onlyB.isEmpty();
        } else if (onlyB.isEmpty()) {
            choose = Guard.all(onlyA);
        } else if (onlyA.size() == 1 && onlyB.size() == 1
                && onlyA.getFirst().fork == onlyB.getFirst().fork
                && onlyA.getFirst().fork != null) {
            // Two arms of the same fork join: the merged state keeps the union of their arms,
            // and drops the guard once every arm is covered.
            Guard first = onlyA.getFirst();
            Guard second = onlyB.getFirst();
            BitSet arms = (BitSet) first.arms.clone();
            arms.or(second.arms);
            // For example, an if joins arms {0} and {1} of a two-condition fork. The union covers
            // both, so no guard is added.
            if (arms.cardinality() < first.fork.conditions.length) {
                guards.add(new Guard(first.fork, arms));
            }
            // Choose by whichever side's condition is cheaper to state.
            flip = first.fork.cost(second.arms) < first.fork.cost(first.arms);
            choose = flip ? second.condition() : first.condition();
        } else {
            choose = Guard.all(onlyA);
            // Unrelated suffixes leave a plain guard saying that either side's guards held.
            guards.add(new Guard(any(List.of(choose, Guard.all(onlyB)))));
        }
        Value condition = choose;
        BinaryOperator<Value> pick = flip ? (x, y) -> select(condition, y, x) : (x, y) -> select(condition, x, y);
        // Only locals present on both sides are merged, and extra slots are dropped. On the stack,
        // entries of a beyond b's height are kept as they are.
        int slots = Math.min(a.locals.length, b.locals.length);
        State merged = new State(new Value[slots]);
        merged.guards = guards;
        for (int i = 0; i < slots; i++) {
            merged.locals[i] = pick.apply(a.locals[i], b.locals[i]);
        }
        merged.stack = new ArrayList<>(a.stack.size());
        for (int i = 0; i < a.stack.size(); i++) {
            merged.stack.add(i < b.stack.size() ? pick.apply(a.stack.get(i), b.stack.get(i)) : a.stack.get(i));
        }
        merged.writes = new LinkedHashMap<>(a.writes);
        for (Map.Entry<Key, Write> entry : b.writes.entrySet()) {
            // Collects the union of keys: a's keys first, then keys written only by b.
            merged.writes.putIfAbsent(entry.getKey(), null);
        }
        for (Map.Entry<Key, Write> entry : merged.writes.entrySet()) {
            Write left = a.writes.get(entry.getKey());
            Write right = b.writes.get(entry.getKey());
            Write any = left != null ? left : right;
            // A field written on one side only is merged with its unwritten symbolic value. For
            // example, this.x = 1 on side a gives choose ? 1 : this.x.
            Value initial = entry.getKey().initial(any.className());
            entry.setValue(new Write(
                    any.className(),
                    pick.apply(left != null ? left.value() : initial, right != null ? right.value() : initial)
            ));
        }
        merged.calls = new ArrayList<>(a.calls);
        // Calls from before the fork are the same Invocation instances on both sides, so an
        // identity set keeps each once. b's other calls are appended after a's.
        Set<Summary.Invocation> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.addAll(a.calls);
        for (Summary.Invocation call : b.calls) {
            if (seen.add(call)) {
                merged.calls.add(call);
            }
        }
        return merged;
    }

    private static boolean same(Value a, Value b) {
        // Only literals and field reads count as the same by equality; other values must be
        // the identical instance.
        return a == b || (a instanceof Value.Literal
                || a instanceof Value.InstanceField
                || a instanceof Value.Field) && a.equals(b);
    }

    /**
     * Merges one slot: `choose` selects `a`, otherwise `b`. A slot that is missing or undefined
     * on either side becomes null.
     */
    private static Value select(Value choose, Value a, Value b) {
        if (same(a, b)) {
            return a;
        }
        if (a == null || b == null || a == TOP || b == TOP) {
            return null;
        }
        if (TRUE.equals(choose)) {
            return a;
        }
        if (FALSE.equals(choose)) {
            return b;
        }
        // For example, a = 1 and b = (d ? 1 : 2) give (c || d) ? 1 : 2 instead of a nested
        // conditional.
        if (b instanceof Value.Conditional(
                Value inner,
                Value then,
                Value otherwise
        ) && same(a, then)) {
            return new Value.Conditional(any(List.of(choose, inner)), a, otherwise);
        }
        // For example, a = (d ? 1 : 2) and b = 2 give (c && d) ? 1 : 2.
        if (a instanceof Value.Conditional(
                Value inner,
                Value then,
                Value otherwise
        ) && same(otherwise, b)) {
            return new Value.Conditional(all(List.of(choose, inner)), then, b);
        }
        return new Value.Conditional(choose, a, b);
    }

    private Resolved resolve(String owner, String name, String descriptor) {
        return resolve(owner, name, descriptor, -1);
    }

    /**
     * Finds the first method with a body that matches the name, the descriptor (or, without one,
     * any non-bridge method) and, when `arity >= 0`, the argument count, searching the owner, its
     * superclasses and interfaces breadth-first.
     */
    private Resolved resolve(String owner, String name, String descriptor, int arity) {
        // Breadth-first order visits the owner, then its superclass and interfaces, then their
        // supertypes.
        Deque<String> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        queue.add(owner);
        while (!queue.isEmpty()) {
            String current = queue.poll();
            // A type reached twice, such as an interface inherited along two paths, is searched
            // only once.
            if (!visited.add(current)) {
                continue;
            }
            ClassNode node = classNode(current);
            if (node == null) {
                continue;
            }
            for (MethodNode method : node.methods) {
                if (method.name.equals(name)
                        && (descriptor == null
                                ? (method.access & Opcodes.ACC_BRIDGE) == 0
                                : descriptor.equals(method.desc))
                        && (arity < 0 || Type.getArgumentTypes(method.desc).length == arity)
                        && method.instructions.size() > 0) {
                    return new Resolved(node, method);
                }
            }
            // Inherited bodies are found in the supertypes.
            if (node.superName != null) {
                queue.add(node.superName);
            }
            queue.addAll(node.interfaces);
        }
        return null;
    }

    /**
     * Loads and caches one class node; missing or unreadable classes are cached as null.
     */
    private ClassNode classNode(String name) {
        // containsKey, rather than a null check, keeps a cached null from causing another load
        // attempt.
        if (classes.containsKey(name)) {
            return classes.get(name);
        }
        ClassNode node = null;
        URL url = loader.findResource(name + ".class");
        if (url != null) {
            try (InputStream in = url.openStream()) {
                node = new ClassNode();
                // Stack map frames are skipped; the walk ignores frame nodes anyway.
                new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES);
            } catch (IOException e) {
                node = null;
            }
        }
        classes.put(name, node);
        return node;
    }

    private enum Kind {
        /**
         * The declaration order INT, LONG, FLOAT, DOUBLE matches the order of each JVM opcode
         * family, so of maps an offset within a family to its kind.
         */
        INT(false), LONG(true), FLOAT(false), DOUBLE(true);

        final boolean wide;

        Kind(boolean wide) {
            this.wide = wide;
        }

        static Kind of(int index) {
            return values()[index];
        }

        Value pop(State s) {
            return wide ? s.popWide() : s.pop();
        }
    }

    /**
     * Symbolic frame, guards and heap effects along one path.
     */
    private static final class State {
        /**
         * Guards are in the order they were added, outer forks first, which is the order
         * sharedGuards compares.
         */
        List<Guard> guards = new ArrayList<>();
        Value[] locals;
        List<Value> stack = new ArrayList<>();
        Map<Key, Write> writes = new LinkedHashMap<>();
        List<Summary.Invocation> calls = new ArrayList<>();

        State(Value[] locals) {
            this.locals = locals;
        }

        State copy() {
            // The collections are copied; the Value objects themselves, including array element
            // lists, are shared.
            State copy = new State(locals.clone());
            copy.guards = new ArrayList<>(guards);
            copy.stack = new ArrayList<>(stack);
            copy.writes = new LinkedHashMap<>(writes);
            copy.calls = new ArrayList<>(calls);
            return copy;
        }

        /**
         * Builds a callee state with a fresh local frame that shares this state's guards, writes
         * and calls.
         */
        State enter(MethodNode method, Value receiver, List<Value> arguments) {
            // The receiver goes to slot 0, followed by the arguments, with TOP after each wide
            // one, as in summarize.
            Value[] calleeLocals = new Value[Math.max(method.maxLocals, 1)];
            int slot = 0;
            if (receiver != null) {
                calleeLocals[slot++] = receiver;
            }
            Type[] types = Type.getArgumentTypes(method.desc);
            for (int i = 0; i < types.length && i < arguments.size(); i++) {
                calleeLocals[slot] = arguments.get(i);
                if (types[i].getSize() == 2) {
                    calleeLocals[slot + 1] = TOP;
                }
                slot += types[i].getSize();
            }
            State callee = new State(calleeLocals);
            // Sharing these collections lets the callee's guards, writes and calls continue the
            // caller's path, and invoke adopts the exit's versions afterwards.
            callee.guards = guards;
            callee.writes = writes;
            callee.calls = calls;
            return callee;
        }

        /**
         * Combines the live guards into one path condition, or null without guards.
         */
        Value condition() {
            return guards.isEmpty() ? null : Guard.all(guards);
        }

        void push(Value value, boolean wide) {
            stack.add(value);
            if (wide) {
                stack.add(TOP);
            }
        }

        Value pop() {
            // An empty stack yields a marker value instead of failing.
            return stack.isEmpty() ? new Value.Unknown("stack_underflow") : stack.removeLast();
        }

        /**
         * The TOP filler on top is discarded, and the value beneath it is returned.
         */
        Value popWide() {
            pop();
            return pop();
        }

        Value pop(Type type) {
            return type.getSize() == 2 ? popWide() : pop();
        }

        /**
         * The last argument is popped first and inserted at the front, so the list ends up in
         * declaration order.
         */
        List<Value> popArguments(String descriptor) {
            Type[] types = Type.getArgumentTypes(descriptor);
            List<Value> arguments = new ArrayList<>(types.length);
            for (int i = types.length - 1; i >= 0; i--) {
                arguments.addFirst(pop(types[i]));
            }
            return arguments;
        }

        /**
         * Applies the DUP family: copies the top `count` slots beneath the next `skip` slots.
         */
        void dup(int count, int skip) {
            // For example, DUP_X1 on [a, b] inserts [b] at index 0 and gives [b, a, b]. DUP2 on a
            // long [x, TOP] gives [x, TOP, x, TOP]. With too few slots, the stack is left
            // unchanged.
            int size = stack.size();
            if (size < count + skip) {
                return;
            }
            List<Value> top = new ArrayList<>(stack.subList(size - count, size));
            stack.addAll(size - count - skip, top);
        }

        Value local(int index) {
            // An unset or out-of-range slot yields an Unknown marker named after the slot index.
            Value value = index < locals.length ? locals[index] : null;
            return value != null ? value : new Value.Unknown("local_" + index);
        }

        void store(int index, Value value, boolean wide) {
            // Grows the array to index + 2 when needed; for example, storing a long at slot 5 of a
            // four-slot array gives seven slots.
            if (index + (wide ? 1 : 0) >= locals.length) {
                locals = Arrays.copyOf(locals, index + 2);
            }
            locals[index] = value;
            if (wide) {
                locals[index + 1] = TOP;
            }
        }

        void write(Value target, String className, String field, Value value) {
            // A later write to the same key replaces the value, while the key keeps its original
            // position in the map.
            writes.put(new Key(target, field), new Write(className, value));
        }

        /**
         * Replaces an uninitialized allocation value everywhere it is reachable in this frame.
         */
        void replace(Value from, Value to) {
            // Identity comparison matches only this allocation's placeholder. Field writes and
            // array elements are not updated.
            stack.replaceAll(value -> value == from ? to : value);
            for (int i = 0; i < locals.length; i++) {
                if (locals[i] == from) {
                    locals[i] = to;
                }
            }
        }
    }

    /**
     * A branch point with one condition per arm; with `fallback`, the last arm is a switch
     * default. Guards compare forks by identity.
     */
    private static final class Fork {
        /**
         * One condition per arm, in arm order; guards refer to arms by index.
         */
        final Value[] conditions;
        private final boolean fallback;

        Fork(boolean fallback, Value... conditions) {
            this.fallback = fallback;
            this.conditions = conditions;
        }

        /** Estimated size of the condition for the given arms; a default arm counts as all arms. */
        int cost(BitSet arms) {
            // For example, with four conditions whose last is a default, arms {0, 1} cost 2, and
            // {3} costs 1 + 4 = 5.
            return arms.cardinality() + ((fallback && arms.get(conditions.length - 1)) ? conditions.length : 0);
        }
    }

    /**
     * One path assumption: either a set of arms of a fork or a plain condition.
     */
    private static final class Guard {
        /**
         * A null fork marks a plain-condition guard; only then is condition set, and arms is null.
         */
        final Fork fork;
        final BitSet arms;
        private final Value condition;

        Guard(Fork fork, int arm) {
            this.fork = fork;
            arms = new BitSet();
            arms.set(arm);
            condition = null;
        }

        Guard(Fork fork, BitSet arms) {
            this.fork = fork;
            this.arms = arms;
            condition = null;
        }

        Guard(Value condition) {
            fork = null;
            arms = null;
            this.condition = condition;
        }

        Value condition() {
            if (fork == null) {
                return condition;
            }
            // A fork guard holds when any of its arms' conditions holds.
            List<Value> conditions = new ArrayList<>();
            arms.stream().forEach(arm -> conditions.add(fork.conditions[arm]));
            return any(conditions);
        }

        static Value all(List<Guard> guards) {
            List<Value> conditions = new ArrayList<>(guards.size());
            for (Guard guard : guards) {
                conditions.add(guard.condition());
            }
            return Summarizer.all(conditions);
        }

        @Override
        public boolean equals(Object other) {
            // Guards with a plain condition equal only themselves. hashCode hashes the fork by
            // identity, which gives 0 for a null fork.
            return this == other || other instanceof Guard guard
                    && (fork != null && fork == guard.fork && arms.equals(guard.arms));
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(fork);
        }
    }

    private record Resolved(ClassNode owner, MethodNode method) {
    }

    /**
     * A null target marks a static field. Equality ignores the owner class, which is kept in the
     * Write instead.
     */
    private record Key(Value target, String field) {
        Value initial(String className) {
            // Gives the symbolic value a field has before any write, which merge uses for the side
            // that did not write it.
            return target == null
                    ? new Value.Field(className, field)
                    : new Value.InstanceField(target, className, field);
        }

        @Override
        public int hashCode() {
            // Hashes only the target's runtime class and the field name, not the target's
            // contents.
            return 31 * (target == null ? 0 : target.getClass().hashCode()) + field.hashCode();
        }
    }

    private record Write(String className, Value value) {
    }

    private static final class Exhausted extends RuntimeException {
        Exhausted() {
            // No message, no cause, no suppression and no stack trace, so throwing it only unwinds
            // the nested walks up to summarize.
            super(null, null, false, false);
        }
    }
}

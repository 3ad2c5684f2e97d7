package org.geysermc.conduit.asm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.geysermc.conduit.Summary;
import org.geysermc.conduit.Trace;
import org.geysermc.conduit.Value;
import org.geysermc.conduit.shaded.org.objectweb.asm.ClassReader;
import org.geysermc.conduit.shaded.org.objectweb.asm.Handle;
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
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.LdcInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.MethodInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.MethodNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.TypeInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.VarInsnNode;

/// Symbolically executes mod bytecode to find call sites matching a
/// predicate.
public final class CallScanner {
    /// How many calls deep `reachesMatch` follows a method while looking for
    /// a matching call.
    private static final int FOLLOW_DEPTH = 4;

    @FunctionalInterface
    public interface Predicate {
        boolean matches(String owner, String name, String desc);
    }

    @FunctionalInterface
    public interface Sink {
        void accept(CallMatch match);
    }

    /// One matched call site.
    ///
    /// `owner` and `name` name the method that matched. `descriptor` is its
    /// full JVM method descriptor (for example `(FF)V`): it identifies
    /// *which overload* matched without affecting how `args` are
    /// constructed. `args` is the argument list including the receiver for
    /// instance calls (receiver first, then explicit args). For static calls
    /// the list has no receiver.
    public record CallMatch(
        String owner,
        String name,
        String descriptor,
        List<Value> args
    ) {}

    private static final int LOOP_BUDGET = 65536;
    private static final String PARAMETER = "arg";
    private final ConduitClassLoader loader;
    private final Predicate predicate;
    private final Sink sink;
    private final Map<String, ClassNode> classCache = new HashMap<>();
    private final Map<String, Value> fieldCache = new HashMap<>();
    // Fields of a class whose <clinit> is executing now, visible to static
    // resolution while it runs so they are not re-entered.
    private final Map<String, Map<String, Value>> initializing = new HashMap<>();
    // Classes whose <clinit> has run, so it runs once however many fields are read.
    private final Set<String> initialized = new HashSet<>();
    private final Map<String, Boolean> reachesMatch = new HashMap<>();
    // Which loop bodies do something to unroll: found by walking them, so
    // asked once per loop instead of once per iteration.
    private final Map<AbstractInsnNode, Boolean> unrolls = new IdentityHashMap<>();
    private final Set<String> resolving = new HashSet<>();
    // Constructor calls that pass a lambda, per class, with their resolved
    // arguments, so that a method calling through a field of `this` can be
    // traced to the lambda the constructor stored there.
    private final Map<String, List<Value.Constructed>> constructions = new HashMap<>();
    /// Methods that call an interface method on a field of `this`, keyed by
    /// owner, `.`, name and descriptor and memoized; a null summary marks a
    /// method that does not forward. A call to one during the scan is
    /// recorded in `forwarded` and resolved once the scan is done.
    private final Map<String, Summary> forwarders = new HashMap<>();
    private final Set<Forwarded> forwarded = new LinkedHashSet<>();
    private boolean scanning;
    private Opaque opaque = Opaque.NONE;
    private List<Value.InstanceCall> trace;
    public CallScanner(
        ConduitClassLoader loader,
        Predicate predicate,
        Sink sink
    ) {
        this.loader = loader;
        this.predicate = predicate;
        this.sink = sink;
    }

    public void opaque(Opaque opaque) {
        this.opaque = opaque;
    }

    public void scanAll() {
        scanning = true;
        for (URL url : loader.getURLs()) {
            try {
                File file = new File(url.toURI());
                if (!file.getName().endsWith(".jar")) {
                    continue;
                }
                if (loader.isContextJar(url)) {
                    continue;
                }

                scanJar(file);
            } catch (Throwable _) {}
        }
        scanning = false;
        resolveForwarded();
    }

    /// Reports a match unless one of `rest` is an unbound parameter of the
    /// method being scanned, whose value is not known here.
    private void emit(CallMatch match, List<Value> rest) {
        for (Value value : rest) {
            if (
                value instanceof Value.Unknown(String reason) &&
                isParameter(reason)
            ) {
                return;
            }
        }
        sink.accept(match);
    }

    private static boolean isParameter(String reason) {
        return reason.length() > PARAMETER.length() &&
        reason.startsWith(PARAMETER) &&
        reason
            .substring(PARAMETER.length())
            .chars()
            .allMatch(Character::isDigit);
    }

    /// A call to a forwarding method, with the arguments given at the site.
    private record Forwarded(
        String owner,
        String name,
        String desc,
        List<Value> args
    ) {}

    /// Visits each forwarding method with what it was given, now that every
    /// class is known: a proxy's constructor can come after its use in the
    /// scan order.
    private void resolveForwarded() {
        for (Forwarded call : forwarded) {
            String key = call.owner() + "." + call.name() + call.desc();
            Summary summary = forwarders.get(key);
            for (Summary.Invocation invocation : summary.invocations()) {
                if (
                    !(invocation.call() instanceof
                        Value.InstanceCall(
                            String owner,
                            String name,
                            Value field,
                            List<Value> args
                        ))
                ) continue;
                if (
                    !(field instanceof
                        Value.InstanceField(
                            Value receiver,
                            String className,
                            String fieldName
                        )) ||
                    !(receiver instanceof Value.This)
                ) continue;
                // The call goes through a field of `this`: find the lambda
                // each recorded constructor assigned to that field.
                List<Value.Constructed> stored = constructions.getOrDefault(
                    call.owner(),
                    List.of()
                );
                for (Value.Constructed constructor : stored) {
                    Summary stores = new Summarizer(loader, opaque).summarize(
                        constructor.className(),
                        "<init>",
                        null,
                        constructor.args()
                    );
                    if (stores == null) continue;
                    Value assigned = stores.assigned(
                        new Value.This(),
                        fieldName
                    );
                    if (assigned instanceof Value.Lambda lambda) invokeLambda(
                        lambda,
                        substitute(args, call.args())
                    );
                }
            }
        }
        forwarded.clear();
    }

    /// A lambda is called with `args`; what it does with them is what the
    /// scanner is looking for.
    private void invokeLambda(Value.Lambda lambda, List<Value> args) {
        if (lambda.implOwner() == null) return;
        List<Value> all = new ArrayList<>(lambda.captures());
        all.addAll(args);
        if (
            predicate.matches(
                lambda.implOwner(),
                lambda.implMethod(),
                lambda.implDescriptor()
            )
        ) {
            List<Value> method =
                !lambda.implStatic() && !all.isEmpty()
                    ? all.subList(1, all.size())
                    : all;
            emit(
                new CallMatch(
                    lambda.implOwner(),
                    lambda.implMethod(),
                    lambda.implDescriptor(),
                    all
                ),
                method
            );
            return;
        }
        if (
            reachesMatch(
                lambda.implOwner(),
                lambda.implMethod(),
                lambda.implDescriptor(),
                FOLLOW_DEPTH
            )
        ) {
            Value receiver =
                !lambda.implStatic() && !all.isEmpty() ? all.removeFirst() : null;
            evaluate(
                lambda.implOwner(),
                lambda.implMethod(),
                lambda.implDescriptor(),
                receiver,
                all
            );
        }
    }

    /// `values` with each formal parameter replaced by what was actually
    /// passed for it, so a stored argument reaches the body that finally
    /// uses it.
    private static List<Value> substitute(
        List<Value> values,
        List<Value> args
    ) {
        List<Value> out = new ArrayList<>(values.size());
        for (Value value : values) {
            Value replacement = value;
            if (value instanceof Value.Parameter hole) {
                int index = hole.index();
                if (index < args.size()) replacement =
                    args.get(index);
            }
            out.add(replacement);
        }
        return out;
    }

    /// Whether a call site names a forwarder worth recording for a later
    /// visit, cached in `forwarders`. A method qualifies when it reads a
    /// field, then calls an interface method, and its summary shows an
    /// instance call on a field of `this`.
    private boolean isForwarder(String owner, String name, String desc) {
        String key = owner + "." + name + desc;
        if (forwarders.containsKey(key)) return forwarders.get(key) != null;
        forwarders.put(key, null);
        ClassNode cn = resolveClass(owner);
        MethodNode method =
            cn == null ? null : findMethod(cn, name, desc);
        if (method == null || !readsFieldAndCallsInterface(method)) {
            return false;
        }
        Summary summary = new Summarizer(loader, opaque).summarize(
            owner,
            name,
            desc
        );
        boolean forwards = summary != null &&
            summary.invocations().stream().anyMatch(
                invocation ->
                    invocation.call() instanceof
                        Value.InstanceCall(
                            _,
                            _,
                            Value field,
                            List<Value> _
                        ) &&
                    field instanceof
                        Value.InstanceField(
                            Value receiver,
                            _,
                            _
                        ) &&
                    receiver instanceof Value.This
            );
        forwarders.put(key, forwards ? summary : null);
        return forwards;
    }

    /// Whether a field read is followed, anywhere later in the body, by an
    /// interface call.
    private static boolean readsFieldAndCallsInterface(MethodNode method) {
        boolean reads = false;
        for (
            AbstractInsnNode insn = method.instructions.getFirst();
            insn != null;
            insn = insn.getNext()
        ) {
            if (insn.getOpcode() == Opcodes.GETFIELD) reads = true;
            else if (reads && insn.getOpcode() == Opcodes.INVOKEINTERFACE)
                return true;
        }
        return false;
    }

    private void scanJar(File jarFile) {
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                if (!entry.getName().endsWith(".class")) continue;

                try (InputStream in = jar.getInputStream(entry)) {
                    ClassReader reader = new ClassReader(in);
                    ClassNode node = new ClassNode();
                    reader.accept(node, ClassReader.SKIP_FRAMES);

                    classCache.putIfAbsent(node.name, node);

                    scanClass(node);
                } catch (Throwable _) {}
            }
        } catch (IOException _) {}
    }

    private void scanClass(ClassNode node) {
        for (MethodNode method : node.methods) {
            if (method.name.equals("<clinit>")) continue;
            try {
                interpret(method, null);
            } catch (Throwable _) {}
        }
    }

    /// Runs one method body, seeding its arguments as opaque but
    /// identifiable values.
    ///
    /// `fieldsOut`, when given, collects the static fields the body writes,
    /// keyed by owner, `.` and name.
    private void interpret(MethodNode method, Map<String, Value> fieldsOut) {
        Deque<Value> stack = new ArrayDeque<>();
        Value[] locals = new Value[Math.max(method.maxLocals, 4)];

        int localIndex = 0;
        if ((method.access & Opcodes.ACC_STATIC) == 0) {
            locals[localIndex++] = new Value.Unknown("this");
        }
        Type[] argTypes = Type.getArgumentTypes(method.desc);
        for (int i = 0; i < argTypes.length; i++) {
            if (localIndex < locals.length)
                locals[localIndex] = new Value.Unknown(PARAMETER + i);
            localIndex += argTypes[i].getSize();
        }
        walk(
            method.instructions.getFirst(), null, stack, locals, fieldsOut,
            LOOP_BUDGET
        );
    }

    private Value walk(
        AbstractInsnNode from,
        AbstractInsnNode to,
        Deque<Value> stack,
        Value[] locals,
        Map<String, Value> fieldsOut,
        int budget
    ) {
        // Open conditional branches: where the other arm is known to start,
        // how deep the stack is in it, the condition, and, once the first arm
        // reached the join, where both arms must leave the stack.
        Deque<Branch> branches = new ArrayDeque<>();
        for (
            AbstractInsnNode insn = from;
            insn != null && insn != to;
            insn = insn.getNext()
        ) {
            if (insn instanceof LabelNode label) join(label, branches, stack);
            else if (
                insn instanceof JumpInsnNode jump &&
                jump.getOpcode() != Opcodes.JSR &&
                jumpsForward(jump)
            ) {
                if (jump.getOpcode() == Opcodes.GOTO) fallthrough(
                    jump,
                    branches,
                    stack
                );
                // A forward conditional jump opens a branch: pop its
                // condition and record the stack height at the branch.
                else {
                    Value taken = Summarizer.condition(
                        jump.getOpcode(),
                        () -> safePop(stack)
                    );
                    branches.push(
                        new Branch(jump.label, stack.size(), taken)
                    );
                }
            } else {
                // Backward jumps and jsr are stepped like any other
                // instruction.
                Loop loop = loopAt(insn, locals);
                // A counted loop is unrolled only when its body holds
                // something the scanner would report or record.
                int trips = loop == null ? 0 : loop.to() - loop.from();
                if (loop != null && trips <= budget && unrolls(loop)) {
                    for (int turn = loop.from(); turn < loop.to(); turn++) {
                        if (loop.variable() < locals.length) {
                            locals[loop.variable()] = Value.literal(turn);
                        }
                        Value result = walk(
                            loop.body(),
                            loop.increment(),
                            stack,
                            locals,
                            fieldsOut,
                            budget / trips
                        );
                        if (result != null) return result;
                    }
                    // Resume after the loop's increment.
                    insn = loop.increment();
                    continue;
                }
                int op = insn.getOpcode();
                if (
                    op == Opcodes.ARETURN ||
                    op == Opcodes.IRETURN ||
                    op == Opcodes.LRETURN ||
                    op == Opcodes.DRETURN ||
                    op == Opcodes.FRETURN
                ) {
                    return stack.isEmpty()
                        ? new Value.Unknown("empty_return")
                        : stack.pop();
                }
                try {
                    step(insn, stack, locals, fieldsOut);
                } catch (Throwable _) {}
            }
        }
        return null;
    }

    /// An open forward conditional branch: its target, the stack height at
    /// the branch and its condition, plus, once the fall-through arm jumps
    /// ahead, the join label and the values that arm left.
    static final class Branch {

        private final LabelNode target;
        private final int height;
        private final Value taken;

        private LabelNode join;
        private List<Value> fallthrough;

        Branch(LabelNode target, int height, Value taken) {
            this.target = target;
            this.height = height;
            this.taken = taken;
        }
    }

    /// Whether `loop`'s body is worth unrolling: it writes a static field,
    /// builds a lambda, or makes a call that registers.
    ///
    /// A trace always unrolls.
    private boolean unrolls(Loop loop) {
        if (trace != null) return true;
        return unrolls.computeIfAbsent(loop.body(), body -> {
            for (
                AbstractInsnNode insn = loop.body();
                insn != null && insn != loop.increment();
                insn = insn.getNext()
            ) {
                if (insn.getOpcode() == Opcodes.PUTSTATIC) return true;
                if (
                    insn instanceof InvokeDynamicInsnNode dynamic &&
                    !"java/lang/invoke/StringConcatFactory".equals(
                        dynamic.bsm.getOwner()
                    )
                ) return true;
                if (
                    insn instanceof MethodInsnNode call &&
                    registers(call)
                ) return true;
            }
            return false;
        });
    }

    /// Whether `call` matches, reaches a match, or is a virtual call to a
    /// forwarder during the scan.
    private boolean registers(MethodInsnNode call) {
        return predicate.matches(call.owner, call.name, call.desc) ||
        reachesMatch(
            call.owner,
            call.name,
            call.desc,
            FOLLOW_DEPTH
        ) ||
        ((call.getOpcode() == Opcodes.INVOKEVIRTUAL ||
                call.getOpcode() == Opcodes.INVOKEINTERFACE) &&
            scanning &&
            isForwarder(
                call.owner,
                call.name,
                call.desc
            ));
    }

    private static boolean jumpsForward(JumpInsnNode jump) {
        for (
            AbstractInsnNode insn = jump.getNext();
            insn != null;
            insn = insn.getNext()
        ) {
            if (insn == jump.label) return true;
        }
        return false;
    }

    static boolean fallthrough(
        JumpInsnNode jump,
        Deque<Branch> branches,
        Deque<Value> stack
    ) {
        Branch branch = branches.peek();
        if (
            branch != null &&
            branch.join == null &&
            stack.size() >= branch.height
        ) {
            branch.join = jump.label;
            branch.fallthrough = popN(stack, stack.size() - branch.height);
            return true;
        }
        return false;
    }

    static void join(
        LabelNode label,
        Deque<Branch> branches,
        Deque<Value> stack
    ) {
        while (!branches.isEmpty()) {
            Branch branch = branches.peek();
            if (branch.join == null && branch.target == label) branches.pop();
            else if (branch.join != label) return;
            else {
                branches.pop();
                if (
                    stack.size() - branch.height ==
                    branch.fallthrough.size()
                ) {
                    List<Value> jumped = popN(
                        stack,
                        branch.fallthrough.size()
                    );
                    for (int i = 0; i < jumped.size(); i++) {
                        Value otherwise = branch.fallthrough.get(i);
                        stack.push(
                            jumped.get(i).equals(otherwise)
                                ? otherwise
                                : new Value.Conditional(
                                    branch.taken,
                                    jumped.get(i),
                                    otherwise
                                )
                        );
                    }
                }
            }
        }
    }

    /// A counted loop `for (i = a; i < b; i++)`: its variable, bounds, first
    /// body instruction and increment.
    private record Loop(
        int variable,
        int from,
        int to,
        AbstractInsnNode body,
        AbstractInsnNode increment
    ) {}

    /// The loop starting at `insn`, if it is one the scanner can run.
    ///
    /// The shape is the javac shape: a label, the test loading the variable
    /// and a constant bound, the body, the increment, then the back jump to
    /// the label.
    private static Loop loopAt(AbstractInsnNode insn, Value[] locals) {
        if (insn.getOpcode() != Opcodes.ILOAD) return null;
        int variable = ((VarInsnNode) insn).var;
        AbstractInsnNode bound = insn.getNext();
        if (bound == null) return null;
        Value limit = constant(bound);
        if (!(limit instanceof Value.Literal(Integer end))) return null;
        AbstractInsnNode test = bound.getNext();
        if (!(test instanceof JumpInsnNode jump)) return null;
        int op = jump.getOpcode();
        if (op != Opcodes.IF_ICMPGE && op != Opcodes.IF_ICMPGT) return null;
        if (
            variable >= locals.length ||
            !(locals[variable] instanceof Value.Literal start) ||
            !(start.value() instanceof Integer from)
        ) return null;
        // The back jump is the one that returns to the test.
        AbstractInsnNode increment = null;
        for (
                AbstractInsnNode back = test.getNext();
                back != null;
                back = back.getNext()
            ) {
            if (
                back instanceof JumpInsnNode again &&
                again.getOpcode() == Opcodes.GOTO &&
                again.label == labelBefore(insn)
            ) break;
            if (
                back instanceof IincInsnNode iinc &&
                iinc.var == variable
            ) increment = iinc;
        }
        if (increment == null) return null;
        // Exclusive upper bound: `i <= b` runs one more turn.
        int to = op == Opcodes.IF_ICMPGT ? end + 1 : end;
        if (to <= from) return null;
        return new Loop(variable, from, to, test.getNext(), increment);
    }

    private static LabelNode labelBefore(AbstractInsnNode insn) {
        for (
                AbstractInsnNode back = insn.getPrevious();
                back != null;
                back = back.getPrevious()
            ) {
            if (back instanceof LabelNode label) return label;
            if (back.getOpcode() >= 0) return null;
        }
        return null;
    }

    /// The constant pushed by a constant-pushing instruction, if it is one.
    static Value constant(AbstractInsnNode insn) {
        int op = insn.getOpcode();
        if (op == Opcodes.ACONST_NULL) return Value.literal(null);
        if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) return Value
            .literal(op - Opcodes.ICONST_0);
        if (op == Opcodes.LCONST_0 || op == Opcodes.LCONST_1) return Value
            .literal((long) (op - Opcodes.LCONST_0));
        if (op >= Opcodes.FCONST_0 && op <= Opcodes.FCONST_2) return Value
            .literal((float) (op - Opcodes.FCONST_0));
        if (
            op == Opcodes.DCONST_0 || op == Opcodes.DCONST_1
        ) return Value.literal((double) (op - Opcodes.DCONST_0));
        if (
            op == Opcodes.BIPUSH || op == Opcodes.SIPUSH
        ) return Value.literal(((IntInsnNode) insn).operand);
        if (op == Opcodes.LDC) return Value.literal(
            ((LdcInsnNode) insn).cst
        );
        return null;
    }

    private void step(
        AbstractInsnNode insn,
        Deque<Value> stack,
        Value[] locals,
        Map<String, Value> fieldsOut
    ) {
        int op = insn.getOpcode();
        if (op < 0) return; // labels, frames, line numbers

        // Constants.
        Value constant = constant(insn);
        if (constant != null) {
            stack.push(constant);
            return;
        }
        switch (op) {
            // Integer and 32-bit one-slot types (int, float, ref).
            case Opcodes.ILOAD,
                Opcodes.FLOAD,
                Opcodes.ALOAD -> stack.push(
                    safeLocal(locals, ((VarInsnNode) insn).var)
                );
            // Two-slot types (long, double).
            case Opcodes.LLOAD,
                Opcodes.DLOAD -> stack.push(
                    safeLocal(locals, ((VarInsnNode) insn).var)
                );
            // Integer and 32-bit one-slot types (int, float, ref).
            case Opcodes.ISTORE,
                Opcodes.FSTORE,
                Opcodes.ASTORE -> {
                    VarInsnNode varInsn = (VarInsnNode) insn;
                    if (varInsn.var < locals.length) {
                        locals[varInsn.var] = safePop(stack);
                    } else {
                        safePop(stack);
                    }
                }
            // Two-slot types (long, double).
            case Opcodes.LSTORE,
                Opcodes.DSTORE -> {
                    VarInsnNode varInsn = (VarInsnNode) insn;
                    if (varInsn.var < locals.length) {
                        locals[varInsn.var] = safePop(stack);
                    } else {
                        safePop(stack);
                    }
                }
            // Array loads/stores: consume the operands, push an opaque value.
            case Opcodes.IALOAD,
                Opcodes.LALOAD,
                Opcodes.FALOAD,
                Opcodes.DALOAD,
                Opcodes.AALOAD,
                Opcodes.BALOAD,
                Opcodes.CALOAD,
                Opcodes.SALOAD -> {
                    safePop(stack); // index
                    safePop(stack); // arrayref
                    stack.push(new Value.Unknown("aload"));
                }
            // Three-operand array stores (index + arrayref + value for
            // one-slot stores).
            case Opcodes.IASTORE,
                Opcodes.FASTORE,
                Opcodes.AASTORE,
                Opcodes.BASTORE,
                Opcodes.CASTORE,
                Opcodes.SASTORE -> {
                    safePop(stack); // value
                    safePop(stack); // index
                    safePop(stack); // arrayref
                }
            // Long/double array stores: the value is a single model entry.
            case Opcodes.LASTORE,
                Opcodes.DASTORE -> {
                    safePop(stack); // value
                    safePop(stack); // index
                    safePop(stack); // arrayref
                }
            case Opcodes.POP -> safePop(stack);
            case Opcodes.POP2 -> {
                safePop(stack);
                safePop(stack);
            }
            case Opcodes.DUP -> {
                if (!stack.isEmpty()) stack.push(stack.peek());
            }
            case Opcodes.SWAP -> {
                if (stack.size() >= 2) {
                    Value a = stack.pop();
                    Value b = stack.pop();
                    stack.push(a);
                    stack.push(b);
                }
            }
            case Opcodes.IADD,
                Opcodes.LADD,
                Opcodes.FADD,
                Opcodes.DADD,
                Opcodes.ISUB,
                Opcodes.LSUB,
                Opcodes.FSUB,
                Opcodes.DSUB,
                Opcodes.IMUL,
                Opcodes.LMUL,
                Opcodes.FMUL,
                Opcodes.DMUL,
                Opcodes.IDIV,
                Opcodes.LDIV,
                Opcodes.FDIV,
                Opcodes.DDIV,
                Opcodes.IREM,
                Opcodes.LREM,
                Opcodes.FREM,
                Opcodes.DREM,
                Opcodes.ISHL,
                Opcodes.ISHR,
                Opcodes.IUSHR,
                Opcodes.LSHL,
                Opcodes.LSHR,
                Opcodes.LUSHR,
                Opcodes.IAND,
                Opcodes.IOR,
                Opcodes.IXOR,
                Opcodes.LAND,
                Opcodes.LOR,
                Opcodes.LXOR,
                Opcodes.LCMP,
                Opcodes.FCMPL,
                Opcodes.FCMPG,
                Opcodes.DCMPL,
                Opcodes.DCMPG -> {
                Value right = safePop(stack);
                Value left = safePop(stack);
                Value folded = fold(op, left, right);
                stack.push(
                    folded != null ? folded : new Value.Unknown("arith")
                );
            }
            // Unary negation.
            case Opcodes.INEG,
                Opcodes.LNEG,
                Opcodes.FNEG,
                Opcodes.DNEG -> {
                Value converted = convert(op, safePop(stack));
                stack.push(
                    converted != null ? converted : new Value.Unknown(
                        "conv"
                    )
                );
            }
            case Opcodes.I2L,
                Opcodes.I2F,
                Opcodes.I2D,
                Opcodes.L2I,
                Opcodes.L2F,
                Opcodes.L2D,
                Opcodes.F2I,
                Opcodes.F2L,
                Opcodes.F2D,
                Opcodes.D2I,
                Opcodes.D2L,
                Opcodes.D2F,
                Opcodes.I2B,
                Opcodes.I2C,
                Opcodes.I2S -> {
                Value converted = convert(op, safePop(stack));
                stack.push(
                    converted != null ? converted : new Value.Unknown(
                        "conv"
                    )
                );
            }
            // Zero comparisons, null checks and switches.
            case Opcodes.IFEQ,
                Opcodes.IFNE,
                Opcodes.IFLT,
                Opcodes.IFGE,
                Opcodes.IFGT,
                Opcodes.IFLE,
                Opcodes.TABLESWITCH,
                Opcodes.LOOKUPSWITCH,
                Opcodes.IFNULL,
                Opcodes.IFNONNULL -> safePop(stack);
            // Two-operand comparisons.
            case Opcodes.IF_ICMPEQ,
                Opcodes.IF_ICMPNE,
                Opcodes.IF_ICMPLT,
                Opcodes.IF_ICMPGE,
                Opcodes.IF_ICMPGT,
                Opcodes.IF_ICMPLE,
                Opcodes.IF_ACMPEQ,
                Opcodes.IF_ACMPNE -> {
                safePop(stack);
                safePop(stack);
            }
            case Opcodes.GETSTATIC -> {
                FieldInsnNode fi = (FieldInsnNode) insn;
                stack.push(staticField(fi.owner, fi.name));
            }
            case Opcodes.PUTSTATIC -> {
                FieldInsnNode fi = (FieldInsnNode) insn;
                Value value = safePop(stack);
                if (fieldsOut != null) fieldsOut.put(fi.owner + "." + fi.name, value);
            }
            case Opcodes.GETFIELD -> {
                safePop(stack); // objectref
                FieldInsnNode fi = (FieldInsnNode) insn;
                stack.push(new Value.Field(fi.owner, fi.name));
            }
            case Opcodes.PUTFIELD -> {
                safePop(stack); // value
                safePop(stack); // objectref
            }
            case Opcodes.INVOKEVIRTUAL, Opcodes.INVOKEINTERFACE -> {
                MethodInsnNode m = (MethodInsnNode) insn;
                Type[] mArgs = Type.getArgumentTypes(m.desc);
                List<Value> args = popN(stack, mArgs.length);
                Value receiver = safePop(stack);

                if (
                    predicate.matches(m.owner, m.name, m.desc)
                ) {
                    List<Value> all = new ArrayList<>();
                    all.add(receiver);
                    all.addAll(args);
                    emit(
                        new CallMatch(m.owner, m.name, m.desc, all),
                        args
                    );
                } else if (
                    scanning && trace == null &&
                    isForwarder(m.owner, m.name, m.desc)
                ) forwarded.add(
                    new Forwarded(
                        m.owner,
                        m.name,
                        m.desc,
                        args
                    )
                );

                Value.InstanceCall call = new Value.InstanceCall(
                    m.owner,
                    m.name,
                    receiver,
                    args
                );
                if (trace != null) trace.add(call);
                if (Type.getReturnType(m.desc).getSort() != Type.VOID) {
                    stack.push(call);
                }
            }
            case Opcodes.INVOKESPECIAL -> {
                MethodInsnNode m = (MethodInsnNode) insn;
                Type[] mArgs = Type.getArgumentTypes(m.desc);
                List<Value> args = popN(stack, mArgs.length);
                Value thisRef = safePop(stack);

                if (m.name.equals("<init>")) {
                    // Resolve a pending `new` to a typed Constructed value.
                    if (
                        !stack.isEmpty() &&
                        stack.peek() instanceof
                            Value.Uninitialized uninit &&
                        uninit.className().equals(m.owner)
                    ) {
                        stack.pop(); // discard the placeholder
                        Value.Constructed constructed =
                            new Value.Constructed(m.owner, args);
                        stack.push(constructed);
                        if (args.stream().anyMatch(Value.Lambda.class::isInstance))
                            constructions
                                .computeIfAbsent(m.owner, _ ->
                                    new ArrayList<>()
                                )
                                .add(constructed);
                    }
                    // A matched constructor reports its explicit arguments
                    // only.
                    if (predicate.matches(m.owner, m.name, m.desc)) {
                        emit(
                            new CallMatch(m.owner, m.name, m.desc, args),
                            args
                        );
                    }
                } else if (
                    predicate.matches(m.owner, m.name, m.desc)
                ) {
                    List<Value> all = new ArrayList<>();
                    all.add(thisRef);
                    all.addAll(args);
                    emit(
                        new CallMatch(m.owner, m.name, m.desc, all),
                        args
                    );
                }
                if (Type.getReturnType(m.desc).getSort() != Type.VOID) {
                    stack.push(
                        new Value.InstanceCall(
                            m.owner,
                            m.name,
                            thisRef,
                            args
                        )
                    );
                }
            }
            case Opcodes.INVOKESTATIC -> {
                MethodInsnNode m = (MethodInsnNode) insn;
                Type[] mArgs = Type.getArgumentTypes(m.desc);
                List<Value> args = popN(stack, mArgs.length);

                boolean matched = predicate.matches(
                    m.owner,
                    m.name,
                    m.desc
                );
                if (matched) emit(
                    new CallMatch(m.owner, m.name, m.desc, args),
                    args
                );

                if (Type.getReturnType(m.desc).getSort() != Type.VOID) {
                    Value inlined = !matched && !opaque.test(m.owner)
                        ? evaluate(m.owner, m.name, m.desc, null, args)
                        : null;
                    stack.push(
                        inlined != null
                            ? inlined
                            : new Value.StaticCall(m.owner, m.name, args)
                    );
                } else if (
                    !matched &&
                    reachesMatch(m.owner, m.name, m.desc, FOLLOW_DEPTH)
                ) evaluate(m.owner, m.name, m.desc, null, args);
            }
            case Opcodes.INVOKEDYNAMIC -> {
                InvokeDynamicInsnNode id = (InvokeDynamicInsnNode) insn;
                Type[] dArgs = Type.getArgumentTypes(id.desc);
                List<Value> captures = popN(stack, dArgs.length);

                if (
                    "java/lang/invoke/StringConcatFactory".equals(
                        id.bsm.getOwner()
                    )
                ) {
                    stack.push(concat(id, captures));
                    return;
                }
                if (
                    Type.getReturnType(id.desc).getSort() !=
                    Type.VOID
                ) stack.push(lambda(id, captures));
            }
            case Opcodes.NEW -> {
                TypeInsnNode ti = (TypeInsnNode) insn;
                stack.push(new Value.Uninitialized(ti.desc));
            }
            case Opcodes.NEWARRAY,
                Opcodes.ANEWARRAY -> {
                safePop(stack); // size
                stack.push(new Value.Unknown("newarray"));
            }
            case Opcodes.ARRAYLENGTH -> {
                safePop(stack);
                stack.push(new Value.Unknown("conv")); // always an int
            }
            case Opcodes.ATHROW -> safePop(stack);
            case Opcodes.CHECKCAST -> {
                // Cast preserves the reference on the stack.
            }
            case Opcodes.INSTANCEOF -> {
                safePop(stack);
                stack.push(new Value.Unknown("instanceof"));
            }
            default -> {
                // Everything else leaves the modelled stack as it is.
            }
        }
    }

    /// The value of a static field, from its class's `<clinit>` run once,
    /// or a symbolic field reference when the value is not known.
    Value staticField(String owner, String name) {
        if (opaque.test(owner)) return new Value.Field(owner, name);
        String key = owner + "." + name;
        Value cached = fieldCache.get(key);
        if (cached != null) return cached;
        // A <clinit> that reads a field names it before assigning it: answer
        // from what the body has run so far.
        Map<String, Value> initializing =
            this.initializing.get(owner);
        if (initializing != null) {
            Value assigned = initializing.get(key);
            return assigned != null
                ? assigned
                : new Value.Field(owner, name);
        }

        // Run `<clinit>` once, filling the cache for every field of its class
        // it writes instead of only the one asked about.
        ClassNode cn = resolveClass(owner);
        MethodNode clinit =
            cn == null ? null : findMethod(cn, "<clinit>", null);
        if (clinit != null && initialized.add(owner)) {
            Map<String, Value> fields = new HashMap<>();
            this.initializing.put(owner, fields);
            try {
                interpret(clinit, fields);
            } catch (Throwable _) {} finally {
                this.initializing.remove(owner);
            }
            fields.forEach((field, value) -> {
                if (field.startsWith(owner + ".")) fieldCache.putIfAbsent(field, value);
            });
        }
        return fieldCache.computeIfAbsent(
            key,
            _ -> new Value.Field(owner, name)
        );
    }

    public Trace traceCall(
        String owner,
        String name,
        Value receiver,
        List<Value> args
    ) {
        List<Value.InstanceCall> outer = trace;
        trace = new ArrayList<>();
        try {
            Value returned = evaluate(
                owner,
                name,
                null,
                receiver,
                args
            );
            return new Trace(returned, List.copyOf(trace), loader);
        } finally {
            trace = outer;
        }
    }

    /// Walks one method's body with a known receiver and arguments and
    /// returns what it returns, or null when that is unknown.
    ///
    /// Without a descriptor the method is chosen by name and argument
    /// count. A call already being evaluated is not re-entered, which stops
    /// recursion.
    private Value evaluate(
        String owner,
        String name,
        String desc,
        Value receiver,
        List<Value> args
    ) {
        String key =
            "call:" +
            owner +
            "." +
            name +
            (desc != null ? desc : "/" + args.size());
        if (!resolving.add(key)) {
            return null;
        }
        try {
            ClassNode cn = resolveClass(owner);
            if (cn == null) return null;

            MethodNode target = desc != null
                ? findMethod(cn, name, desc)
                : findMethod(cn, name, args.size());

            if (target == null && desc == null) target = findMethod(
                cn,
                name,
                null
            );

            if (target == null) return null;

            Deque<Value> stack = new ArrayDeque<>();
            Value[] locals = new Value[Math.max(
                target.maxLocals,
                args.size() * 2 + 4
            )];

            int slot = 0;
            if ((target.access & Opcodes.ACC_STATIC) == 0) locals[slot++] =
                receiver != null ? receiver : new Value.Unknown("this");
            Type[] argTypes = Type.getArgumentTypes(target.desc);
            for (
                int i = 0;
                i < argTypes.length && i < args.size();
                i++
            ) {
                if (slot < locals.length) {
                    locals[slot] = args.get(i);
                }
                slot += argTypes[i].getSize();
            }

            Value returned = walk(
                target.instructions.getFirst(), null, stack, locals, null,
                LOOP_BUDGET
            );
            return returned instanceof Value.Unknown u &&
                "empty_return".equals(u.reason())
                    ? null
                    : returned;
        } finally {
            resolving.remove(key);
        }
    }

    private boolean reachesMatch(
        String owner,
        String name,
        String desc,
        int depth
    ) {
        if (depth <= 0) {
            return false;
        }

        String key = depth + ":" + owner + "." + name + desc;
        Boolean cached = reachesMatch.get(key);
        if (cached != null) {
            return cached;
        }

        reachesMatch.put(key, false);

        ClassNode cn = resolveClass(owner);

        MethodNode target = cn == null ? null : findMethod(cn, name, desc);
        boolean found = false;

        for (
            AbstractInsnNode insn = target == null
                ? null
                : target.instructions.getFirst();
            insn != null && !found;
            insn = insn.getNext()
        ) {
            if (
                insn instanceof MethodInsnNode call
            ) found =
                predicate.matches(call.owner, call.name, call.desc) ||
                reachesMatch(
                    call.owner,
                    call.name,
                    call.desc,
                    depth - 1
                );
        }

        reachesMatch.put(key, found);
        return found;
    }

    private ClassNode resolveClass(String name) {
        String internalName = name.replace('.', '/');
        if (
            classCache.containsKey(
                internalName
            )
        ) return classCache.get(internalName);
        URL url = loader.findResource(internalName + ".class");
        if (url == null) {
            classCache.put(internalName, null);
            return null;
        }
        try (InputStream in = url.openStream()) {
            ClassReader reader = new ClassReader(in);
            ClassNode node = new ClassNode();
            reader.accept(node, ClassReader.SKIP_FRAMES);
            classCache.put(internalName, node);
            return node;
        } catch (IOException _) {
            classCache.put(internalName, null);
            return null;
        }
    }

    private static MethodNode findMethod(
        ClassNode cn,
        String name,
        String desc
    ) {
        for (MethodNode m : cn.methods) {
            if (
                m.name.equals(name) &&
                (desc == null ||
                    m.desc.equals(desc))
            ) return m;
        }
        return null;
    }

    private static MethodNode findMethod(
        ClassNode cn,
        String name,
        int arity
    ) {
        for (MethodNode m : cn.methods) {
            if (
                m.name.equals(name) &&
                Type.getArgumentTypes(m.desc).length ==
                arity
            ) return m;
        }
        return null;
    }

    private static Value fold(int op, Value left, Value right) {
        if (
            !(left instanceof Value.Literal l) ||
            !(right instanceof Value.Literal r)
        ) return null;
        if (
            !(
                l.value() instanceof Number ln &&
                r.value() instanceof Number rn
            )
        ) return null;
        return switch (op) {
            case Opcodes.IADD -> Value.literal(ln.intValue() + rn.intValue());
            case Opcodes.LADD -> Value.literal(ln.longValue() + rn.longValue());
            case Opcodes.FADD -> Value.literal(
                ln.floatValue() + rn.floatValue()
            );
            case Opcodes.DADD -> Value.literal(
                ln.doubleValue() + rn.doubleValue()
            );
            case Opcodes.ISUB -> Value.literal(ln.intValue() - rn.intValue());
            case Opcodes.LSUB -> Value.literal(ln.longValue() - rn.longValue());
            case Opcodes.FSUB -> Value.literal(
                ln.floatValue() - rn.floatValue()
            );
            case Opcodes.DSUB -> Value.literal(
                ln.doubleValue() - rn.doubleValue()
            );
            case Opcodes.IMUL -> Value.literal(ln.intValue() * rn.intValue());
            case Opcodes.LMUL -> Value.literal(ln.longValue() * rn.longValue());
            case Opcodes.FMUL -> Value.literal(
                ln.floatValue() * rn.floatValue()
            );
            case Opcodes.DMUL -> Value.literal(
                ln.doubleValue() * rn.doubleValue()
            );
            case Opcodes.IDIV -> rn.intValue() == 0 ? null : Value.literal(
                ln.intValue() / rn.intValue()
            );
            case Opcodes.FDIV -> rn.floatValue() == 0 ? null : Value.literal(
                ln.floatValue() / rn.floatValue()
            );
            case Opcodes.DDIV -> rn.doubleValue() == 0 ? null : Value.literal(
                ln.doubleValue() / rn.doubleValue()
            );
            case Opcodes.IREM -> rn.intValue() == 0 ? null : Value.literal(
                ln.intValue() % rn.intValue()
            );
            default -> null;
        };
    }

    private static Value convert(int op, Value value) {
        if (
            !(value instanceof Value.Literal literal) ||
            !(literal.value() instanceof Number n)
        ) return null;
        return switch (op) {
            case Opcodes.INEG -> Value.literal(-n.intValue());
            case Opcodes.LNEG -> Value.literal(-n.longValue());
            case Opcodes.FNEG -> Value.literal(-n.floatValue());
            case Opcodes.DNEG -> Value.literal(-n.doubleValue());
            case Opcodes.I2L, Opcodes.F2L, Opcodes.D2L -> Value.literal(
                n.longValue()
            );
            case Opcodes.I2F, Opcodes.L2F, Opcodes.D2F -> Value.literal(
                n.floatValue()
            );
            case Opcodes.I2D, Opcodes.L2D, Opcodes.F2D -> Value.literal(
                n.doubleValue()
            );
            case Opcodes.L2I, Opcodes.F2I, Opcodes.D2I -> Value.literal(n.intValue());
            case Opcodes.I2B -> Value.literal((int) (byte) n.intValue());
            case Opcodes.I2C -> Value.literal((int) (char) n.intValue());
            case Opcodes.I2S -> Value.literal((int) (short) n.intValue());
            default -> null;
        };
    }

    static Value.Lambda lambda(
        InvokeDynamicInsnNode id,
        List<Value> captures
    ) {
        if (
            "java/lang/invoke/LambdaMetafactory".equals(
                id.bsm.getOwner()
            ) &&
            id.bsmArgs != null &&
            id.bsmArgs.length >= 2 &&
            id.bsmArgs[1] instanceof Handle impl
        ) return new Value.Lambda(
            id.name,
            id.desc,
            impl.getOwner(),
            impl.getName(),
            impl.getDesc(),
            impl.getTag() == Opcodes.H_INVOKESTATIC,
            captures
        );
        return new Value.Lambda(
            id.name,
            id.desc,
            null,
            null,
            null,
            false,
            captures
        );
    }

    static Value concat(
        InvokeDynamicInsnNode insn,
        List<Value> arguments
    ) {
        Value joined = concatenation(insn, arguments);
        return joined instanceof Value.Literal
            ? joined
            : new Value.Unknown("concat");
    }

    static Value concatenation(
        InvokeDynamicInsnNode insn,
        List<Value> arguments
    ) {
        String recipe =
            insn.bsmArgs != null &&
            insn.bsmArgs.length > 0 &&
            insn.bsmArgs[0] instanceof String text ? text : "\u0001"
                .repeat(arguments.size());
        List<Value> parts = new ArrayList<>();
        StringBuilder pending = new StringBuilder();
        int argument = 0;
        int constantIndex = 1;
        for (int i = 0; i < recipe.length(); i++) {
            char c = recipe.charAt(i);
            Value part;
            if (c == '\u0001') {
                if (argument >= arguments.size()) {
                    return new Value.Unknown("concat");
                }
                part = arguments.get(argument++);
            } else if (c == '\u0002') {
                if (
                    insn.bsmArgs == null || constantIndex >= insn
                        .bsmArgs
                        .length
                ) {
                    return new Value.Unknown("concat");
                }
                part = Value.literal(
                    String.valueOf(insn.bsmArgs[constantIndex++])
                );
            } else {
                pending.append(c);
                continue;
            }
            if (
                part instanceof Value.Literal(Object literal) &&
                literal != null
            ) {
                pending.append(literal);
            } else {
                if (!pending.isEmpty()) {
                    parts.add(Value.literal(pending.toString()));
                    pending.setLength(0);
                }
                parts.add(part);
            }
        }
        if (parts.isEmpty()) return Value.literal(pending.toString());
        if (!pending.isEmpty()) parts.add(
            Value.literal(pending.toString())
        );
        return new Value.Operation(
            Value.Operator.CONCAT,
            List.copyOf(parts)
        );
    }

    static Value safePop(Deque<Value> stack) {
        return stack.isEmpty()
            ? new Value.Unknown("stack_underflow")
            : stack.pop();
    }

    static Value safeLocal(Value[] locals, int idx) {
        return idx >= 0 &&
            idx < locals.length &&
            locals[idx] != null
                ? locals[idx]
                : new Value.Unknown("local_" + idx);
    }

    static List<Value> popN(Deque<Value> stack, int n) {
        List<Value> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.addFirst(safePop(stack));
        }
        return out;
    }
}

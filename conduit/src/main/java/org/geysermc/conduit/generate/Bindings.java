package org.geysermc.conduit.generate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.geysermc.conduit.shaded.org.objectweb.asm.Opcodes;
import org.geysermc.conduit.shaded.org.objectweb.asm.Type;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.ClassNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.FieldNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.MethodNode;

/// Finds the ways each instance field of a class can be bound.
final class Bindings {

    private Bindings() {}

    /// A field to bind, in whatever form was found.
    ///
    /// A field can carry several binds, since it can be written by a constructor, a producer and a chain all at once.
    record Bind(String member, int arg, int span, int from, int key, String calls, String chain, String descriptor,
                String producer) {

        Bind descriptor(String d) {
            return new Bind(member, arg, span, from, key, calls, chain, d, producer);
        }

        Bind producer(String p) {
            return new Bind(member, arg, span, from, key, calls, chain, descriptor, p);
        }

        static Bind of(String member) {
            // -1 and the empty string mean "not stated", and span 1 is the default, so toString
            // leaves all of these out.
            return new Bind(member, -1, 1, -1, -1, "", "", "", "");
        }

        Bind arg(int a) {
            return new Bind(member, a, span, from, key, calls, chain, descriptor, producer);
        }

        Bind span(int s) {
            return new Bind(member, arg, s, from, key, calls, chain, descriptor, producer);
        }

        Bind from(int f) {
            return new Bind(member, arg, span, f, key, calls, chain, descriptor, producer);
        }

        Bind key(int k) {
            return new Bind(member, arg, span, from, k, calls, chain, descriptor, producer);
        }

        Bind calls(String c) {
            return new Bind(member, arg, span, from, key, c, chain, descriptor, producer);
        }

        Bind chain(String c) {
            return new Bind(member, arg, span, from, key, calls, c, descriptor, producer);
        }

        /// The annotation as written in source.
        @Override
        public String toString() {
            List<String> parts = new ArrayList<>();
            if (arg >= 0) parts.add("arg = " + arg);
            if (span > 1) parts.add("span = " + span);
            if (from >= 0) parts.add("from = " + from);
            if (key >= 0) parts.add("key = " + key);
            if (!calls.isEmpty()) parts.add("calls = \"" + calls + "\"");
            if (!chain.isEmpty()) parts.add("chain = \"" + chain + "\"");
            if (!descriptor.isEmpty()) parts.add("descriptor = \"" + descriptor + "\"");
            if (!producer.isEmpty()) parts.add("producer = \"" + producer + "\"");
            // With nothing stated the bare annotation is written, with no parentheses.
            return parts.isEmpty() ? "@Conduit.Bind" : "@Conduit.Bind(" + String.join(", ", parts) + ")";
        }
    }

    static List<Bind> of(ClassNode owner, Map<String, ClassNode> world) {
        List<Bind> binds = new ArrayList<>();
        for (FieldNode field : owner.fields) {
            // Only instance fields are bound; static fields never yield a bind.
            if ((field.access & Opcodes.ACC_STATIC) != 0) continue;
            // Binds are compared by record equality, so a route reached twice, even through
            // another field, is kept once, in first-found order.
            for (Bind bind : forField(owner, field, world)) if (!binds.contains(bind)) binds.add(bind);
        }
        return binds;
    }

    /// A field can travel through several routes at once, so each is offered.
    private static List<Bind> forField(ClassNode owner, FieldNode field, Map<String, ClassNode> world) {
        List<Bind> binds = new ArrayList<>();

        for (MethodNode constructor : owner.methods) {
            if (!"<init>".equals(constructor.name)) continue;
            Effects.Expr value = Effects.constructorFields(owner, constructor).get(field.name);
            if (value == null) {
                // A field assigned through another constructor of the same class (`this(..)`) is still only ever its
                // argument, so the delegate's argument is the answer.
                value = throughChainedConstructor(owner, constructor, field.name);
                // A constructor that neither assigns the field nor forwards a parameter for it
                // gives no bind.
                if (value == null) continue;
            }
            String descriptor = constructor.desc;
            span(value).ifPresent(s -> {
                // The producer "<init>" marks the owner's own constructor, unlike chain "<init>",
                // which throughStaticFactories uses for a producer's constructor.
                Bind bind = Bind.of(field.name).arg(s.from()).span(s.width()).descriptor(descriptor).producer("<init>");
                if (!binds.contains(bind)) binds.add(bind);
            });
        }

        // Through a producer: whoever constructs the owner with this field in it. The surviving parameters can sit
        // anywhere in the producer's signature, so a run is kept rather than a prefix.
        MethodNode constructor = widestConstructor(owner);
        if (constructor != null) {
            Effects.Expr assigned = Effects.constructorFields(owner, constructor).get(field.name);
            // Only the constructor picked by widestConstructor is followed into producers, not
            // every constructor.
            if (assigned != null) binds.addAll(throughProducers(owner, field.name, assigned, world));
        }

        // On a value that arrives fully formed from a static factory.
        for (Bind bind : throughStaticFactories(owner, Effects.of(owner), field.name, field.name, 1)) {
            if (!binds.contains(bind)) binds.add(bind);
        }

        // Through a populating call: the field fills itself, or a call fills an argument.
        binds.addAll(throughCalls(owner, field, world));
        return binds;
    }

    /// The argument behind a field assigned only from a parameter of a constructor that merely forwards.
    private static Effects.Expr throughChainedConstructor(
            ClassNode owner, MethodNode constructor, String field) {
        Effects.Construction chained = Effects.selfDelegate(owner, constructor);
        if (chained == null) return null;
        for (MethodNode target : owner.methods) {
            if (!"<init>".equals(target.name) || target == constructor) continue;
            // The target is chosen by arity alone, and the first constructor of that arity that
            // assigns the field from a parameter decides.
            if (Type.getArgumentTypes(target.desc).length != chained.arguments().size()) continue;
            Effects.Expr value = Effects.constructorFields(owner, target).get(field);
            if (value == null || value.kind() != Effects.Expr.Kind.PARAMETER) continue;
            Effects.Expr passed = chained.arguments().get(value.parameter());
            // Only a parameter passed straight through counts; a computed argument to this(..)
            // gives no bind.
            if (passed.kind() == Effects.Expr.Kind.PARAMETER) return passed;
        }
        return null;
    }

    /// The constructor with the most assigned fields.
    ///
    /// On a tie the widest signature wins.
    private static MethodNode widestConstructor(ClassNode owner) {
        MethodNode best = null;
        // Starting at -1 means the first constructor always becomes best, even one that assigns
        // nothing; on a full tie the earliest declared stays.
        int explained = -1;
        for (MethodNode method : owner.methods) {
            if (!"<init>".equals(method.name)) continue;
            int fields = Effects.constructorFields(owner, method).size();
            int parameters = Type.getArgumentTypes(method.desc).length;
            if (fields > explained
                    || (fields == explained
                            && best != null
                            && parameters > Type.getArgumentTypes(best.desc).length)) {
                explained = fields;
                best = method;
            }
        }
        return best;
    }

    /// A span: the argument indices `from`, `from + 1`, ... in order.
    private record Span(int from, int width) {}

    private static Optional<Span> span(Effects.Expr value) {
        // A field taken from one parameter spans just that parameter.
        if (value.kind() == Effects.Expr.Kind.PARAMETER) return Optional.of(new Span(value.parameter(), 1));
        if (value.kind() != Effects.Expr.Kind.CONSTRUCTED || value.arguments().isEmpty()) return Optional.empty();
        int first = -1;
        for (int i = 0; i < value.arguments().size(); i++) {
            Effects.Expr argument = value.arguments().get(i);
            // Every argument must be a parameter with consecutive indices: new P(p2, p3, p4) gives
            // Span(2, 3), while new P(p2, p4) or a no-arg new P() gives nothing.
            if (argument.kind() != Effects.Expr.Kind.PARAMETER) return Optional.empty();
            if (i == 0) first = argument.parameter();
            else if (argument.parameter() != first + i) return Optional.empty();
        }
        return Optional.of(new Span(first, value.arguments().size()));
    }

    /// The binds for `member` in every class that constructs `owner`, found from how each producer supplies the
    /// constructor arguments that `assigned` came from.
    private static List<Bind> throughProducers(
            ClassNode owner,
            String member,
            Effects.Expr assigned,
            Map<String, ClassNode> world) {
        List<Bind> binds = new ArrayList<>();
        Span span = span(assigned).orElse(null);
        if (span == null) return binds;
        for (ClassNode candidate : world.values()) {
            for (Effects.Summary summary : Effects.of(candidate)) {
                for (Effects.Construction construction : summary.constructions()) {
                    if (!construction.type().equals(owner.name)) continue;
                    // Constructions too short to hold the whole span are skipped, so reading at
                    // span.from() cannot go out of range.
                    if (span.from() + span.width() > construction.arguments().size()) continue;
                    // The route is picked from the kind of the span's first argument alone.
                    Effects.Expr source = construction.arguments().get(span.from());
                    if (source.kind() == Effects.Expr.Kind.PARAMETER) {
                        // This maps the owner's constructor positions onto the producer's
                        // parameters: arguments (p0, p3, p4) with Span(1, 2) give Span(3, 2).
                        Span run = run(construction.arguments(), span);
                        if (run != null)
                            binds.add(Bind.of(member)
                                    .arg(run.from())
                                    .span(run.width())
                                    .descriptor(summary.descriptor())
                                    .producer(summary.name()));
                    } else if (source.kind() == Effects.Expr.Kind.FIELD) {
                        // The argument is state the producer holds, so the bind goes through the producer's own
                        // methods that write that field.
                        binds.addAll(stateBinds(candidate, member, source.field(), span.width()));
                    } else if (source.kind() == Effects.Expr.Kind.CONSTRUCTED) {
                        // The argument is built inline; a parameter run of its arguments is a route.
                        span(source).ifPresent(inner -> binds.add(Bind.of(member)
                                .arg(inner.from())
                                .span(inner.width())
                                .descriptor(summary.descriptor())
                                .producer(summary.name())));
                    } else if (source.kind() == Effects.Expr.Kind.CALL
                            && source.receiver().kind() == Effects.Expr.Kind.PARAMETER) {
                        // The argument is an object read out of a parameter.
                        throughArgument(member, source, world).ifPresent(binds::add);
                    }
                }
            }
        }
        // A producer that forwards its parameters to a producer already found binds through those parameters.
        for (ClassNode candidate : world.values()) {
            for (Effects.Summary summary : Effects.of(candidate)) {
                if (summary.forwards() == null) continue;
                // The copy is taken once per summary, so binds added for an earlier forwarder are
                // matched by later ones in the same pass.
                for (Bind bind : List.copyOf(binds)) {
                    // A bind with no position (arg -1) cannot be forwarded.
                    if (!bind.producer().equals(summary.forwards().type()) || bind.arg() < 0) continue;
                    if (bind.arg() + bind.span() > summary.forwards().arguments().size()) continue;
                    Span through =
                            run(summary.forwards().arguments(), new Span(bind.arg(), bind.span()));
                    if (through == null) continue;
                    Bind forwarded = Bind.of(member)
                            .arg(through.from())
                            .span(through.width())
                            .descriptor(summary.descriptor())
                            .producer(summary.name());
                    if (!binds.contains(forwarded)) binds.add(forwarded);
                }
            }
        }
        return binds;
    }

    /// The parameters at `run`'s positions, if they are themselves one contiguous run and in order.
    private static Span run(List<Effects.Expr> arguments, Span run) {
        // Callers must make sure run.from() + run.width() does not go past the end of arguments.
        int first = -1;
        for (int i = 0; i < run.width(); i++) {
            Effects.Expr argument = arguments.get(run.from() + i);
            if (argument.kind() != Effects.Expr.Kind.PARAMETER) return null;
            if (i == 0) first = argument.parameter();
            else if (argument.parameter() != first + i) return null;
        }
        return new Span(first, run.width());
    }

    /// How to write a field of a producer through the producer's own methods: no-arg methods that delegate to a
    /// method assigning it, methods that assign or flag it, and static factories.
    private static List<Bind> stateBinds(ClassNode producer, String member, String field, int width) {
        List<Bind> binds = new ArrayList<>();
        List<Effects.Summary> summaries = Effects.of(producer);
        for (Effects.Summary summary : summaries) {
            // Only no-arg methods are taken as delegating routes.
            if (Type.getArgumentTypes(summary.descriptor()).length != 0) continue;
            for (Effects.Construction delegate : summary.delegates()) {
                // A no-arg method counts when it delegates to a method that assigns the field.
                boolean assigns = summaries.stream()
                        .anyMatch(other -> other.name().equals(delegate.type())
                                && other.assigns().containsKey(field));
                if (!assigns) continue;
                Bind bind = Bind.of(member).descriptor(summary.descriptor());
                // A method returning this chains; any other is a plain call.
                binds.add(summary.returnsThis() ? bind.chain(summary.name()) : bind.calls(summary.name()));
            }
        }
        for (Effects.Summary summary : summaries) {
            Integer parameter = summary.assigns().get(field);
            boolean flag = summary.flags().contains(field);
            if (parameter == null && !flag) continue;
            // A flag has no argument, so the bind states no position.
            Bind bind = flag ? Bind.of(member) : Bind.of(member).arg(parameter).span(width);
            bind = bind.descriptor(summary.descriptor());
            binds.add(summary.returnsThis() ? bind.chain(summary.name()) : bind.calls(summary.name()));
        }

        binds.addAll(throughStaticFactories(producer, summaries, member, field, width));
        return binds;
    }

    /// An instance method that returns `this` and assigns or flags a field.
    private static boolean setter(Effects.Summary summary) {
        return summary.returnsThis()
                && !summary.isStatic()
                && (!summary.assigns().isEmpty() || !summary.flags().isEmpty());
    }

    /// Binds through the producer's constructors that assign `field` from a parameter, and through static factories
    /// that pass a parameter run into those constructors.
    private static List<Bind> throughStaticFactories(
            ClassNode producer, List<Effects.Summary> summaries, String member, String field, int width) {
        List<Bind> binds = new ArrayList<>();
        // Only producers with a chainable setter are considered.
        if (summaries.stream().noneMatch(Bindings::setter)) return binds;
        for (MethodNode constructor : producer.methods) {
            if (!"<init>".equals(constructor.name)) continue;
            Effects.Expr assigned =
                    Effects.constructorFields(producer, constructor).get(field);
            // Only a constructor that assigns the field straight from one parameter is a route.
            if (assigned == null || assigned.kind() != Effects.Expr.Kind.PARAMETER) continue;
            Bind constructed = Bind.of(member)
                    .arg(assigned.parameter())
                    .span(width)
                    .descriptor(constructor.desc)
                    .chain("<init>");
            if (!binds.contains(constructed)) binds.add(constructed);
            int arity = Type.getArgumentTypes(constructor.desc).length;
            // Static methods that construct the producer with as many arguments as this constructor takes.
            for (Effects.Summary summary : summaries) {
                if (!summary.isStatic()) continue;
                for (Effects.Construction construction : summary.constructions()) {
                    // The arity must match, so the run is read at the positions of this
                    // constructor's parameters, and the run must fit within them.
                    if (!construction.type().equals(producer.name)
                            || construction.arguments().size() != arity
                            || assigned.parameter() + width > arity) continue;
                    Span run = run(construction.arguments(), new Span(assigned.parameter(), width));
                    if (run == null) continue;
                    Bind bind = Bind.of(member)
                            .arg(run.from())
                            .span(run.width())
                            .descriptor(summary.descriptor())
                            .chain(summary.name());
                    if (!binds.contains(bind)) binds.add(bind);
                }
            }
        }
        return binds;
    }

    /// A field filled from an object read out of a parameter — `from` names the parameter, because two parameters can
    /// carry objects that fold into the same field.
    private static Optional<Bind> throughArgument(String member, Effects.Expr source, Map<String, ClassNode> world) {
        ClassNode holder = world.get(source.type());
        if (holder == null) return Optional.empty();
        String read = null;
        for (Effects.Summary summary : Effects.of(holder)) {
            // With overloads of the same name, the last one seen decides which field is read.
            if (summary.name().equals(source.field())) read = summary.returnsField();
        }
        if (read == null) return Optional.empty();
        for (Effects.Summary summary : Effects.of(holder)) {
            if (!summary.appends().containsKey(read)) continue;
            // from names the parameter the object is read from; no arg is stated.
            Bind bind = Bind.of(member).from(source.receiver().parameter());
            // Only the first method appending to the read field is used.
            return Optional.of(summary.returnsThis() ? bind.chain(summary.name()) : bind.calls(summary.name()));
        }
        return Optional.empty();
    }

    /// How a field is reached after construction: a no-arg getter, a method appending to it (with its key and value
    /// when those are parameters), or a method delegating to one that appends.
    private static List<Bind> throughCalls(ClassNode owner, FieldNode field, Map<String, ClassNode> world) {
        List<Bind> binds = new ArrayList<>();
        List<Effects.Summary> summaries = Effects.of(owner);

        // A no-arg getter returning the field.
        for (Effects.Summary summary : summaries) {
            // Only a getter taking no arguments counts; one with parameters is not a route.
            if (field.name.equals(summary.returnsField()) && Type.getArgumentTypes(summary.descriptor()).length == 0) {
                binds.add(Bind.of(field.name).calls(summary.name()));
            }
        }

        for (Effects.Summary summary : summaries) {
            List<Effects.Expr> appended = summary.appends().get(field.name);
            if (appended == null) continue;
            Bind bind = Bind.of(field.name);
            bind = summary.returnsThis() ? bind.chain(summary.name()) : bind.calls(summary.name());
            // `put(key, value)`: the key is only worth saying when it is a parameter, so nothing spurious appears for
            // a map keyed from state.
            if (appended.size() == 2) {
                Effects.Expr key = appended.get(0);
                if (key.kind() == Effects.Expr.Kind.PARAMETER) bind = bind.key(key.parameter());
            }
            // The appended value is the last argument; when it is a parameter, that argument is the element.
            Effects.Expr element = appended.getLast();
            if (element.kind() == Effects.Expr.Kind.PARAMETER) bind = bind.arg(element.parameter());
            binds.add(bind);
        }
        // Through a method that delegates to one appending to the field.
        for (Effects.Summary summary : summaries) {
            // Methods that append directly were handled above, so they are skipped here to avoid a
            // second, weaker bind.
            if (summary.appends().containsKey(field.name)) continue;
            for (Effects.Construction delegate : summary.delegates()) {
                boolean fills = summaries.stream()
                        .anyMatch(
                                other -> other.name().equals(delegate.type())
                                        && other.appends().containsKey(field.name));
                if (!fills) continue;
                Bind bind = Bind.of(field.name);
                binds.add(summary.returnsThis() ? bind.chain(summary.name()) : bind.calls(summary.name()));
            }
        }
        return binds;
    }
}

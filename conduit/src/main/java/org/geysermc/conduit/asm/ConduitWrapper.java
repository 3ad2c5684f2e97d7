/*
 * Converts symbolic Value trees, recovered from bytecode, into objects of ordinary Java types.
 * Interfaces annotated with Conduit become dynamic proxies whose Handler answers each method call
 * by inspecting the wrapped Value, Suppliers become lazy evaluators, Lists gather every
 * alternative, and literals are widened to the requested numeric type. When annotations alone
 * cannot answer a call, the code reads class files through the given loader with ASM and runs
 * constructor and method bytecode on a small symbolic stack. That interpreter maps constructor
 * arguments to fields, follows zero-argument getters, static calls on literals and forward
 * branches. A shared seen set, keyed by owner, name and descriptor, stops recursion, and
 * declaration order of conduit interfaces is cached per class in a concurrent map.
 */
package org.geysermc.conduit.asm;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.geysermc.conduit.Argument;
import org.geysermc.conduit.Conduit;
import org.geysermc.conduit.Trace;
import org.geysermc.conduit.Value;
import org.geysermc.conduit.shaded.org.objectweb.asm.ClassReader;
import org.geysermc.conduit.shaded.org.objectweb.asm.ClassVisitor;
import org.geysermc.conduit.shaded.org.objectweb.asm.MethodVisitor;
import org.geysermc.conduit.shaded.org.objectweb.asm.Opcodes;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.ClassNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.FieldInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.JumpInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.LabelNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.MethodInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.MethodNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.TypeInsnNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.VarInsnNode;

public final class ConduitWrapper {
    /**
     * Maps each conduit interface to method name and its position in the interface's class file;
     * filled lazily by methodOrder and shared across proxy calls from any thread, hence the
     * concurrent map.
     */
    private static final Map<Class<?>, Map<String, Integer>> METHOD_ORDER = new ConcurrentHashMap<>();

    private ConduitWrapper() {
    }

    /**
     * Uses the raw class as the generic type too, so a Supplier or List target coerced through
     * this overload gets Object as its element type.
     */
    public static Object coerce(Value value, Class<?> type, ClassLoader loader) {
        return coerce(value, type, type, loader);
    }

    public static Object coerce(Value value, Class<?> type, Type genericType, ClassLoader loader) {
        // Starts with no recorded instance calls, so Calls and Bind lookups on the resulting proxy
        // only see calls supplied later through tracing.
        return coerce(value, type, genericType, loader, List.of());
    }

    /**
     * The checks run in a fixed order: conduit interface, then Supplier, then List, then literal,
     * then passing the Value through; a conduit interface that extends List would therefore still
     * become a proxy.
     */
    public static Object coerce(Value value, Class<?> type, Type genericType, ClassLoader loader, List<Value.InstanceCall> context) {
        if (value == null) {
            return null;
        }
        if (type.isInterface() && type.isAnnotationPresent(Conduit.class)) {
            // A literal or an unknown value has no arguments or members to inspect, so no proxy is
            // built for it.
            if (value instanceof Value.Literal || value instanceof Value.Unknown) {
                return null;
            }
            // When the value is a no-argument get() on a holder built around a single get lambda,
            // the proxy wraps what that lambda traces to and its recorded calls instead of the
            // bare get call.
            Trace registered = registryEntry(value, loader);
            return registered == null ? proxy(type, new Handler(value, type, loader, context, null))
                    : proxy(type, new Handler(registered.returned(), type, loader, registered.calls(), null));
        }
        if (Supplier.class.isAssignableFrom(type)) {
            // The element type comes from the single type argument, so Supplier<Trace> yields
            // Trace.class and a raw Supplier yields Object.class.
            Class<?> supplied = inferSupplierType(genericType);
            // Nothing is resolved or traced until get() runs, and each get() repeats the work; the
            // captured context is reused when tracing fails.
            return (Supplier<Object>) () -> {
                Value suppliedValue = resolveSuppliedValue(value);
                if (suppliedValue == null) {
                    return null;
                }
                Trace traced = traceCall(suppliedValue, loader);
                // A trace that recorded calls but found no returned value is rebuilt around the
                // supplied value itself so those calls are not lost.
                if (traced != null && traced.returned() == null) {
                    traced = new Trace(suppliedValue, traced.calls(), loader);
                }
                // A Supplier<Trace> receives the Trace object itself, falling back to an empty
                // trace of the supplied value when tracing was not possible.
                if (supplied == Trace.class) {
                    return traced != null ? traced : new Trace(suppliedValue, List.of(), loader);
                } else if (traced != null && traced.returned() != null) {
                    suppliedValue = traced.returned();
                }
                // The recorded calls of the trace become the context of the coerced result, so a
                // proxy built here answers Calls lookups against what the traced method did.
                return coerce(suppliedValue, supplied, supplied, loader, traced == null ? context : traced.calls());
            };
        }
        // Each alternative of a Multiple is expanded through lookups, every candidate is coerced
        // to the element type, and nulls and equal duplicates are dropped; for Multiple(x, y)
        // where both coerce to 1 the result is [1].
        if (List.class.isAssignableFrom(type)) {
            Class<?> item = inferSupplierType(genericType);
            List<Value> values = new ArrayList<>();
            for (Value alternative : value instanceof Value.Multiple multiple ? multiple.values() : List.of(value)) {
                values.addAll(lookups(alternative));
            }
            List<Object> results = new ArrayList<>(values.size());
            for (Value candidate : values) {
                Object converted = coerce(candidate, item, item, loader, context);
                if (converted != null && !results.contains(converted)) {
                    results.add(converted);
                }
            }
            return List.copyOf(results);
        }
        // Numbers are widened to the target type; any other non-null literal, such as a String, is
        // returned unchanged whatever the target type.
        if (value instanceof Value.Literal(Object raw)) {
            if (raw == null) {
                return null;
            }
            return raw instanceof Number number ? widen(number, type) : raw;
        } else if (type.isAssignableFrom(Value.class)) {
            return value;
        } else {
            return null;
        }
    }

    /**
     * Internal names of parameter types a String literal may be passed to; fits uses this to
     * reject a string literal in a numeric or unrelated slot.
     */
    private static final Set<String> STRING_TYPES = Set.of(
            "java/lang/String", "java/lang/Object", "java/lang/CharSequence");

    /**
     * Reference types that can receive a numeric literal; Boolean and Character are included
     * because boolean and char constants are pushed as int values in bytecode.
     */
    private static final Set<String> NUMBER_TYPES = Set.of(
            "java/lang/Object", "java/lang/Number", "java/lang/Integer", "java/lang/Long",
            "java/lang/Float", "java/lang/Double", "java/lang/Short", "java/lang/Byte",
            "java/lang/Boolean", "java/lang/Character");

    /**
     * Owners whose static of(...) builds a map from alternating key and value arguments, which
     * lookups expands.
     */
    private static final Set<String> MAP_FACTORIES = Set.of(
            "java/util/Map", "com/google/common/collect/ImmutableMap");

    /**
     * A get or getOrDefault on an inline Map.of(...) cannot be narrowed to one key here, so every
     * mapped value becomes a candidate; Map.of(k1, X, k2, Y).getOrDefault(k, Z) gives [X, Y, Z],
     * and any other value gives just itself.
     */
    private static List<Value> lookups(Value value) {
        if (value instanceof Value.InstanceCall(
                _, String method, var owner, List<Value> lookupArgs
        )
                && (method.equals("get") || method.equals("getOrDefault"))
                && owner instanceof Value.StaticCall(
                var className, String creator, List<Value> entries
        )
                && creator.equals("of") && MAP_FACTORIES.contains(className)) {
            List<Value> values = new ArrayList<>();
            // Arguments alternate key, value, key, value, so the odd indexes 1, 3, 5 and so on
            // hold the values.
            for (int index = 1; index < entries.size(); index += 2) {
                values.add(entries.get(index));
            }
            if (method.equals("getOrDefault") && lookupArgs.size() == 2) {
                values.add(lookupArgs.get(1));
            }
            return values;
        }
        return List.of(value);
    }

    /**
     * Primitive targets switch on their name and boxed targets on their lower-cased simple name,
     * so both int and Integer land on the int case; a Number or Object target keeps the number as
     * it came, and boolean means non-zero, so 0 gives false and 5 gives true.
     */
    private static Object widen(Number number, Class<?> target) {
        return switch (target.isPrimitive() ? target.getName() : target.getSimpleName().toLowerCase()) {
            case "int", "integer" -> number.intValue();
            case "long" -> number.longValue();
            case "float" -> number.floatValue();
            case "double" -> number.doubleValue();
            case "short" -> number.shortValue();
            case "byte" -> number.byteValue();
            case "boolean" -> number.intValue() != 0;
            case "character", "char" -> (char) number.intValue();
            default -> number;
        };
    }

    /**
     * Builds a new proxy over the same value, interface, loader and calls but carrying the given
     * type argument in internal slash form; a non-proxy or a proxy with a foreign handler is
     * returned unchanged.
     */
    public static Object withTypeArgument(Object proxy, String argument) {
        if (proxy == null || !Proxy.isProxyClass(proxy.getClass())) {
            return proxy;
        }
        InvocationHandler inner = Proxy.getInvocationHandler(proxy);
        if (!(inner instanceof Handler handler)) {
            return proxy;
        }
        Handler bound = new Handler(handler.value, handler.conduitType, handler.sourceLoader, handler.calls,
                argument.replace('.', '/'));
        return proxy(handler.conduitType, bound);
    }

    private static Object proxy(Class<?> type, Handler handler) {
        // The interface's own loader defines the proxy class, so the proxy can see the conduit
        // interface it implements.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * Answers every call on one conduit proxy from a single symbolic value, the instance calls
     * recorded against it and an optional internal class name used to evaluate calls whose
     * receiver is unknown; its fields are never reassigned.
     */
    private static final class Handler implements InvocationHandler {
        private final Value value;
        private final Class<?> conduitType;
        private final ClassLoader sourceLoader;
        private final List<Value.InstanceCall> calls;
        private final String typeArgument;

        Handler(Value value, Class<?> conduitType, ClassLoader sourceLoader,
                List<Value.InstanceCall> calls, String typeArgument) {
            this.value = value;
            this.conduitType = conduitType;
            this.sourceLoader = sourceLoader;
            this.calls = calls;
            this.typeArgument = typeArgument;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] arguments) {
            Object result = resolve(proxy, method, arguments);
            if (result != null) {
                return result;
            }
            if (List.class.isAssignableFrom(method.getReturnType())) {
                return List.of();
            }
            if (Set.class.isAssignableFrom(method.getReturnType())) {
                return Set.of();
            }
            if (Map.class.isAssignableFrom(method.getReturnType())) {
                return Map.of();
            }
            return null;
        }

        /**
         * Precedence is Object methods, then Implementation, then Bind annotations, then Index,
         * Named and member lookup when neither Calls nor Chain is present, and last the Calls or
         * Chain match.
         */
        private Object resolve(Object proxy, Method method, Object[] arguments) {
            // Object methods are answered from the wrapped value, so two proxies over equal values
            // compare equal and hash alike; other Object methods give null.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "toString" -> value.toString();
                    case "hashCode" -> value.hashCode();
                    case "equals" -> arguments != null && arguments.length == 1 && arguments[0] != null
                            && Proxy.isProxyClass(arguments[0].getClass())
                            && Proxy.getInvocationHandler(arguments[0]) instanceof Handler other
                            && other.value.equals(value);
                    default -> null;
                };
            }
            if (method.isAnnotationPresent(Conduit.Implementation.class)) {
                return implementationOf(value);
            }

            // NOT_BOUND means the method carries no Bind at all, which differs from a declared
            // Bind that resolved to null and must not fall through.
            Object bound = resolveBinds(method);
            if (bound != NOT_BOUND) {
                return bound;
            }

            Argument.Index argument = method.getAnnotation(Argument.Index.class);
            org.geysermc.conduit.Method.Calls targeted = method.getAnnotation(org.geysermc.conduit.Method.Calls.class);
            org.geysermc.conduit.Method.Chain chain = method.getAnnotation(org.geysermc.conduit.Method.Chain.class);
            if (targeted == null && chain == null) {
                Argument.Named named = method.getAnnotation(Argument.Named.class);
                org.geysermc.conduit.Method.Index methodIndex = method.getAnnotation(org.geysermc.conduit.Method.Index.class);
                boolean namedArgument = named != null && !named.value().isEmpty();
                String member = namedArgument ? named.value() : method.getName();
                // Method.Index tries a method of that name on the constructed class, then the nth
                // no-argument instance method, then the nth argument of the value; only with an
                // Argument.Index or Named present does it go on when all three fail.
                if (methodIndex != null) {
                    Value byName = resolveConduitMethod(value, conduitType, method.getName(), sourceLoader, new HashSet<>());
                    if (byName != null) {
                        return view(byName, method);
                    }
                    Value byOrdinal = resolveConduitMethodByIndex(
                            value, conduitType, methodIndex.value(), sourceLoader, new HashSet<>());
                    if (byOrdinal != null) {
                        return view(byOrdinal, method);
                    }
                    List<Value> fallback = argsOf(value);
                    int index = methodIndex.value();
                    if (index >= 0 && fallback != null && index < fallback.size()) {
                        return view(fallback.get(index), method);
                    }
                    if (argument == null && !namedArgument) {
                        return null;
                    }
                }
                // A negative Argument.Index gives null; when the indexed argument does not coerce,
                // regroup may fold consecutive arguments into one synthetic construction for a
                // conduit return type.
                if (argument != null) {
                    List<Value> own = argsOf(value);
                    int index = argument.value();
                    if (index < 0) {
                        return null;
                    }
                    if (own != null && index < own.size()) {
                        Object direct = view(own.get(index), method);
                        if (direct != null) {
                            return direct;
                        }
                        Value joined = regroup(own, index, method.getReturnType());
                        if (joined != null) {
                            return view(joined, method);
                        }
                    }
                    return null;
                }
                // Looks up a field or getter matching the method name or its Named value, also
                // trying the name without a get or is prefix.
                Value memberValue = resolveConduitMember(
                        value, conduitType, member, sourceLoader, new HashSet<>(), typeArgument);
                if (memberValue != null) {
                    return view(memberValue, method);
                }
                // A Named method relies on the name alone and never falls back to declaration
                // order.
                if (namedArgument) {
                    return null;
                }
                // As a last resort the method's position in the declaring interface's class file
                // picks the argument, so the third declared method reads argument 2; reflection
                // leaves getMethods order unspecified, which is why the class file is read.
                Integer slot = methodOrder(method.getDeclaringClass()).get(member);
                if (slot != null) {
                    List<Value> own = argsOf(value);
                    if (own != null && slot < own.size()) {
                        return view(own.get(slot), method);
                    }
                }
                return null;
            }

            // Calls selects recorded calls of that name made on the value, while Chain selects
            // calls of that name along the value's own receiver chain.
            List<Value.InstanceCall> matching = targeted != null
                    ? callsOn(targeted.value())
                    : chainedCalls(chain.value());
            return resolveCalls(method, matching, argument);
        }

        /**
         * Rebuilds one value out of consecutive arguments when the return type is a conduit
         * interface whose Argument.Index slots run 0 to n-1 without gaps; with slots {0: int, 1:
         * String}, arguments [A, 5, "x"] and start 1, the result is Constructed(target, [5, "x"]).
         */
        private static Value regroup(List<Value> arguments, int start, Class<?> conduitType) {
            Conduit conduit = conduitType.getAnnotation(Conduit.class);
            if (conduit == null || !conduitType.isInterface()) {
                return null;
            }
            Map<Integer, Class<?>> slots = declaredSlots(conduitType);
            int span = 0;
            for (int slot : slots.keySet()) {
                span = Math.max(span, slot + 1);
            }
            // slots.size() differs from span when an index is skipped, as with slots {0, 2}, which
            // give span 3 but size 2, and such gaps reject the regroup.
            if (span == 0 || slots.size() != span || start + span > arguments.size()) {
                return null;
            }
            // The sublist is copied so the later slot checks and the Constructed hold their own
            // list rather than a view of the argument list.
            List<Value> elements = new ArrayList<>(arguments.subList(start, start + span));
            for (Map.Entry<Integer, Class<?>> entry : slots.entrySet()) {
                if (!matchesSlot(elements.get(entry.getKey()), entry.getValue())) {
                    return null;
                }
            }
            return new Value.Constructed(conduit.value().replace('.', '/'), elements);
        }

        /**
         * putIfAbsent keeps the return type of the first method seen for an index; with getMethods
         * order unspecified, two methods sharing an index may resolve either way.
         */
        private static Map<Integer, Class<?>> declaredSlots(Class<?> conduitType) {
            Map<Integer, Class<?>> slots = new HashMap<>();
            for (Method method : conduitType.getMethods()) {
                Argument.Index index = method.getAnnotation(Argument.Index.class);
                if (index != null && index.value() >= 0) {
                    slots.putIfAbsent(index.value(), method.getReturnType());
                }
            }
            return slots;
        }

        /**
         * A nested conduit slot needs a construction of the annotated class, and a literal must
         * match by kind, with int, short, byte, char and boolean all expecting Integer as bytecode
         * pushes them; any other value fails.
         */
        private static boolean matchesSlot(Value value, Class<?> type) {
            if (type.isInterface() && type.isAnnotationPresent(Conduit.class)) {
                String expected = type.getAnnotation(Conduit.class).value().replace('.', '/');
                return value instanceof Value.Constructed constructed
                        && constructed.className().equals(expected);
            }
            if (value instanceof Value.Literal literal && literal.value() != null) {
                Object raw = literal.value();
                return switch (type.getName()) {
                    case "int", "short", "byte", "char", "boolean" -> raw instanceof Integer;
                    case "long" -> raw instanceof Long;
                    case "float" -> raw instanceof Float;
                    case "double" -> raw instanceof Double;
                    default -> type.isInstance(raw);
                };
            }
            return false;
        }

        /**
         * Tries each repeatable Bind in declaration order; the first non-empty result wins, the
         * first empty list or map is kept as a fallback, and when every Bind gives null the result
         * is null.
         */
        private Object resolveBinds(Method method) {
            Conduit.Bind[] binds = method.getAnnotationsByType(Conduit.Bind.class);
            boolean declared = false;
            Object fallback = null;
            for (Conduit.Bind bind : binds) {
                declared = true;
                Object resolved = resolveBind(bind, method);
                if (resolved == null) {
                    continue;
                }
                boolean empty = resolved instanceof List<?> list && list.isEmpty()
                        || resolved instanceof Map<?, ?> map && map.isEmpty();
                if (!empty) {
                    return resolved;
                }
                if (fallback == null) {
                    fallback = resolved;
                }
            }
            return declared ? fallback : NOT_BOUND;
        }

        /**
         * The base is the proxy's value, or its argument at bind.from(); a from index past the
         * arguments yields null for this Bind.
         */
        private Object resolveBind(Conduit.Bind bind, Method method) {
            Value base = value;
            if (bind.from() >= 0) {
                List<Value> arguments = argsOf(value);
                if (arguments == null || bind.from() >= arguments.size()) {
                    return null;
                }
                base = arguments.get(bind.from());
            }
            List<Value.InstanceCall> matches;
            if (!bind.calls().isEmpty()) {
                matches = callsOn(calls, base, bind.calls());
            } else if (!bind.chain().isEmpty()) {
                matches = chainedCalls(base, bind.chain());
            } else {
                // With neither calls nor chain set, the base's own argument list is the single
                // match, subject to the descriptor and producer checks.
                List<Value> arguments = argsOf(base);
                if (arguments == null) {
                    return null;
                }
                if (!bind.descriptor().isEmpty() && !fits(arguments, bind.descriptor())) {
                    return null;
                }
                if (!bind.producer().isEmpty() && !producedBy(base, bind.producer())) {
                    return null;
                }
                return shape(method, List.of(arguments), bind, List.of(base));
            }
            if (!bind.descriptor().isEmpty()) {
                // Only calls whose argument count and literal kinds fit the descriptor are kept.
                matches = matches.stream()
                        .filter(call -> fits(call.args(), bind.descriptor()))
                        .toList();
            }
            Class<?> type = method.getReturnType();
            // For a single-valued return, a chain keeps only its last match; chainedCalls lists
            // the innermost call first, so in a.x(1).x(2) the result comes from x(2).
            if (!bind.chain().isEmpty()
                    && matches.size() > 1
                    && !List.class.isAssignableFrom(type)
                    && !Map.class.isAssignableFrom(type)) {
                matches = List.of(matches.getLast());
            }
            List<List<Value>> arguments = new ArrayList<>(matches.size());
            for (Value.InstanceCall call : matches) {
                arguments.add(call.args());
            }
            // The matched calls double as context so a Bind with a negative arg can coerce the
            // whole call rather than one argument.
            return shape(method, arguments, bind, List.copyOf(matches));
        }

        /**
         * Compares the name of the static or instance call that produced the value; a construction
         * counts as produced by <init>.
         */
        private static boolean producedBy(Value value, String method) {
            if (value instanceof Value.StaticCall staticCall) {
                return staticCall.methodName().equals(method);
            }
            if (value instanceof Value.InstanceCall instanceCall) {
                return instanceCall.methodName().equals(method);
            }
            return value instanceof Value.Constructed && "<init>".equals(method);
        }

        /**
         * Arity must match the descriptor exactly, while only non-null String and Number literals
         * are type-checked; for (ILjava/lang/String;)V, [3, "a"] fits but ["a", 3] does not, since
         * a String cannot fill the int slot.
         */
        private static boolean fits(List<Value> arguments, String descriptor) {
            org.geysermc.conduit.shaded.org.objectweb.asm.Type[] types = org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(descriptor);
            if (types.length != arguments.size()) {
                return false;
            }
            for (int index = 0; index < types.length; index++) {
                if (!(arguments.get(index) instanceof Value.Literal(Object raw)) || raw == null) {
                    continue;
                }
                boolean primitive = types[index].getSort() != org.geysermc.conduit.shaded.org.objectweb.asm.Type.OBJECT
                        && types[index].getSort() != org.geysermc.conduit.shaded.org.objectweb.asm.Type.ARRAY;
                String internal = types[index].getInternalName();
                boolean compatible;
                if (raw instanceof String) {
                    compatible = !primitive && STRING_TYPES.contains(internal);
                } else if (raw instanceof Number) {
                    compatible = primitive || NUMBER_TYPES.contains(internal);
                } else {
                    continue;
                }
                if (!compatible) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A negative arg with a boolean return reports whether anything matched; otherwise a list
         * collects every converted match, a map keys each converted value by argument bind.key()
         * coerced to the key type, and any other type takes the first match that converts.
         */
        private Object shape(Method method, List<List<Value>> matches, Conduit.Bind bind, List<Value> context) {
            Class<?> type = method.getReturnType();
            if (bind.arg() < 0 && (type == boolean.class || type == Boolean.class)) {
                return !matches.isEmpty();
            }
            boolean list = List.class.isAssignableFrom(type);
            boolean map = Map.class.isAssignableFrom(type);
            Type[] generics = typeArguments(method.getGenericReturnType());
            // The element is the list's item class, the map's value class, or for a single value
            // the return type itself.
            Class<?> element = list
                    ? inferSupplierType(method.getGenericReturnType())
                    : map ? rawType(generics.length > 1 ? generics[1] : null) : type;
            List<Object> values = new ArrayList<>();
            Map<Object, Object> entries = new LinkedHashMap<>();
            for (int index = 0; index < matches.size(); index++) {
                List<Value> arguments = matches.get(index);
                Value selected = bind.arg() < 0 ? context.get(index) : select(arguments, bind, element);
                Object converted = selected == null
                        ? null
                        : coerce(selected, element, list || map ? element : method.getGenericReturnType(),
                                sourceLoader, calls);
                if (converted == null) {
                    continue;
                }
                if (map) {
                    // A key index that is negative, out of range or does not coerce leaves the
                    // match out of the map.
                    Object key = bind.key() >= 0 && bind.key() < arguments.size()
                            ? coerce(arguments.get(bind.key()), rawType(generics.length > 0 ? generics[0] : null),
                                    sourceLoader)
                            : null;
                    if (key != null) {
                        entries.put(key, converted);
                    }
                } else {
                    values.add(converted);
                    if (!list) {
                        return converted;
                    }
                }
            }
            if (map) {
                return Collections.unmodifiableMap(entries);
            }
            // A single-valued return reaches this point only when no match converted, giving null.
            return list ? List.copyOf(values) : null;
        }

        private static Type[] typeArguments(Type type) {
            return type instanceof ParameterizedType parameterized
                    ? parameterized.getActualTypeArguments()
                    : new Type[0];
        }

        /**
         * Wildcards, type variables and a missing argument all fall back to Object.
         */
        private static Class<?> rawType(Type type) {
            if (type instanceof Class<?> raw) {
                return raw;
            }
            if (type instanceof ParameterizedType nested
                    && nested.getRawType() instanceof Class<?> raw) {
                return raw;
            }
            return Object.class;
        }

        /**
         * A span of one or less picks one argument; a larger span packs that many arguments into a
         * construction of the element's conduit class, so arg 1, span 2 over [a, b, c] gives
         * Constructed(target, [b, c]) while over [a, b] it gives null for running short.
         */
        private static Value select(List<Value> arguments, Conduit.Bind bind, Class<?> element) {
            int start = bind.arg();
            if (start < 0 || start >= arguments.size()) {
                return null;
            }
            if (bind.span() <= 1) {
                return arguments.get(start);
            }
            int end = Math.min(start + bind.span(), arguments.size());
            Conduit conduit = element.getAnnotation(Conduit.class);
            if (conduit == null || end - start < bind.span()) {
                return null;
            }
            return new Value.Constructed(conduit.value().replace('.', '/'), List.copyOf(arguments.subList(start, end)));
        }

        /**
         * Names the class behind a lambda's implementation or a construction, in dotted form;
         * other kinds of value give null.
         */
        private static String implementationOf(Value value) {
            String owner = switch (value) {
                case Value.Lambda lambda -> lambda.implOwner();
                case Value.Constructed constructed -> constructed.className();
                default -> null;
            };
            return owner == null ? null : owner.replace('/', '.');
        }

        private Object view(Value resolved, Method method) {
            // Coerces with this handler's recorded calls as context, so nested proxies keep seeing
            // the same calls.
            return coerce(resolved, method.getReturnType(), method.getGenericReturnType(), sourceLoader, calls);
        }

        private List<Value.InstanceCall> callsOn(String method) {
            return callsOn(calls, value, method);
        }

        /**
         * A call counts when its name matches and its receiver equals the base or re-fetches it
         * from the same owner.
         */
        private static List<Value.InstanceCall> callsOn(List<Value.InstanceCall> calls, Value base, String method) {
            List<Value.InstanceCall> matching = new ArrayList<>();
            for (Value.InstanceCall call : calls) {
                if (!call.methodName().equals(method)) {
                    continue;
                }
                Value receiver = call.receiver();
                if (receiver.equals(base) || refetches(receiver, base)) {
                    matching.add(call);
                }
            }
            return matching;
        }

        /**
         * For example, a call on o.lookup("k") counts as a call on o.store("k", x), because both
         * use the same literal key on the same owner under different method names.
         */
        private static boolean refetches(Value stream, Value base) {
            return stream instanceof Value.InstanceCall(
                    _, String getter, var owner, List<Value> getArgs
            )
                    && getArgs.size() == 1 && getArgs.getFirst() instanceof Value.Literal
                    && base instanceof Value.InstanceCall(
                    _, String setter, var source, List<Value> setArgs
            )
                    && !getter.equals(setter)
                    && !setArgs.isEmpty()
                    && getArgs.getFirst().equals(setArgs.getFirst())
                    && owner.equals(source);
            // a stream re-fetched from the owner at the key the value was stored under is
            // the value itself, one lookup away
        }

        private List<Value.InstanceCall> chainedCalls(String method) {
            return chainedCalls(value, method);
        }

        /**
         * Walks from the outermost call inward through receivers, inserting each match at the
         * front, so the list ends up innermost first; a static or constructor root that matches is
         * added first as a synthetic call whose receiver is the root itself.
         */
        private static List<Value.InstanceCall> chainedCalls(Value base, String method) {
            List<Value.InstanceCall> matching = new ArrayList<>();
            Value current = base;
            while (current instanceof Value.InstanceCall call) {
                if (call.methodName().equals(method)) {
                    matching.add(0, call);
                }
                current = call.receiver();
            }
            if (current instanceof Value.StaticCall root && root.methodName().equals(method)) {
                matching.add(0, new Value.InstanceCall(
                        root.className(), root.methodName(), current, root.args()));
            } else if (current instanceof Value.Constructed ctorRoot && "<init>".equals(method)) {
                matching.add(0, new Value.InstanceCall(ctorRoot.className(), method, current, ctorRoot.args()));
            }
            return matching;
        }

        /**
         * With no Argument.Index, a boolean return reports whether any call matched; a list
         * collects the selected value from every match, and any other type uses the last match or
         * null when none matched.
         */
        private Object resolveCalls(Method method, List<Value.InstanceCall> matching, Argument.Index argument) {
            Class<?> type = method.getReturnType();
            if (argument == null && (type == boolean.class || type == Boolean.class)) {
                return !matching.isEmpty();
            }
            if (List.class.isAssignableFrom(type)) {
                Class<?> item = inferSupplierType(method.getGenericReturnType());
                List<Object> results = new ArrayList<>(matching.size());
                for (Value.InstanceCall call : matching) {
                    Object converted = coerce(select(call, argument), item, item, sourceLoader, calls);
                    if (converted != null) {
                        results.add(converted);
                    }
                }
                return List.copyOf(results);
            }
            if (matching.isEmpty()) {
                return null;
            }
            Value chosen = select(matching.get(matching.size() - 1), argument);
            return coerce(chosen, type, method.getGenericReturnType(), sourceLoader, calls);
        }

        /**
         * Without an index the whole call is the value; an index outside the call's arguments
         * yields null.
         */
        private static Value select(Value.InstanceCall call, Argument.Index argument) {
            if (argument == null) {
                return call;
            }
            if (argument.value() < 0 || argument.value() >= call.args().size()) {
                return null;
            }
            return call.args().get(argument.value());
        }

        /**
         * Only constructions and static or instance calls carry arguments; every other kind of
         * value gives null.
         */
        private static List<Value> argsOf(Value value) {
            if (value instanceof Value.Constructed constructed) {
                return constructed.args();
            }
            if (value instanceof Value.StaticCall staticCall) {
                return staticCall.args();
            }
            if (value instanceof Value.InstanceCall instanceCall) {
                return instanceCall.args();
            }
            return null;
        }

    }

    /**
     * Matches only a no-argument get() whose receiver was built with exactly one lambda named get;
     * two such lambdas are ambiguous and give null, as does a lambda that cannot be turned into a
     * call.
     */
    private static Trace registryEntry(Value value, ClassLoader sourceLoader) {
        if (!(value instanceof Value.InstanceCall get) || !"get".equals(get.methodName()) || !get.args().isEmpty()) {
            return null;
        }
        List<Value> args = Handler.argsOf(get.receiver());
        if (args == null) {
            return null;
        }
        Value.Lambda supplier = null;
        for (Value arg : args) {
            if (arg instanceof Value.Lambda lambda && "get".equals(lambda.name())) {
                if (supplier != null) {
                    return null;
                }
                supplier = lambda;
            }
        }
        Value suppliedValue = supplier == null ? null : resolveSuppliedValue(supplier);
        if (suppliedValue == null) {
            return null;
        }
        Trace traced = traceCall(suppliedValue, sourceLoader);
        // When tracing finds no returned value, the supplied value itself is wrapped with no
        // calls, so a registry entry still yields a proxy over what the lambda builds.
        return traced != null && traced.returned() != null
                ? traced
                : new Trace(suppliedValue, List.of(), sourceLoader);
    }

    /**
     * Needs exactly one type argument, taking its raw class, so Supplier<List<X>> gives
     * List.class; raw types, wildcards and several arguments give Object.
     */
    private static Class<?> inferSupplierType(Type type) {
        if (!(type instanceof ParameterizedType parameterized)) {
            return Object.class;
        }
        Type[] arguments = parameterized.getActualTypeArguments();
        if (arguments.length != 1) {
            return Object.class;
        }
        Type argument = arguments[0];
        if (argument instanceof Class<?> cls) {
            return cls;
        }
        if (argument instanceof ParameterizedType nested
                && nested.getRawType() instanceof Class<?> cls) {
            return cls;
        }
        return Object.class;
    }

    /**
     * Turns a lambda into the call it performs: a constructor reference becomes a construction of
     * its captures, a static method a static call, and an instance method a call on its first
     * capture with the remaining captures as arguments.
     */
    private static Value resolveSuppliedValue(Value value) {
        if (!(value instanceof Value.Lambda lambda)) {
            return value;
        }
        if (lambda.implOwner() == null || lambda.implMethod() == null) {
            return null;
        }
        if ("<init>".equals(lambda.implMethod())) {
            return new Value.Constructed(lambda.implOwner(), lambda.captures());
        }
        if (lambda.implStatic()) {
            return new Value.StaticCall(lambda.implOwner(), lambda.implMethod(), lambda.captures());
        }
        // A non-static implementation with no captures has no known receiver, so nothing can be
        // built.
        if (lambda.captures().isEmpty()) {
            return null;
        }
        Value receiver = lambda.captures().get(0);
        List<Value> args = new ArrayList<>();
        for (int index = 1; index < lambda.captures().size(); index++) {
            args.add(lambda.captures().get(index));
        }
        // A bound reference whose only capture is itself a lambda is unwrapped recursively to the
        // call that inner lambda performs.
        if (args.isEmpty() && receiver instanceof Value.Lambda captured) {
            return resolveSuppliedValue(captured);
        }
        return new Value.InstanceCall(lambda.implOwner(), lambda.implMethod(), receiver, args);
    }

    /**
     * Tracing needs a ConduitClassLoader; the scanner is given a filter that never matches and a
     * listener that does nothing, and only static and instance calls can be traced.
     */
    private static Trace traceCall(Value value, ClassLoader loader) {
        if (!(loader instanceof ConduitClassLoader conduitLoader)) {
            return null;
        }
        CallScanner evaluator = new CallScanner(conduitLoader, (owner, name, descriptor) -> false, match -> {
        });
        if (value instanceof Value.StaticCall staticCall) {
            return evaluator.traceCall(
                    staticCall.className(),
                    staticCall.methodName(),
                    null,
                    staticCall.args());
        }
        if (value instanceof Value.InstanceCall instanceCall) {
            return evaluator.traceCall(
                    instanceCall.className(),
                    instanceCall.methodName(),
                    instanceCall.receiver(),
                    instanceCall.args());
        }
        return null;
    }

    /**
     * Compared by identity only, so no value a Bind resolves to can be mistaken for it.
     */
    private static final Object NOT_BOUND = new Object();

    /**
     * Reason string of the Unknown placed in local slot 0 of interpreted instance methods; isThis
     * uses it to tell field reads and writes on this apart from those on other objects.
     */
    private static final String THIS_MARKER = "__conduit_this__";

    private static Map<String, Integer> methodOrder(Class<?> conduitType) {
        // Computed once per interface and then served from the cache, including an empty result.
        return METHOD_ORDER.computeIfAbsent(conduitType, ConduitWrapper::computeMethodOrder);
    }

    /**
     * Reads the interface's class file with code, debug and frames skipped, recording method names
     * in class-file order without <init> and <clinit>; an overloaded name keeps its first
     * position, and any read failure leaves the map empty.
     */
    private static Map<String, Integer> computeMethodOrder(Class<?> conduitType) {
        Map<String, Integer> order = new HashMap<>();
        String resource = conduitType.getName().replace('.', '/') + ".class";
        try (InputStream input = conduitType.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) {
                return order;
            }
            List<String> names = new ArrayList<>();
            ClassReader reader = new ClassReader(input);
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
                    if (!methodName.equals("<init>") && !methodName.equals("<clinit>")) {
                        names.add(methodName);
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            for (int index = 0; index < names.size(); index++) {
                order.putIfAbsent(names.get(index), index);
            }
        } catch (Throwable ignored) {
        }
        return order;
    }

    /**
     * The Conduit value, in internal form, names an extra owner class to search after the value's
     * own class hierarchy.
     */
    private static Value resolveConduitMember(Value value, Class<?> conduitType, String member, ClassLoader loader, Set<String> seen, String typeArgument) {
        Conduit conduit = conduitType.getAnnotation(Conduit.class);
        String ownerInternalName = conduit == null ? null : conduit.value().replace('.', '/');
        List<String> names = memberCandidates(member);
        return resolveMemberValue(value, ownerInternalName, names, loader, seen, typeArgument);
    }

    private static Value resolveConduitMethod(Value value, Class<?> conduitType, String member, ClassLoader loader, Set<String> seen) {
        Conduit conduit = conduitType.getAnnotation(Conduit.class);
        String ownerInternalName = conduit == null ? null : conduit.value().replace('.', '/');
        List<String> names = memberCandidates(member);
        return resolveMethodValue(value, ownerInternalName, names, loader, seen);
    }

    /**
     * Works only on a construction: it tries the conduit's target class, then the constructed
     * class if different, takes the nth no-argument instance method in class-file order and
     * evaluates it against fields set by the matching constructor.
     */
    private static Value resolveConduitMethodByIndex(Value value, Class<?> conduitType, int index, ClassLoader loader, Set<String> seen) {
        if (index < 0 || !(value instanceof Value.Constructed constructed) || loader == null) {
            return null;
        }
        Conduit conduit = conduitType.getAnnotation(Conduit.class);
        String ownerInternalName = conduit == null ? null : conduit.value().replace('.', '/');
        List<String> candidates = new ArrayList<>(2);
        if (ownerInternalName != null) {
            candidates.add(ownerInternalName);
        }
        if (candidates.stream().noneMatch(candidate -> candidate.equals(constructed.className()))) {
            candidates.add(constructed.className());
        }
        for (String candidate : candidates) {
            ClassNode owner = readClass(loader, candidate);
            if (owner == null) {
                continue;
            }
            List<MethodNode> noArgInstanceMethods = noArgInstanceMethods(owner);
            if (index >= noArgInstanceMethods.size()) {
                continue;
            }
            Map<String, Value> fields = resolveConstructedFields(owner, constructed.args());
            Value resolved = evaluateMethodReturn(owner, noArgInstanceMethods.get(index), fields, loader, seen);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * Searches the constructed class and its superclasses, then the conduit owner, preferring a
     * zero-argument method over one of any arity; the first method that evaluates to something
     * wins.
     */
    private static Value resolveMethodValue(Value value, String ownerInternalName, List<String> memberNames, ClassLoader loader, Set<String> seen) {
        if (!(value instanceof Value.Constructed constructed) || loader == null) {
            return null;
        }
        List<String> candidates = new ArrayList<>(hierarchy(loader, constructed.className()));
        if (ownerInternalName != null && !candidates.contains(ownerInternalName)) {
            candidates.add(ownerInternalName);
        }
        for (String candidate : candidates) {
            ClassNode owner = readClass(loader, candidate);
            if (owner == null) {
                continue;
            }
            Map<String, Value> fields = resolveConstructedFields(owner, constructed.args());
            for (String memberName : memberNames) {
                MethodNode method = findMethod(owner, memberName, 0);
                if (method == null) {
                    method = findMethodAnyArity(owner, memberName);
                }
                if (method == null) {
                    continue;
                }
                Value resolved = evaluateMethodReturn(owner, method, fields, loader, seen);
                if (resolved != null) {
                    return resolved;
                }
            }
        }
        return null;
    }

    /**
     * First reduces the value to a construction: a field is returned as is, and an instance or
     * static call is evaluated one step and, if it yields another call, resolved again.
     */
    private static Value resolveMemberValue(Value value, String ownerInternalName, List<String> memberNames, ClassLoader loader, Set<String> seen, String typeArgument) {
        if (loader == null) {
            return null;
        }
        Value.Constructed constructed;
        if (value instanceof Value.Constructed c) {
            constructed = c;
        } else if (value instanceof Value.Field) {
            return value;
        } else if (value instanceof Value.InstanceCall instanceCall) {
            Value evaluated = evaluateInstanceMethodForMemberResolution(instanceCall, loader, seen);
            if (evaluated == null) {
                return null;
            }
            if (evaluated instanceof Value.Constructed evaluatedConstructed) {
                constructed = evaluatedConstructed;
            } else if (evaluated instanceof Value.InstanceCall || evaluated instanceof Value.StaticCall) {
                return resolveMemberValue(evaluated, ownerInternalName, memberNames, loader, seen, typeArgument);
            } else if (evaluated instanceof Value.Field) {
                return evaluated;
            } else {
                return null;
            }
        } else if (value instanceof Value.StaticCall staticCall) {
            Value evaluated = evaluateStaticMethodForMemberResolution(staticCall, loader, seen);
            if (evaluated == null) {
                return null;
            }
            if (evaluated instanceof Value.Constructed evaluatedConstructed) {
                constructed = evaluatedConstructed;
            } else if (evaluated instanceof Value.InstanceCall || evaluated instanceof Value.StaticCall) {
                return resolveMemberValue(evaluated, ownerInternalName, memberNames, loader, seen, typeArgument);
            } else if (evaluated instanceof Value.Field) {
                return evaluated;
            } else {
                return null;
            }
        } else {
            return null;
        }
        List<String> candidates = new ArrayList<>(hierarchy(loader, constructed.className()));
        if (ownerInternalName != null && !candidates.contains(ownerInternalName)) {
            candidates.add(ownerInternalName);
        }
        for (String candidate : candidates) {
            ClassNode owner = readClass(loader, candidate);
            if (owner == null) {
                continue;
            }
            Map<String, Value> fields = resolveConstructedFields(owner, constructed.args());
            for (String memberName : memberNames) {
                // A field assigned by the constructor takes precedence over a method of the same
                // name.
                Value directField = fields.get(memberName);
                if (directField != null) {
                    return directField;
                }
                MethodNode method = findMethod(owner, memberName, 0);
                if (method == null) {
                    method = findMethodAnyArity(owner, memberName);
                }
                if (method == null) {
                    continue;
                }
                Value resolved = evaluateMethodReturn(owner, method, fields, loader, seen);
                if (resolved != null) {
                    // The evaluated result is dereferenced further, following stored fields,
                    // several return alternatives and calls on unknown receivers.
                    return dereference(loader, candidates, constructed.className(), resolved, seen, 0, typeArgument);
                }
                // A method that exists but evaluates to nothing still gives a symbolic call on the
                // construction, and the first such method ends the search without trying later
                // names or classes.
                return new Value.InstanceCall(candidate, memberName, constructed, new ArrayList<>());
            }
        }
        return null;
    }

    /**
     * Needs a constructed receiver so the constructor can supply field values; a zero-argument
     * method is preferred, then any concrete method of that name.
     */
    private static Value evaluateInstanceMethodForMemberResolution(Value.InstanceCall call, ClassLoader loader, Set<String> seen) {
        if (!(call.receiver() instanceof Value.Constructed receiver)) {
            return null;
        }
        ClassNode owner = readClass(loader, call.className());
        if (owner == null) {
            return null;
        }
        MethodNode method = findMethod(owner, call.methodName(), 0);
        if (method == null) {
            method = findConcreteByName(owner, call.methodName());
        }
        if (method == null) {
            return null;
        }
        Map<String, Value> fields = resolveConstructedFields(owner, receiver.args());
        return evaluateMethodReturn(owner, method, fields, loader, seen);
    }

    private static Value evaluateStaticMethodForMemberResolution(Value.StaticCall call, ClassLoader loader, Set<String> seen) {
        ClassNode owner = readClass(loader, call.className());
        if (owner == null) {
            return null;
        }
        // findMethod skips static methods, so the static method of that name and arity is looked up here.
        MethodNode method = owner.methods.stream()
                .filter(candidate -> candidate.name.equals(call.methodName())
                        && (candidate.access & Opcodes.ACC_STATIC) != 0
                        && org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(candidate.desc).length
                                == call.args().size())
                .findFirst()
                .orElse(null);
        if (method == null) {
            return null;
        }
        Deque<Value> stack = new ArrayDeque<>();
        // The array holds at least four slots more than the argument count, so argument placement
        // stays in bounds even when maxLocals is small.
        Value[] locals = new Value[Math.max(method.maxLocals, call.args().size() + 4)];
        // Arguments take their slots by type size, so a long or double takes two.
        org.geysermc.conduit.shaded.org.objectweb.asm.Type[] types =
                org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(method.desc);
        // With (JI) as the descriptor, the long fills slot 0 and the int slot 2.
        for (int index = 0, slot = 0; index < call.args().size(); slot += types[index++].getSize()) {
            if (slot < locals.length) {
                locals[slot] = call.args().get(index);
            }
        }
        for (AbstractInsnNode instruction = method.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
            int opcode = instruction.getOpcode();
            if (opcode < 0) {
                continue;
            }
            Value constant = CallScanner.constant(instruction);
            if (constant != null) {
                stack.push(constant);
                continue;
            }
            switch (opcode) {
                case Opcodes.ILOAD, Opcodes.LLOAD, Opcodes.FLOAD, Opcodes.DLOAD, Opcodes.ALOAD ->
                        stack.push(CallScanner.safeLocal(locals, ((VarInsnNode) instruction).var));
                case Opcodes.POP -> CallScanner.safePop(stack);
                case Opcodes.DUP -> {
                    if (!stack.isEmpty()) {
                        stack.push(stack.peek());
                    }
                }
                case Opcodes.GETFIELD -> {
                    CallScanner.safePop(stack);
                    stack.push(new Value.Unknown("field"));
                }
                // CHECKCAST shares this case but leaves the stack untouched, since a cast does not
                // change the symbolic value.
                case Opcodes.INVOKEVIRTUAL, Opcodes.INVOKESPECIAL, Opcodes.INVOKESTATIC, Opcodes.INVOKEINTERFACE, Opcodes.CHECKCAST -> {
                    if (opcode == Opcodes.CHECKCAST) {
                        break;
                    }
                    MethodInsnNode invoke = (MethodInsnNode) instruction;
                    org.geysermc.conduit.shaded.org.objectweb.asm.Type[] args = org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(invoke.desc);
                    CallScanner.popN(stack, args.length);
                    if (opcode != Opcodes.INVOKESTATIC) {
                        CallScanner.safePop(stack);
                    }
                    if (org.geysermc.conduit.shaded.org.objectweb.asm.Type.getReturnType(invoke.desc).getSort()
                            != org.geysermc.conduit.shaded.org.objectweb.asm.Type.VOID) {
                        stack.push(new Value.Unknown("call"));
                    }
                }
                // The top of the stack at the first return is the answer, or null when the stack
                // is empty.
                case Opcodes.ARETURN, Opcodes.IRETURN, Opcodes.LRETURN, Opcodes.FRETURN, Opcodes.DRETURN ->
                        {
                            return stack.isEmpty() ? null : stack.pop();
                        }
                default -> {
                }
            }
        }
        return null;
    }

    /**
     * getName gives [getName, name] and isEnabled gives [isEnabled, enabled], while a bare get or
     * is stays a single candidate.
     */
    private static List<String> memberCandidates(String member) {
        List<String> names = new ArrayList<>(2);
        names.add(member);
        if (member.startsWith("get") && member.length() > 3) {
            names.add(decapitalize(member.substring(3)));
        } else if (member.startsWith("is") && member.length() > 2) {
            names.add(decapitalize(member.substring(2)));
        }
        return names;
    }

    /**
     * Only the first character is lowered, so Name becomes name and URL becomes uRL.
     */
    private static String decapitalize(String value) {
        if (value.isEmpty()) {
            return value;
        }
        if (value.length() == 1) {
            return value.toLowerCase();
        }
        return Character.toLowerCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Frames are skipped because the interpreters here do not use them; a missing resource or any
     * read failure gives null.
     */
    private static ClassNode readClass(ClassLoader loader, String internalName) {
        try (InputStream input = loader.getResourceAsStream(internalName + ".class")) {
            if (input == null) {
                return null;
            }
            ClassReader reader = new ClassReader(input);
            ClassNode node = new ClassNode();
            reader.accept(node, ClassReader.SKIP_FRAMES);
            return node;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Among constructors whose arity matches the arguments, keeps the mapping that assigns the
     * most fields; on a tie the first constructor in the class file wins.
     */
    private static Map<String, Value> resolveConstructedFields(ClassNode owner, List<Value> ctorArgs) {
        Map<String, Value> best = new HashMap<>();
        for (MethodNode constructor : owner.methods) {
            if (!"<init>".equals(constructor.name)
                    || org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(constructor.desc).length != ctorArgs.size()) {
                continue;
            }
            Map<String, Value> direct = mapCtorFields(owner.name, constructor, ctorArgs);
            if (direct.size() > best.size()) {
                best = direct;
            }
        }
        return best;
    }

    /**
     * Replays a constructor with this in slot 0 and the arguments in following slots by size,
     * recording stores into this object's own fields; for (String a, int b) { this.x = a; this.y =
     * b; } with [A, B] it gives {x: A, y: B}.
     */
    private static Map<String, Value> mapCtorFields(String ownerInternalName, MethodNode constructor, List<Value> ctorArgs) {
        Map<String, Value> fields = new HashMap<>();
        Value[] locals = new Value[Math.max(constructor.maxLocals, ctorArgs.size() + 4)];
        locals[0] = new Value.Unknown(THIS_MARKER);
        org.geysermc.conduit.shaded.org.objectweb.asm.Type[] argTypes = org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(constructor.desc);
        int local = 1;
        for (int index = 0; index < argTypes.length && index < ctorArgs.size(); index++) {
            if (local < locals.length) {
                locals[local] = ctorArgs.get(index);
            }
            local += argTypes[index].getSize();
        }

        Deque<Value> stack = new ArrayDeque<>();
        for (AbstractInsnNode instruction = constructor.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
            int opcode = instruction.getOpcode();
            if (opcode < 0) {
                continue;
            }
            Value constant = CallScanner.constant(instruction);
            if (constant != null) {
                stack.push(constant);
                continue;
            }
            switch (opcode) {
                case Opcodes.ILOAD, Opcodes.LLOAD, Opcodes.FLOAD, Opcodes.DLOAD, Opcodes.ALOAD ->
                        stack.push(CallScanner.safeLocal(locals, ((VarInsnNode) instruction).var));
                case Opcodes.POP -> CallScanner.safePop(stack);
                case Opcodes.DUP -> {
                    if (!stack.isEmpty()) {
                        stack.push(stack.peek());
                    }
                }
                // The stored value sits above the owner reference, so it is popped first; stores
                // into other objects or inherited fields are not recorded.
                case Opcodes.PUTFIELD -> {
                    FieldInsnNode field = (FieldInsnNode) instruction;
                    Value fieldValue = CallScanner.safePop(stack);
                    Value fieldOwner = CallScanner.safePop(stack);
                    if (isThis(fieldOwner) && ownerInternalName.equals(field.owner)) {
                        fields.put(field.name, fieldValue);
                    }
                }
                // Calls, including the super constructor, consume their arguments and receiver,
                // and a non-void result becomes an unknown.
                case Opcodes.INVOKESPECIAL, Opcodes.INVOKEVIRTUAL, Opcodes.INVOKEINTERFACE, Opcodes.INVOKESTATIC -> {
                    MethodInsnNode invoke = (MethodInsnNode) instruction;
                    org.geysermc.conduit.shaded.org.objectweb.asm.Type[] args = org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(invoke.desc);
                    CallScanner.popN(stack, args.length);
                    if (opcode != Opcodes.INVOKESTATIC) {
                        CallScanner.safePop(stack);
                    }
                    if (org.geysermc.conduit.shaded.org.objectweb.asm.Type.getReturnType(invoke.desc).getSort()
                            != org.geysermc.conduit.shaded.org.objectweb.asm.Type.VOID) {
                        stack.push(new Value.Unknown("call"));
                    }
                }
                default -> {
                }
            }
        }
        return fields;
    }

    private static boolean isThis(Value value) {
        return value instanceof Value.Unknown(String reason) && THIS_MARKER.equals(reason);
    }

    /**
     * With a ConduitClassLoader the scanner resolves the static field; otherwise it stays a
     * symbolic field reference.
     */
    private static Value staticField(ClassLoader loader, String internalName, String fieldName) {
        if (loader instanceof ConduitClassLoader conduitLoader) {
            return new CallScanner(conduitLoader, (owner, name, descriptor) -> false, match -> {
            }).staticField(internalName, fieldName);
        }
        return new Value.Field(internalName, fieldName);
    }

    /**
     * Only jumps to a later instruction count, so backward jumps from loops are not treated as
     * branches.
     */
    private static boolean jumpsForward(MethodNode method, AbstractInsnNode jump) {
        return jump instanceof JumpInsnNode target
                && method.instructions.indexOf(target.label) > method.instructions.indexOf(jump);
    }

    /**
     * Lists the class and then its superclasses, so C extends B extends A gives [C, B, A]; it
     * stops before java/lang/Object, at a class it cannot read, or after 16 entries.
     */
    private static List<String> hierarchy(ClassLoader loader, String start) {
        List<String> result = new ArrayList<>();
        String name = start;
        while (name != null && result.size() < 16) {
            result.add(name);
            ClassNode node = readClass(loader, name);
            if (node == null || node.superName == null || "java/lang/Object".equals(node.superName)) {
                break;
            }
            name = node.superName;
        }
        return result;
    }

    /**
     * Returns the first non-abstract method of that name at any arity, static methods included.
     */
    private static MethodNode findConcreteByName(ClassNode owner, String methodName) {
        for (MethodNode method : owner.methods) {
            if (method.name.equals(methodName) && (method.access & Opcodes.ACC_ABSTRACT) == 0) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns the first instance method of that name at any arity that is neither synthetic,
     * bridge nor abstract.
     */
    private static MethodNode findMethodAnyArity(ClassNode owner, String methodName) {
        for (MethodNode method : owner.methods) {
            if (!method.name.equals(methodName)) {
                continue;
            }
            if ("<init>".equals(methodName) || "<clinit>".equals(methodName)) {
                continue;
            }
            if ((method.access & Opcodes.ACC_STATIC) != 0) {
                continue;
            }
            if ((method.access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) != 0) {
                continue;
            }
            if ((method.access & Opcodes.ACC_ABSTRACT) != 0) {
                continue;
            }
            return method;
        }
        return null;
    }

    /**
     * Matches by name and exact argument count among instance methods; abstract methods are not
     * excluded.
     */
    private static MethodNode findMethod(ClassNode owner, String methodName, int argCount) {
        for (MethodNode method : owner.methods) {
            if (!method.name.equals(methodName)) {
                continue;
            }
            if ("<init>".equals(methodName) || "<clinit>".equals(methodName)) {
                continue;
            }
            if (org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(method.desc).length != argCount) {
                continue;
            }
            if ((method.access & Opcodes.ACC_STATIC) != 0) {
                continue;
            }
            return method;
        }
        return null;
    }

    /**
     * Keeps class-file order, which Method.Index positions rely on; abstract methods are included.
     */
    private static List<MethodNode> noArgInstanceMethods(ClassNode owner) {
        List<MethodNode> methods = new ArrayList<>();
        for (MethodNode method : owner.methods) {
            if ("<init>".equals(method.name) || "<clinit>".equals(method.name)) {
                continue;
            }
            if ((method.access & Opcodes.ACC_STATIC) != 0) {
                continue;
            }
            if (org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(method.desc).length != 0) {
                continue;
            }
            methods.add(method);
        }
        return methods;
    }

    /**
     * Follows a resolved value at most a few steps deep: several alternatives are dereferenced one
     * by one and de-duplicated, a field of a class outside the hierarchy is replaced by the value
     * stored into it, and a call on an unknown receiver is evaluated on a type argument class.
     */
    private static Value dereference(ClassLoader loader, List<String> hierarchy, String instanceType,
                                     Value value, Set<String> seen, int depth, String typeArgument) {
        if (value == null || depth > 4) {
            return value;
        }
        if (value instanceof Value.Multiple multiple) {
            List<Value> mapped = new ArrayList<>();
            for (Value candidate : multiple.values()) {
                Value resolved = dereference(loader, hierarchy, instanceType, candidate, seen, depth + 1, typeArgument);
                if (resolved != null && !mapped.contains(resolved)) {
                    mapped.add(resolved);
                }
            }
            if (mapped.isEmpty()) {
                return null;
            }
            return mapped.size() == 1 ? mapped.get(0) : new Value.Multiple(List.copyOf(mapped));
        }
        if (value instanceof Value.Field field && !hierarchy.contains(field.className())) {
            Value assigned = fieldAssignment(loader, hierarchy, field, seen);
            if (assigned != null && !assigned.equals(value)) {
                return dereference(loader, hierarchy, instanceType, assigned, seen, depth + 1, typeArgument);
            }
        }
        if (value instanceof Value.InstanceCall call && call.receiver() instanceof Value.Unknown) {
            // The generic superclass of the instance type supplies the class, and the proxy's
            // bound type argument is used when that signature has none.
            String typeInternal = typeArgument(loader, instanceType);
            if (typeInternal == null) {
                typeInternal = typeArgument;
            }
            if (typeInternal != null) {
                Value evaluated = evaluateOn(loader, typeInternal, call.methodName(), seen);
                if (evaluated != null) {
                    return dereference(loader, hierarchy, instanceType, evaluated, seen, depth + 1, typeArgument);
                }
            }
        }
        return value;
    }

    /**
     * Scans every method of the hierarchy for a store into the field and evaluates that method up
     * to the store, so the stack top at that point is the stored value; the first non-null result
     * wins.
     */
    private static Value fieldAssignment(ClassLoader loader, List<String> hierarchy, Value.Field field, Set<String> seen) {
        for (String className : hierarchy) {
            ClassNode owner = readClass(loader, className);
            if (owner == null) {
                continue;
            }
            for (MethodNode initializer : owner.methods) {
                for (AbstractInsnNode instruction : initializer.instructions) {
                    if (instruction.getOpcode() != Opcodes.PUTFIELD) {
                        continue;
                    }
                    FieldInsnNode store = (FieldInsnNode) instruction;
                    if (!store.owner.equals(field.className()) || !store.name.equals(field.fieldName())) {
                        continue;
                    }
                    Value assigned = evaluateMethodReturn(owner, initializer, Map.of(), loader, seen, List.of(), instruction);
                    if (assigned != null) {
                        return assigned;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Skips the class's own type parameters, then reads the first type argument of the superclass
     * signature if it is a class type; Lbase/Holder<Lpkg/Item;>; gives pkg/Item, while
     * Lbase/Holder<TT;>; gives null.
     */
    private static String typeArgument(ClassLoader loader, String className) {
        ClassNode node = readClass(loader, className);
        if (node == null || node.signature == null) {
            return null;
        }
        String signature = node.signature;
        int index = 0;
        if (signature.startsWith("<")) {
            int depth = 0;
            for (; index < signature.length(); index++) {
                char c = signature.charAt(index);
                if (c == '<') {
                    depth++;
                } else if (c == '>' && --depth == 0) {
                    index++;
                    break;
                }
            }
        }
        int open = signature.indexOf('<', index);
        if (open < 0) {
            return null;
        }
        if (open + 1 >= signature.length() || signature.charAt(open + 1) != 'L') {
            return null;
        }
        int end = open + 1;
        // Stopping at < as well as ; cuts a nested generic down to its raw class, so
        // Lpkg/Box<...>; yields pkg/Box.
        while (end < signature.length() && signature.charAt(end) != ';' && signature.charAt(end) != '<') {
            end++;
        }
        return end > open + 2 ? signature.substring(open + 2, end) : null;
    }

    /**
     * Walks the class and its superclasses and evaluates the first method of that name that yields
     * something, with no constructor fields known.
     */
    private static Value evaluateOn(ClassLoader loader, String className, String methodName, Set<String> seen) {
        for (String candidate : hierarchy(loader, className)) {
            ClassNode owner = readClass(loader, candidate);
            if (owner == null) {
                continue;
            }
            MethodNode method = findMethod(owner, methodName, 0);
            if (method == null) {
                method = findMethodAnyArity(owner, methodName);
            }
            if (method == null) {
                continue;
            }
            Value evaluated = evaluateMethodReturn(owner, method, Map.of(), loader, seen);
            if (evaluated != null) {
                return evaluated;
            }
        }
        return null;
    }

    /**
     * Evaluates only when every argument is a literal, matching name and exact descriptor among
     * static methods of the owner or its superclasses.
     */
    private static Value evaluateStaticCall(ClassLoader loader, MethodInsnNode call, List<Value> args, Set<String> seen) {
        for (Value arg : args) {
            if (!(arg instanceof Value.Literal)) {
                return null;
            }
        }
        for (String name : hierarchy(loader, call.owner)) {
            ClassNode owner = readClass(loader, name);
            if (owner == null) {
                continue;
            }
            for (MethodNode method : owner.methods) {
                if (method.name.equals(call.name) && method.desc.equals(call.desc)
                        && (method.access & Opcodes.ACC_STATIC) != 0) {
                    return evaluateMethodReturn(owner, method, Map.of(), loader, seen, args);
                }
            }
        }
        return null;
    }

    private static Value evaluateMethodReturn(ClassNode owner, MethodNode method, Map<String, Value> fields, ClassLoader loader, Set<String> seen) {
        return evaluateMethodReturn(owner, method, fields, loader, seen, List.of());
    }

    private static Value evaluateMethodReturn(ClassNode owner, MethodNode method, Map<String, Value> fields, ClassLoader loader, Set<String> seen, List<Value> arguments) {
        return evaluateMethodReturn(owner, method, fields, loader, seen, arguments, null);
    }

    /**
     * The seen key is added before and removed after evaluation, so a method re-entered through
     * its own callees yields an unknown instead of recursing, while separate calls to the same
     * method still evaluate.
     */
    private static Value evaluateMethodReturn(ClassNode owner, MethodNode method, Map<String, Value> fields, ClassLoader loader, Set<String> seen, List<Value> arguments, AbstractInsnNode until) {
        String key = owner.name + "." + method.name + method.desc;
        if (!seen.add(key)) {
            return new Value.Unknown("recursive_method");
        }
        try {
            // Instance methods get the this marker in slot 0; arguments follow one slot each.
            Value[] locals = new Value[Math.max(method.maxLocals, arguments.size() + 1)];
            int local = 0;
            if ((method.access & Opcodes.ACC_STATIC) == 0) {
                locals[local++] = new Value.Unknown(THIS_MARKER);
            }
            for (Value argument : arguments) {
                if (local < locals.length) {
                    locals[local++] = argument;
                }
            }
            Deque<Value> stack = new ArrayDeque<>();
            List<Value> returns = new ArrayList<>();
            Deque<CallScanner.Branch> pending = new ArrayDeque<>();
            for (AbstractInsnNode instruction = method.instructions.getFirst(); instruction != null; instruction = instruction.getNext()) {
                // When stopping at a given instruction, the stack top just before it is the
                // result, as fieldAssignment needs.
                if (instruction == until) {
                    return stack.isEmpty() ? null : stack.peek();
                }
                // At a label, pending forward branches that target it are joined back into the
                // current stack by CallScanner.join.
                if (instruction instanceof LabelNode label) {
                    CallScanner.join(label, pending, stack);
                    continue;
                }
                int opcode = instruction.getOpcode();
                if (opcode < 0) {
                    continue;
                }
                // A conditional forward jump records its summarized condition and stack depth as a
                // pending branch, then interpretation continues down the fall-through path.
                if (instruction instanceof JumpInsnNode jump
                        && opcode != Opcodes.GOTO && opcode != Opcodes.JSR
                        && jumpsForward(method, jump)) {
                    Value taken = Summarizer.condition(opcode, () -> CallScanner.safePop(stack));
                    pending.push(new CallScanner.Branch(jump.label, stack.size(), taken));
                    continue;
                }
                Value constant = CallScanner.constant(instruction);
                if (constant != null) {
                    stack.push(constant);
                    continue;
                }
                switch (opcode) {
                    case Opcodes.ILOAD, Opcodes.LLOAD, Opcodes.FLOAD, Opcodes.DLOAD, Opcodes.ALOAD ->
                            stack.push(CallScanner.safeLocal(locals, ((VarInsnNode) instruction).var));
                    case Opcodes.POP -> CallScanner.safePop(stack);
                    case Opcodes.DUP -> {
                        if (!stack.isEmpty()) {
                            stack.push(stack.peek());
                        }
                    }
                    // A forward goto that CallScanner.fallthrough does not absorb ends one branch,
                    // so the value left on the stack is saved as a return candidate.
                    case Opcodes.GOTO -> {
                        if (!stack.isEmpty() && jumpsForward(method, instruction)
                                && !CallScanner.fallthrough((JumpInsnNode) instruction, pending, stack)) {
                            Value branch = stack.peek();
                            if (branch != null && !returns.contains(branch)) {
                                returns.add(branch);
                            }
                        }
                    }
                    case Opcodes.GETSTATIC -> {
                        FieldInsnNode field = (FieldInsnNode) instruction;
                        stack.push(staticField(loader, field.owner, field.name));
                    }
                    // Reads of this object's own fields use the constructor-derived values,
                    // falling back to a symbolic field reference.
                    case Opcodes.GETFIELD -> {
                        FieldInsnNode field = (FieldInsnNode) instruction;
                        Value fieldOwner = CallScanner.safePop(stack);
                        if (isThis(fieldOwner) && owner.name.equals(field.owner)) {
                            stack.push(fields.getOrDefault(field.name, new Value.Field(field.owner, field.name)));
                        } else {
                            stack.push(new Value.Field(field.owner, field.name));
                        }
                    }
                    case Opcodes.INVOKEVIRTUAL, Opcodes.INVOKESPECIAL, Opcodes.INVOKEINTERFACE -> {
                        MethodInsnNode invoke = (MethodInsnNode) instruction;
                        org.geysermc.conduit.shaded.org.objectweb.asm.Type[] args = org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(invoke.desc);
                        List<Value> callArgs = CallScanner.popN(stack, args.length);
                        Value receiver = CallScanner.safePop(stack);
                        // A constructor call on the matching uninitialized object pushes a
                        // construction of its arguments; other constructor calls, such as super(),
                        // push nothing.
                        if ("<init>".equals(invoke.name)) {
                            if (receiver instanceof Value.Uninitialized uninitialized
                                    && uninitialized.className().equals(invoke.owner)) {
                                stack.push(new Value.Constructed(invoke.owner, callArgs));
                            }
                            continue;
                        }
                        if (org.geysermc.conduit.shaded.org.objectweb.asm.Type.getReturnType(invoke.desc).getSort()
                                != org.geysermc.conduit.shaded.org.objectweb.asm.Type.VOID) {
                            Value resolved = null;
                            // Zero-argument calls are inlined through resolveMethodCall when the
                            // receiver is a construction; anything else stays a symbolic call.
                            if (callArgs.isEmpty()) {
                                resolved = resolveMethodCall(receiver, invoke.owner, invoke.name, loader, seen);
                            }
                            stack.push(resolved != null ? resolved : new Value.InstanceCall(invoke.owner, invoke.name, receiver, callArgs));
                        }
                    }
                    case Opcodes.INVOKESTATIC -> {
                        MethodInsnNode invoke = (MethodInsnNode) instruction;
                        org.geysermc.conduit.shaded.org.objectweb.asm.Type[] args = org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(invoke.desc);
                        List<Value> callArgs = CallScanner.popN(stack, args.length);
                        if (org.geysermc.conduit.shaded.org.objectweb.asm.Type.getReturnType(invoke.desc).getSort()
                                != org.geysermc.conduit.shaded.org.objectweb.asm.Type.VOID) {
                            Value resolved = evaluateStaticCall(loader, invoke, callArgs, seen);
                            stack.push(resolved != null
                                    ? resolved
                                    : new Value.StaticCall(invoke.owner, invoke.name, callArgs));
                        }
                    }
                    case Opcodes.INVOKEDYNAMIC -> {
                        InvokeDynamicInsnNode dynamic = (InvokeDynamicInsnNode) instruction;
                        org.geysermc.conduit.shaded.org.objectweb.asm.Type[] args = org.geysermc.conduit.shaded.org.objectweb.asm.Type.getArgumentTypes(dynamic.desc);
                        List<Value> callArgs = CallScanner.popN(stack, args.length);
                        // String concatenation through StringConcatFactory is folded by
                        // CallScanner.concat; other non-void dynamic call sites become unknowns
                        // named after the call site.
                        if ("java/lang/invoke/StringConcatFactory".equals(dynamic.bsm.getOwner())) {
                            stack.push(CallScanner.concat(dynamic, callArgs));
                        } else if (org.geysermc.conduit.shaded.org.objectweb.asm.Type.getReturnType(dynamic.desc).getSort()
                                != org.geysermc.conduit.shaded.org.objectweb.asm.Type.VOID) {
                            stack.push(new Value.Unknown("invokedynamic:" + dynamic.name));
                        }
                    }
                    case Opcodes.NEW -> {
                        TypeInsnNode type = (TypeInsnNode) instruction;
                        stack.push(new Value.Uninitialized(type.desc));
                    }
                    case Opcodes.ARETURN, Opcodes.IRETURN, Opcodes.LRETURN, Opcodes.FRETURN, Opcodes.DRETURN -> {
                        if (!stack.isEmpty()) {
                            Value returned = stack.pop();
                            addReturns(returned, returns);
                        }
                    }
                    default -> {
                    }
                }
            }
            // No return reached yields null; one distinct value is returned bare and several
            // become a Multiple.
            if (returns.isEmpty()) {
                return null;
            }
            return returns.size() == 1 ? returns.get(0) : new Value.Multiple(List.copyOf(returns));
        } finally {
            seen.remove(key);
        }
    }

    /**
     * A conditional contributes both arms, the otherwise arm first, so Conditional(c, A, B) adds B
     * then A; equal values are added once.
     */
    private static void addReturns(Value returned, List<Value> returns) {
        if (returned instanceof Value.Conditional(var condition, Value then, Value otherwise)) {
            addReturns(otherwise, returns);
            addReturns(then, returns);
        } else if (returned != null && !returns.contains(returned)) {
            returns.add(returned);
        }
    }

    /**
     * Tries the receiver's constructed class before the declared owner, evaluating a zero-argument
     * instance method against that class's constructor-derived fields.
     */
    private static Value resolveMethodCall(Value receiver, String ownerInternalName, String methodName, ClassLoader loader, Set<String> seen) {
        if (!(receiver instanceof Value.Constructed c)) {
            return null;
        }
        List<String> candidates = new ArrayList<>(2);
        candidates.add(c.className());
        if (!c.className().equals(ownerInternalName)) {
            candidates.add(ownerInternalName);
        }
        for (String candidate : candidates) {
            ClassNode owner = readClass(loader, candidate);
            if (owner == null) {
                continue;
            }
            MethodNode method = findMethod(owner, methodName, 0);
            if (method == null) {
                continue;
            }
            Map<String, Value> fields = resolveConstructedFields(owner, c.args());
            Value resolved = evaluateMethodReturn(owner, method, fields, loader, seen);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }
}

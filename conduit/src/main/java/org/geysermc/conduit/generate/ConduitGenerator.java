package org.geysermc.conduit.generate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.geysermc.conduit.ConduitContext;
import org.geysermc.conduit.shaded.org.objectweb.asm.ClassReader;
import org.geysermc.conduit.shaded.org.objectweb.asm.Opcodes;
import org.geysermc.conduit.shaded.org.objectweb.asm.Type;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.ClassNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.FieldNode;
import org.geysermc.conduit.shaded.org.objectweb.asm.tree.MethodNode;
import org.jetbrains.annotations.NotNull;

/**
 * Generates a Conduit interface for a class found on a {@link ConduitContext}: an accessor per bound
 * field and a list accessor per abstract method. Members whose types fall outside the generated set
 * are reported as comments rather than emitted. Usable by hand through {@link #main}.
 */
public final class ConduitGenerator {
    /** Marks generated source, followed by a checksum so edited files are left alone when regenerating. */
    private static final String STAMP = "// conduit:generated ";
    private static final String CHECKSUM_PLACEHOLDER = "{checksum}";

    private final ConduitContext context;
    /**
     * Every class written in one run. A reference to anything outside it is reported rather than
     * emitted broken. Empty disables the filter, for reading one class alone.
     */
    private List<String> scope = List.of();

    public ConduitGenerator(@NotNull ConduitContext context) {
        this.context = context;
    }

    /**
     * Filters by the scope left by the last generateAll. The scope is empty until then, which
     * disables the filter.
     */
    public String generate(@NotNull String className, @NotNull String targetPackage) {
        return generate(className, targetPackage, new LinkedHashSet<>());
    }

    /** As {@link #generate}, collecting into {@code referenced} any class the output depends on. */
    public String generate(@NotNull String className, @NotNull String targetPackage, @NotNull Set<String> referenced) {
        ClassNode node = read(className);
        if (node == null) return null;

        Map<String, ClassNode> world = world(className);
        // An interface without fields is read through a class in the world that implements it.
        ClassNode shape = shapeOf(node, world);

        // Bindings derived from the class, grouped by the member they bind.
        Map<String, List<Bindings.Bind>> binds = new LinkedHashMap<>();
        // Bindings.of runs with Effects.CLASSES bound to this generator's reader, and only for the
        // length of this call.
        List<Bindings.Bind> derived = ScopedValue.where(Effects.CLASSES, this::read)
                .call(() -> Bindings.of(shape, world));
        for (Bindings.Bind found : derived) {
            binds.computeIfAbsent(found.member(), key -> new ArrayList<>()).add(found);
        }

        // Instance fields in declaration order; on an implementing class, only those the original
        // class declares a reader for.
        List<FieldNode> fields = new ArrayList<>();
        for (FieldNode field : shape.fields) {
            if ((field.access & Opcodes.ACC_STATIC) != 0) continue;
            if (shape != node && !declaresReader(node, field.name)) continue;
            fields.add(field);
        }

        Set<String> imports = new LinkedHashSet<>();
        Set<String> emitted = new LinkedHashSet<>();
        StringBuilder members = new StringBuilder();
        List<String> unmapped = new ArrayList<>();

        for (FieldNode field : fields) {
            // A field no binding covers is listed rather than emitted.
            if (!binds.containsKey(field.name)) {
                // Throwaway sets keep an unmapped field from adding imports or references.
                unmapped.add(field.name + " (" + readableType(field, new LinkedHashSet<>(), new LinkedHashSet<>()) + ")");
                continue;
            }
            Set<String> unsafe = new LinkedHashSet<>();
            // The first pass writes into throwaway sets, so a field that is rejected leaves no
            // imports behind. Imports and references are recorded only at the second pass, after
            // the scope check.
            String type = readableType(field, new LinkedHashSet<>(), unsafe);
            // Types outside the scope would not resolve in the output.
            if (!scope.isEmpty() && !scope.containsAll(unsafe)) {
                unmapped.add(field.name + " (" + type + ", needs " + String.join(", ", missing(unsafe)) + ")");
                // Out-of-scope types are still recorded, so generateAll can report them.
                referenced.addAll(unsafe);
                continue;
            }
            readableType(field, imports, referenced);
            members.append('\n');
            for (Bindings.Bind bind : binds.get(field.name)) members.append("    ").append(bind).append('\n');
            emitted.add(field.name);
            members.append("    ").append(type).append(' ').append(field.name).append("();\n");
        }

        // Abstract methods become a list of every value they can return, one per branch.
        for (MethodNode method : shape.methods) {
            if (!derivableAccessor(method)) continue;
            // A method named like an emitted field accessor is skipped, so no member is declared
            // twice.
            if (emitted.contains(method.name)) continue;
            Type returned = Type.getReturnType(method.desc);
            Set<String> unsafe = new LinkedHashSet<>();
            String type = readableType(returned, new LinkedHashSet<>(), unsafe);
            if (!scope.isEmpty() && !scope.containsAll(unsafe)) {
                unmapped.add(method.name + "() (" + type + ", needs " + String.join(", ", missing(unsafe)) + ")");
                referenced.addAll(unsafe);
                continue;
            }
            readableType(returned, imports, referenced);
            // List is outside java.lang and so always needs an import.
            imports.add("java.util.List");
            emitted.add(method.name);
            members.append('\n')
                    .append("    // Every value this method can return, one per branch.\n")
                    .append("    List<").append(type).append("> ").append(method.name).append("();\n");
        }

        // With nothing else to emit, a functional interface exposes its implementation instead.
        if (members.isEmpty() && functionalMethod(shape) != null) {
            members.append('\n')
                    .append("    @Conduit.Implementation\n")
                    .append("    String implementation();\n");
        }

        StringBuilder out = new StringBuilder("package ").append(targetPackage).append(";\n\n");
        out.append("import org.geysermc.conduit.Conduit;\n");
        // The blank line separates the Conduit import from the others, and only appears when there
        // are others.
        if (!imports.isEmpty()) out.append('\n');
        for (String type : imports) out.append("import ").append(type).append(";\n");
        out.append('\n').append(STAMP).append(CHECKSUM_PLACEHOLDER).append(" from ").append(className)
                .append(". Edit freely, edits are kept when regenerating\n");
        out.append("@Conduit(\"").append(className).append("\")\n");
        out.append("public interface ").append(simpleName(className)).append(" {\n");
        out.append(members);
        if (!unmapped.isEmpty()) {
            out.append('\n');
            for (String field : unmapped) out.append("    // not derivable: ").append(field).append('\n');
        }
        // The stamp runs on the finished text, so the checksum covers the closing brace as well.
        return stamp(out.append("}\n").toString());
    }

    /** The whole file carries its own checksum, so any edit to it reads as manual. */
    private static String stamp(String source) {
        CRC32 checksum = new CRC32();
        checksum.update(source.getBytes(StandardCharsets.UTF_8));
        // The CRC is taken over the text that still holds the placeholder. That is the form
        // isUnmodified rebuilds before comparing.
        return source.replace(CHECKSUM_PLACEHOLDER, Long.toHexString(checksum.getValue()));
    }

    /**
     * Whether the recorded checksum still matches the source, computed with the placeholder in its
     * place.
     */
    public static boolean isUnmodified(@NotNull String source) {
        // A file without the stamp counts as edited, so a hand-written file of the same name is
        // never overwritten.
        int start = source.indexOf(STAMP);
        if (start < 0) return false;
        start += STAMP.length();
        int end = start;
        while (end < source.length() && Character.digit(source.charAt(end), 16) >= 0) end++;
        String recorded = source.substring(start, end);
        // The stamp is rebuilt with the placeholder in place of the recorded hex and recomputed.
        // Any change anywhere in the file, including to the checksum, makes the two differ. An
        // empty checksum never matches.
        return !recorded.isEmpty() && stamp(source.substring(0, start) + CHECKSUM_PLACEHOLDER
                + source.substring(end)).equals(source);
    }

    /**
     * Generates every named class into {@code directory}, leaving files edited since generation alone,
     * and returns the files written.
     */
    public List<Path> generateAll(@NotNull Path directory, @NotNull String targetPackage,
            @NotNull List<String> classNames) throws IOException {
        Files.createDirectories(directory);

        // The scope is set before any class is generated, because both the out-of-scope check and
        // world() read it.
        scope = List.copyOf(classNames);
        Set<String> produced = new LinkedHashSet<>();
        for (String className : classNames) produced.add(simpleName(className));

        List<Path> written = new ArrayList<>();
        List<Path> kept = new ArrayList<>();
        Set<String> referenced = new LinkedHashSet<>();
        for (String className : classNames) {
            String generated = generate(className, targetPackage, referenced);
            if (generated == null) {
                // A class that cannot be read is reported and the remaining classes still run.
                System.err.println("Not on the context, skipped: " + className);
                continue;
            }

            Path file = directory.resolve(simpleName(className) + ".java");
            // Generated files are regenerated, unless a person has touched them.
            if (Files.exists(file) && !isUnmodified(Files.readString(file))) {
                kept.add(file);
                continue;
            }
            Files.writeString(file, generated);
            written.add(file);
        }

        if (!kept.isEmpty()) {
            System.err.println("Left alone, edited since it was generated:");
            kept.forEach(path -> System.err.println("  " + path));
        }

        // Only references generated in this run resolve; the rest are reported so the accessors using
        // them can be written by hand or removed.
        referenced.removeIf(name -> produced.contains(simpleName(name)));
        if (!referenced.isEmpty()) {
            System.err.println("Referenced but not generated. Add these, or delete the accessors that use them:");
            referenced.forEach(name -> System.err.println("  " + name));
        }
        return written;
    }

    /** Abstract instance methods that return a value, excluding synthetic and bridge methods. */
    private static boolean derivableAccessor(MethodNode method) {
        if ((method.access & Opcodes.ACC_ABSTRACT) == 0) return false;
        if ((method.access & Opcodes.ACC_STATIC) != 0) return false;
        if ((method.access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) != 0) return false;
        if ("<init>".equals(method.name) || "<clinit>".equals(method.name)) return false;
        return Type.getReturnType(method.desc).getSort() != Type.VOID;
    }

    /** The single abstract instance method of an interface, or null when there is not exactly one. */
    private static MethodNode functionalMethod(ClassNode node) {
        if ((node.access & Opcodes.ACC_INTERFACE) == 0) return null;
        MethodNode single = null;
        for (MethodNode method : node.methods) {
            if ((method.access & Opcodes.ACC_ABSTRACT) == 0) continue;
            if ((method.access & Opcodes.ACC_STATIC) != 0) continue;
            // A second abstract method means the interface is not functional. Default and static
            // methods never count.
            if (single != null) return null;
            single = method;
        }
        return single;
    }

    /**
     * The class to read members from: an interface without fields is represented by the first class
     * in the world that implements it.
     */
    private static ClassNode shapeOf(ClassNode node, Map<String, ClassNode> world) {
        // Classes and interfaces that declare fields are read as they are. If no class in the
        // world implements the interface, the interface itself is used.
        if ((node.access & Opcodes.ACC_INTERFACE) == 0 || !node.fields.isEmpty()) return node;
        for (ClassNode candidate : world.values()) {
            // This takes the first match in scope order, because world preserves insertion order.
            // Both world and interfaces use internal names with slashes.
            if (candidate.interfaces != null && candidate.interfaces.contains(node.name)) return candidate;
        }
        return node;
    }

    /** The entries {@code names} carries beyond the scope, in their order of appearance. */
    private List<String> missing(Set<String> names) {
        List<String> out = new ArrayList<>();
        for (String name : names) if (!scope.contains(name)) out.add(name);
        return out;
    }

    private static boolean declaresReader(ClassNode node, String member) {
        // Any no-argument method with that name counts, whatever it returns.
        return node.methods.stream().anyMatch(method ->
                method.name.equals(member) && Type.getArgumentTypes(method.desc).length == 0);
    }

    /** The classes in scope, or only the given class when there is no scope, keyed by internal name. */
    private Map<String, ClassNode> world(String className) {
        Map<String, ClassNode> world = new LinkedHashMap<>();
        // Names that cannot be read are left out of the world silently.
        for (String name : scope.isEmpty() ? List.of(className) : scope) {
            ClassNode node = read(name);
            if (node != null) world.put(node.name, node);
        }
        return world;
    }

    private ClassNode read(String className) {
        // Every '.' becomes '/', so a nested class must be named with '$', for example
        // "a.Outer$Inner".
        String resource = className.replace('.', '/') + ".class";
        try (InputStream in = context.classLoader().getResourceAsStream(resource)) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            // Generic signatures are not debug information and survive SKIP_DEBUG.
            new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return node;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The declared type, from the generic signature when present, falling back to the erasure when
     * there is no signature or it does not parse.
     */
    private String readableType(FieldNode field, Set<String> imports, Set<String> unsafe) {
        if (field.signature != null) {
            // The one-element array is a cursor that the recursive reads advance in place.
            String parsed = fromSignature(field.signature, new int[]{0}, imports, unsafe);
            if (parsed != null) return parsed;
        }
        return readableType(Type.getType(field.desc), imports, unsafe);
    }

    /** The source name of a type, with primitives boxed. */
    private String readableType(Type type, Set<String> imports, Set<String> unsafe) {
        return switch (type.getSort()) {
            case Type.OBJECT -> declare(type.getClassName(), imports, unsafe);
            case Type.BOOLEAN -> "Boolean";
            case Type.CHAR -> "Character";
            case Type.BYTE -> "Byte";
            case Type.SHORT -> "Short";
            case Type.INT -> "Integer";
            case Type.FLOAT -> "Float";
            case Type.LONG -> "Long";
            case Type.DOUBLE -> "Double";
            // Elements are boxed here too, so int[] is written as Integer[].
            case Type.ARRAY -> readableType(type.getElementType(), imports, unsafe)
                    + "[]".repeat(type.getDimensions());
            default -> type.getClassName();
        };
    }

    /**
     * A class becomes its simple name. A {@code java.*} class outside {@code java.lang} is imported,
     * anything else lands in the {@code unsafe} set.
     */
    private String declare(String className, Set<String> imports, Set<String> unsafe) {
        // Names starting with "java.lang." are never imported. Classes from any other package,
        // javax included, go to unsafe.
        if (className.startsWith("java.")) {
            if (!className.startsWith("java.lang.")) imports.add(className);
        } else {
            unsafe.add(className);
        }

        return simpleName(className);
    }

    /**
     * Reads one type from a generic signature at the cursor, advancing it past what was read, or
     * {@code null} when it cannot be read. Only {@code java.*} types keep their type arguments; type
     * variables become {@code Object}.
     */
    private String fromSignature(String signature, int[] cursor, Set<String> imports, Set<String> unsafe) {
        if (cursor[0] >= signature.length()) return null;
        char c = signature.charAt(cursor[0]);
        return switch (c) {
            case 'L' -> {
                int end = cursor[0] + 1;
                while (end < signature.length() && signature.charAt(end) != '<' && signature.charAt(end) != ';') end++;
                // If no '<' or ';' follows, the signature is unreadable and the caller falls back
                // to the erasure.
                if (end >= signature.length()) yield null;

                String className = signature.substring(cursor[0] + 1, end).replace('/', '.');
                String name = declare(className, imports, unsafe);

                cursor[0] = end;
                if (signature.charAt(cursor[0]) != '<') {
                    // With no type arguments, this steps past the ';'.
                    cursor[0]++;
                    yield name;
                }

                // A class outside java.* loses its type arguments and is written raw.
                boolean generic = className.startsWith("java.");
                cursor[0]++;
                List<String> arguments = new ArrayList<>();
                while (cursor[0] < signature.length() && signature.charAt(cursor[0]) != '>') {
                    // Arguments of a dropped parameter list are read into throwaway sets so they add
                    // no imports or references.
                    String argument = generic
                            ? fromSignature(signature, cursor, imports, unsafe)
                            : fromSignature(signature, cursor, new LinkedHashSet<>(), new LinkedHashSet<>());
                    if (argument == null) yield null;
                    arguments.add(argument);
                }
                // For example, "Ljava/util/List<Ljava/lang/String;>;" yields "List<String>" and
                // imports java.util.List. After String's ';' the cursor rests on '>' and moves two
                // places, to the end.
                cursor[0] += 2; // past the '>' and the ';'

                yield generic
                        ? name + "<" + String.join(", ", arguments) + ">"
                        : name;
            }
            case 'T' -> {
                int end = signature.indexOf(';', cursor[0]);
                if (end < 0) yield null;
                cursor[0] = end + 1;
                // For example, "TT;" yields Object, and the cursor moves past the ';'.
                yield "Object";
            }
            case '[' -> {
                cursor[0]++;
                String element = fromSignature(signature, cursor, imports, unsafe);
                yield element == null ? null : element + "[]";
            }
            case 'Z', 'B', 'C', 'S', 'I', 'J', 'F', 'D' -> {
                cursor[0]++;
                // In a signature, primitives appear only as array elements. "[I" becomes
                // "Integer[]".
                yield readableType(Type.getType(String.valueOf(c)), imports, unsafe);
            }
            // A bounded wildcard is read as its bound; an unbounded one is '?'.
            case '+', '-' -> {
                cursor[0]++;
                yield fromSignature(signature, cursor, imports, unsafe);
            }
            case '*' -> {
                cursor[0]++;
                yield "?";
            }
            default -> null;
        };
    }

    /** The name after the last package and nesting separator. */
    private static String simpleName(String className) {
        // For example, "a.b.Outer$Inner" becomes "Inner". Classes that share a simple name map to
        // the same file and interface name.
        String name = className.substring(className.lastIndexOf('.') + 1);
        return name.substring(name.lastIndexOf('$') + 1);
    }

    public static void main(String[] args) throws IOException {
        // At least one class name is required after the jar list.
        if (args.length < 4) {
            System.err.println("Usage: ConduitGenerator <output-directory> <package> <jar>[,<jar>..] <class>..");
            return;
        }

        List<Path> jars = new ArrayList<>();
        for (String jar : args[2].split(",")) jars.add(Path.of(jar));

        ConduitContext context = ConduitContext.load(jars.toArray(Path[]::new));
        List<Path> written = new ConduitGenerator(context).generateAll(
                Path.of(args[0]), args[1], List.of(args).subList(3, args.length));
        written.forEach(file -> System.out.println("Wrote " + file));
    }
}

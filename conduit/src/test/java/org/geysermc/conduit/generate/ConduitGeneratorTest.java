/*
 * Tests build a jar from fixture classes, run ConduitGenerator on it through `main` or through
 * `generate` and `generateAll`, and then read the written Java sources back as plain text. They
 * check for expected accessors, `@Conduit.Bind` annotations and "not derivable" comments. Standard
 * error is captured by swapping `System.err` while each action runs, so messages about skipped,
 * hand-edited or unresolved classes can be asserted. Each test writes its jar and outputs under
 * its own temporary directory.
 */
package org.geysermc.conduit.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import org.geysermc.conduit.ConduitContext;
import org.geysermc.conduit.fixture.Block;
import org.geysermc.conduit.fixture.Fixtures;
import org.geysermc.conduit.fixture.Handler;
import org.geysermc.conduit.fixture.Item;
import org.geysermc.conduit.fixture.Recipe;
import org.geysermc.conduit.fixture.Shelf;
import org.geysermc.conduit.fixture.Shop;
import org.geysermc.conduit.fixture.Tag;
import org.geysermc.conduit.fixture.TagBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConduitGeneratorTest {
    /**
     * Prefix joined with simple names to form the fully qualified fixture names that the generator
     * takes as input.
     */
    private static final String FIXTURE = "org.geysermc.conduit.fixture.";

    /**
     * JUnit injects a fresh directory for each test, so outputs from different tests never share
     * paths.
     */
    @TempDir
    Path dir;

    @Test
    void generatesInterfacesFromTheCommandLine() throws Exception {
        // Missing is left out of the jar on purpose, so naming it below triggers the skip message
        // instead of a generated file.
        Path jar = Fixtures.jar(dir.resolve("api.jar"), Item.class, Handler.class, Recipe.class, Block.class);
        Path out = dir.resolve("src/com/example/api");
        Files.createDirectories(out);
        // A Block.java already exists and has no generated content, so the generator must keep it
        // and report it as edited rather than overwrite it.
        Files.writeString(out.resolve("Block.java"), "package com.example.api;\n\n// written by hand\ninterface Block {}\n");

        String err = stderr(() -> {
            // Arguments in the order the generator reads them: output directory, target package,
            // jar, then one or more class names.
            ConduitGenerator.main(new String[]{out.toString(), "com.example.api", jar.toString(),
                    FIXTURE + "Item", FIXTURE + "Handler", FIXTURE + "Recipe", FIXTURE + "Block", FIXTURE + "Missing"});
            return null;
        });

        String item = Files.readString(out.resolve("Item.java"));
        assertTrue(item.contains("""
                    @Conduit.Bind(arg = 0, descriptor = "(Ljava/lang/String;I)V", producer = "<init>")
                """), item);
        assertTrue(item.contains("""
                    @Conduit.Bind(arg = 0, descriptor = "(Ljava/lang/String;I)Lorg/geysermc/conduit/fixture/Item;", \
                producer = "of")
                """), item);
        assertTrue(item.contains("    String name();\n"), item);
        assertTrue(item.contains("    Integer damage();\n"), item);
        // The created property of type Long yields a comment instead of an accessor, and the
        // generated file still compiles.
        assertTrue(item.contains("    // not derivable: created (Long)\n"), item);
        assertTrue(Files.readString(out.resolve("Recipe.java")).contains("    List<String> result();\n"));
        assertTrue(Files.readString(out.resolve("Handler.java"))
                .contains("    @Conduit.Implementation\n    String implementation();\n"));
        assertTrue(Files.readString(out.resolve("Block.java")).contains("// written by hand"));
        assertFalse(Files.exists(out.resolve("Missing.java")));
        assertTrue(err.contains("Not on the context, skipped: " + FIXTURE + "Missing"), err);
        assertTrue(err.contains("Left alone, edited since it was generated:"), err);

        // Compiling the whole source tree checks that the generated files and the kept
        // hand-written Block are valid Java together; a compile error fails the test.
        Fixtures.compile(dir.resolve("src"), Files.createDirectories(dir.resolve("classes")));
    }

    @Test
    void printsTheUsageForTooFewArguments() throws Exception {
        String err = stderr(() -> {
            // Only three arguments with no class name, which is one too few, so only the usage
            // text is expected.
            ConduitGenerator.main(new String[]{"out", "com.example.api", "api.jar"});
            return null;
        });
        assertTrue(err.startsWith("Usage: ConduitGenerator"), err);
    }

    @Test
    void isUnmodifiedTellsAnEditFromTheGeneratedText() throws Exception {
        Path jar = Fixtures.jar(dir.resolve("api.jar"), Recipe.class);
        String generated = new ConduitGenerator(ConduitContext.load(jar)).generate(FIXTURE + "Recipe", "com.example.api");
        assertNotNull(generated);

        assertTrue(ConduitGenerator.isUnmodified(generated));
        // Changing one type in the body is enough to count as an edit, so the check looks at the
        // content and not just at a header.
        assertFalse(ConduitGenerator.isUnmodified(generated.replace("List<String>", "List<Object>")));
        // Text that the generator never produced is never reported as unmodified.
        assertFalse(ConduitGenerator.isUnmodified("interface Recipe {}\n"));
    }

    @Test
    void reportsReferencesOutsideTheGeneratedScope() throws Exception {
        ConduitGenerator generator = new ConduitGenerator(
                ConduitContext.load(Fixtures.jar(dir.resolve("api.jar"), Item.class, Shop.class)));

        Path alone = dir.resolve("alone");
        // Only Shop is requested, so its Item-typed accessor cannot be emitted and must name the
        // missing class both in the file and on standard error.
        String err = stderr(() -> generator.generateAll(alone, "com.example.api", List.of(FIXTURE + "Shop")));
        assertTrue(Files.readString(alone.resolve("Shop.java"))
                .contains("// not derivable: featured (Item, needs " + FIXTURE + "Item)"));
        assertTrue(err.contains("Referenced but not generated. Add these, or delete the accessors that use them:\n  "
                + FIXTURE + "Item"), err);

        Path both = dir.resolve("both");
        List<Path> written = generator.generateAll(both, "com.example.api", List.of(FIXTURE + "Shop", FIXTURE + "Item"));
        // The returned paths follow the order of the requested names, and once Item is included
        // the featured accessor becomes a real method.
        assertEquals(List.of(both.resolve("Shop.java"), both.resolve("Item.java")), written);
        assertTrue(Files.readString(both.resolve("Shop.java")).contains("    Item featured();\n"));
    }

    @Test
    void followsLambdasOnThisComputedArgumentsAndShortFactories() throws Exception {
        // All four fixtures are in the jar and requested together, so every reference between them
        // can be resolved.
        Path jar = Fixtures.jar(dir.resolve("api.jar"), Item.class, Shelf.class, Tag.class, TagBuilder.class);
        new ConduitGenerator(ConduitContext.load(jar)).generateAll(dir, "com.example.api",
                List.of(FIXTURE + "Item", FIXTURE + "Shelf", FIXTURE + "Tag", FIXTURE + "TagBuilder"));

        // the key reaches a lambda that captures `this` as its parameter
        String item = Files.readString(dir.resolve("Item.java"));
        assertTrue(item.contains("""
                    @Conduit.Bind(arg = 0, descriptor = "(Ljava/lang/String;)Lorg/geysermc/conduit/fixture/Item;", \
                producer = "item")
                """), item);
        // a call on `this` with a computed argument delegates
        String shelf = Files.readString(dir.resolve("Shelf.java"));
        // A `this` call with a computed argument becomes a chain binding to twice instead of an
        // argument binding.
        assertTrue(shelf.contains("    @Conduit.Bind(chain = \"twice\")\n"), shelf);
        // a static factory with fewer arguments than the span is passed over
        assertTrue(Files.exists(dir.resolve("Tag.java")));
    }

    /// What `action` writes to standard error.
    static String stderr(Callable<?> action) throws Exception {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so each print goes straight into the buffer before it is read.
        System.setErr(new PrintStream(captured, true));
        try {
            action.call();
        } finally {
            // Restored in finally so that a failing action cannot leave later tests writing into a
            // dead buffer.
            System.setErr(original);
        }
        // Decoded with the platform default charset, the same charset the PrintStream used to
        // encode.
        return captured.toString();
    }
}

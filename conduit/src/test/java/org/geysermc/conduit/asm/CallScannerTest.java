/*
 * Tests CallScanner on fixture jars built for each test. loader() packs the API classes and the
 * mod classes into two jars. registered() scans them and collects the first argument of every
 * Registry.register call. item() and call() build the expected Value trees. The tests cover what
 * the scan follows, which jars it scans, how often an initializer's registration is reported,
 * opaque owners, and traceCall.
 */
package org.geysermc.conduit.asm;

import static org.geysermc.conduit.Value.literal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.geysermc.conduit.Trace;
import org.geysermc.conduit.Value;
import org.geysermc.conduit.fixture.Block;
import org.geysermc.conduit.fixture.Fixtures;
import org.geysermc.conduit.fixture.Item;
import org.geysermc.conduit.fixture.Recipe;
import org.geysermc.conduit.fixture.Registry;
import org.geysermc.conduit.fixture.Smelting;
import org.geysermc.conduit.fixture.mod.Counters;
import org.geysermc.conduit.fixture.mod.ExampleMod;
import org.geysermc.conduit.fixture.mod.Relay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CallScannerTest {
    /**
     * These use the internal '/' form that Value uses for class names.
     */
    static final String ITEM = "org/geysermc/conduit/fixture/Item";
    static final String REGISTRY = "org/geysermc/conduit/fixture/Registry";

    @TempDir
    Path dir;

    /// A loader with the API jar as context (or scanned too, when `scanApi`) and the mod jar to scan.
    static ConduitClassLoader loader(Path dir, boolean scanApi) throws IOException {
        ConduitClassLoader loader = new ConduitClassLoader();
        // The flag is true unless scanApi is set, which leaves the API jar as context: it is read
        // to follow calls but is not itself scanned.
        loader.addJar(Fixtures.url(Fixtures.jar(dir.resolve("api.jar"), Item.class, Block.class, Registry.class,
                Recipe.class, Smelting.class)), !scanApi);
        loader.addJar(Fixtures.url(Fixtures.jar(dir.resolve("mod.jar"), ExampleMod.class, Relay.class)));
        return loader;
    }

    /// The first argument of every `Registry.register` call found, in the order reported.
    static List<Value> registered(ConduitClassLoader loader, Opaque opaque) {
        List<Value> registered = new ArrayList<>();
        // The filter checks only the owner and the name, so every overload of register matches
        // whatever its descriptor.
        CallScanner scanner = new CallScanner(loader,
                (owner, name, descriptor) -> owner.equals(REGISTRY) && name.equals("register"),
                match -> registered.add(match.args().getFirst()));
        scanner.opaque(opaque);
        scanner.scanAll();
        return registered;
    }

    static Value item(Object... args) {
        // Each argument becomes a Literal. So item("Sword", 3) equals the Constructed value that
        // the scanner reports for that constructor call.
        return new Value.Constructed(ITEM, List.of(args).stream().map(Value::literal).toList());
    }

    static Value call(String owner, String method, Value receiver, Object... args) {
        return new Value.InstanceCall(owner, method, receiver, List.of(args).stream().map(Value::literal).toList());
    }

    @Test
    void scanAllReportsEachRegistrationWithItsValue() throws IOException {
        String block = "org/geysermc/conduit/fixture/Block";
        // The list is compared in reported order, so a change in scan order fails this test even
        // when the same values are found.
        assertEquals(List.of(
                // literal arguments and chained calls
                call(ITEM, "tag", call(ITEM, "tag", item("Sword", 3), "sharp"), "metal"),
                call(block, "prop", call(block, "prop",
                        new Value.Constructed(block, List.of(literal("stone"))), "hardness", 3), "light", 0),
                // a static helper inlined
                item("helper", 5),
                // a counted loop unrolled, one match per turn
                item("ore0", 0), item("ore1", 1), item("ore2", 2),
                // a static field read from <clinit>
                item("default", 0),
                // a void static helper followed with its argument; scanned alone, its parameter is not reported
                item("later"),
                // through the lambda a constructor stored in a field, once the scan is done
                item("relayed", 9)
        ), registered(loader(dir, false), Opaque.NONE));
    }

    @Test
    void onlyJarsThatAreNotContextAreScanned() throws IOException {
        // Registry.defaults registers from inside the API.
        assertTrue(registered(loader(dir, true), Opaque.NONE).contains(item("builtin")));
    }

    @Test
    void aClassInitializerRunsOnceForEveryFieldItLeavesUnassigned() throws IOException {
        ConduitClassLoader loader = loader(dir, false);
        loader.addJar(Fixtures.url(Fixtures.jar(dir.resolve("counters.jar"), Counters.class)));
        // item("counted") must be reported exactly once, not once per field the initializer leaves
        // unassigned.
        assertEquals(1, Collections.frequency(registered(loader, Opaque.NONE), item("counted")));
    }

    @Test
    void opaqueOwnersAreNotInlined() throws IOException {
        // With Item opaque, Item.of stays a StaticCall instead of being inlined to its
        // constructor. The mod's own helper, which Item does not own, is still inlined to
        // item("helper", 5).
        List<Value> registered = registered(loader(dir, false), Opaque.of("org.geysermc.conduit.fixture.Item"));
        assertTrue(registered.contains(new Value.StaticCall(ITEM, "of", List.of(literal("ore1"), literal(1)))),
                registered.toString());
        assertTrue(registered.contains(item("helper", 5)), registered.toString());

        // A package prefix also covers its subpackages.
        registered = registered(loader(dir, false), Opaque.of("org.geysermc.conduit."));
        // The prefix ending in '.' also reaches the mod package, so ExampleMod.make is kept as a
        // call too.
        assertTrue(registered.contains(new Value.StaticCall("org/geysermc/conduit/fixture/mod/ExampleMod", "make",
                List.of(literal("helper")))), registered.toString());
    }

    @Test
    void traceCallGivesTheReturnedValueAndTheInstanceCalls() throws IOException {
        // The filter accepts nothing, so no match is ever reported. traceCall follows
        // ExampleMod.forge with "axe", and no descriptor is given.
        Trace trace = new CallScanner(loader(dir, false), (owner, name, descriptor) -> false, match -> {})
                .traceCall("org/geysermc/conduit/fixture/mod/ExampleMod", "forge", null, List.of(literal("axe")));

        // forge builds item("axe", 2), tags it "forged" and then sets the rarity to "rare". calls
        // lists both instance calls in the order made, and the last one is also the returned
        // value.
        Value tagged = call(ITEM, "tag", item("axe", 2), "forged");
        Value.InstanceCall rare = (Value.InstanceCall) call(ITEM, "rarity", tagged, "rare");
        assertEquals(rare, trace.returned());
        assertEquals(List.of(tagged, rare), trace.calls());
    }
}

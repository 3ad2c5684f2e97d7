/*
 * Checks how ConduitWrapper.coerce turns scanned values into proxies of conduit interfaces, and
 * how each read annotation picks its data. Pair, Holder, ItemView and RecipeView are conduit
 * interfaces defined in the test. view() wraps a value in one of them through a loader rebuilt
 * before each test. read() calls a proxy method by reflection for the generated interfaces that
 * the test cannot name when it compiles. The first test runs the whole path: it generates
 * interfaces from the API jar, compiles them and reads scanned registrations through them.
 */
package org.geysermc.conduit.asm;

import static org.geysermc.conduit.Value.literal;
import static org.geysermc.conduit.asm.CallScannerTest.ITEM;
import static org.geysermc.conduit.asm.CallScannerTest.call;
import static org.geysermc.conduit.asm.CallScannerTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.geysermc.conduit.Argument;
import org.geysermc.conduit.Conduit;
import org.geysermc.conduit.ConduitContext;
import org.geysermc.conduit.Method;
import org.geysermc.conduit.Trace;
import org.geysermc.conduit.Value;
import org.geysermc.conduit.fixture.Fixtures;
import org.geysermc.conduit.generate.ConduitGenerator;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConduitWrapperTest {
    static final String HOLDER = "p/Holder";

    @TempDir
    Path dir;
    ConduitClassLoader loader;

    @BeforeEach
    void load() throws IOException {
        loader = CallScannerTest.loader(dir, false);
    }

    /**
     * Filled from a slice of Holder's arguments when a Holder method returns a Pair, as spanned()
     * and regrouped() do.
     */
    @Conduit("p.Pair")
    interface Pair {
        @Argument.Index(0)
        String left();

        @Argument.Index(1)
        int right();
    }

    @Conduit(HOLDER)
    interface Holder {
        @Conduit.Bind(arg = 1, span = 2)
        Pair spanned();

        @Conduit.Bind(from = 0, arg = 0)
        String inner();

        @Argument.Index(1)
        Pair regrouped();

        @Argument.Index(0)
        List<String> names();

        /**
         * An int literal read through a long return type comes back widened, as 3L.
         */
        @Argument.Index(0)
        long widened();

        /**
         * Argument 0 holds a lambda. get() traces what the lambda calls and views its result as an
         * ItemView, while traced() gives the Trace itself.
         */
        @Argument.Index(0)
        Supplier<ItemView> supplied();

        @Argument.Index(0)
        Supplier<Trace> traced();

        /**
         * Gives the dotted name of the class behind the value: for a lambda, the owner of its
         * implementing method.
         */
        @Conduit.Implementation
        String implementation();
    }

    @Conduit("org.geysermc.conduit.fixture.Item")
    interface ItemView {
        /**
         * Only values built through the (I)V constructor count: item(3) gives 3 and item("text")
         * gives null.
         */
        @Conduit.Bind(arg = 0, descriptor = "(I)V")
        Object number();

        /**
         * Only the static factory named `of` counts. A `new` or a call to make gives null.
         */
        @Conduit.Bind(arg = 0, producer = "of")
        String made();

        @Conduit.Bind(arg = 0, chain = "rarity")
        String rarity();

        @Conduit.Bind(arg = 0, chain = "rarity")
        List<String> rarities();

        /**
         * Reads whichever argument fills the member `name`. For item("Sword", 3) that is "Sword".
         */
        @Argument.Named("name")
        String title();

        @Method.Calls("tag")
        @Argument.Index(0)
        List<String> tagged();

        /**
         * Reads as a boolean instead of a list: true in the test, where one tag call on the value
         * is recorded.
         */
        @Method.Calls("tag")
        boolean isTagged();

        @Method.Chain("tag")
        @Argument.Index(0)
        List<String> chained();

        @Method.Index(0)
        String first();
    }

    @Conduit("org.geysermc.conduit.fixture.Recipe")
    interface RecipeView {
        String describe();
    }

    Object view(Value value, Class<?> type) {
        return ConduitWrapper.coerce(value, type, loader);
    }

    static Value holder(Value... args) {
        // List.of rejects null elements, so every argument passed here must be a real Value.
        return new Value.Constructed(HOLDER, List.of(args));
    }

    static Object read(Object proxy, String method) throws ReflectiveOperationException {
        // Interface methods are public, so getMethod finds them on the proxy class.
        return proxy.getClass().getMethod(method).invoke(proxy);
    }

    @Test
    void generatedInterfacesReadScannedValues() throws Exception {
        Path sources = dir.resolve("src");
        // The API jar that the scanning loader holds serves as the generator's context too.
        new ConduitGenerator(ConduitContext.load(dir.resolve("api.jar")))
                .generateAll(sources, "com.example.api",
                        List.of("org.geysermc.conduit.fixture.Item", "org.geysermc.conduit.fixture.Block"));
        assertTrue(Files.readString(sources.resolve("Item.java"))
                .contains("    @Conduit.Bind(arg = 0, chain = \"tag\")\n    List<String> tags();\n"));
        assertTrue(Files.readString(sources.resolve("Block.java"))
                .contains("    @Conduit.Bind(arg = 1, key = 0, chain = \"prop\")\n    Map<String, Integer> props();\n"));

        // The compiled interfaces live only in this loader, which is why the assertions below go
        // through read().
        ClassLoader generated = Fixtures.compile(sources, Files.createDirectories(dir.resolve("classes")));
        Class<?> itemView = generated.loadClass("com.example.api.Item");
        Class<?> blockView = generated.loadClass("com.example.api.Block");
        // Entries 0 and 1 are the first two registrations in scan order: the sword and the stone
        // block.
        List<Value> registered = CallScannerTest.registered(loader, Opaque.NONE);

        // by constructor argument, and by the chained calls that fill a list and a map
        Object sword = view(registered.get(0), itemView);
        assertEquals("Sword", read(sword, "name"));
        assertEquals(3, read(sword, "damage"));
        assertEquals(List.of("sharp", "metal"), read(sword, "tags"));
        Object stone = view(registered.get(1), blockView);
        assertEquals(Map.of("hardness", 3, "light", 0), read(stone, "props"));
        // by static factory
        Object made = view(new Value.StaticCall(ITEM, "of", List.of(literal("axe"), literal(4))), itemView);
        assertEquals("axe", read(made, "name"));
        assertEquals(4, read(made, "damage"));
    }

    @Test
    void bindsPickArgumentsBySpanAndFrom() {
        // Arguments 1 and 2 ("a", 2) fill spanned's Pair. inner() reads argument 0 of the item in
        // argument 0.
        Holder holder = (Holder) view(holder(item("inner", 1), literal("a"), literal(2)), Holder.class);

        assertEquals("a", holder.spanned().left());
        assertEquals(2, holder.spanned().right());
        assertEquals("inner", holder.inner());
        // With only two arguments, a span of 2 starting at index 1 needs index 2, which does not
        // exist, so the result is null.
        assertNull(((Holder) view(holder(literal("a"), literal(2)), Holder.class)).spanned(), "a span past the end");
    }

    @Test
    void bindsFilterByDescriptorAndProducer() {
        assertNull(((ItemView) view(item("text"), ItemView.class)).number());
        assertEquals(3, ((ItemView) view(item(3), ItemView.class)).number());

        assertEquals("a", ((ItemView) view(new Value.StaticCall(ITEM, "of", List.of(literal("a"))), ItemView.class)).made());
        assertNull(((ItemView) view(new Value.StaticCall(ITEM, "make", List.of(literal("a"))), ItemView.class)).made());
        assertNull(((ItemView) view(item("a"), ItemView.class)).made());
    }

    @Test
    void aChainGivesItsLastCallForOneValueAndEveryCallForAList() {
        ItemView rare = (ItemView) view(call(ITEM, "rarity", call(ITEM, "rarity", item("x", 1), "common"), "rare"),
                ItemView.class);

        assertEquals("rare", rare.rarity());
        assertEquals(List.of("common", "rare"), rare.rarities());
    }

    @Test
    void argumentIndexRegroupsArgumentsIntoTheConduitItReturns() {
        // Index(1) with a conduit return type uses arguments 1 onward as the Pair's own, giving
        // "a" and 2.
        Pair pair = ((Holder) view(holder(literal("x"), literal("a"), literal(2)), Holder.class)).regrouped();

        assertEquals("a", pair.left());
        assertEquals(2, pair.right());
        assertNull(((Holder) view(holder(literal("x"), literal(1), literal(2)), Holder.class)).regrouped(),
                "an argument that does not fit its slot");
    }

    @Test
    void membersAreReadByNameAndByIndexFromTheClass() {
        ItemView sword = (ItemView) view(item("Sword", 3), ItemView.class);

        assertEquals("Sword", sword.title());
        assertEquals("Sword", sword.first());
        // through a static method that hands back an argument after a long
        Value registered = new Value.StaticCall(CallScannerTest.REGISTRY, "registered",
                List.of(literal(7L), item("Sword", 3)));
        // Registry.registered hands back its second argument. The leading long checks that
        // parameters are counted by argument, not by slot.
        assertEquals("Sword", ((ItemView) view(registered, ItemView.class)).title());
    }

    @Test
    void methodCallsAndChainReadTheCallsMadeOnTheValue() {
        Value sword = item("Sword", 3);
        List<Value.InstanceCall> calls = List.of(
                (Value.InstanceCall) call(ITEM, "tag", sword, "sharp"),
                (Value.InstanceCall) call(ITEM, "tag", item("Axe", 1), "blunt"));
        // This overload takes the recorded calls. Only the calls whose receiver equals sword
        // count, so the axe's "blunt" tag is left out.
        ItemView view = (ItemView) ConduitWrapper.coerce(sword, ItemView.class, ItemView.class, loader, calls);

        assertEquals(List.of("sharp"), view.tagged());
        assertTrue(view.isTagged());
        // A chain is read from the value's own nested receivers, so no recorded calls are passed.
        assertEquals(List.of("sharp", "metal"),
                ((ItemView) view(call(ITEM, "tag", call(ITEM, "tag", sword, "sharp"), "metal"), ItemView.class))
                        .chained());
    }

    @Test
    void implementationNamesTheClassBehindTheValue() {
        Value lambda = new Value.Lambda("handle", "()Lorg/geysermc/conduit/fixture/Handler;",
                "org/example/Mod", "lambda$init$0", "(Lorg/geysermc/conduit/fixture/Item;)V", true, List.of());

        // The static lambda is implemented in org/example/Mod, so the proxy reports that owner
        // with dots.
        assertEquals("org.example.Mod", ((Holder) view(lambda, Holder.class)).implementation());
        assertEquals("p.Holder", ((Holder) view(holder(), Holder.class)).implementation());
    }

    @Test
    void aSupplierTracesWhatItsLambdaCalls() {
        Value forge = new Value.Lambda("get", "(Ljava/lang/String;)Ljava/util/function/Supplier;",
                "org/geysermc/conduit/fixture/mod/ExampleMod", "forge", "(Ljava/lang/String;)Lorg/geysermc/conduit/fixture/Item;",
                true, List.of(literal("axe")));
        Holder holder = (Holder) view(holder(forge), Holder.class);

        // get() follows ExampleMod.forge with the captured "axe", and the item it returns carries
        // the rarity "rare".
        ItemView axe = holder.supplied().get();
        assertEquals("rare", axe.rarity());
        Trace trace = holder.traced().get();
        assertEquals(List.of("tag", "rarity"), trace.calls().stream().map(Value.InstanceCall::methodName).toList());
    }

    @Test
    void listsFlattenMultipleValuesAndMapLookups() {
        // A Map.get whose key is an unknown parameter can give any of the map's values, so it
        // flattens to "b" and "c".
        Value lookup = new Value.InstanceCall("java/util/Map", "get",
                new Value.StaticCall("java/util/Map", "of", List.of(literal(1), literal("b"), literal(2), literal("c"))),
                List.of(new Value.Parameter(0)));
        Holder holder = (Holder) view(holder(new Value.Multiple(List.of(literal("a"), lookup, literal("a")))),
                Holder.class);

        // "a" appears twice in the Multiple but only once in the list, and first-seen order is
        // kept.
        assertEquals(List.of("a", "b", "c"), holder.names());
    }

    @Test
    void numbersWidenToTheReturnType() {
        assertEquals(3L, ((Holder) view(holder(literal(3)), Holder.class)).widened());
    }

    @Test
    void proxiesAreEqualWhenTheirValuesAre() {
        // Equality depends only on the wrapped value: an ItemView and a Holder over item("a") are
        // equal and share a hash code.
        Object first = view(item("a"), ItemView.class);

        assertEquals(first, view(item("a"), Holder.class));
        assertEquals(first.hashCode(), view(item("a"), Holder.class).hashCode());
        assertNotEquals(first, view(item("b"), ItemView.class));
    }

    @Test
    void aTypeArgumentResolvesCallsOnAnUnknownReceiver() {
        Object recipe = view(new Value.Constructed("org/geysermc/conduit/fixture/Recipe", List.of()), RecipeView.class);

        // describe() cannot be resolved for a plain Recipe. Given Smelting as the type argument,
        // its calls resolve to "ingot".
        assertNull(((RecipeView) recipe).describe());
        assertEquals("ingot",
                ((RecipeView) ConduitWrapper.withTypeArgument(recipe, "org.geysermc.conduit.fixture.Smelting")).describe());
    }
}

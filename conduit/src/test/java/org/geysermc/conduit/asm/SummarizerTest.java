/*
 * Tests what Summarizer.summarize makes of the Rules and Item fixture methods, loaded from one
 * context jar rebuilt before each test. Branches become conditionals over parameters, and given
 * arguments pick a branch. A constructor shows the field stores of the constructor it delegates
 * to. Opaque calls stay as invocations under their path condition, while counted loops and array
 * stores fold to constants. A switch becomes nested conditions, and an absent method gives null.
 */
package org.geysermc.conduit.asm;

import static org.geysermc.conduit.Value.literal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.geysermc.conduit.Summary;
import org.geysermc.conduit.Value;
import org.geysermc.conduit.fixture.Fixtures;
import org.geysermc.conduit.fixture.Item;
import org.geysermc.conduit.fixture.Registry;
import org.geysermc.conduit.fixture.Rules;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SummarizerTest {
    static final String RULES = "org/geysermc/conduit/fixture/Rules";
    /**
     * The first argument of the int-taking methods tier, name and announce, left symbolic when no
     * arguments are given.
     */
    static final Value LEVEL = new Value.Parameter(0);

    @TempDir
    Path dir;
    ConduitClassLoader loader;

    @BeforeEach
    void load() throws IOException {
        loader = new ConduitClassLoader();
        loader.addJar(Fixtures.url(Fixtures.jar(dir.resolve("api.jar"), Item.class, Registry.class, Rules.class)), true);
    }

    static Value compare(Value.Operator operator, Value left, Object right) {
        return new Value.Operation(operator, List.of(left, literal(right)));
    }

    @Test
    void summarizeGivesAConditionalReturnForABranch() {
        // With a descriptor and no arguments, tier becomes level > 5 ? "high" : "low", with no
        // field stores and no calls left over.
        Summary summary = new Summarizer(loader, Opaque.NONE).summarize(RULES, "tier", "(I)Ljava/lang/String;");

        assertEquals(new Summary(new Value.Conditional(compare(Value.Operator.GREATER, LEVEL, 5),
                literal("high"), literal("low")), List.of(), List.of()), summary);
    }

    @Test
    void givenArgumentsDecideTheBranch() {
        // The descriptor is null and 7 is passed as the argument, so level > 5 holds and the
        // branch folds to "high".
        assertEquals(literal("high"), new Summarizer(loader, Opaque.NONE)
                .summarize(RULES, "tier", null, List.of(literal(7))).returned());
    }

    @Test
    void aConstructorAssignsItsFieldsThroughTheConstructorItDelegatesTo() {
        Summary summary = new Summarizer(loader, Opaque.NONE)
                .summarize("org/geysermc/conduit/fixture/Item", "<init>", "(Ljava/lang/String;)V");

        Value self = new Value.This();
        // The delegated constructor's stores appear on This: name from parameter 0, damage 1, tags
        // a new ArrayList, and nothing for rarity.
        assertEquals(LEVEL, summary.assigned(self, "name"));
        assertEquals(literal(1), summary.assigned(self, "damage"));
        assertEquals(new Value.Constructed("java/util/ArrayList", List.of()), summary.assigned(self, "tags"));
        assertNull(summary.assigned(self, "rarity"));
    }

    @Test
    void anOpaqueCallStaysResidualUnderItsPathCondition() {
        Summary summary = new Summarizer(loader, Opaque.of("org.geysermc.conduit.fixture.Registry"))
                .summarize(RULES, "announce", "(I)V");

        // With Registry opaque, register("loud") is kept as a call under the path condition level
        // > 0.
        assertEquals(List.of(new Summary.Invocation(compare(Value.Operator.GREATER, LEVEL, 0),
                new Value.StaticCall(CallScannerTest.REGISTRY, "register", List.of(literal("loud"))))),
                summary.invocations());
        // Inlined, the empty register body leaves no call behind.
        assertEquals(List.of(), new Summarizer(loader, Opaque.NONE).summarize(RULES, "announce", "(I)V").invocations());
    }

    @Test
    void aCountedLoopFoldsToALiteral() {
        // The loop runs a known number of times, so its total folds to the literal 6.
        assertEquals(literal(6), new Summarizer(loader, Opaque.NONE).summarize(RULES, "sum", "()I").returned());
    }

    @Test
    void storesIntoANewArrayShowInItsElements() {
        // A new int array of length 3 with 7 stored at index 1; the other elements keep their
        // default 0.
        assertEquals(new Value.Array("I", List.of(literal(0), literal(7), literal(0))),
                new Summarizer(loader, Opaque.NONE).summarize(RULES, "table", "()[I").returned());
    }

    @Test
    void aSwitchBecomesConditionsOnItsKey() {
        Summarizer summarizer = new Summarizer(loader, Opaque.NONE);
        Value one = compare(Value.Operator.EQUAL, LEVEL, 1);
        Value two = compare(Value.Operator.EQUAL, LEVEL, 2);

        // The outer condition joins cases 1 and 2, the inner one picks "one" or "two", and
        // anything else gives "many". Passing 2 folds the whole tree to "two".
        assertEquals(new Value.Conditional(new Value.Operation(Value.Operator.LOGICAL_OR, List.of(one, two)),
                        new Value.Conditional(one, literal("one"), literal("two")), literal("many")),
                summarizer.summarize(RULES, "name", "(I)Ljava/lang/String;").returned());
        assertEquals(literal("two"), summarizer.summarize(RULES, "name", null, List.of(literal(2))).returned());
    }

    @Test
    void aMethodThatIsNotThereHasNoSummary() {
        // There is no method called missing, so summarize returns null instead of throwing.
        assertNull(new Summarizer(loader, Opaque.NONE).summarize(RULES, "missing", null));
    }
}

/*
 * Runs the dream chains end to end on one launched host that every test shares. start writes a
 * datapack world folder and a dreamspace.json for each entry of SPAWNS, and only then launches the
 * host. Tests move the player between dreams with slip commands, player moves and block edits.
 * until ticks the host and lays a floor under each spawn as soon as that level exists. leave sends
 * the player back to the overworld after each test, so every test starts from there.
 */
package dev.dorrario.dreamshift.dreamspace;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.StreamSupport;
import net.minecraft.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Journey's Station fall into Angelic Station, and the Floating Barn, Ungate and Opacitic dream chains. */
class DreamChainsTest {
    // Each world's spawn; its floor is laid one block below, except Journey's Station, which has none to fall from.
    static final Map<String, class_2338> SPAWNS = Map.of("journeys_station", new class_2338(0, 64, 0), "angelic_station", new class_2338(16, -52, 16),
            "mosaic_meters", new class_2338(0, 64, 0), "floating_barn_house", new class_2338(0, 64, 0), "the_ungate", new class_2338(0, 64, 0),
            "enxir", new class_2338(0, 64, 0), "opacitic_lunic", new class_2338(-12, 183, -41), "opacitic_fruin", new class_2338(0, 64, 0));
    @TempDir static Path dir;
    /**
     * Shared by all tests; the player stays in whatever world a test left it in until leave runs.
     */
    static Launcher host;

    @BeforeAll
    static void start() throws Exception {
        for (Map.Entry<String, class_2338> world : SPAWNS.entrySet()) {
            Path region = Files.createDirectories(dir.resolve("world/datapacks/j25/data/dreamshift/dreamspaces/" + world.getKey() + "/region"));
            Files.writeString(region.resolve("r.0.0.mca"), "x");
            class_2338 s = world.getValue();
            // resolveSibling puts dreamspace.json beside the region folder; for angelic_station it
            // reads {"spawnPos":{"x":16,"y":-52,"z":16},"spawnYaw":180}.
            Files.writeString(region.resolveSibling("dreamspace.json"),
                    "{\"spawnPos\":{\"x\":" + s.method_10263() + ",\"y\":" + s.method_10264() + ",\"z\":" + s.method_10260() + "},\"spawnYaw\":180}");
        }
        host = Launcher.start(dir);
        DreamshiftConfig.get().allowSlipFromRandom = false;
    }

    @AfterEach
    void leave() {
        // Skipped when a test already ended in the overworld, as the Angelic Station test does by
        // waking; the tick follows either way.
        if (!in("minecraft:overworld")) host.run("dreamshift return");
        host.tick();
    }

    static boolean in(String id) { return host.player().method_37908().method_27983().method_29177().toString().equals(id); }

    // Ticks until done, laying each dream's floor as soon as its level exists (the host has no terrain).
    static void until(BooleanSupplier done, int ticks) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            SPAWNS.forEach((name, spawn) -> {
                // Null until the server has created that dream's level, so floors are laid only in
                // levels that exist.
                class_3218 level = host.server().method_3847(DreamspaceRegistry.dimensionKeyFor(new class_2960("dreamshift", name)));
                class_2338 below = spawn.method_10074();
                // Journey's Station is skipped so the player can fall out of it; for the others
                // the square at offsets -10 to 10 on x and z, 21 by 21 blocks, is filled only
                // while the center block below spawn passes method_26215.
                if (level != null && !name.equals("journeys_station") && level.method_8320(below).method_26215())
                    for (class_2338 pos : class_2338.method_10097(below.method_10069(-10, 0, -10), below.method_10069(10, 0, 10)))
                        level.method_8501(pos, class_2246.field_10360.method_9564());
            });
            host.tick();
        }
        assertTrue(done.getAsBoolean(), () -> host.player() + " in " + host.player().method_37908().method_27983());
    }

    static class_3218 enter(String name) {
        host.run("dreamshift slip dreamshift:" + name);
        // Waits up to 200 ticks; the returned level lets a test edit blocks in the dream it just
        // entered.
        until(() -> in("dreamshift:" + name), 200);
        return host.player().method_51469();
    }

    @Test
    void fallingOutOfJourneysStationWakesInAngelicStationWhereTheFigureSendsThePlayerHome() {
        host.run("dreamshift slip dreamshift:journeys_station");
        until(() -> in("dreamshift:journeys_station"), 200);
        // No floor: the fall through the void is the way out, and it wakes the player into Angelic Station, 8 blocks above its spawn.
        until(() -> in("dreamshift:angelic_station"), 200);
        // SPAWNS puts Angelic Station's spawn at y -52, so the player appears at -52 + 8 = -44,
        // within 0.1.
        assertEquals(-44.0, host.player().method_23318(), 0.1);
        until(() -> host.player().method_24828(), 40);
        // The first DreamspaceObserverEntity in the level is taken as the figure; orElseThrow
        // fails the test if there is none.
        DreamspaceObserverEntity figure = (DreamspaceObserverEntity) StreamSupport.stream(host.player().method_51469().method_27909().spliterator(), false)
                .filter(e -> e instanceof DreamspaceObserverEntity).findFirst().orElseThrow();
        assertEquals(DreamspaceObserverEntity.Appearance.ANGELIC_STATION, figure.getAppearance());
        assertEquals("[action bar] This feels safe...", host.sent().get(host.sent().size() - 1));
        until(() -> host.sent().contains("[chat] You're awake enough to hear me. That's good."), 120);
        // These two choices come before wake_me_up because JourneyAngelicStationFlowTest shows
        // that choice offered after it_crashed.
        host.run("dreamshift dialogue angelic what_happened");
        host.run("dreamshift dialogue angelic it_crashed");
        // Read right before waking so that the assertion below measures exactly the cost of
        // wake_me_up, one point.
        float health = host.player().method_6032();
        host.run("dreamshift dialogue angelic wake_me_up");
        until(() -> in("minecraft:overworld"), 20);
        assertEquals(health - 1.0F, host.player().method_6032());
        assertTrue(figure.method_31481());
    }

    @Test
    void touchingBlackConcreteInMosaicMetersDivesIntoTheFloatingBarnHouse() {
        // Puts field_10458 at (0, 63, 2), into the floor two blocks along +z from spawn; the five
        // ticks below show that placing it does not move the player by itself.
        enter("mosaic_meters").method_8501(new class_2338(0, 63, 2), class_2246.field_10458.method_9564());
        host.tick(5);
        assertTrue(in("dreamshift:mosaic_meters"));
        host.move(0, 0, 2);
        until(() -> in("dreamshift:floating_barn_house"), 200);
        // The player lands on the Floating Barn House spawn (0, 64, 0), offset by 0.5 on x and z.
        assertEquals(new class_243(0.5, 64, 0.5), host.player().method_19538());
    }

    @Test
    void touchingBlackConcreteInTheUngateDivesIntoEnxir() {
        // Here the block sits at foot height, (1, 64, 0), one block along +x, so a 0.3 step brings
        // the player against it.
        enter("the_ungate").method_8501(new class_2338(1, 64, 0), class_2246.field_10458.method_9564());
        host.tick(5);
        assertTrue(in("dreamshift:the_ungate"));
        host.move(0.3, 0, 0);
        until(() -> in("dreamshift:enxir"), 200);
        assertEquals(new class_243(0.5, 64, 0.5), host.player().method_19538());
    }

    @Test
    void walkingIntoTheOpaciticRegionDivesIntoOpaciticFruin() {
        enter("opacitic_lunic");
        host.tick(5);
        assertTrue(in("dreamshift:opacitic_lunic"));
        // Four blocks along -z take the player from spawn z -41 to about z -45, a z that
        // ExtensionChainFlowsTest shows inside the trigger box.
        host.move(0, 0, -4);
        until(() -> in("dreamshift:opacitic_fruin"), 200);
        assertEquals(new class_243(0.5, 64, 0.5), host.player().method_19538());
    }
}

/*
 * Covers UnifiedOblivionEncounterFlow: first its stepToward, contains and isNamedNote helpers,
 * then a run on a server level. In that run a player stands in a tooltip region, takes the named
 * note near the configured chest, and the spawned observer rises and then closes in. clearPlayer
 * then removes it.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.StreamSupport;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnifiedOblivionEncounterFlowTest {
    @TempDir Path dir;

    /**
     * Names the field_8407 stack with method_7977 only when name is non-null; null gives an
     * unnamed stack.
     */
    private static class_1799 paper(String name) {
        class_1799 stack = new class_1799(class_1802.field_8407);
        return name == null ? stack : stack.method_7977(class_2561.method_43470(name));
    }

    @Test
    void stepsTowardTheTargetWithoutOvershooting() {
        // Stepping 1 from the origin toward (3, 4, 0), a distance of 5, lands at 3/5 and 4/5, that
        // is 0.6 and 0.8.
        class_243 step = UnifiedOblivionEncounterFlow.stepToward(new class_243(0, 0, 0), new class_243(3, 4, 0), 1.0);
        assertEquals(0.6, step.method_10216(), 1e-9);
        assertEquals(0.8, step.method_10214(), 1e-9);
        class_243 target = new class_243(0.5, 0, 0);
        // When the target is nearer than the step, 0.5 against 1.0, the very same target instance
        // comes back, as it does when already there with speed 0.
        assertSame(target, UnifiedOblivionEncounterFlow.stepToward(new class_243(0, 0, 0), target, 1.0));
        assertSame(target, UnifiedOblivionEncounterFlow.stepToward(target, target, 0.0));
    }

    @Test
    void boundsCoverWholeBlocksAndOnlyANamedPaperIsTheNote() {
        var bounds = new DreamspaceEncounter.BlockBounds(new class_2338(2, 0, 2), new class_2338(4, 0, 4));
        // Bounds 2 to 4 cover whole blocks, so x runs up to but not including 5.0: 4.99 is inside,
        // 5.0 is not, and z 1.99 falls below the minimum of 2.
        assertTrue(UnifiedOblivionEncounterFlow.contains(bounds, new class_243(4.99, 0.5, 2.0)));
        assertFalse(UnifiedOblivionEncounterFlow.contains(bounds, new class_243(5.0, 0.5, 3.0)));
        assertFalse(UnifiedOblivionEncounterFlow.contains(bounds, new class_243(3.0, 0.5, 1.99)));
        assertTrue(UnifiedOblivionEncounterFlow.isNamedNote(paper("Note"), "Note"));
        // Matching is case sensitive; an unnamed paper is never the note, and a named field_8574
        // stack is rejected even when its name matches.
        assertFalse(UnifiedOblivionEncounterFlow.isNamedNote(paper("note"), "Note"));
        assertFalse(UnifiedOblivionEncounterFlow.isNamedNote(paper(null), "Paper"));
        assertFalse(UnifiedOblivionEncounterFlow.isNamedNote(new class_1799(class_1802.field_8574).method_7977(class_2561.method_43470("Note")), "Note"));
    }

    @Test
    void aRegionTooltipPlaysOnceAndTheNoteSummonsARisingChaser() {
        // The game folder and entity types are set up before the server, so the observer type
        // exists when the flow spawns it.
        Platform.setGameFolder(dir);
        ModEntityTypes.init();
        MinecraftServer server = new MinecraftServer(dir, 1L);
        class_3218 level = server.method_30002();
        var region = new DreamspaceEncounter.RegionTooltip("hall", new DreamspaceEncounter.BlockBounds(
                new class_2338(0, 64, 0), new class_2338(3, 66, 3)), "(A hall)", 2);
        // With these values the test confirms an observer spawned at y 60, rising to 62 at 1.0 per
        // tick, then closing in by 0.5 per tick, and the guidance texts Run and It follows.
        var config = new DreamspaceEncounter.UnifiedOblivionEncounter(new class_2338(50, 64, 0), "Note", 3.0,
                new class_243(50.5, 60, 5.5), 62.0, 1.0, 0.5, 1.0, "Run", 2, "It follows", List.of(region));
        DreamspaceEncounter encounter = DreamspaceEncounter.unifiedOblivionScripted(new class_2960("ds", "oblivion"), config);
        class_3222 player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "P"));
        server.method_3760().placeNewPlayer(player);
        player.method_5808(1.5, 64, 1.5, 0, 0);
        List<Optional<String>> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            UnifiedOblivionEncounterFlow.tick(player, encounter);
            seen.add(UnifiedOblivionEncounterFlow.guidanceFor(player, encounter));
            level.tick();
        }
        // The region text shows for two ticks, matching its duration of 2, then stays empty
        // although the player never leaves the region.
        assertEquals(List.of(Optional.of("(A hall)"), Optional.of("(A hall)"), Optional.empty(), Optional.empty()), seen);

        player.method_31548().method_7394(paper("Note"));
        // Moving beside the chest at 50,64,0 with the note lets a single tick spawn the observer
        // at y 60.
        player.method_5808(50.5, 64, 1.5, 0, 0);
        UnifiedOblivionEncounterFlow.tick(player, encounter);
        DreamspaceObserverEntity observer = StreamSupport.stream(level.method_27909().spliterator(), false)
                .filter(DreamspaceObserverEntity.class::isInstance).map(DreamspaceObserverEntity.class::cast).findFirst().orElseThrow();
        assertEquals(60.0, observer.method_23318());
        assertEquals(Optional.of("Run"), UnifiedOblivionEncounterFlow.guidanceFor(player, encounter));
        // Two ticks raise it from 60 to 62, after which guidance switches to It follows.
        for (int i = 0; i < 2; i++) {
            level.tick();
            UnifiedOblivionEncounterFlow.tick(player, encounter);
        }
        assertEquals(62.0, observer.method_23318());
        assertEquals(Optional.of("It follows"), UnifiedOblivionEncounterFlow.guidanceFor(player, encounter));
        double distance = observer.method_19538().method_1022(player.method_19538());
        level.tick();
        UnifiedOblivionEncounterFlow.tick(player, encounter);
        // One further tick closes the distance by about 0.5, within a tolerance of 0.1.
        assertEquals(distance - 0.5, observer.method_19538().method_1022(player.method_19538()), 0.1);
        // Clearing by the player's UUID removes the observer and drops the guidance.
        UnifiedOblivionEncounterFlow.clearPlayer(player.method_5667());
        assertTrue(observer.method_31481());
        assertEquals(Optional.empty(), UnifiedOblivionEncounterFlow.guidanceFor(player, encounter));
    }
}

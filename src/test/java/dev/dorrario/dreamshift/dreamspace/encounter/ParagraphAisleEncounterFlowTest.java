/*
 * Builds a paragraph aisle encounter state by hand on a live overworld and drives its threat and
 * seam logic tick by tick. A 61 by 61 floor is laid and seven shelf blocks placed, which the
 * config splits into groups of one, three and three, with points behind and ahead of the player
 * and one seam. The runtime state is built through reflection with the player as a contributor.
 * Each test then sets progress and phase directly and ticks, checking where the observer entity
 * appears, when it leaves and how alert changes.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.StreamSupport;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParagraphAisleEncounterFlowTest {
    /**
     * Both points lie 20 blocks from the start along z; turning to yaw 180 is how a test looks at
     * BEHIND.
     */
    static final class_243 BEHIND = new class_243(0.5, 64, -19.5);
    static final class_243 AHEAD = new class_243(0.5, 64, 20.5);
    @TempDir Path dir;
    class_3218 level;
    class_3222 player;
    ParagraphAisleEncounterFlow.RuntimeState state;

    @BeforeAll
    static void registries() {
        ModEntityTypes.init();
    }

    @BeforeEach
    void encounter() throws Exception {
        Platform.setGameFolder(dir);
        MinecraftServer server = new MinecraftServer(dir, 1L);
        level = server.method_30002();
        for (class_2338 pos : class_2338.method_10097(new class_2338(-30, 63, -30), new class_2338(30, 63, 30)))
            level.method_8652(pos, class_2246.field_10360.method_9564(), 3);
        List<class_2338> shelves = List.of(new class_2338(-60, 64, 0), new class_2338(-60, 64, 20), new class_2338(-60, 64, 40),
                new class_2338(-60, 64, 60), new class_2338(60, 64, 0), new class_2338(60, 64, 20), new class_2338(60, 64, 40));
        shelves.forEach(pos -> level.method_8652(pos, class_2246.field_40276.method_9564(), 3));
        player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "Reader"));
        server.method_3760().placeNewPlayer(player);
        player.method_5808(0.5, 64, 0.5, 0.0F, 0.0F);
        var config = new DreamspaceEncounter.ParagraphAisleEncounterConfig(new class_2960("ds", "pool"), new class_2338(0, 64, 80),
                shelves.subList(0, 1), shelves.subList(1, 4), shelves.subList(4, 7), List.of(BEHIND, AHEAD),
                List.of(new DreamspaceEncounter.ParagraphAisleSeam(new class_243(0.5, 64, 10.5), new class_243(10.5, 64, 10.5), 3)), List.of());
        var session = new DreamspaceSessionManager.DreamspaceSession(UUID.randomUUID(), level.method_27983(), config.bookPool(),
                DreamspaceSessionManager.DreamspaceEntryKind.SLIP, null, DreamspaceSessionManager.DreamspaceSessionState.ACTIVE, 0L, Set.of());
        // The session key is a private record of the flow, so the state is built the way the flow builds it.
        Constructor<?> key = Class.forName(ParagraphAisleEncounterFlow.class.getName() + "$SessionEncounterKey").getDeclaredConstructors()[0];
        key.setAccessible(true);
        // Arguments follow the constructor's order: key, session, level, config.
        state = (ParagraphAisleEncounterFlow.RuntimeState) ParagraphAisleEncounterFlow.RuntimeState.class.getDeclaredConstructors()[0]
                .newInstance(key.newInstance(session.id(), config.bookPool()), session, level, config);
        // Being a contributor is what makes the player catchable, as the last test shows.
        state.contributors.add(player.method_5667());
        state.hadContributors = true;
    }

    private Optional<DreamspaceObserverEntity> presence() {
        return StreamSupport.stream(level.method_27909().spliterator(), false)
                .filter(e -> e instanceof DreamspaceObserverEntity && !e.method_31481())
                .map(DreamspaceObserverEntity.class::cast).findFirst();
    }

    private void ticks(int count) {
        // Only the threat ticks here, so nothing else in the flow changes the state between steps.
        for (int i = 0; i < count; i++) state.threat.tick(state);
    }

    @Test
    void neverAppearsOnItsOwnBeforeBookThree() {
        // Below book three even 100 noise over 200 ticks spawns nothing.
        state.progress = 2;
        state.addNoise(player.method_5667(), 100.0);
        ticks(200);
        assertTrue(presence().isEmpty());
    }

    @Test
    void huntingManifestsOutOfSightAndCatchesTheReader() {
        // At progress 7 in the finale the observer appears at BEHIND, out of sight, within 20
        // ticks. It catches the player within 100 more, who is then dropped from contributors, and
        // the phase becomes FAILED with OVERDUE as the last message.
        state.progress = 7;
        state.phase = ParagraphAisleEncounterFlow.Phase.FINALE;
        ticks(20);
        assertEquals(BEHIND, presence().orElseThrow().method_19538());
        ticks(100);
        assertTrue(presence().isEmpty());
        assertFalse(state.contributors.contains(player.method_5667()));
        assertEquals(ParagraphAisleEncounterFlow.Phase.FAILED, state.phase);
        assertEquals("OVERDUE", player.sentMessages().get(player.sentMessages().size() - 1).text().getString());
    }

    @Test
    void bookThreeInvestigationIsDispelledByLookingAtIt() {
        state.progress = 3;
        // Noise of 40 plus the book-three notice brings the observer to BEHIND after one tick.
        state.addNoise(player.method_5667(), 40.0);
        state.threat.noticeAfterBookThree(player);
        ticks(1);
        assertEquals(BEHIND, presence().orElseThrow().method_19538());
        // Facing it keeps it for 11 ticks and it is gone on the 12th, leaving an alert of 20 from
        // the 40 noise added.
        player.method_5808(0.5, 64, 0.5, 180.0F, 0.0F);
        ticks(11);
        assertTrue(presence().isPresent());
        ticks(1);
        assertTrue(presence().isEmpty());
        assertEquals(20.0, state.alert(player.method_5667()), 1e-9);
    }

    @Test
    void bookFiveManifestsInSightAndStaysWhileWatched() {
        state.progress = 5;
        state.threat.forceBookFive(player);
        ticks(1);
        // Only z is compared: the book-five observer appears in line with AHEAD, in front of the
        // player, and stays through 20 watched ticks.
        assertEquals(AHEAD.method_10215(), presence().orElseThrow().method_19538().method_10215(), 1e-9);
        ticks(20);
        assertTrue(presence().isPresent());
    }

    @Test
    void seamsCarryAReaderAcrossAtMostTwiceWithACooldown() {
        state.progress = 2;
        // At the seam start nothing happens at progress 2; at progress 3 the player is moved to
        // the far end at x 10.5 and gains 0.75 alert.
        player.method_5808(0.5, 64, 10.5, 0, 0);
        state.tickSeams();
        assertEquals(0.5, player.method_23317());
        state.progress = 3;
        state.tickSeams();
        assertEquals(10.5, player.method_23317());
        assertEquals(0.75, state.alert(player.method_5667()), 1e-9);
        // For 80 ticks the cooldown holds. The next tick carries the player back to x 0.5, the
        // second and last crossing, and 200 more ticks move nothing.
        for (int i = 0; i < 80; i++) state.tickSeams();
        assertEquals(10.5, player.method_23317());
        state.tickSeams();
        assertEquals(0.5, player.method_23317());
        for (int i = 0; i < 200; i++) state.tickSeams();
        assertEquals(0.5, player.method_23317());
    }

    @Test
    void shelfTouchesAreLoudAndOnlyPresentContributorsCanBeCaught() {
        state.progress = 4;
        // At progress 4 the first touch adds 5 and the second 11, reaching 16.
        state.recordShelfInteraction(player);
        assertEquals(5.0, state.alert(player.method_5667()), 1e-9);
        state.recordShelfInteraction(player);
        assertEquals(16.0, state.alert(player.method_5667()), 1e-9);
        // Negative noise and a reduction of 50 together bring the alert to exactly 0, not below
        // it.
        state.addNoise(player.method_5667(), -50.0);
        state.reduceAlert(player.method_5667(), 50.0);
        assertEquals(0.0, state.alert(player.method_5667()));
        assertTrue(state.canCatch(player));
        // A reading player cannot be caught, and neither can one who is no longer a contributor.
        state.readingPlayers.add(player.method_5667());
        assertFalse(state.canCatch(player));
        state.contributors.clear();
        state.readingPlayers.clear();
        assertFalse(state.canCatch(player));
        // Catching a non-contributor sends no message and leaves the phase at DORMANT, unlike the
        // FAILED of a real catch.
        ParagraphAisleEncounterFlow.catchParticipant(state, player);
        assertTrue(player.sentMessages().isEmpty());
        assertEquals(ParagraphAisleEncounterFlow.Phase.DORMANT, state.phase);
    }
}

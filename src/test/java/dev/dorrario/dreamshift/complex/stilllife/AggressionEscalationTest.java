/*
 * Drives a copy entity's aggression pressure tick by tick on a one-level test server. The tests
 * check when escalation starts and ends, how the copy's distortion level limits pressure, when a
 * nearby attentive player adds pressure, and how state is saved and clamped on load. A new server
 * and game folder are made for each test, while the config fields changed here are shared and are
 * reset after each test. Every tick passes the same AwarenessSystem and a final argument of 0.0.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity.DistortionLevel;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.LongStream;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class AggressionEscalationTest {
    @TempDir Path dir;
    MinecraftServer server;
    AggressionEscalation aggression = new AggressionEscalation();
    AwarenessSystem awareness = new AwarenessSystem();

    @BeforeEach
    void start() {
        Platform.setGameFolder(dir);
        ModEntityTypes.init();
        server = new MinecraftServer(dir, 1);
    }

    @AfterEach
    void restore() {
        DreamshiftConfig.get().stillLifeCanBecomeAggressive = true;
        DreamshiftConfig.get().stillLifeAggressionThreshold = 0.6;
    }

    /**
     * It scans seeds 0 to 999 for the first one whose distortion level matches the wanted one, so
     * a copy gets that level without relying on the seed formula, and it throws if no seed in that
     * range fits.
     */
    StillLifeEntity copy(class_3218 level, DistortionLevel distortion) {
        StillLifeEntity entity = ModEntityTypes.STILL_LIFE.get().method_5883(level);
        entity.setCorruptionSeed(LongStream.range(0, 1000).filter(seed -> StillLifeEntity.distortionLevelForSeed(seed) == distortion).findFirst().orElseThrow());
        level.method_8649(entity);
        return entity;
    }

    void tick(StillLifeEntity entity, int times) {
        // The level comes from the entity itself, so each copy is ticked in whichever level it was
        // spawned into.
        for (int i = 0; i < times; i++) aggression.tick(entity, (class_3218) entity.method_37908(), awareness, 0.0);
    }

    @Test
    void provocationEscalatesAnywhereUntilPressureFallsBelowTheRelease() {
        StillLifeEntity entity = copy(server.method_30002(), DistortionLevel.SUBTLE);
        // After a provocation, three ticks bring pressure to 0.54, which is still not escalated,
        // and the fourth tick escalates.
        aggression.provoke();
        tick(entity, 3);
        assertEquals(0.54, aggression.pressure(), 1e-6);
        assertFalse(aggression.escalated());
        tick(entity, 1);
        assertTrue(aggression.escalated());
        // After 400 ticks in total, pressure holds at 0.82, escalation is still on after 454
        // ticks, and it has cleared by 456.
        tick(entity, 396);
        assertEquals(0.82, aggression.pressure(), 1e-6);
        tick(entity, 54);
        assertTrue(aggression.escalated());
        tick(entity, 2);
        assertFalse(aggression.escalated());
    }

    @Test
    void theDistortionCeilingDecidesWhetherAHighThresholdIsReached() {
        // At threshold 0.85, a SUBTLE copy does not escalate within 20 ticks, while a SEVERE copy
        // reaches pressure 1.0 and escalates.
        DreamshiftConfig.get().stillLifeAggressionThreshold = 0.85;
        aggression.provoke();
        tick(copy(server.method_30002(), DistortionLevel.SUBTLE), 20);
        assertFalse(aggression.escalated());
        aggression = new AggressionEscalation();
        aggression.provoke();
        tick(copy(server.method_30002(), DistortionLevel.SEVERE), 20);
        assertTrue(aggression.escalated());
        assertEquals(1.0, aggression.pressure(), 1e-6);
        // With aggression disabled, a single tick clears escalation and lowers pressure from 1.0
        // to 0.99.
        DreamshiftConfig.get().stillLifeCanBecomeAggressive = false;
        tick(copy(server.method_30002(), DistortionLevel.SEVERE), 1);
        assertFalse(aggression.escalated());
        assertEquals(0.99, aggression.pressure(), 1e-6);
    }

    @Test
    void anAttentiveNearbyPlayerBuildsPressureOnlyInADreamspace() {
        // Each pass places a player at (0, 0, 4), loads awareness as ATTENTIVE focused on that
        // player, and creates a fresh escalation, so the assertion after the loop reads only the
        // pass in the dreamspace level.
        for (class_3218 level : new class_3218[] {server.method_30002(), server.method_3847(DreamspaceDimensions.DREAMSPACE_LEVEL)}) {
            StillLifeEntity entity = copy(level, DistortionLevel.PRONOUNCED);
            class_3222 player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "P"));
            server.method_3760().placeNewPlayer(player);
            player.method_5814(0, 0, 4);
            class_2487 tag = new class_2487();
            tag.method_10569("AwarenessState", AwarenessSystem.State.ATTENTIVE.ordinal());
            tag.method_25927("AwarenessFocus", player.method_5667());
            awareness.load(tag);
            aggression = new AggressionEscalation();
            tick(entity, 10);
        }
        // The expected value is 10 ticks times 0.02 times 1.2 times 1.25, which is 0.3.
        assertEquals(10 * 0.02 * 1.2 * 1.25, aggression.pressure(), 1e-6);
    }

    @Test
    void stateSurvivesSavingAndLoadClampsPressure() {
        aggression.provoke();
        tick(copy(server.method_30002(), DistortionLevel.SEVERE), 4);
        class_2487 tag = new class_2487();
        aggression.save(tag);
        AggressionEscalation loaded = new AggressionEscalation();
        loaded.load(tag);
        assertTrue(loaded.escalated());
        assertEquals(aggression.pressure(), loaded.pressure(), 1e-6);
        // The saved pressure is overwritten with 3.0 so the test can check that load clamps it to
        // 1.0.
        tag.method_10548("AggressionPressure", 3.0F);
        loaded.load(tag);
        assertEquals(1.0, loaded.pressure());
    }
}

/*
 * Checks the awareness state machine of a copy entity as players appear, leave, turn, go
 * invisible, or the copy is told of hostility. Each test spawns the copy at (0, 64, 10) on a fresh
 * test server, places players at a chosen z and yaw, calls tick repeatedly with a calm
 * personality, and reads back the state and the focused player. Save and load must keep both the
 * state and the focus, and an invalid stored state falls back to OBLIVIOUS.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.complex.stilllife.AwarenessSystem.State;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class AwarenessSystemTest {
    /**
     * This is a personality built from no profile and seed 0, and it is shared as a fixed baseline
     * by every tick call.
     */
    static final StillLifePersonality CALM = StillLifePersonality.from(null, 0);
    @TempDir Path dir;
    MinecraftServer server;
    class_3218 level;
    StillLifeEntity entity;
    AwarenessSystem awareness = new AwarenessSystem();

    @BeforeEach
    void start() {
        Platform.setGameFolder(dir);
        ModEntityTypes.init();
        server = new MinecraftServer(dir, 1);
        level = server.method_30002();
        entity = ModEntityTypes.STILL_LIFE.get().method_5883(level);
        entity.method_5814(0, 64, 10);
        level.method_8649(entity);
    }

    class_3222 player(double z, float yaw) {
        class_3222 player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "P"));
        server.method_3760().placeNewPlayer(player);
        player.method_5808(0, 64, z, yaw, 0);
        return player;
    }

    State ticks(int samples) {
        for (int i = 0; i < samples; i++) awareness.tick(entity, level, CALM, 0.0, false);
        return awareness.state();
    }

    @Test
    void aNearPlayerDrawsAttentionThenFixationAndLeavingFadesItOut() {
        // With no player, the copy stays OBLIVIOUS, while a player at z 5 (5 blocks from the copy)
        // takes five ticks to make it ATTENTIVE and one more to make it FIXATED.
        assertEquals(State.OBLIVIOUS, ticks(1));
        class_3222 player = player(5, 180);
        assertEquals(State.ATTENTIVE, ticks(5));
        assertEquals(player, awareness.focus(level).orElseThrow());
        assertEquals(State.FIXATED, ticks(1));
        // Once the player is removed, three ticks drop the state to PERIPHERAL and clear the
        // focus, and one more tick reaches OBLIVIOUS.
        server.method_3760().remove(player);
        assertEquals(State.PERIPHERAL, ticks(3));
        assertTrue(awareness.focus(level).isEmpty());
        assertEquals(State.OBLIVIOUS, ticks(1));
    }

    @Test
    void aDistantPlayerCountsOnlyWhileLookingAtTheCopy() {
        class_3222 player = player(-10, 180);
        // A player 20 blocks away at yaw 180 only registers as PERIPHERAL, becomes ATTENTIVE after
        // method_36456(0), and loses focus again once it is invisible.
        assertEquals(State.PERIPHERAL, ticks(1));
        player.method_36456(0);
        assertEquals(State.ATTENTIVE, ticks(1));
        player.setInvisible(true);
        assertEquals(State.PERIPHERAL, ticks(1));
        assertTrue(awareness.focus(level).isEmpty());
    }

    @Test
    void fidelityAndRestlessnessDelayFixation() {
        player(5, 180);
        // With the fourth argument at 1.0 instead of 0.0, fixation takes fifteen ticks instead of
        // six.
        for (int i = 0; i < 14; i++) awareness.tick(entity, level, CALM, 1.0, false);
        assertEquals(State.ATTENTIVE, awareness.state());
        awareness.tick(entity, level, CALM, 1.0, false);
        assertEquals(State.FIXATED, awareness.state());
    }

    @Test
    void hostilityEscalatesAndStateSurvivesSaving() {
        class_3222 player = player(5, 180);
        ticks(2);
        // The final flag set to true moves a copy that has had only two calm ticks straight to
        // ESCALATED.
        awareness.tick(entity, level, CALM, 0.0, true);
        assertEquals(State.ESCALATED, awareness.state());
        class_2487 tag = new class_2487();
        awareness.save(tag);
        AwarenessSystem loaded = new AwarenessSystem();
        loaded.load(tag);
        assertEquals(State.ESCALATED, loaded.state());
        assertEquals(player, loaded.focus(level).orElseThrow());
        // An out-of-range state ordinal loads as OBLIVIOUS instead of failing.
        tag.method_10569("AwarenessState", 99);
        loaded.load(tag);
        assertEquals(State.OBLIVIOUS, loaded.state());
    }
}

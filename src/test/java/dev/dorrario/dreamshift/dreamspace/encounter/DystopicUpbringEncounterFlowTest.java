/*
 * Runs a scripted Dystopic Upbring encounter tick by tick on a live server to check the rose
 * guidance and the charge-then-zap finale. Each step runs the flow's tick for the player and then
 * the level tick. The player stands inside the finale block bounds, steps out to break the charge,
 * comes back, and after standing still long enough is zapped and no longer shown guidance.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DystopicUpbringEncounterFlowTest {
    @TempDir Path dir;

    @Test
    void holdingStillInTheFinaleAreaChargesThenZapsAndHidesTheGuidance() {
        Platform.setGameFolder(dir);
        ModEntityTypes.init();
        ModSoundEvents.init();
        MinecraftServer server = new MinecraftServer(dir, 1L);
        class_3218 level = server.method_30002();
        var config = new DreamspaceEncounter.DystopicUpbringEncounter(
                new DreamspaceEncounter.ObserverSpawn(new class_243(20.5, 64, 20.5), 0, 0), 90, 0, 4.0, 0.9, 2, 2, 2,
                new DreamspaceEncounter.BlockBounds(new class_2338(0, 64, 0), new class_2338(2, 66, 2)), new class_2338(1, 64, 3), 3);
        DreamspaceEncounter encounter = DreamspaceEncounter.dystopicUpbringScripted(new class_2960("ds", "upbring"), config);
        class_3222 player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "P"));
        server.method_3760().placeNewPlayer(player);
        // x 1.5, z 1.5 lies inside the bounds from (0,64,0) to (2,66,2), where guidance is
        // expected.
        player.method_5808(1.5, 64, 1.5, 0, 0);
        assertTrue(DystopicUpbringEncounterFlow.shouldShowRoseGuidance(player, encounter));
        // The flow runs before the level tick, so whatever it starts is processed in the same
        // step.
        Runnable tick = () -> {
            DystopicUpbringEncounterFlow.tick(player, encounter);
            level.tick();
        };

        tick.run();
        tick.run();
        // Stepping to x 5.5 leaves the bounds, and the guidance is hidden while the player is
        // outside.
        player.method_5808(5.5, 64, 1.5, 0, 0);
        tick.run();
        assertFalse(DystopicUpbringEncounterFlow.shouldShowRoseGuidance(player, encounter));
        // Back inside, the guidance still shows after two ticks and is hidden on the third, so the
        // two ticks spent there before leaving did not count.
        player.method_5808(1.5, 64, 1.5, 0, 0);
        tick.run();
        tick.run();
        assertTrue(DystopicUpbringEncounterFlow.shouldShowRoseGuidance(player, encounter));
        tick.run();
        assertFalse(DystopicUpbringEncounterFlow.shouldShowRoseGuidance(player, encounter));
        // Six more ticks in place let the zap land, and the guidance stays hidden afterwards
        // rather than coming back.
        for (int i = 0; i < 6; i++) tick.run();
        assertEquals(19.0F, player.method_6032());
        assertFalse(DystopicUpbringEncounterFlow.shouldShowRoseGuidance(player, encounter));
    }
}

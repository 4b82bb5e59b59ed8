/*
 * Plays the dystopic ruins route on a launched host whose one world carries a single scripted
 * encounter. The player gets the item from the debug command and opens and closes a chest in the
 * overworld while a second player stands nearby. The test lays a floor in the ruins until the
 * player arrives there. The player then drops the item near the observer, receives the thrown
 * potion and drinks it through a direct call. Each step checks who holds the item, the newest
 * action bar line and the world the player is in.
 */
package dev.dorrario.dreamshift.dreamspace;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.StreamSupport;
import net.minecraft.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Closing a chest with Industrial Rebirth slips the group into the dystopic ruins; the exchange there yields Stale Light, whose sip wakes the player. */
class DystopicRuinsEncounterTest {
    @Test
    void chestEntryExchangeAndStaleLight(@TempDir Path dir) throws Exception {
        // The ruins are the only world, so the sip's rare dive deeper has nowhere to go and always wakes the player.
        Path root = Files.createDirectories(dir.resolve("world/datapacks/j25/data/dreamshift/dreamspaces/dystopic_ruins/region"));
        Files.writeString(root.resolve("r.0.0.mca"), "x");
        Files.writeString(root.resolveSibling("dreamspace.json"), """
                {"spawnPos": {"x": 0, "y": 64, "z": 0}, "spawnYaw": 0, "encounters": [{"id": "ruins", "type": "dystopic_ruins_scripted",
                 "observerPos": {"x": 0.5, "y": 64, "z": 2.5}, "dropPickupRadius": 4, "potionThrowDelayTicks": 2,
                 "potionLandingPos": {"x": 3.5, "y": 64, "z": 1}}]}""");
        Launcher host = Launcher.start(dir);
        DreamshiftConfig.get().allowSlipFromRandom = false;
        class_3218 overworld = host.server().method_30002();
        class_3222 friend = new class_3222(host.server(), overworld, new GameProfile(UUID.randomUUID(), "Friend"));
        // Placed at (2.5, 64, 0.5) before joining, about two blocks from the chest at (1, 64, 2).
        friend.method_5808(2.5, 64, 0.5, 0, 0);
        host.server().method_3760().placeNewPlayer(friend);
        host.place(new class_2338(1, 64, 2), class_2246.field_10034);
        host.run("dreamshift debug give industrial_rebirth");
        host.useOn(new class_2338(1, 64, 2));
        host.closeScreen();
        class_5321<class_1937> ruins = DreamspaceRegistry.dimensionKeyFor(DystopicRuinsAccess.DYSTOPIC_RUINS_ID);
        // Waits up to 300 ticks, laying a 17 by 17 floor at y 63 (x and z from -8 to 8) under the
        // y 64 spawn whenever the ruins level exists.
        for (int i = 0; i < 300 && host.player().method_37908().method_27983() != ruins; i++) {
            class_3218 level = host.server().method_3847(ruins);
            if (level != null) for (class_2338 pos : class_2338.method_10097(new class_2338(-8, 63, -8), new class_2338(8, 63, 8)))
                level.method_8501(pos, class_2246.field_10360.method_9564());
            host.tick();
        }
        class_3218 level = host.player().method_51469();
        assertEquals(ruins, level.method_27983());
        host.tick();
        // Looked up again by UUID in the player list rather than reusing the earlier object.
        friend = host.server().method_3760().method_14602(friend.method_5667());
        assertSame(level, friend.method_51469(), "a player beside the chest slips along without an item");
        assertFalse(DreamspaceSpecialItems.hasIndustrialRebirth(friend.method_31548()));
        assertTrue(DreamspaceSpecialItems.hasIndustrialRebirth(host.player().method_31548()), "the item paid at the chest is handed back on arrival");
        assertEquals("[action bar] 0/1 Complete the exchange", last(host));

        // Walks 3 along +x, toward potionLandingPos (3.5, 64, 1), before dropping the item.
        host.move(3, 0, 0);
        host.drop();
        // Three ticks cover the potionThrowDelayTicks of 2.
        host.tick(3);
        DreamspaceObserverEntity observer = (DreamspaceObserverEntity) StreamSupport.stream(level.method_27909().spliterator(), false)
                .filter(e -> e instanceof DreamspaceObserverEntity).findFirst().orElseThrow();
        assertTrue(DreamspaceSpecialItems.isIndustrialRebirth(observer.method_6047()));
        // The thrown potion ends up in slot 0 of field_7547.
        class_1799 potion = host.player().method_31548().field_7547.get(0);
        assertTrue(DreamspaceSpecialItems.isStaleLightPotion(potion));
        assertEquals("[action bar] 0/1 Take a sip", last(host));

        // What the Stale Light mixin does when the drink completes (the host does not weave mixins).
        DystopicRuinsAccess.onStaleLightConsumed(host.player(), potion.method_7972());
        host.tick();
        assertEquals(class_1937.field_25179, host.player().method_37908().method_27983());
        // The item handed back on arrival is gone by the time the player wakes.
        assertFalse(DreamspaceSpecialItems.hasIndustrialRebirth(host.player().method_31548()));
        assertTrue(StreamSupport.stream(level.method_27909().spliterator(), false).anyMatch(e -> e instanceof class_1542 item
                && DreamspaceSpecialItems.isStaleLightPotion(item.method_6983())), "a fresh Stale Light is left for those still there");
        // This host is made for this one test, so the test stops it.
        host.stop();
    }

    static String last(Launcher host) { return host.sent().get(host.sent().size() - 1); }
}

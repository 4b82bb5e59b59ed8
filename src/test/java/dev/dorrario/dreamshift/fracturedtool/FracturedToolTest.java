/*
 * Tests the fractured-tool manager and its per-level usage data on a bare server. It checks which
 * menu openings count as workstation uses, and that ten uses near a player lead to selection. It
 * also covers how events end by breaking or by expiry, what the debug creation calls return, and
 * how counts save and load. A single static manager and a shared config span all tests, so each
 * test resets them in stop.
 */
package dev.dorrario.dreamshift.fracturedtool;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.fracturedtool.FracturedToolManager.CreateResult;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class FracturedToolTest {
    /**
     * The table and furnace stand 14 blocks apart on x, so a player next to one is not next to the
     * other.
     */
    static final class_2338 TABLE = new class_2338(2, 64, 0), FURNACE = new class_2338(-12, 64, 0);
    static final class_2960 TABLE_ID = new class_2960("minecraft", "crafting_table");
    static final class_5321<class_1937> OVERWORLD = class_1937.field_25179;
    @TempDir Path dir;
    MinecraftServer server;
    class_3218 level;
    class_3222 player;
    DreamshiftConfig config;

    @BeforeEach
    void start() {
        Platform.setGameFolder(dir);
        FracturedToolManager.init();
        config = DreamshiftConfig.get();
        server = new MinecraftServer(dir, 1);
        level = server.method_30002();
        level.method_8652(TABLE, class_2246.field_9980.method_9564(), 3);
        level.method_8652(FURNACE, class_2246.field_10181.method_9564(), 3);
        player = join(level);
    }

    /**
     * Fires the server-stopping event so the manager can drop its state between tests, and
     * restores enableFracturedTool, which several tests turn off.
     */
    @AfterEach
    void stop() {
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(server);
        config.enableFracturedTool = true;
    }

    class_3222 join(class_3218 in) {
        class_3222 joined = new class_3222(server, in, new GameProfile(UUID.randomUUID(), "P"));
        server.method_3760().placeNewPlayer(joined);
        // Every joined player starts 1.5 blocks from TABLE.
        joined.method_5814(0.5, 64, 0.5);
        return joined;
    }

    /**
     * A position with no entry, including one removed after an event ends, reads as zero uses.
     */
    int uses(class_3218 in, class_2338 pos) {
        WorkstationUsageEntry entry = FracturedToolSavedData.get(in).get(pos);
        return entry == null ? 0 : entry.uses();
    }

    void use(class_3218 in, class_2338 pos, int times) {
        // Counts uses straight into the saved data without opening menus, always tagged as a
        // crafting table, even for the furnace position.
        for (int i = 0; i < times; i++) FracturedToolSavedData.get(in).incrementUsage(pos, TABLE_ID);
    }

    @Test
    void openingWorkstationMenusCountsUsesOutsideDreamspacesOnly() {
        // Both openings next to the table count for it. The crafting menu opened next to the
        // furnace counts for neither block, as the final counts of 2 and 1 show.
        player.openMenu(new class_1714(1, player.method_31548()), class_2561.method_43473());
        player.openMenu(new class_1714(1, player.method_31548()), class_2561.method_43473());
        player.method_5814(-11.5, 64, 0.5);
        player.openMenu(new class_1714(1, player.method_31548()), class_2561.method_43473());
        class_1263 furnace = (class_1263) level.method_8321(FURNACE);
        player.openMenu(new class_1720(2, player.method_31548(), furnace) {}, class_2561.method_43473());
        // With the feature off, opening the furnace menu again is not counted.
        config.enableFracturedTool = false;
        player.openMenu(new class_1720(3, player.method_31548(), furnace) {}, class_2561.method_43473());
        config.enableFracturedTool = true;
        assertEquals(2, uses(level, TABLE));
        assertEquals(1, uses(level, FURNACE));
        class_3218 dreamspace = server.method_3847(DreamspaceDimensions.DREAMSPACE_LEVEL);
        dreamspace.method_8652(TABLE, class_2246.field_9980.method_9564(), 3);
        class_3222 dreamer = join(dreamspace);
        // Inside the dreamspace level the same crafting menu adds nothing.
        dreamer.openMenu(new class_1714(1, dreamer.method_31548()), class_2561.method_43473());
        assertEquals(0, uses(dreamspace, TABLE));
    }

    @Test
    void aWorkstationAtTheThresholdNearAPlayerIsSelectedAndEndsWhenBroken() {
        config.fracturedToolSelectionIntervalTicks = 1;
        config.fracturedToolSelectionBaseChance = 1.0;
        // Nine uses stay below the threshold, so a selection pass starts nothing.
        use(level, TABLE, 9);
        server.tickServer();
        assertFalse(FracturedToolManager.isActiveAt(OVERWORLD, TABLE));
        use(level, TABLE, 1);
        use(level, FURNACE, 10);
        // Both blocks now have ten uses, and the player stands between them, about 6.5 blocks from
        // the table and 7.5 from the furnace.
        player.method_5814(-4.5, 64, 0.5);
        server.tickServer();
        server.tickServer();
        class_2338 active = FracturedToolManager.isActiveAt(OVERWORLD, TABLE) ? TABLE : FURNACE;
        // Exactly one of the two becomes active; which one is left open, so the rest of the test
        // works on whichever did.
        assertNotEquals(FracturedToolManager.isActiveAt(OVERWORLD, TABLE), FracturedToolManager.isActiveAt(OVERWORLD, FURNACE));
        // The search from z 20 with radius 40 reaches the event near the origin, while one from z
        // 200 does not.
        assertEquals(active, FracturedToolManager.findNearestActiveEvent(OVERWORLD, new class_2338(0, 64, 20), 40).orElseThrow().pos());
        assertTrue(FracturedToolManager.findNearestActiveEvent(OVERWORLD, new class_2338(0, 64, 200), 40).isEmpty());
        // A second event cannot be created where one is already running.
        assertEquals(CreateResult.ALREADY_ACTIVE, FracturedToolManager.createDebugEvent(level, active, TABLE_ID));
        // Breaking the block ends the event even with the feature disabled, and its usage count
        // goes back to zero.
        level.method_8652(active, class_2246.field_10124.method_9564(), 3);
        config.enableFracturedTool = false;
        server.tickServer();
        assertFalse(FracturedToolManager.isActiveAt(OVERWORLD, active));
        assertEquals(0, uses(level, active));
    }

    @Test
    void anEventNobodyApproachesExpiresAfterThirtySeconds() {
        config.fracturedToolSelectionIntervalTicks = 1;
        config.fracturedToolSelectionBaseChance = 1.0;
        // The player stands 14 blocks from the table, so nothing approaches it while it waits.
        player.method_5814(2.5, 64, 14.5);
        use(level, TABLE, 10);
        server.tickServer();
        // Disabling the feature stops new selections but lets the running event keep counting
        // down.
        config.enableFracturedTool = false;
        // At 20 ticks per second, 30 seconds is 600 ticks: the event is still alive 599 ticks
        // after the selection tick and gone by tick 601.
        for (int i = 0; i < 598; i++) server.tickServer();
        assertTrue(FracturedToolManager.isActiveAt(OVERWORLD, TABLE));
        server.tickServer();
        server.tickServer();
        assertFalse(FracturedToolManager.isActiveAt(OVERWORLD, TABLE));
        assertEquals(0, uses(level, TABLE));
    }

    @Test
    void debugEventsNeedAWorkstationAndAKnownDreamspace() {
        class_2960 unknown = FracturedToolManager.resolveDreamspaceId("nowhere");
        // A bare path is placed in the dreamshift namespace, while an explicit namespace is kept
        // as given.
        assertEquals(new class_2960("dreamshift", "nowhere"), unknown);
        assertEquals(TABLE_ID, FracturedToolManager.resolveDreamspaceId("minecraft:crafting_table"));
        // The block check comes first, so an empty spot is rejected before the unknown dreamspace
        // is looked at.
        assertEquals(CreateResult.UNSUPPORTED_BLOCK, FracturedToolManager.createDebugEvent(level, new class_2338(0, 64, 5), unknown));
        assertEquals(CreateResult.UNKNOWN_DREAMSPACE, FracturedToolManager.createDebugEvent(level, TABLE, unknown));
        // Far from both workstations, the nearest search finds none.
        player.method_5814(200, 64, 200);
        assertEquals(CreateResult.NO_WORKSTATION_FOUND, FracturedToolManager.createDebugEventNearest(player, unknown));
    }

    @Test
    void usageCountsSaveAndLoadWithDamagedEntriesRepaired() {
        FracturedToolSavedData data = new FracturedToolSavedData();
        data.incrementUsage(TABLE, TABLE_ID);
        // A mutable position with the same coordinates reaches the same entry, so the second
        // increment returns 2.
        assertEquals(2, data.incrementUsage(new class_2338.class_2339(2, 64, 0), TABLE_ID).uses());
        data.incrementUsage(FURNACE, TABLE_ID);
        data.remove(FURNACE);
        class_2487 tag = data.method_75(new class_2487());
        assertEquals(2, FracturedToolSavedData.load(tag).get(TABLE).uses());
        assertNull(FracturedToolSavedData.load(tag).get(FURNACE));
        // List type 10 is the NBT compound type. Adding a later entry with -4 uses at the table's
        // position makes that position load with 0 uses.
        tag.method_10554("entries", 10).add(new WorkstationUsageEntry(TABLE, TABLE_ID, -4).toTag());
        assertEquals(0, FracturedToolSavedData.load(tag).get(TABLE).uses());
    }
}

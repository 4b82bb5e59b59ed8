/*
 * Checks the three built-in return policies and how the policy for a player is chosen. A
 * registered policy wins, then a scripted world, then entry through a slippage portal; otherwise
 * the unscripted default applies. The last test writes a datapack dreamspace with an encounter
 * into a temp game folder, so discovery marks that world as scripted. It then resolves policies
 * for players placed in freshly created levels.
 */
package dev.dorrario.dreamshift.world;

import static dev.dorrario.dreamshift.world.DreamspaceReturnPolicy.ScriptedAction.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DreamspaceReturnPolicyTest {
    @TempDir Path dir;

    @Test
    void standardPoliciesDecideTimerAndHooks() {
        DreamspaceReturnPolicy unscripted = DreamspaceReturnPolicy.unscripted();
        DreamspaceReturnPolicy scripted = DreamspaceReturnPolicy.scripted();
        DreamspaceReturnPolicy portal = DreamspaceReturnPolicy.slippagePortal();
        // The player arguments are null here; these results hold without one.
        assertTrue(unscripted.randomReturnTimerEnabled(null));
        assertFalse(scripted.randomReturnTimerEnabled(null));
        // Scripted worlds switch off the random timer but keep the fall and void failsafes, and
        // send the player back on any attempt to change dimension.
        assertTrue(scripted.fatalFallReturnEnabled() && scripted.voidDamageReturnEnabled());
        assertEquals(RETURN_TO_ORIGIN, scripted.onDimensionChangeAttempt(null, class_1937.field_25179));
        // The slippage portal policy counts as scripted yet keeps the timer and allows dimension
        // changes, while sleeping sends the player back to the origin.
        assertTrue(portal.isScripted());
        assertTrue(portal.randomReturnTimerEnabled(null));
        assertEquals(ALLOW, portal.onDimensionChangeAttempt(null, class_1937.field_25179));
        assertEquals(RETURN_TO_ORIGIN, portal.onSleepAttempt(null));
    }

    @Test
    void precedenceIsRegisteredThenScriptedWorldThenSlippageEntry() {
        // A lambda suffices, so the interface has a single abstract method that takes nothing and
        // returns a boolean.
        DreamspaceReturnPolicy registered = () -> true;
        // The arguments are the registered policy, whether the world is scripted, and whether
        // entry came through the slippage portal; each assertion drops the earlier ones to expose
        // the next fallback.
        assertSame(registered, DreamspaceReturnPolicyRegistry.resolvePolicy(registered, true, true));
        assertSame(DreamspaceReturnPolicy.scripted(), DreamspaceReturnPolicyRegistry.resolvePolicy(null, true, true));
        assertSame(DreamspaceReturnPolicy.slippagePortal(), DreamspaceReturnPolicyRegistry.resolvePolicy(null, false, true));
        assertSame(DreamspaceReturnPolicy.unscripted(), DreamspaceReturnPolicyRegistry.resolvePolicy(null, false, false));
        // Registering a policy under the plain dreamshift namespace is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> DreamspaceReturnPolicyRegistry.register(new class_2960("dreamshift:x"), DreamspaceReturnPolicy.unscripted()));
    }

    @Test
    void resolveUsesThePlayersDimensionWorld() throws Exception {
        // The file sits under data/dreamshift/dreamspaces/haunted, which gives the world id
        // dreamshift:haunted; its encounter list is what makes the world scripted.
        Path world = dir.resolve("world/datapacks/test/data/dreamshift/dreamspaces/haunted/dreamspace.json");
        Files.createDirectories(world.getParent());
        Files.writeString(world, "{\"encounters\": [{\"id\": \"ambush\", \"triggerPos\": {\"x\": 0, \"y\": 64, \"z\": 0},"
                + " \"revealPos\": {\"x\": 0, \"y\": 64, \"z\": 2}}]}");
        Platform.setGameFolder(dir);
        MinecraftServer server = new MinecraftServer(dir, 1L);
        assertSame(DreamspaceReturnPolicy.scripted(), DreamspaceReturnPolicyRegistry.resolve(player(server, "dreamshift:haunted")));

        class_3222 custom = player(server, "dreamshiftcustom:plain");
        assertSame(DreamspaceReturnPolicy.unscripted(), DreamspaceReturnPolicyRegistry.resolve(custom));
        DreamspaceReturnPolicy registered = () -> true;
        DreamspaceReturnPolicyRegistry.register(new class_2960("dreamshiftcustom:plain"), registered);
        assertSame(registered, DreamspaceReturnPolicyRegistry.resolve(custom));
        DreamspaceReturnPolicyRegistry.unregister(new class_2960("dreamshiftcustom:plain"));
        // After unregistering, resolution falls back to the unscripted default again.
        assertSame(DreamspaceReturnPolicy.unscripted(), DreamspaceReturnPolicyRegistry.resolve(custom));
    }

    private static class_3222 player(MinecraftServer server, String dimension) {
        // Every test level reuses the overworld's dimension stem; only the key differs.
        class_5363 stem = server.method_30611().method_30530(class_7924.field_41224).method_10223(new class_2960("minecraft:overworld"));
        class_3218 level = server.createLevel(class_5321.method_29179(class_7924.field_41223, new class_2960(dimension)), stem);
        class_3222 player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "Sleeper"));
        server.method_3760().placeNewPlayer(player);
        return player;
    }
}

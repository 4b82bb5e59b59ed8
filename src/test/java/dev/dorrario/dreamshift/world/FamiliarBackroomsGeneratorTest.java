/*
 * Tests FamiliarBackroomsGenerator directly on a bare MinecraftServer, without the launcher.
 * Before each test, setUp writes two datapack worlds: "plain" with empty JSON, and "backrooms"
 * with familiar_backrooms generation and weight 1000. It also places one player standing on a
 * single floor block at 150, 70, 20. Each test then checks eligibility, ordinary-slip selection or
 * the prepare, bind and batch-generate cycle against that fresh setup. The level helper creates
 * extra levels that reuse the overworld's stem.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.complex.reconstruction.FamiliarGenerationRequest;
import dev.dorrario.dreamshift.slip.SlipReason;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FamiliarBackroomsGeneratorTest {
    @TempDir Path dir;
    MinecraftServer server;
    class_3218 overworld;
    class_3222 player;

    @BeforeEach
    void setUp() throws Exception {
        // Points the platform's game folder at the same temp dir the server is given, so the
        // datapack worlds written below are under it.
        Platform.setGameFolder(dir);
        for (String world : new String[] {"plain", "backrooms"}) {
            Path json = dir.resolve("world/datapacks/test/data/dreamshift/dreamspaces/" + world + "/dreamspace.json");
            Files.createDirectories(json.getParent());
            // Backrooms' weight of 1000 against plain's default makes it the expected pick for the
            // single eligible draw in the selection test.
            Files.writeString(json, world.equals("plain") ? "{}" : "{\"generation\": \"familiar_backrooms\", \"weight\": 1000}");
        }
        server = new MinecraftServer(dir, 1L);
        overworld = server.method_30002();
        player = new class_3222(server, overworld, new GameProfile(UUID.randomUUID(), "Sleeper"));
        server.method_3760().placeNewPlayer(player);
        // The only block under the player: the player stands at y 71 on this block at y 70.
        overworld.method_8501(new class_2338(150, 70, 20), class_2246.field_10360.method_9564());
        player.method_5808(150.5, 71, 20.5, 0, 0);
    }

    private class_3218 level(String id) {
        // Looks up the stem registered as minecraft:overworld and creates a level with the given
        // id from it.
        class_5363 stem = server.method_30611().method_30530(class_7924.field_41224).method_10223(new class_2960("minecraft:overworld"));
        return server.createLevel(class_5321.method_29179(class_7924.field_41223, new class_2960(id)), stem);
    }

    @Test
    void eligibilityNeedsARealWorldFloorAndAnOrdinaryReason() {
        // A COMMAND slip over a real floor is eligible; VOID_FALL and SLIPPAGE are not, even on
        // the same floor.
        assertTrue(FamiliarBackroomsGenerator.isEligible(player, SlipReason.COMMAND));
        assertFalse(FamiliarBackroomsGenerator.isEligible(player, SlipReason.VOID_FALL));
        assertFalse(FamiliarBackroomsGenerator.isEligible(player, SlipReason.SLIPPAGE));
        // At y 88 the player is far above the only floor block, so the same COMMAND reason no
        // longer qualifies.
        player.method_5808(150.5, 88, 20.5, 0, 0);
        assertFalse(FamiliarBackroomsGenerator.isEligible(player, SlipReason.COMMAND));
        // An identical floor and position in a dreamshiftcustom dimension still fails, so the
        // floor must lie in an ordinary world.
        class_3218 dream = level("dreamshiftcustom:room");
        dream.method_8501(new class_2338(150, 70, 20), class_2246.field_10360.method_9564());
        player.method_14251(dream, 150.5, 71, 20.5, 0, 0);
        assertFalse(FamiliarBackroomsGenerator.isEligible(player, SlipReason.COMMAND));
    }

    @Test
    void ordinarySlipsOfferFamiliarTemplatesOnlyWhenEligible() {
        Set<class_2960> picked = new HashSet<>();
        // Twenty VOID_FALL draws all give plain: when the player is ineligible, backrooms is never
        // offered despite its weight.
        for (int i = 0; i < 20; i++) {
            picked.add(DreamspaceWorldManager.selectForOrdinarySlip(player, SlipReason.VOID_FALL, null).orElseThrow().id());
        }
        assertEquals(Set.of(new class_2960("dreamshift:plain")), picked);
        assertEquals(new class_2960("dreamshift:backrooms"),
                DreamspaceWorldManager.selectForOrdinarySlip(player, SlipReason.COMMAND, null).orElseThrow().id());
    }

    @Test
    void legacyCaptureIsRebuiltInsideTheRoomAroundTheArrival() {
        // A second captured block at 155, 72, 25 is offset 5, 1, 5 from the block the player
        // stands in (150, 71, 20). It is expected at 11, 66, 9, the same offset from the arrival
        // 6.5, 65, 4.5.
        overworld.method_8501(new class_2338(155, 72, 25), class_2246.field_10360.method_9564());
        FamiliarBackroomsGenerator.setNextRequest(player.method_5667(), FamiliarGenerationRequest.legacyChunk());
        FamiliarBackroomsGenerator.GenerationContext context = FamiliarBackroomsGenerator.prepare(player).orElseThrow();
        assertEquals(new class_243(6.5, 65, 4.5), context.arrival());
        // Capture positions shift by -144, -6, -16: for example 150.5, 72, 20.5 becomes 6.5, 66,
        // 4.5. The floor block at 150, 70, 20 therefore lands at 6, 64, 4.
        assertEquals(new class_243(6.5, 66, 4.5), context.mapSourcePosition(new class_243(150.5, 72, 20.5)));

        class_3218 room = level("dreamshiftcustom:room");
        // Generating into a room before the context has been bound to any dimension fails.
        assertEquals(FamiliarBackroomsGenerator.GenerationStep.FAILED, FamiliarBackroomsGenerator.generateBatch(room, context.id()));
        FamiliarBackroomsGenerator.setNextRequest(player.method_5667(), FamiliarGenerationRequest.legacyChunk());
        context = FamiliarBackroomsGenerator.prepare(player).orElseThrow();
        // Binding the freshly prepared context to the room succeeds; a further bind, here to the
        // overworld key, is refused.
        assertTrue(FamiliarBackroomsGenerator.bindDimension(context.id(), room.method_27983()));
        assertFalse(FamiliarBackroomsGenerator.bindDimension(context.id(), class_1937.field_25179));
        FamiliarBackroomsGenerator.GenerationStep step = FamiliarBackroomsGenerator.GenerationStep.IN_PROGRESS;
        // Runs up to 100 batches, ticking the server between them, until the step leaves
        // IN_PROGRESS.
        for (int i = 0; i < 100 && step == FamiliarBackroomsGenerator.GenerationStep.IN_PROGRESS; i++) {
            step = FamiliarBackroomsGenerator.generateBatch(room, context.id());
            server.tickServer();
        }
        assertEquals(FamiliarBackroomsGenerator.GenerationStep.COMPLETE, step);
        // The copied floor lies under the arrival point, and both the feet and head blocks at the
        // arrival are air.
        assertFalse(room.method_8320(new class_2338(6, 64, 4)).method_26215());
        assertTrue(room.method_8320(new class_2338(6, 65, 4)).method_26215());
        assertTrue(room.method_8320(new class_2338(6, 66, 4)).method_26215());
        assertSame(class_2246.field_10360, room.method_8320(new class_2338(11, 66, 9)).method_26204());
        // The room is enclosed: the blocks at y 63 and y 77 and at the SHELL_MIN x and SHELL_MAX z
        // bounds are all non-air.
        for (class_2338 shell : new class_2338[] {new class_2338(0, 63, 0), new class_2338(0, 77, 0),
                new class_2338(FamiliarBackroomsGenerator.SHELL_MIN, 70, 0), new class_2338(0, 70, FamiliarBackroomsGenerator.SHELL_MAX)}) {
            assertFalse(room.method_8320(shell).method_26215(), shell.toString());
        }
    }
}

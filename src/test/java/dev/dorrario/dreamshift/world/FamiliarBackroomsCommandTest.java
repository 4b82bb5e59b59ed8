/*
 * Drives /dreamshift familiar end to end against a datapack world whose dreamspace.json only asks
 * for familiar_backrooms generation. The test first checks both error replies while no region is
 * remembered. It then builds a wall so that overworld chunk 0, 0 becomes the hottest remembered
 * region. It enters that region once through a slippage face walked into and once through a plain
 * slip. After the second entry it checks the bound generation context, the arrival height, the
 * rebuilt wall and a Still Life of the player.
 */
package dev.dorrario.dreamshift.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.complex.ComplexHeatmapStorage;
import dev.dorrario.dreamshift.complex.reconstruction.FamiliarGenerationRequest;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dreamshift familiar builds a Familiar Backrooms dreamspace from remembered regions, entered by slip or slippage. */
class FamiliarBackroomsCommandTest {
    @Test
    void aRememberedRegionBecomesTheRoomTheSlipLeadsInto(@TempDir Path gameFolder) throws Exception {
        Path json = gameFolder.resolve("world/datapacks/test/data/dreamshift/dreamspaces/familiar_backrooms/dreamspace.json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{\"generation\": \"familiar_backrooms\"}");
        Launcher host = Launcher.start(gameFolder);
        class_3218 overworld = host.server().method_30002();
        // With nothing built yet, both the random mode and a named region fail with a chat reply
        // instead of an exception.
        assertEquals(List.of("[chat] The Complex has no remembered regions in this dimension."), host.run("/dreamshift familiar random"));
        assertEquals(List.of("[chat] Unknown remembered region: r_1"), host.run("/dreamshift familiar region r_1"));

        // The player builds a small wall on a floor covering chunk 0, 0: that chunk becomes a remembered region.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) overworld.method_8501(new class_2338(x, 63, z), class_2246.field_10360.method_9564());
        for (int y = 64; y < 67; y++) for (int z = 0; z < 3; z++) host.place(new class_2338(3, y, z), class_2246.field_10161);
        // Takes the single hottest region's id from the heatmap, so the test does not depend on
        // how region ids are formed.
        String region = ComplexHeatmapStorage.get(overworld).getHottestRegions(1).get(0).id();

        // The look direction is set before the command. The reply reports face=west, and the
        // player then walks 2.2 blocks along +x into the face.
        host.look(-90.0F, 0.0F);
        List<String> created = host.run("/dreamshift familiar region " + region + " slippage");
        assertTrue(created.get(0).endsWith(" face=west world=dreamshift:familiar_backrooms familiarMode=region"), created.toString());
        // With no portal mod the face is entered the legacy way: the player walks into it.
        host.move(2.2, 0, 0);
        host.tick(40);
        // A slippage entry lands in a dimension whose id starts with
        // instances/dreamshift/familiar_backrooms/ under the dreamshift namespace.
        assertTrue(host.player().method_37908().method_27983().method_29177().toString().startsWith("dreamshift:instances/dreamshift/familiar_backrooms/"));
        host.run("/dreamshift return");
        host.tick(20);
        // Returning ends the session, so the debug status reports zero sessions before the second
        // entry.
        assertEquals("[chat] Dreamspace sessions: 0", host.run("/dreamshift debug session-status").get(0));

        // Without the trailing "slippage" the same region command uses the slip route.
        assertEquals("[chat] Familiar Backrooms mode: region via slip.", host.run("/dreamshift familiar region " + region).get(0));
        host.tick(100);
        class_3218 room = host.player().method_51469();
        assertTrue(DreamspaceRegistry.isDreamspaceDimension(room.method_27983()));
        // The context is found from the player's dimension. Generation must be complete, with
        // REGION mode and the chosen region, before the room is inspected.
        FamiliarBackroomsGenerator.GenerationContext context = FamiliarBackroomsGenerator.contextForDimension(room.method_27983()).orElseThrow();
        assertEquals(FamiliarGenerationRequest.Mode.REGION, context.mode());
        assertEquals(region, context.rememberedRegionId().orElseThrow());
        assertTrue(context.complete());
        // The arrival height is y 65.
        assertEquals(65.0, host.player().method_23318());
        int rebuilt = 0;
        // Scans x and z from -48 to 47 and y from 65 to 76 for the block the wall was built from.
        for (class_2338 pos : class_2338.method_10097(new class_2338(-48, 65, -48), new class_2338(47, 76, 47))) {
            if (room.method_8320(pos).method_26204() == class_2246.field_10161) rebuilt++;
        }
        assertTrue(rebuilt > 0, "the remembered wall is rebuilt in the room");
        // The Still Life is searched in a box one block wider than the scanned area, from y 60 to
        // 78.
        List<StillLifeEntity> copies = room.method_18467(StillLifeEntity.class, new class_238(-49, 60, -49, 49, 78, 49));
        assertEquals(host.player().method_5667(), copies.get(0).getCopiedPlayerUuid().orElseThrow(), "a Still Life of the remembered player waits there");
        host.stop();
    }
}

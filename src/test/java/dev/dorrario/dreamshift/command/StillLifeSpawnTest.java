/*
 * Checks that /dreamshift stilllife spawn copies the named player's UUID, name, skin model and
 * signed texture into a StillLifeEntity. The short form spawns at the caller's position; the long
 * form also sets a position and a corruption seed. A position with no room or an unloaded position
 * is refused with a message and spawns nothing.
 */
package dev.dorrario.dreamshift.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.properties.Property;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import net.minecraft.class_238;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dreamshift stilllife spawn <player> [pos [seed]] places a Still Life copying that player's profile. */
class StillLifeSpawnTest {
    @Test
    void spawnsACopyOfThePlayerWhereThereIsRoom(@TempDir Path gameFolder) {
        Launcher host = Launcher.start(gameFolder);
        class_3222 player = host.player();
        // The texture value is Base64 of a JSON object whose SKIN metadata names the slim model;
        // the copy must read SLIM from it and keep the value and "signed" signature as given.
        String skin = Base64.getEncoder().encodeToString("{\"textures\":{\"SKIN\":{\"metadata\":{\"model\":\"slim\"}}}}".getBytes(StandardCharsets.UTF_8));
        player.method_7334().getProperties().put("textures", new Property("textures", skin, "signed"));
        // 30 is the player's rotation that the copy's expected 210 is derived from below.
        player.method_36456(30.0F);
        // The short form, typed by the player: the copy stands where the player stands (a player does not block it).
        assertEquals(List.of("[chat] Spawned a Still Life of Player."), host.run("/dreamshift stilllife spawn Player"));
        // The copy is looked up in an 16 by 10 by 16 box around the origin, where the player
        // stands.
        List<StillLifeEntity> copies = player.method_51469().method_18467(StillLifeEntity.class, new class_238(-8, 60, -8, 8, 70, 8));
        assertEquals(1, copies.size());
        StillLifeEntity copy = copies.get(0);
        assertEquals(player.method_5667(), copy.getCopiedPlayerUuid().orElseThrow());
        assertEquals("Player", copy.getCopiedPlayerName());
        assertEquals(StillLifeEntity.SkinModel.SLIM, copy.getSkinModel());
        assertEquals(skin, copy.getTextureValue());
        assertEquals("signed", copy.getTextureSignature());
        assertEquals(player.method_19538(), copy.method_19538());
        // Worked number: 30 + 180 = 210, so the copy is turned to face back toward the one who ran
        // the command.
        assertEquals(210.0F, copy.method_36454(), "turned to face whoever ran the command");

        assertEquals(List.of("[chat] Spawned a Still Life of Player."), host.run("/dreamshift stilllife spawn Player 2.5 64 3.5 42"));
        // The long form places the copy at 2.5, 64, 3.5, inside the small box searched, and stores
        // 42 as its corruption seed.
        assertEquals(42L, player.method_51469().method_18467(StillLifeEntity.class, new class_238(2, 64, 3, 3, 65, 4)).get(0).getCorruptionSeed());
        // One block lower there is no room, so the spawn is refused.
        assertEquals(List.of("[chat] There is no room for a Still Life there."), host.run("/dreamshift stilllife spawn Player 2.5 63 3.5"));
        // x and z of 900 lie in a position that is not loaded, which gives a different refusal.
        assertEquals(List.of("[chat] That position is not loaded."), host.run("/dreamshift stilllife spawn Player 900 64 900"));
        // The wide box still holds only the two copies made earlier, so neither refusal spawned
        // anything.
        assertEquals(2, player.method_51469().method_18467(StillLifeEntity.class, new class_238(-1000, 0, -1000, 1000, 100, 1000)).size());
        host.stop();
    }
}

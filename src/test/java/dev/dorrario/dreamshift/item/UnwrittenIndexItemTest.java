/*
 * Calls the Unwritten Index's use method directly on a bare server. In the dreamspace level it
 * returns field_5811 and sets no cooldown. In the overworld it returns field_5812 and starts a
 * cooldown, and a second use during that cooldown returns field_5811 again.
 */
package dev.dorrario.dreamshift.item;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.registry.ModItems;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnwrittenIndexItemTest {
    @Test
    void opensOnceOutsideDreamspacesThenCoolsDown(@TempDir Path dir) {
        Platform.setGameFolder(dir);
        ModItems.init();
        MinecraftServer server = new MinecraftServer(dir, 1);
        class_1792 index = ModItems.UNWRITTEN_INDEX.get();
        class_3218 dreamspace = server.method_3847(DreamspaceDimensions.DREAMSPACE_LEVEL);
        class_3222 dreamer = new class_3222(server, dreamspace, new GameProfile(UUID.randomUUID(), "Dreamer"));
        server.method_3760().placeNewPlayer(dreamer);
        // Used from inside the dreamspace level, the item does nothing and leaves no cooldown.
        assertEquals(class_1269.field_5811, index.method_7836(dreamspace, dreamer, class_1268.field_5808).result());
        assertFalse(dreamer.method_7357().method_7904(index));
        class_3222 reader = new class_3222(server, server.method_30002(), new GameProfile(UUID.randomUUID(), "Reader"));
        server.method_3760().placeNewPlayer(reader);
        assertEquals(class_1269.field_5812, index.method_7836(server.method_30002(), reader, class_1268.field_5808).result());
        assertTrue(reader.method_7357().method_7904(index));
        // The reader's cooldown is still running, so the immediate second use is refused.
        assertEquals(class_1269.field_5811, index.method_7836(server.method_30002(), reader, class_1268.field_5808).result());
    }
}

/*
 * Checks that saved face data survives a restart, and how damaged entries load. The first test
 * stores two faces through one server, stops it and reads them back through a new server on the
 * same folder. The second builds a tag by hand with a list under "faces" and loads it directly.
 */
package dev.dorrario.dreamshift.slippage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.architectury.platform.Platform;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SlippageSavedDataTest {
    /**
     * Not static, so each test gets its own folder.
     */
    @TempDir
    Path dir;

    private static SlippageFace face(SlippageState state, class_2960 target) {
        // Fixed dimension, position and face with a new random id; the target may be null, as for
        // the open face below.
        return new SlippageFace(class_1937.field_25179, new class_2338(5, 70, -9), class_2350.field_11034,
                UUID.randomUUID(), SlippageType.PIXEL_SLIT, state, 1, 0.5f, target);
    }

    @Test
    void facesSurviveARestartWithTheirState() {
        Platform.setGameFolder(dir);
        MinecraftServer server = new MinecraftServer(dir, 1L);
        SlippageFace breaching = face(SlippageState.BREACHING, new class_2960("dreamshiftcustom", "test"));
        SlippageFace open = face(SlippageState.PORTAL_OPEN, null);
        SlippageSavedData.get(server.method_30002()).put(breaching);
        SlippageSavedData.get(server.method_30002()).put(open);
        server.stop();

        SlippageSavedData loaded = SlippageSavedData.get(new MinecraftServer(dir, 1L).method_30002());
        // Equality covers the whole face, so the state and the null or set target both came back.
        assertEquals(breaching, loaded.get(breaching.id()));
        assertEquals(open, loaded.get(open.id()));
    }

    @Test
    void damagedEntriesReadSafely() {
        SlippageFace valid = face(SlippageState.WATCHED_SLIT, null);
        class_2487 unknownState = valid.toTag();
        // An entry whose state byte is 9 is kept but reads back as DISABLED.
        unknownState.method_10567("state", (byte) 9);
        class_2487 badDimension = face(SlippageState.DORMANT_PIXEL, null).toTag();
        // An unreadable dimension drops the whole entry, which is why only one of the two entries
        // loads.
        badDimension.method_10582("dim", "Not A Dimension");
        class_2499 list = new class_2499();
        list.add(unknownState);
        list.add(badDimension);
        class_2487 tag = new class_2487();
        tag.method_10566("faces", list);

        SlippageSavedData data = SlippageSavedData.load(tag);
        assertEquals(1, data.all().size());
        assertEquals(SlippageState.DISABLED, data.get(valid.id()).state());
    }
}

/*
 * Checks when the intent controller replays a remembered player's intents for a copy. With nothing
 * recorded for the copied UUID, a tick only sets a 100-tick cooldown. Once 5000 samples are stored
 * in that UUID's profile, a tick with the third argument true still does nothing, while one with
 * false starts sequence 1 with a repeated intent, 1 to 3 repetitions and a cooldown. restore must
 * clamp its out-of-range inputs.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.complex.ComplexProfileStorage;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StillLifeIntentControllerTest {
    @TempDir Path dir;

    @Test
    void replaysIntentsOnlyWithEnoughMemoryAndWhileUnobserved() {
        Platform.setGameFolder(dir);
        ModEntityTypes.init();
        MinecraftServer server = new MinecraftServer(dir, 1);
        class_3218 level = server.method_30002();
        StillLifeEntity entity = ModEntityTypes.STILL_LIFE.get().method_5883(level);
        UUID remembered = UUID.randomUUID();
        entity.setCopiedPlayerUuid(remembered);
        level.method_8649(entity);
        StillLifeIntentController controller = new StillLifeIntentController();

        controller.tick(entity, level, false);
        // With no memory yet, the sequence stays 0 and the controller waits 100 ticks.
        assertEquals(100, controller.cooldownTicks());
        assertEquals(0, controller.sequence());

        PlayerBehavioralProfile profile = ComplexProfileStorage.get(server).getOrCreate(remembered);
        for (int i = 0; i < 5000; i++) profile.recordSample(true, false, i);
        // Clearing the cooldown lets the very next tick act, and -1 is the same value that
        // repeatedIntentId later reports when no intent is held.
        controller.restore(0, 0, -1, 0);
        controller.tick(entity, level, true);
        assertEquals(0, controller.sequence());
        controller.tick(entity, level, false);
        assertEquals(1, controller.sequence());
        assertTrue(controller.repeatedIntentId() >= 0);
        assertTrue(controller.repetitionsRemaining() >= 1 && controller.repetitionsRemaining() <= 3);
        // The cooldown must fall within 125 to 179 ticks.
        assertTrue(controller.cooldownTicks() >= 125 && controller.cooldownTicks() < 180, "cooldown " + controller.cooldownTicks());

        // Negative cooldown and sequence clamp to 0, while an id of 42 paired with -1 repetitions
        // comes back as id -1 with 0 repetitions.
        controller.restore(-5, -2, 42, -1);
        assertEquals(0, controller.cooldownTicks());
        assertEquals(0, controller.sequence());
        assertEquals(-1, controller.repeatedIntentId());
        assertEquals(0, controller.repetitionsRemaining());
    }
}

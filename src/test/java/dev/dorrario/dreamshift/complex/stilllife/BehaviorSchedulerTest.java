/*
 * Runs the routine scheduler for a complex-generated copy standing on a 41 by 41 plank floor, and
 * reads the scheduler's saved tag to see which routine is active, how many have started, and
 * whether aggression is on. One tick must start the first routine, 400 more ticks must start at
 * least one other, and after a provocation the entity must be AGGRESSIVE within five ticks.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BehaviorSchedulerTest {
    @TempDir Path dir;

    @Test
    void routinesRunInTurnAndProvocationSwitchesToAggressiveOnes() {
        Platform.setGameFolder(dir);
        ModEntityTypes.init();
        ModSoundEvents.init();
        MinecraftServer server = new MinecraftServer(dir, 1);
        class_3218 level = server.method_30002();
        // The plank floor at y 63 from -20 to 20 sits directly beneath the copy, which is placed
        // at y 64.
        for (int x = -20; x <= 20; x++) for (int z = -20; z <= 20; z++) level.method_8652(new class_2338(x, 63, z), class_2246.field_10161.method_9564(), 3);
        StillLifeEntity entity = ModEntityTypes.STILL_LIFE.get().method_5883(level);
        entity.method_5814(0.5, 64, 0.5);
        entity.setComplexGenerated(true);
        level.method_8649(entity);
        BehaviorScheduler scheduler = new BehaviorScheduler();

        scheduler.tick(entity, level);
        class_2487 first = new class_2487();
        scheduler.save(first);
        // The first routine is idle or wander, the sequence counts it as 1, and its saved budget
        // is at least 11.
        assertTrue(Set.of("idle", "wander").contains(first.method_10558("ActiveRoutineType")));
        assertEquals(1, first.method_10550("ComplexRoutineSequence"));
        assertTrue(first.method_10550("ComplexRoutineBudget") >= 11);
        for (int i = 0; i < 400; i++) scheduler.tick(entity, level);
        class_2487 later = new class_2487();
        scheduler.save(later);
        assertTrue(later.method_10550("ComplexRoutineSequence") > 1);

        scheduler.provoke();
        // Five ticks after provoke are enough for both the entity's behavior state and the two
        // saved flags to show aggression.
        for (int i = 0; i < 5; i++) scheduler.tick(entity, level);
        assertEquals(BehaviorState.AGGRESSIVE, entity.getBehaviorState());
        class_2487 aggressive = new class_2487();
        scheduler.save(aggressive);
        assertTrue(aggressive.method_10577("ComplexRoutineAggressive"));
        assertTrue(aggressive.method_10577("AggressionEscalated"));
    }
}

/*
 * Drives a fully launched game through two Still Life copies spawned by command, one plain and one
 * marked complex. It first has the player watch both, then turns the player away, reading each
 * copy's behaviour state and position after set tick counts.
 */
package dev.dorrario.dreamshift.entity;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Still Lifes hold still while watched, reposition when unwatched, and complex copies freeze under a stare and run routines. */
class StillLifeBehaviourTest {
    @Test
    void copiesMoveOnlyWhenNobodyWatches(@TempDir Path gameFolder) {
        Launcher host = Launcher.start(gameFolder);
        // Lays a 48 by 48 floor at y 63, from -24 to 23 on x and z, so both copies spawned at y 64
        // stand on solid ground.
        for (int x = -24; x < 24; x++) for (int z = -24; z < 24; z++) host.player().method_51469().method_8501(new class_2338(x, 63, z), class_2246.field_10360.method_9564());
        // The last argument becomes the corruption seed, which is how the two copies are told
        // apart below.
        host.run("/dreamshift stilllife spawn Player -2.5 64 4.5 7");
        host.run("/dreamshift stilllife spawn Player 2.5 64 9.5 8");
        // This box encloses both spawn points, at z 4.5 and 9.5.
        List<StillLifeEntity> both = host.player().method_51469().method_18467(StillLifeEntity.class, new class_238(-8, 60, -8, 8, 70, 12));
        StillLifeEntity plain = both.stream().filter(e -> e.getCorruptionSeed() == 7).findFirst().orElseThrow();
        StillLifeEntity complex = both.stream().filter(e -> e.getCorruptionSeed() == 8).findFirst().orElseThrow();
        complex.setComplexGenerated(true);
        class_243 plainStart = plain.method_19538();

        host.tick(200);
        // The complex copy's position is sampled only after 200 ticks, so the check below covers
        // the next 100 watched ticks and not the spawn point.
        class_243 complexWatched = complex.method_19538();
        host.tick(100);
        assertEquals(BehaviorState.OBSERVED, plain.getBehaviorState());
        assertEquals(plainStart, plain.method_19538());
        assertEquals(BehaviorState.FROZEN, complex.getBehaviorState());
        assertEquals(complexWatched, complex.method_19538());

        // Yaw 0 faces positive z, toward both copies, so 180 turns the player fully away from
        // them.
        host.client().field_1724.method_36456(180.0F);
        // After 190 unwatched ticks the plain copy counts as unobserved but has not moved yet; 20
        // ticks later it has, so its move falls between these two checks.
        host.tick(190);
        assertEquals(BehaviorState.UNOBSERVED, plain.getBehaviorState());
        assertEquals(plainStart, plain.method_19538());
        assertNotEquals(BehaviorState.FROZEN, complex.getBehaviorState(), "its routines run again");
        host.tick(20);
        double moved = plain.method_19538().method_1022(plainStart);
        assertTrue(moved >= 1.5 && moved <= 6.0, "repositioned by " + moved);
        host.stop();
    }
}

/*
 * Checks the routine catalogue: which routine types choose returns for an intent at a given
 * fidelity and aggression, how routines save and load back, and that the aggressive BUILD routine
 * places blocks only in a dreamspace level with high enough fidelity. The types helper fixes the
 * seed at 1234 and collects every type seen over 300 sequence numbers.
 */
package dev.dorrario.dreamshift.complex.stilllife.routine;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.complex.stilllife.AwarenessSystem;
import dev.dorrario.dreamshift.complex.stilllife.StillLifePersonality;
import dev.dorrario.dreamshift.complex.stilllife.StillLifePersonality.Intent;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StillLifeRoutinesTest {
    static Set<String> types(Intent intent, double fidelity, boolean aggressive) {
        Set<String> types = new HashSet<>();
        for (int sequence = 0; sequence < 300; sequence++) types.add(StillLifeRoutines.choose(intent, 1234, sequence, fidelity, aggressive).type());
        return types;
    }

    @Test
    void lowFidelityOnlyIdlesOrWanders() {
        // At fidelity 0.14, even an aggressive HUNT copy only idles or wanders.
        assertEquals(Set.of("idle", "wander"), types(Intent.HUNT, 0.14, true));
    }

    @Test
    void aggressiveCopiesGetTheFixedRoutineOfTheirIntent() {
        Map<Intent, String> fixed = Map.of(Intent.BUILD, "seal_self", Intent.EXPLORE, "relentless_follow",
                Intent.MINE, "mine_near_target", Intent.HUNT, "late_swing", Intent.PASSIVE, "uncomfortably_close");
        // At fidelity 0.5, each aggressive intent yields exactly one routine type across all 300
        // sequences.
        fixed.forEach((intent, type) -> assertEquals(Set.of(type), types(intent, 0.5, true)));
    }

    @Test
    void calmCopiesPickFromTheirIntentsRoutinesOrASmallIdleBand() {
        // Calm MINE at 0.5 yields six types, and calm PASSIVE at 0.9 yields seven, with idle,
        // wander and inspect common to both.
        assertEquals(Set.of("idle", "wander", "inspect", "short_tunnel", "abandoned_shaft", "useless_mine"), types(Intent.MINE, 0.5, false));
        assertEquals(Set.of("idle", "wander", "inspect", "mimic_position", "long_watch", "withdraw", "occupy_space"), types(Intent.PASSIVE, 0.9, false));
    }

    @Test
    void savedRoutinesLoadBackAndUnknownTypesAreDropped() {
        StillLifeRoutine routine = StillLifeRoutines.choose(Intent.EXPLORE, 77, 3, 0.5, false);
        StillLifeRoutine loaded = StillLifeRoutines.load(routine.type(), routine.save());
        assertEquals(routine.type(), loaded.type());
        assertEquals(routine.save(), loaded.save());
        // An unknown type name loads as null, so the routine is dropped.
        assertNull(StillLifeRoutines.load("renamed_kind", routine.save()));
        class_2487 damaged = routine.save();
        // A negative Age resets to 0 on load, while TargetX and Direction keep the values written
        // here.
        damaged.method_10569("Age", -8);
        damaged.method_10569("TargetX", 4);
        damaged.method_10569("Direction", 2);
        class_2487 resaved = StillLifeRoutines.load(routine.type(), damaged).save();
        assertEquals(0, resaved.method_10550("Age"));
        assertEquals(4, resaved.method_10550("TargetX"));
        assertEquals(2, resaved.method_10550("Direction"));
    }

    @Test
    void buildingRoutinesChangeBlocksOnlyInDreamspacesWithEnoughMemory(@TempDir Path dir) {
        Platform.setGameFolder(dir);
        class_1802.bootstrap();
        ModEntityTypes.init();
        MinecraftServer server = new MinecraftServer(dir, 1);
        class_3218 dreamspace = server.method_3847(DreamspaceDimensions.DREAMSPACE_LEVEL);
        // In each case a level, a fidelity and an expected count of neighbours turned to planks:
        // the dreamspace at 0.5 gives 3, the dreamspace at 0.29 gives 0, and the other level at
        // 0.9 gives 0.
        Object[][] cases = {{dreamspace, 0.5, 3}, {dreamspace, 0.29, 0}, {server.method_30002(), 0.9, 0}};
        for (int n = 0; n < cases.length; n++) {
            Object[] c = cases[n];
            class_3218 level = (class_3218) c[0];
            StillLifeEntity entity = ModEntityTypes.STILL_LIFE.get().method_5883(level);
            // Each case stands 20 blocks further along x, so the four neighbour checks of one case
            // do not read another case's blocks.
            entity.method_5814(100.5 + 20 * n, 64, 100.5);
            level.method_8649(entity);
            StillLifeRoutine seal = StillLifeRoutines.choose(Intent.BUILD, 5, 0, 0.5, true);
            StillLifeRoutine.Context context = new StillLifeRoutine.Context(entity, level, StillLifePersonality.from(null, 5),
                    (double) c[1], true, "minecraft:oak_planks", new AwarenessSystem());
            // The seal routine is ticked until it stops returning RUNNING, with a limit of 300
            // ticks.
            for (int i = 0; i < 300 && seal.tick(context) == StillLifeRoutine.Result.RUNNING; i++) { }
            int placed = 0;
            for (int d = 0; d < 4; d++) {
                // This counts the neighbours of the copy's block, in the directions
                // class_2350.method_10139 gives for 0 to 3, whose state matches
                // class_2246.field_10161.
                if (level.method_8320(new class_2338(100 + 20 * n, 64, 100).method_10093(class_2350.method_10139(d))).method_27852(class_2246.field_10161)) placed++;
            }
            assertEquals((int) c[2], placed, level + " at fidelity " + c[1]);
        }
    }
}

/*
 * Vetoes spawn-rule checks at HEAD of the static checkSpawnRules: whenever
 * DreamspaceEntityPolicy.shouldBlockSpawnRules returns true for the level and spawn type, the
 * check answers false and the original rules are skipped. Entity type, position and random are
 * never consulted, so the veto applies to every entity type alike.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.world.DreamspaceEntityPolicy;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1317;
import net.minecraft.class_2338;
import net.minecraft.class_3730;
import net.minecraft.class_5425;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1317.class)
public abstract class SpawnPlacementsDreamspaceMixin {

    @Inject(method = "checkSpawnRules", at = @At("HEAD"), cancellable = true)
    private static <T extends class_1297> void dreamshift$blockNaturalDreamspaceNpcSpawns(class_1299<T> entityType, class_5425 level, class_3730 spawnType, class_2338 pos, class_5819 random, CallbackInfoReturnable<Boolean> cir) {
        if (DreamspaceEntityPolicy.shouldBlockSpawnRules(level, spawnType)) {
            cir.setReturnValue(false);
        }
    }
}

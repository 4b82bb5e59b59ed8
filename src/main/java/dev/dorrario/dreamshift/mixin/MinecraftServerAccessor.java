/*
 * Mixin-generated getters for four private MinecraftServer fields: executor, storageSource,
 * progressListenerFactory and the levels map keyed by class_5321. The map getter hands back the
 * field's own object, so changes through it act on the server's map.
 */
package dev.dorrario.dreamshift.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.class_1937;
import net.minecraft.class_32;
import net.minecraft.class_3218;
import net.minecraft.class_3950;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {
    @Accessor("executor")
    Executor dreamshift$getExecutor();

    @Accessor("storageSource")
    class_32.class_5143 dreamshift$getStorageSource();

    @Accessor("progressListenerFactory")
    class_3950 dreamshift$getProgressListenerFactory();

    @Accessor("levels")
    Map<class_5321<class_1937>, class_3218> dreamshift$getLevels();
}

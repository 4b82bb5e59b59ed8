/*
 * Abstracts creating, removing and checking server dimensions keyed by class_5321, plus whether
 * they survive a restart; the name and busy flag have defaults.
 */
package dev.dorrario.dreamshift.compat.dimension;

import net.minecraft.class_1937;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.server.MinecraftServer;

public interface DimensionProvider {
	default String implementationName() {
		return this.getClass().getSimpleName();
	}

	boolean createDimension(MinecraftServer server, class_5321<class_1937> id, class_5363 options);

	boolean removeDimension(MinecraftServer server, class_5321<class_1937> id);

	boolean isDimensionAvailable(MinecraftServer server, class_5321<class_1937> id);

	boolean persistsAcrossRestart();

	default boolean isBusy() { return false; }
}

/*
 * Implements DimensionProvider without creating or removing anything: every call only asks the
 * server, via method_3847, whether a level for the key exists.
 */
package dev.dorrario.dreamshift.compat.dimension;

import net.minecraft.class_1937;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.server.MinecraftServer;

public final class NoopDimensionProvider implements DimensionProvider {
	public static final NoopDimensionProvider INSTANCE = new NoopDimensionProvider();

	private NoopDimensionProvider() {
	}

	@Override
	public String implementationName() {
		return "NoopDimensionProvider";
	}

	@Override
	public boolean createDimension(MinecraftServer server, class_5321<class_1937> id, class_5363 options) {
		// Succeeds only if the dimension already exists.
		return server.method_3847(id) != null;
	}

	@Override
	public boolean removeDimension(MinecraftServer server, class_5321<class_1937> id) {
		// Succeeds only when no level is present for the key.
		return server.method_3847(id) == null;
	}

	@Override
	public boolean isDimensionAvailable(MinecraftServer server, class_5321<class_1937> id) {
		return server.method_3847(id) != null;
	}

	@Override
	public boolean persistsAcrossRestart() {
		// Nothing is ever created, so nothing persists.
		return false;
	}
}

/*
 * Supplies the DimensionProvider through Architectury's @ExpectPlatform hook; this body calls the
 * Fabric implementation's create().
 */
package dev.dorrario.dreamshift.compat.dimension;

import dev.architectury.injectables.annotations.ExpectPlatform;
import dev.dorrario.dreamshift.compat.dimension.fabric.DimensionProviderPlatformImpl;

public final class DimensionProviderPlatform {
	private DimensionProviderPlatform() {
	}

	@ExpectPlatform
	public static DimensionProvider create() {
		return DimensionProviderPlatformImpl.create();
	}
}

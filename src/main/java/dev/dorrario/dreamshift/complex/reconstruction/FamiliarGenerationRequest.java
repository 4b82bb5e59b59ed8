/*
 * Describes how a familiar space should be generated: a mode plus an optional region id,
 * normalised at construction, with one factory method per mode. chooseBlend combines the request,
 * a random source and whether the target region is available into a single Blend, which
 * MemoryReconstructor.reconstruct uses to set its omission and error rates.
 */
package dev.dorrario.dreamshift.complex.reconstruction;

import java.util.Locale;

import net.minecraft.class_5819;

public record FamiliarGenerationRequest(Mode mode, String regionId) {
    /**
     * A null mode becomes COMPLEX and a blank id becomes null, so a REGION request with an empty
     * or blank id is rejected here.
     */
    public FamiliarGenerationRequest {
        mode = mode == null ? Mode.COMPLEX : mode;
        regionId = regionId == null || regionId.isBlank() ? null : regionId;
        if (mode == Mode.REGION && regionId == null) {
            throw new IllegalArgumentException("A forced region request requires a region id.");
        }
    }

    public static FamiliarGenerationRequest complex() {
        return new FamiliarGenerationRequest(Mode.COMPLEX, null);
    }

    public static FamiliarGenerationRequest legacyChunk() {
        return new FamiliarGenerationRequest(Mode.LEGACY_CHUNK, null);
    }

    public static FamiliarGenerationRequest random() {
        return new FamiliarGenerationRequest(Mode.RANDOM, null);
    }

    public static FamiliarGenerationRequest region(String regionId) {
        return new FamiliarGenerationRequest(Mode.REGION, regionId);
    }

    /**
     * The checks run in a fixed order. LEGACY_CHUNK wins even when no target region exists, then a
     * missing region forces GENERIC, then REGION always gives HYBRID without drawing a roll.
     */
    public Blend chooseBlend(class_5819 roll, boolean targetRegionAvailable) {
        if (mode == Mode.LEGACY_CHUNK) {
            return Blend.LEGACY;
        }
        if (!targetRegionAvailable) {
            return Blend.GENERIC;
        }
        if (mode == Mode.REGION) {
            return Blend.HYBRID;
        }

        // For a roll of 0–99, COMPLEX gives GENERIC for 0–23, FRAGMENT for 24–51, HYBRID for 52–75
        // and HEAVY for 76–99. RANDOM has no GENERIC band, so its FRAGMENT band covers 0–51.
        int choice = roll.method_43048(100);
        if (mode == Mode.COMPLEX && choice < 24) {
            return Blend.GENERIC;
        }
        if (choice < 52) {
            return Blend.FRAGMENT;
        }
        if (choice < 76) {
            return Blend.HYBRID;
        }
        return Blend.HEAVY;
    }

    public enum Mode {
        COMPLEX,
        LEGACY_CHUNK,
        REGION,
        RANDOM;

        public String serializedName() {
            // Locale.ROOT keeps the lower-casing the same under any default locale, so
            // LEGACY_CHUNK gives legacy_chunk.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Blend {
        LEGACY,
        GENERIC,
        FRAGMENT,
        HYBRID,
        HEAVY
    }
}

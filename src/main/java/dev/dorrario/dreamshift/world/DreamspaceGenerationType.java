package dev.dorrario.dreamshift.world;

import java.util.Locale;

/**
 * Generation strategies supported by Dreamshift Dreamspaces.
 */
public enum DreamspaceGenerationType {
    /**
     * The default packaged Dreamspace.
     */
    PACKAGED,

    /**
     * A "familiar backrooms" style Dreamspace.
     */
    FAMILIAR_BACKROOMS;

    /**
     * Null, blank and "packaged" in any case map to PACKAGED; any other unrecognised value throws
     * rather than falling back.
     */
    public static DreamspaceGenerationType fromMetadata(String value) {
        if (value == null || value.isBlank() || "packaged".equalsIgnoreCase(value)) {
            return PACKAGED;
        }
        if ("familiar_backrooms".equals(value.toLowerCase(Locale.ROOT))) {
            return FAMILIAR_BACKROOMS;
        }
        throw new IllegalArgumentException(String.format("Unknown Dreamspace generation type: %s", value));
    }
}

/*
 * turns one slippage face into an nbt compound and back (toTag, fromTag) and into a packet buffer
 * and back (write, read). Both forms store direction, type and state as ordinals, so reordering
 * class_2350, SlippageType or SlippageState constants changes how saved and sent bytes decode. The
 * with* methods return edited copies because the record is immutable; only withIntensity clamps
 * its value.
 */
package dev.dorrario.dreamshift.slippage;

import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

// one slipped block face: its position, facing, id, type, lifecycle state, variant, intensity and optional target world.
// serialized to nbt for saved data and to packets for the client, with copy-style setters for edits.
public record SlippageFace(class_5321<class_1937> dimension, class_2338 pos, class_2350 face, UUID id, SlippageType type, SlippageState state, int variant, float intensity, class_2960 targetWorldId) {
    /**
     * fromTag reads with the same constants, so renaming a key makes previously saved tags lose
     * that field.
     */
    private static final String K_DIMENSION = "dim";
    private static final String K_POS = "pos";
    private static final String K_FACE = "face";
    /**
     * the UUID is kept as two longs under separate keys and rebuilt with new UUID(most, least).
     */
    private static final String K_ID_MOST = "idM";
    private static final String K_ID_LEAST = "idL";
    private static final String K_TYPE = "type";
    private static final String K_STATE = "state";
    private static final String K_VARIANT = "variant";
    private static final String K_INTENSITY = "intensity";
    private static final String K_TARGET_WORLD = "targetWorld";

    public SlippageFace withState(SlippageState newState) {
        return new SlippageFace(dimension, pos, face, id, type, newState, variant, intensity, targetWorldId);
    }

    public SlippageFace withIntensity(float newIntensity) {
        // clamp to [0, 1]: 1.4 becomes 1.0 and -0.2 becomes 0.0.
        float clamped = Math.max(0f, Math.min(1f, newIntensity));
        return new SlippageFace(dimension, pos, face, id, type, state, variant, clamped, targetWorldId);
    }

    public SlippageFace withTargetWorldId(class_2960 newTargetWorldId) {
        return new SlippageFace(dimension, pos, face, id, type, state, variant, intensity, newTargetWorldId);
    }

    public class_2487 toTag() {
        class_2487 tag = new class_2487();
        tag.method_10582(K_DIMENSION, dimension.method_29177().toString());
        // the position is packed into one long with method_10063 and unpacked by method_10092 in
        // fromTag.
        tag.method_10544(K_POS, pos.method_10063());
        // ordinals are narrowed to a byte; fromTag and read map bytes back through range-checked
        // lookups.
        tag.method_10567(K_FACE, (byte) face.ordinal());
        tag.method_10544(K_ID_MOST, id.getMostSignificantBits());
        tag.method_10544(K_ID_LEAST, id.getLeastSignificantBits());
        tag.method_10567(K_TYPE, (byte) type.ordinal());
        tag.method_10567(K_STATE, (byte) state.ordinal());
        tag.method_10569(K_VARIANT, variant);
        tag.method_10548(K_INTENSITY, intensity);
        // the key is written only when a target exists, so fromTag's presence check turns a
        // missing key back into null.
        if (targetWorldId != null) tag.method_10582(K_TARGET_WORLD, targetWorldId.toString());
        return tag;
    }

    // out-of-range ordinals fall back through the safe lookups; an unparseable dimension id returns null.
    public static SlippageFace fromTag(class_2487 tag) {
        class_2960 dimensionId = class_2960.method_12829(tag.method_10558(K_DIMENSION));
        if (dimensionId == null) return null;
        class_5321<class_1937> dimension = class_5321.method_29179(class_7924.field_41223, dimensionId);
        class_2338 pos = class_2338.method_10092(tag.method_10537(K_POS));
        class_2350 face = directionSafe(tag.method_10571(K_FACE));
        UUID id = new UUID(tag.method_10537(K_ID_MOST), tag.method_10537(K_ID_LEAST));
        SlippageType type = SlippageType.fromOrdinalSafe(tag.method_10571(K_TYPE));
        SlippageState state = SlippageState.fromOrdinalSafe(tag.method_10571(K_STATE));
        int variant = tag.method_10550(K_VARIANT);
        float intensity = tag.method_10583(K_INTENSITY);
        // a present but unparseable target id also becomes null here.
        class_2960 targetWorldId = tag.method_10545(K_TARGET_WORLD) ? class_2960.method_12829(tag.method_10558(K_TARGET_WORLD)) : null;
        return new SlippageFace(dimension, pos, face, id, type, state, variant, intensity, targetWorldId);
    }

    /**
     * field order here is the wire format: dimension, pos, face, id, type, state, variant,
     * intensity, a presence flag, then the optional target; read must consume exactly this
     * sequence.
     */
    public void write(class_2540 buf) {
        buf.method_10812(dimension.method_29177());
        buf.method_10807(pos);
        buf.writeByte(face.ordinal());
        buf.method_10797(id);
        buf.writeByte(type.ordinal());
        buf.writeByte(state.ordinal());
        buf.method_10804(variant);
        buf.writeFloat(intensity);
        // the boolean lets read know whether a target id follows.
        buf.writeBoolean(targetWorldId != null);
        if (targetWorldId != null) buf.method_10812(targetWorldId);
    }

    /**
     * mirrors write field by field; reading out of order would misalign every later field.
     */
    public static SlippageFace read(class_2540 buf) {
        class_5321<class_1937> dimension = class_5321.method_29179(class_7924.field_41223, buf.method_10810());
        class_2338 pos = buf.method_10811();
        class_2350 face = directionSafe(buf.readByte());
        UUID id = buf.method_10790();
        SlippageType type = SlippageType.fromOrdinalSafe(buf.readByte());
        SlippageState state = SlippageState.fromOrdinalSafe(buf.readByte());
        int variant = buf.method_10816();
        float intensity = buf.readFloat();
        class_2960 targetWorldId = buf.readBoolean() ? buf.method_10810() : null;
        return new SlippageFace(dimension, pos, face, id, type, state, variant, intensity, targetWorldId);
    }

    // maps a stored byte to a direction, defaulting to north on an out-of-range value.
    private static class_2350 directionSafe(byte ordinal) {
        class_2350[] values = class_2350.values();
        // readByte and the nbt byte are signed, so a stored value above 127 arrives negative and
        // also falls back to north.
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : class_2350.field_11043;
    }
}

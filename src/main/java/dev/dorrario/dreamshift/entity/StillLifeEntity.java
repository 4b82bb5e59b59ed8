/*
 * Defines a mob that copies a player's name and skin and behaves as a motionless figure that
 * shifts when nobody watches. Its appearance (skin source, corruption seed, eye and rumble
 * settings, behavior state) lives in synced tracker entries, and its size, growths and stature are
 * recomputed from the corruption seed rather than stored. On the server each tick it tracks
 * footsteps and then follows one of three paths: scripted control, the behavior scheduler when
 * complex generation is on, or observation checks plus the intent controller, which can call back
 * into performReconstructedIntent. Write and read keep the tracker entries, counters and either
 * scheduler or intent-controller state in step.
 */
package dev.dorrario.dreamshift.entity;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import dev.dorrario.dreamshift.complex.stilllife.BehaviorScheduler;
import dev.dorrario.dreamshift.complex.stilllife.StillLifeIntentController;
import dev.dorrario.dreamshift.complex.stilllife.StillLifePersonality;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2498;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_7923;

/**
 * Tracker entries are visible to both sides and are what rendering reads; the plain fields below
 * exist only on the side that runs the tick logic and are saved by hand.
 */
@SuppressWarnings("java:S1200")
public final class StillLifeEntity extends class_1588 {
    /**
     * Texture values or signatures longer than this are dropped to an empty string, not cut.
     */
    public static final int MAX_PROFILE_PROPERTY_LENGTH = 16_384;
    /**
     * Upper bound on growth slots; every slot argument must be in 0..2 and the count roll never
     * exceeds this.
     */
    public static final int MAX_GEOMETRY_GROWTHS = 3;
    /**
     * Observation runs once per this many ticks, and unobservedTicks grows by the same amount per
     * run so it still counts real ticks.
     */
    private static final int OBSERVATION_INTERVAL_TICKS = 5;
    /**
     * Distance that must accumulate between two footstep sounds while moving under AI.
     */
    private static final double AI_FOOTSTEP_DISTANCE = 1.6D;
    /**
     * A single-tick move longer than this counts as a jump, not a step, and resets the accumulated
     * distance.
     */
    private static final double AI_FOOTSTEP_TELEPORT_DISTANCE = 1.0D;
    /**
     * The salts make each derived trait read a different mix of the same seed, so stature, growth
     * count and step choice do not move together.
     */
    private static final long GEOMETRY_COUNT_SALT = 0x6A09E667F3BCC909L;
    private static final long GEOMETRY_STEP_SALT = 0xBB67AE8584CAA73BL;
    private static final long GROWTH_SIZE_SALT = 0x3C6EF372FE94F82BL;
    private static final long STATURE_SALT = 0xA54FF53A5F1D36F1L;
    /**
     * Every step is coprime with the 12 geometry variants, so slots 0, 1 and 2 always land on
     * three different variants.
     */
    private static final int[] GEOMETRY_STEPS = {1, 5, 7, 11};
    /**
     * Cached once because values() builds a new array on each call and these are indexed on every
     * lookup.
     */
    private static final GeometryVariant[] GEOMETRY_VARIANTS = GeometryVariant.values();
    private static final GrowthSize[] GROWTH_SIZES = GrowthSize.values();

    private static final class_2940<Optional<UUID>> DATA_COPIED_PLAYER_UUID = class_2945
            .method_12791(StillLifeEntity.class, class_2943.field_13313);
    private static final class_2940<String> DATA_COPIED_PLAYER_NAME = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13326);
    private static final class_2940<String> DATA_SKIN_MODEL_TYPE = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13326);
    /**
     * Drives every derived look: distortion, geometry variants, growth sizes and stature (and so
     * the hitbox height).
     */
    private static final class_2940<Long> DATA_CORRUPTION_SEED = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_39965);
    private static final class_2940<String> DATA_TEXTURE_VALUE = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13326);
    private static final class_2940<String> DATA_TEXTURE_SIGNATURE = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13326);
    private static final class_2940<String> DATA_BUNDLED_TEXTURE = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13326);
    private static final class_2940<Float> DATA_CORRUPTION_STRENGTH = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13320);
    private static final class_2940<Integer> DATA_BEHAVIOR_STATE = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13327);
    private static final class_2940<Integer> DATA_POSE_VARIANT = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13327);
    private static final class_2940<Boolean> DATA_COMPLEX_GENERATED = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13323);
    private static final class_2940<Integer> DATA_EYE_REVEAL_STATE = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13327);
    private static final class_2940<String> DATA_EMISSIVE_EYES_TEXTURE = class_2945.method_12791(
            StillLifeEntity.class, class_2943.field_13326);
    private static final class_2940<String> DATA_ESCAPE_RUMBLE_SOUND = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13326);
    private static final class_2940<Float> DATA_ESCAPE_RUMBLE_RADIUS = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13320);
    private static final class_2940<Boolean> DATA_SCRIPTED_CHASE = class_2945.method_12791(StillLifeEntity.class,
            class_2943.field_13323);

    /**
     * Counts ticks without an observer, in steps of OBSERVATION_INTERVAL_TICKS; reset to 0 when
     * seen or after a reposition.
     */
    private int unobservedTicks;
    /**
     * Becomes true after the one-time turn away from the nearest player, or up front when a fixed
     * facing is requested.
     */
    private boolean initialFacingApplied;
    private boolean fixedInitialFacing;
    private boolean nextStepLeft = true;
    /**
     * Null until the first server tick that tracks footsteps; the footstep sound override also
     * moves it to the current position.
     */
    private class_243 lastAiFootstepPosition;
    private double aiFootstepDistance;
    /**
     * Only ever increases; mixed with the seed to choose the next pose variant.
     */
    private int repositionCount;
    /**
     * Blocks tick logic after footsteps, makes performReconstructedIntent a no-op and flips the
     * result of method_31746.
     */
    private boolean scriptedEncounterEntity;
    private boolean authoredEncounterControlled;
    /**
     * Used only while complex generation is off; the scheduler below takes over when it is on.
     */
    private final StillLifeIntentController intentController = new StillLifeIntentController();
    private final BehaviorScheduler behaviorScheduler = new BehaviorScheduler();

    public StillLifeEntity(class_1299<? extends StillLifeEntity> entityType, class_1937 level) {
        super(entityType, level);
        method_18382();
        method_5971();
        field_6194 = 0;
    }

    /**
     * Base movement speed is 0, so the mob cannot walk until setComplexGenerated raises it to
     * 0.18.
     */
    public static class_5132.class_5133 createAttributes() {
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, 20.0D)
                .method_26868(class_5134.field_23719, 0.0D)
                .method_26868(class_5134.field_23717, 48.0D)
                .method_26868(class_5134.field_23718, 1.0D)
                .method_26868(class_5134.field_23721, 4.0D);
    }

    /**
     * Left empty on purpose so no goals are registered; all movement comes from the tick code in
     * this class.
     */
    @Override
    protected void method_5959() {
        // Still Life does not have hostile AI goals
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(DATA_COPIED_PLAYER_UUID, Optional.empty());
        field_6011.method_12784(DATA_COPIED_PLAYER_NAME, "");
        field_6011.method_12784(DATA_SKIN_MODEL_TYPE, SkinModel.CLASSIC.serializedName());
        field_6011.method_12784(DATA_CORRUPTION_SEED, 0L);
        field_6011.method_12784(DATA_TEXTURE_VALUE, "");
        field_6011.method_12784(DATA_TEXTURE_SIGNATURE, "");
        field_6011.method_12784(DATA_BUNDLED_TEXTURE, "");
        field_6011.method_12784(DATA_CORRUPTION_STRENGTH, 0.65f);
        field_6011.method_12784(DATA_BEHAVIOR_STATE, BehaviorState.DORMANT.ordinal());
        field_6011.method_12784(DATA_POSE_VARIANT, 0);
        field_6011.method_12784(DATA_COMPLEX_GENERATED, false);
        field_6011.method_12784(DATA_EYE_REVEAL_STATE, EyeRevealState.OFF.ordinal());
        field_6011.method_12784(DATA_EMISSIVE_EYES_TEXTURE, "");
        field_6011.method_12784(DATA_ESCAPE_RUMBLE_SOUND, "");
        field_6011.method_12784(DATA_ESCAPE_RUMBLE_RADIUS, 0.0f);
        field_6011.method_12784(DATA_SCRIPTED_CHASE, false);
    }

    /**
     * Clearing the bundled texture first makes the profile's own texture the only skin source.
     */
    public void copyProfile(GameProfile profile, SkinModel skinModel, long corruptionSeed) {
        setCopiedPlayerUuid(profile.getId());
        setCopiedPlayerName(profile.getName());
        setSkinModel(skinModel);
        setCorruptionSeed(corruptionSeed);
        setCorruptionStrength(DreamshiftConfig.get().stillLifeSkinCorruptionStrength);
        setBundledTexture(null);

        // Only the first "textures" entry is used; without one, both value and signature are
        // stored empty.
        Property textures = profile.getProperties().get("textures").stream().findFirst().orElse(null);
        if (textures == null) {
            setTextureProperty("", "");
        } else {
            setTextureProperty(textures.getValue(), textures.hasSignature() ? textures.getSignature() : "");
        }
    }

    /**
     * The id is a name-based UUID of a fixed prefix plus the name, so the same name always
     * produces the same id, e.g. two bundled copies of one name share an id.
     */
    public void configureBundledSkin(String copiedPlayerName, class_2960 texture, SkinModel skinModel, long corruptionSeed) {
        setCopiedPlayerUuid(UUID.nameUUIDFromBytes(("DreamshiftStillLife:" + copiedPlayerName)
                .getBytes(StandardCharsets.UTF_8)));
        setCopiedPlayerName(copiedPlayerName);
        setSkinModel(skinModel);
        setCorruptionSeed(corruptionSeed);
        setCorruptionStrength(DreamshiftConfig.get().stillLifeSkinCorruptionStrength);
        // Cleared explicitly because setBundledTexture never touches the texture property and both
        // sources should not be set at once.
        setTextureProperty("", "");
        setBundledTexture(texture);
    }

    public Optional<UUID> getCopiedPlayerUuid() {
        return field_6011.method_12789(DATA_COPIED_PLAYER_UUID);
    }

    public void setCopiedPlayerUuid(UUID uuid) {
        field_6011.method_12778(DATA_COPIED_PLAYER_UUID, Optional.ofNullable(uuid));
    }

    public String getCopiedPlayerName() {
        return field_6011.method_12789(DATA_COPIED_PLAYER_NAME);
    }

    public void setCopiedPlayerName(String name) {
        // Names are capped at 64 characters, and null is stored as an empty string.
        field_6011.method_12778(DATA_COPIED_PLAYER_NAME, name == null ? "" : name.substring(0, Math.min(name.length(), 64)));
    }

    public SkinModel getSkinModel() {
        return SkinModel.fromSerializedName(field_6011.method_12789(DATA_SKIN_MODEL_TYPE));
    }

    public void setSkinModel(SkinModel skinModel) {
        field_6011.method_12778(DATA_SKIN_MODEL_TYPE, skinModel.serializedName());
    }

    public long getCorruptionSeed() {
        return field_6011.method_12789(DATA_CORRUPTION_SEED);
    }

    public void setCorruptionSeed(long seed) {
        field_6011.method_12778(DATA_CORRUPTION_SEED, seed);
    }

    public float getCorruptionStrength() {
        return field_6011.method_12789(DATA_CORRUPTION_STRENGTH);
    }

    public void setCorruptionStrength(float strength) {
        // Clamped to 0..1, e.g. a config value of 1.4 is stored as 1.0.
        field_6011.method_12778(DATA_CORRUPTION_STRENGTH, class_3532.method_15363(strength, 0.0f, 1.0f));
    }

    public String getTextureValue() {
        return field_6011.method_12789(DATA_TEXTURE_VALUE);
    }

    public String getTextureSignature() {
        return field_6011.method_12789(DATA_TEXTURE_SIGNATURE);
    }

    /**
     * Value and signature are bounded independently, so one can be kept while the other is
     * dropped.
     */
    public void setTextureProperty(String value, String signature) {
        field_6011.method_12778(DATA_TEXTURE_VALUE, boundedProperty(value));
        field_6011.method_12778(DATA_TEXTURE_SIGNATURE, boundedProperty(signature));
        // The check uses the value as passed in, so a non-empty value clears any bundled texture
        // even if it was too long to keep.
        if (value != null && !value.isEmpty()) {
            setBundledTexture(null);
        }
    }

    private static String boundedProperty(String property) {
        return property == null || property.isEmpty() || property.length() > MAX_PROFILE_PROPERTY_LENGTH ? "" : property;
    }

    public Optional<class_2960> getBundledTexture() {
        String serializedTexture = field_6011.method_12789(DATA_BUNDLED_TEXTURE);
        if (serializedTexture.isEmpty()) {
            return Optional.empty();
        }

        // A string that no longer parses as a resource location yields an empty Optional.
        return Optional.ofNullable(class_2960.method_12829(serializedTexture));
    }

    public void setBundledTexture(class_2960 texture) {
        field_6011.method_12778(DATA_BUNDLED_TEXTURE, texture == null ? "" : texture.toString());
    }

    public void setFixedInitialFacing(boolean fixedInitialFacing) {
        // Marking the facing as already applied stops the first tick from turning the mob away
        // from the nearest player.
        this.fixedInitialFacing = fixedInitialFacing;
        this.initialFacingApplied = fixedInitialFacing;
    }

    public void setScriptedEncounterEntity(boolean scriptedEncounterEntity) {
        this.scriptedEncounterEntity = scriptedEncounterEntity;
    }

    public void setAuthoredEncounterControlled(boolean authoredEncounterControlled) {
        this.authoredEncounterControlled = authoredEncounterControlled;
    }

    public EyeRevealState getEyeRevealState() {
        return EyeRevealState.byId(field_6011.method_12789(DATA_EYE_REVEAL_STATE));
    }

    public void setEyeRevealState(EyeRevealState state) {
        field_6011.method_12778(DATA_EYE_REVEAL_STATE, state.ordinal());
    }

    public Optional<class_2960> getEmissiveEyesTexture() {
        return parsedResourceLocation(field_6011.method_12789(DATA_EMISSIVE_EYES_TEXTURE));
    }

    public void setEmissiveEyesTexture(class_2960 texture) {
        field_6011.method_12778(DATA_EMISSIVE_EYES_TEXTURE, texture == null ? "" : texture.toString());
    }

    public Optional<class_2960> getEscapeRumbleSound() {
        return parsedResourceLocation(field_6011.method_12789(DATA_ESCAPE_RUMBLE_SOUND));
    }

    public void setEscapeRumbleSound(class_2960 sound) {
        field_6011.method_12778(DATA_ESCAPE_RUMBLE_SOUND, sound == null ? "" : sound.toString());
    }

    public float getEscapeRumbleRadius() {
        return field_6011.method_12789(DATA_ESCAPE_RUMBLE_RADIUS);
    }

    public void setEscapeRumbleRadius(double radius) {
        field_6011.method_12778(DATA_ESCAPE_RUMBLE_RADIUS, (float) Math.max(0.0D, radius));
    }

    public boolean isScriptedChaseActive() {
        return field_6011.method_12789(DATA_SCRIPTED_CHASE);
    }

    public void setScriptedChaseActive(boolean active) {
        // Starting a chase always switches to WALKING; stopping resets to DORMANT only on a real
        // true-to-false change, so a load that restores false keeps the state it just read.
        boolean changed = isScriptedChaseActive() != active;
        field_6011.method_12778(DATA_SCRIPTED_CHASE, active);
        if (active) {
            setBehaviorState(BehaviorState.WALKING);
        } else if (changed) {
            setBehaviorState(BehaviorState.DORMANT);
        }
        // Velocity is zeroed on every call, whether the flag changed or not.
        method_18799(class_243.field_1353);
    }

    private static Optional<class_2960> parsedResourceLocation(String value) {
        return value.isEmpty() ? Optional.empty() : Optional.ofNullable(class_2960.method_12829(value));
    }

    public void setComplexGenerated(boolean complexGenerated) {
        // Also sets movement speed, since the base attribute of 0 would keep a complex-generated
        // mob rooted; the null check covers a missing attribute.
        this.field_6011.method_12778(DATA_COMPLEX_GENERATED, complexGenerated);
        class_1324 movementSpeed = this.method_5996(class_5134.field_23719);
        if (movementSpeed != null) {
            movementSpeed.method_6192(complexGenerated ? 0.18D : 0.0D);
        }
    }

    public boolean isComplexGenerated() {
        return this.field_6011.method_12789(DATA_COMPLEX_GENERATED);
    }

    public BehaviorState getBehaviorState() {
        return BehaviorState.byId(field_6011.method_12789(DATA_BEHAVIOR_STATE));
    }

    private void setBehaviorState(BehaviorState state) {
        this.field_6011.method_12778(DATA_BEHAVIOR_STATE, state.ordinal());
    }

    /**
     * Outside callers can change the state only in complex mode; the simple observation path sets
     * it through the private setter.
     */
    public void setComplexBehaviorState(BehaviorState state) {
        if (this.isComplexGenerated()) {
            this.setBehaviorState(state);
        }
    }

    public int getPoseVariant() {
        return field_6011.method_12789(DATA_POSE_VARIANT);
    }

    public DistortionLevel getDistortionLevel() {
        return distortionLevelForSeed(getCorruptionSeed());
    }

    public GeometryVariant getGeometryVariant() {
        return geometryVariantForSeed(getCorruptionSeed());
    }

    public int getGeometryVariantCount() {
        return geometryVariantCountForSeed(getCorruptionSeed());
    }

    public GeometryVariant getGeometryVariant(int slot) {
        return geometryVariantForSeed(getCorruptionSeed(), slot);
    }

    public GrowthSize getGrowthSize() {
        return growthSizeForSeed(getCorruptionSeed());
    }

    public GrowthSize getGrowthSize(int slot) {
        return growthSizeForSeed(getCorruptionSeed(), slot);
    }

    public StatureVariant getStatureVariant() {
        return statureVariantForSeed(getCorruptionSeed());
    }

    /**
     * Adds to the base height in method_18377 and so changes the hitbox.
     */
    public float getStatureExtraHeight() {
        return getStatureVariant().extraHeight();
    }

    /**
     * Roll is the mixed seed mod 100: 0..5 gives SEVERE (6%), 6..25 PRONOUNCED (20%), the rest
     * SUBTLE (74%).
     */
    public static DistortionLevel distortionLevelForSeed(long seed) {
        long mixed = mixSeed(seed);
        int roll = (int) Math.floorMod(mixed, 100L);
        if (roll < 6) {
            return DistortionLevel.SEVERE;
        }
        if (roll < 26) {
            return DistortionLevel.PRONOUNCED;
        }
        return DistortionLevel.SUBTLE;
    }

    public static GeometryVariant geometryVariantForSeed(long seed) {
        return geometryVariantForSeed(seed, 0);
    }

    /**
     * Uses the low 8 bits: 0..127 gives 1 growth (50%), 128..217 gives 2 (about 35%), 218..255
     * gives 3 (about 15%).
     */
    public static int geometryVariantCountForSeed(long seed) {
        int roll = (int) (mixSeed(seed ^ GEOMETRY_COUNT_SALT) & 0xFFL);
        if (roll < 128) {
            return 1;
        }
        if (roll < 218) {
            return 2;
        }
        return MAX_GEOMETRY_GROWTHS;
    }

    /**
     * The upper 32 bits choose the first variant, two low bits of a salted mix choose a stride,
     * and each slot advances by that stride; e.g. first 3 and stride 5 give CROWN, HIP_GROWTH,
     * then (3+10)%12 = SPINE_RIDGE.
     */
    public static GeometryVariant geometryVariantForSeed(long seed, int slot) {
        validateGeometrySlot(slot);
        int first = Math.floorMod(mixSeed(seed) >>> 32, GEOMETRY_VARIANTS.length);
        int stepIndex = (int) (mixSeed(seed ^ GEOMETRY_STEP_SALT) & 0x3L);
        int variant = (first + slot * GEOMETRY_STEPS[stepIndex]) % GEOMETRY_VARIANTS.length;
        return GEOMETRY_VARIANTS[variant];
    }

    public static GrowthSize growthSizeForSeed(long seed) {
        return growthSizeForSeed(seed, 0);
    }

    /**
     * Each slot shifts the seed by a multiple of the salt (overflow just wraps), and bits 24..25
     * of the mix pick one of the four sizes.
     */
    public static GrowthSize growthSizeForSeed(long seed, int slot) {
        validateGeometrySlot(slot);
        int size = (int) (mixSeed(seed + GROWTH_SIZE_SALT * slot) >>> 24 & 0x3L);
        return GROWTH_SIZES[size];
    }

    /**
     * Roll mod 100: below 60 NORMAL, 60..77 STRETCHED_TORSO, 78..94 STRETCHED_LEGS, 95..99
     * TOWERING.
     */
    public static StatureVariant statureVariantForSeed(long seed) {
        int roll = (int) Math.floorMod(mixSeed(seed ^ STATURE_SALT), 100L);
        if (roll < 60) {
            return StatureVariant.NORMAL;
        }
        if (roll < 78) {
            return StatureVariant.STRETCHED_TORSO;
        }
        if (roll < 95) {
            return StatureVariant.STRETCHED_LEGS;
        }
        return StatureVariant.TOWERING;
    }

    private static void validateGeometrySlot(int slot) {
        if (slot < 0 || slot >= MAX_GEOMETRY_GROWTHS) {
            throw new IllegalArgumentException("Still Life geometry slot must be between 0 and " + (MAX_GEOMETRY_GROWTHS - 1));
        }
    }

    /**
     * Adds a constant and runs xor-shift and multiply rounds so seeds that differ by one give
     * unrelated bits; every derived trait starts from this.
     */
    private static long mixSeed(long seed) {
        long mixed = seed + 0x9E3779B97F4A7C15L;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    @Override
    public void method_5674(class_2940<?> data) {
        super.method_5674(data);
        // Stature, and so the hitbox, depends on the seed, so a synced seed change must trigger
        // method_18382 again or the box keeps the old height.
        if (DATA_CORRUPTION_SEED.equals(data)) {
            method_18382();
        }
    }

    @Override
    public class_4048 method_18377(class_4050 pose) {
        class_4048 base = super.method_18377(pose);
        // Width is kept and only the height grows, e.g. TOWERING adds 0.945 blocks.
        return class_4048.method_18384(base.field_18067, base.field_18068 + getStatureExtraHeight());
    }

    @Override
    protected float method_18394(class_4050 pose, class_4048 dimensions) {
        // Eyes sit a fixed 0.18 blocks below the top, so taller statures raise the eyes as well.
        return dimensions.field_18068 - 0.18f;
    }

    @Override
    public void method_5773() {
        super.method_5773();

        // Kills horizontal drift for a static figure while keeping vertical speed so it can still
        // fall.
        if (!isComplexGenerated() && !isScriptedChaseActive()) {
            method_18800(0.0D, method_18798().field_1351, 0.0D);
        }

        // Everything below is server-only.
        if (method_37908().field_9236 || !(method_37908() instanceof class_3218 serverLevel)) {
            return;
        }
        // Runs before the scripted and chase exits so those modes still make footsteps.
        tickAiFootsteps(serverLevel);
        if (scriptedEncounterEntity || authoredEncounterControlled) {
            return;
        }

        if (isScriptedChaseActive()) {
            return;
        }

        // One-shot: the flag is set even when no player was found, so the turn is never retried.
        if (!initialFacingApplied) {
            applyInitialFacing(serverLevel);
            initialFacingApplied = true;
        }

        if (isComplexGenerated()) {
            behaviorScheduler.tick(this, serverLevel);
            return;
        }

        // Staggered by entity id, e.g. id 12 runs on ages 2, 7, 12 and so on, spreading the work
        // of many figures across ticks.
        if (field_6012 % OBSERVATION_INTERVAL_TICKS == Math.floorMod(method_5628(), OBSERVATION_INTERVAL_TICKS)) {
            updateObservationState(serverLevel);
        }
        // The intent controller runs every tick and is told whether the figure is currently seen.
        intentController.tick(this, serverLevel, getBehaviorState() == BehaviorState.OBSERVED);
    }

    private void tickAiFootsteps(class_3218 level) {
        class_243 currentPosition = method_19538();
        // In modes that do not walk the baseline is kept current, so a later switch to walking
        // does not count distance covered earlier.
        if (!isComplexGenerated() && !scriptedEncounterEntity && !isScriptedChaseActive()) {
            lastAiFootstepPosition = currentPosition;
            aiFootstepDistance = 0.0D;
            return;
        }
        if (lastAiFootstepPosition == null) {
            lastAiFootstepPosition = currentPosition;
            return;
        }
        double moved = currentPosition.method_1020(lastAiFootstepPosition)
                .method_37267();
        lastAiFootstepPosition = currentPosition;
        // Moves over 1 block in a tick are treated as jumps and never produce a step.
        if (moved > AI_FOOTSTEP_TELEPORT_DISTANCE) {
            aiFootstepDistance = 0.0D;
            return;
        }
        // E.g. at 0.3 blocks per tick the total is 1.5 after five ticks and 1.8 after six, so the
        // sixth tick plays a step.
        aiFootstepDistance += moved;
        if (aiFootstepDistance < AI_FOOTSTEP_DISTANCE) {
            return;
        }

        class_2338 groundPos = method_23312();
        class_2680 groundState = level.method_8320(groundPos);
        // Falls back to the block under the feet when the first ground position is air; if both
        // are air nothing plays.
        if (groundState.method_26215()) {
            groundPos = method_24515().method_10074();
            groundState = level.method_8320(groundPos);
        }
        if (!groundState.method_26215()) {
            method_5712(groundPos, groundState);
        }
    }

    /**
     * Entry point for the intent controller; fidelity scales how far or how well the attempt goes,
     * and sequence picks directions and phases deterministically.
     */
    public void performReconstructedIntent(
            StillLifePersonality.Intent intent,
            double fidelity,
            String rememberedItemId,
            int sequence) {
        if (!(method_37908() instanceof class_3218 serverLevel) || scriptedEncounterEntity) {
            return;
        }
        switch (intent) {
            case EXPLORE -> {
                // Radius is the configured radius times (0.8 + fidelity), at least 2; e.g. 6 with
                // fidelity 0.5 gives 7.8.
                reposition(serverLevel, Math.max(2.0, DreamshiftConfig.get().stillLifeRepositionRadius * (0.8 + fidelity)));
                inspectWrongCorner(serverLevel, sequence);
            }
            case PASSIVE -> {
                class_1657 player = serverLevel.method_18460(this, 16.0);
                if (player != null) {
                    // Every third sequence copies the player's own yaw offset by 18 degrees (+18
                    // on even, -18 on odd sequences); other sequences face the player using atan2
                    // converted to degrees minus 90.
                    float yaw = sequence % 3 == 0
                            ? player.method_36454() + (sequence % 2 == 0 ? 18.0f : -18.0f)
                            : (float) (class_3532.method_15349(player.method_19538().field_1350 - method_19538().field_1350,
                            player.method_19538().field_1352 - method_19538().field_1352) * 57.2957763671875) - 90.0f;
                    method_36456(yaw);
                    field_6283 = yaw;
                    // The head is turned 25 degrees off the body in a random direction.
                    method_5847(yaw + (field_5974.method_43056() ? 25.0f : -25.0f));
                    setBehaviorState(BehaviorState.DORMANT);
                }
            }
            case HUNT -> attemptFailedHunt(serverLevel, sequence);
            case BUILD -> attemptFailedBuild(serverLevel, fidelity, rememberedItemId, sequence);
            case MINE -> attemptFailedMine(serverLevel, fidelity, sequence);
            default -> {
            }
        }
    }

    /**
     * Only the head turns, toward a point two blocks ahead in one of four directions and two more
     * to the clockwise side of it.
     */
    private void inspectWrongCorner(class_3218 level, int sequence) {
        class_2350 direction = class_2350.method_10139(Math.floorMod(sequence, 4));
        class_2338 corner = method_24515().method_10079(direction, 2).method_10079(direction.method_10170(), 2);
        class_243 offset = class_243.method_24953(corner)
                .method_1020(method_33571());
        float yaw = (float) (class_3532.method_15349(offset.field_1350, offset.field_1352) * 57.2957763671875) - 90.0f;
        method_5847(yaw);
    }

    private void attemptFailedBuild(class_3218 level, double fidelity, String rememberedItemId, int sequence) {
        // Low fidelity or a dimension outside the dreamspace registry falls back to a short random
        // move instead of placing anything.
        if (fidelity < 0.35D || !DreamspaceRegistry.isDreamspaceDimension(level.method_27983())) {
            reposition(level, 2.5D);
            return;
        }

        class_2350 direction = class_2350.method_10139(Math.floorMod(sequence, 4));
        class_2338 sourcePos = method_24515().method_10074();
        class_2338 destination = method_24515().method_10093(direction);
        // Every third sequence (remainder 2) places one block higher.
        if (Math.floorMod(sequence, 3) == 2) {
            destination = destination.method_10084();
        }

        // Defaults to copying the block under the feet; the remembered item replaces it only when
        // it is a block item whose default state can stand at the destination.
        class_2680 rememberedMaterial = level.method_8320(sourcePos);
        class_2960 itemId = class_2960.method_12829(rememberedItemId);
        if (itemId != null && class_7923.field_41178.method_10223(itemId) instanceof class_1747 blockItem) {
            class_2680 preferredState = blockItem.method_7711().method_9564();
            if (preferredState.method_26184(level, destination)) {
                rememberedMaterial = preferredState;
            }
        }

        // Gives up silently on air, blocks with block entities, an unsupported placement, an
        // occupied destination or a position outside the world border.
        if (rememberedMaterial.method_26215()
                || rememberedMaterial.method_31709()
                || !rememberedMaterial.method_26184(level, destination)
                || !level.method_8320(destination).method_45474()
                || !level.method_8621().method_11952(destination)) {
            return;
        }

        // Flag 3 updates neighbors and sends the change to clients.
        level.method_8652(destination, rememberedMaterial, 3);
        method_6104(class_1268.field_5808);
    }

    private void attemptFailedMine(class_3218 level, double fidelity, int sequence) {
        if (fidelity < 0.4 || !DreamspaceRegistry.isDreamspaceDimension(level.method_27983())) {
            reposition(level, 2.0D);
            return;
        }

        // Targets one or two blocks straight ahead in the facing direction, alternating with the
        // sequence.
        class_2350 direction = class_2350.method_10150(method_36454());
        class_2338 target = method_24515().method_10079(direction, 1 + Math.floorMod(sequence, 2));
        class_2680 state = level.method_8320(target);
        // Skips air, block entities, blocks with negative hardness (unbreakable) and one block
        // type named explicitly.
        if (state.method_26215() || state.method_31709()
                || state.method_26214(level, target) < 0.0f || state.method_26204() == class_2246.field_9987) {
            return;
        }

        level.method_8652(target, class_2246.field_10124.method_9564(), 3);
        method_6104(class_1268.field_5808);
    }

    private void attemptFailedHunt(class_3218 level, int sequence) {
        // Picks the nearest living entity within 12 blocks other than itself; players count only
        // when the config lets the figure become aggressive.
        class_1309 target = level.method_8390(class_1309.class,
                        method_5829().method_1014(12.0D),
                        living -> living != this
                                && living.method_5805()
                                && (!(living instanceof class_1657)
                                || DreamshiftConfig.get().stillLifeCanBecomeAggressive))
                .stream()
                .min(Comparator.comparingDouble(this::method_5858))
                .orElse(null);
        if (target == null) {
            return;
        }

        method_5988().method_6226(target, 6.0f, 4.0f);
        // Sequence mod 3 picks the phase: 0 only looks, 1 lunges closer, 2 swings the main hand.
        // No damage is dealt here.
        int phase = Math.floorMod(sequence, 3);
        if (phase == 1) {
            class_243 direction = target.method_19538().method_1020(method_19538());
            // Only lunges when farther than 1.5 blocks (2.25 squared), then moves 1.5 blocks along
            // the flat direction to the target.
            if (direction.method_37268() > 2.25D) {
                class_243 horizontal = new class_243(
                        direction.field_1352, 0.0D, direction.field_1350).method_1029();
                class_243 candidate = method_19538().method_1019(horizontal.method_1021(1.5D));
                teleportIfSupported(level, candidate);
            }
        } else if (phase == 2) {
            method_6104(class_1268.field_5808);
        }
    }

    private void teleportIfSupported(class_3218 level, class_243 candidate) {
        class_2338 feet = class_2338.method_49638(candidate);
        // The spot must be loaded, inside the world border and above a block whose top face is
        // solid.
        if (!level.method_22340(feet) || !level.method_8621().method_11952(feet)
                || !level.method_8320(feet.method_10074()).method_26206(level, feet.method_10074(), class_2350.field_11036)) {
            return;
        }
        class_238 movedBounds = method_5829().method_997(candidate.method_1020(method_19538()));
        // Requires the shifted bounding box to be free of collisions before moving; the step sound
        // also resets the footstep baseline so the jump is not counted.
        if (level.method_8587(this, movedBounds)) {
            method_5859(candidate.field_1352, candidate.field_1351, candidate.field_1350);
            method_5712(feet.method_10074(), level.method_8320(feet.method_10074()));
        }
    }

    private void updateObservationState(class_3218 level) {
        DreamshiftConfig config = DreamshiftConfig.get();
        double distance = config.stillLifeObservationDistance;
        class_238 searchArea = method_5829().method_1014(distance);
        // Candidates must be alive, not spectators, not invisible and actually looking at the
        // figure; the nearest one wins.
        Optional<class_3222> observer = level.method_8390(class_3222.class, searchArea, this::canObserve).stream()
                .filter(player -> isLookingAt(player, config.stillLifeViewCone, distance))
                .min(Comparator.comparingDouble(this::method_5858));

        if (observer.isPresent()) {
            setBehaviorState(BehaviorState.OBSERVED);
            unobservedTicks = 0;
            turnHeadToward(observer.get());
            return;
        }

        boolean playerNearby = !level.method_8390(class_3222.class, searchArea, this::canObserve).isEmpty();
        // With no eligible player in range a DORMANT figure stays dormant and never starts
        // counting.
        if (!playerNearby && getBehaviorState() == BehaviorState.DORMANT) {
            return;
        }

        setBehaviorState(BehaviorState.UNOBSERVED);
        // Only reached on observation ticks, so the counter tracks real time; e.g. a delay of 40
        // is reached after eight runs.
        unobservedTicks += OBSERVATION_INTERVAL_TICKS;
        if (unobservedTicks < config.stillLifeRepositionDelay) {
            return;
        }

        unobservedTicks = 0;
        // E.g. seed 10 with repositionCount going to 1 gives (10 + 1) mod 4 = 3; floorMod keeps
        // the result in 0..3 even for negative sums.
        this.field_6011.method_12778(DATA_POSE_VARIANT, Math.floorMod((int) (getCorruptionSeed() + ++repositionCount), 4));
        // With complex memory enabled and enough fidelity, the intent controller drives movement
        // instead of repositioning.
        double fidelity = intentController.memoryFidelity(this, level);
        if (!DreamshiftConfig.get().enableComplexMemory || fidelity < 0.2) {
            // A radius of 0 or less turns unobserved repositioning off.
            if (config.stillLifeRepositionRadius > 0.0D) {
                reposition(level, config.stillLifeRepositionRadius);
            }
        }
    }

    private boolean canObserve(class_3222 player) {
        return player.method_5805() && !player.method_7325() && !player.method_5767();
    }

    /**
     * Succeeds only when the figure is within maxDistance, inside the player's view cone and in
     * line of sight.
     */
    private boolean isLookingAt(class_3222 player, double viewConeDegrees, double maxDistance) {
        class_243 eyeToEntity = method_33571().method_1020(player.method_33571());
        double distanceSquared = eyeToEntity.method_1027();
        if (distanceSquared < 0.000001D || distanceSquared > maxDistance * maxDistance) {
            return false;
        }

        // The cone is clamped to 1..179 degrees and halved; e.g. 90 gives a cosine of about 0.707,
        // so the look vector must be within 45 degrees of the figure.
        double threshold = Math.cos(Math.toRadians(class_3532.method_15350(viewConeDegrees, 1.0D, 179.0D) * 0.5D));
        class_243 viewDirection = player.method_5828(1.0F);
        if (viewDirection.method_1026(eyeToEntity.method_1029()) < threshold) {
            return false;
        }

        return player.method_6057(this);
    }

    private void turnHeadToward(class_3222 player) {
        class_243 offset = player.method_33571().method_1020(method_33571());
        // Yaw uses atan2 of the horizontal offset in degrees minus 90; pitch is the negated
        // elevation angle.
        float targetYaw = (float) (class_3532.method_15349(offset.field_1350, offset.field_1352) * 57.2957763671875) - 90.0f;
        float targetPitch = (float) -(class_3532.method_15349(offset.field_1351,
                Math.sqrt(offset.field_1352 * offset.field_1352 + offset.field_1350 * offset.field_1350)) * 57.2957763671875);
        // The last argument is the step size, so yaw moves by up to 2 and pitch by up to 1 per
        // call, a slow turn at one call every five ticks.
        method_5847(class_3532.method_15388(method_5791(), targetYaw, 2.0f));
        method_36457(class_3532.method_15388(method_36455(), class_3532.method_15363(targetPitch, -100.0f, 100.0f), 1.0f));
    }

    private void applyInitialFacing(class_3218 level) {
        double distance = DreamshiftConfig.get().stillLifeObservationDistance;
        class_1657 player = level.method_18460(this, distance);
        if (player != null) {
            // The vector runs from the player to the figure, so the figure faces away from that
            // player.
            class_243 away = method_19538().method_1020(player.method_19538());
            float yaw = (float) (class_3532.method_15349(away.field_1350, away.field_1352) * 57.2957763671875) - 90.0f;
            method_36456(yaw);
            field_6283 = yaw;
            method_5847(yaw);
        }
    }

    /**
     * Tries up to 12 random points on the same height, each 1.5 to max(1.5, radius) blocks away;
     * if all fail the figure stays put and its state is unchanged.
     */
    private void reposition(class_3218 level, double radius) {
        class_243 origin = method_19538();
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = field_5974.method_43058() * 6.2831854820251465;
            double distance = 1.5D + field_5974.method_43058() * Math.max(0.0D, radius - 1.5D);
            class_243 candidate = new class_243(
                    origin.field_1352 + Math.cos(angle) * distance,
                    origin.field_1351,
                    origin.field_1350 + Math.sin(angle) * distance);
            class_2338 feet = class_2338.method_49638(candidate);
            if (!level.method_22340(feet)
                    || !level.method_8621().method_11952(feet)
                    || !level.method_8320(feet.method_10074()).method_26206(level, feet.method_10074(), class_2350.field_11036)) {
                continue;
            }

            class_238 movedBounds = method_5829().method_997(candidate.method_1020(method_19538()));
            if (level.method_8587(this, movedBounds)) {
                setBehaviorState(BehaviorState.REPOSITIONING);
                method_5859(candidate.field_1352, candidate.field_1351, candidate.field_1350);
                // The body gets a random yaw, with the head 18 degrees off it in a random
                // direction.
                float yaw = field_5974.method_43057() * 360.0f;
                method_36456(yaw);
                field_6283 = yaw;
                method_5847(yaw + (field_5974.method_43056() ? 18.0f : -18.0f));
                // The final state tells the two modes apart: IDLE for complex-generated figures,
                // UNOBSERVED otherwise.
                setBehaviorState(isComplexGenerated() ? BehaviorState.IDLE : BehaviorState.UNOBSERVED);
                method_5712(feet.method_10074(), level.method_8320(feet.method_10074()));
                return;
            }
        }
    }

    /**
     * Lets the complex scheduler ask for a random move; does nothing when not complex or not on
     * the server.
     */
    public void tryComplexFallbackReposition(double radius) {
        if (isComplexGenerated() && method_37908() instanceof class_3218 serverLevel) {
            reposition(serverLevel, radius);
        }
    }

    @Override
    protected class_3414 method_5994() {
        return ModSoundEvents.STILL_LIFE_AMBIENT.get();
    }

    @Override
    public int method_5970() {
        // Delay in ticks between ambient sounds.
        return 320;
    }

    @Override
    protected float method_6107() {
        return 0.72f;
    }

    @Override
    public float method_6017() {
        // Pitch varies between 0.88 and 1.04.
        return 0.88f + field_5974.method_43057() * 0.16f;
    }

    @Override
    protected void method_5712(class_2338 pos, class_2680 state) {
        // Any step, scheduled or not, restarts footstep accumulation from here, so distance is
        // never counted twice.
        this.lastAiFootstepPosition = this.method_19538();
        this.aiFootstepDistance = 0.0D;
        class_2498 soundType = state.method_26231();
        // One sound group plays nothing at all.
        if (soundType == class_2498.field_44608) {
            return;
        }
        boolean sandLike = isSandLike(soundType);
        class_3414 step = sandLike
                ? nextStepLeft ? ModSoundEvents.STILL_LIFE_STEP_SAND_LEFT.get()
                : ModSoundEvents.STILL_LIFE_STEP_SAND_RIGHT.get()
                : nextStepLeft ? ModSoundEvents.STILL_LIFE_STEP_STONE_LEFT.get()
                : ModSoundEvents.STILL_LIFE_STEP_STONE_RIGHT.get();
        // Steps alternate left and right per played sound, shared across the sand and stone sets.
        nextStepLeft = !nextStepLeft;
        method_5783(step, 0.48f, 0.92f + field_5974.method_43057() * 0.12f);
    }

    /**
     * Compares by identity against 15 sound groups; any other group uses the stone set.
     */
    private static boolean isSandLike(class_2498 soundType) {
        return soundType == class_2498.field_11526
                || soundType == class_2498.field_42770
                || soundType == class_2498.field_11529
                || soundType == class_2498.field_43255
                || soundType == class_2498.field_22141
                || soundType == class_2498.field_22142
                || soundType == class_2498.field_11548
                || soundType == class_2498.field_27884
                || soundType == class_2498.field_11535
                || soundType == class_2498.field_11534
                || soundType == class_2498.field_28700
                || soundType == class_2498.field_28697
                || soundType == class_2498.field_28696
                || soundType == class_2498.field_37640
                || soundType == class_2498.field_37642;
    }

    @Override
    protected boolean method_23734() {
        return false;
    }

    @Override
    public boolean method_5974(double distanceToClosestPlayer) {
        // Returning false keeps the figure from despawning based on player distance.
        return false;
    }

    @Override
    public boolean method_31746() {
        // Scripted encounter figures answer false; all others true.
        return !scriptedEncounterEntity;
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Only player attackers provoke the scheduler, and only in complex mode; normal damage
        // handling still runs afterwards.
        if (isComplexGenerated() && source.method_5529() instanceof class_1657) {
            // Damage from a player provokes the complex behaviour scheduler.
            behaviorScheduler.provoke();
        }
        return super.method_5643(source, amount);
    }

    @Override
    protected class_3414 method_6011(class_1282 source) {
        // Returning null leaves hurt and death silent.
        return null;
    }

    @Override
    protected class_3414 method_6002() {
        return null;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    /**
     * Empty body: no push is applied from other entities.
     */
    @Override
    public void method_5697(class_1297 entity) {
    }

    /**
     * Empty body: velocity added through this call is ignored.
     */
    @Override
    public void method_5762(double x, double y, double z) {
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        // UUID and the optional texture and sound entries are written only when present; reading
        // treats a missing entry as unset.
        getCopiedPlayerUuid().ifPresent(uuid -> tag.method_25927("CopiedPlayerUuid", uuid));
        tag.method_10582("CopiedPlayerName", getCopiedPlayerName());
        tag.method_10582("SkinModelType", getSkinModel().serializedName());
        tag.method_10544("CorruptionSeed", getCorruptionSeed());
        tag.method_10582("TextureValue", getTextureValue());
        tag.method_10582("TextureSignature", getTextureSignature());
        getBundledTexture().ifPresent(texture -> tag.method_10582("BundledTexture", texture.toString()));
        tag.method_10548("CorruptionStrength", getCorruptionStrength());
        tag.method_10569("BehaviorState", getBehaviorState().ordinal());
        tag.method_10569("PoseVariant", getPoseVariant());
        tag.method_10569("UnobservedTicks", unobservedTicks);
        tag.method_10569("RepositionCount", repositionCount);
        tag.method_10556("FixedInitialFacing", fixedInitialFacing);
        tag.method_10556("ComplexGenerated", isComplexGenerated());
        tag.method_10569("EyeRevealState", getEyeRevealState().ordinal());
        getEmissiveEyesTexture().ifPresent(texture -> tag.method_10582("EmissiveEyesTexture", texture.toString()));
        getEscapeRumbleSound().ifPresent(sound -> tag.method_10582("EscapeRumbleSound", sound.toString()));
        tag.method_10548("EscapeRumbleRadius", getEscapeRumbleRadius());
        tag.method_10556("ScriptedChaseActive", isScriptedChaseActive());
        // Only one of the scheduler state or the intent-controller state is saved, depending on
        // the mode.
        if (isComplexGenerated()) {
            behaviorScheduler.save(tag);
        } else {
            tag.method_10569("IntentCooldown", intentController.cooldownTicks());
            tag.method_10569("IntentSequence", intentController.sequence());
            tag.method_10569("RepeatedIntent", intentController.repeatedIntentId());
            tag.method_10569("IntentRepetitions", intentController.repetitionsRemaining());
        }
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        method_5803(false);
        // Missing string keys read as empty, so a bare tag yields an empty name and the CLASSIC
        // skin.
        setCopiedPlayerUuid(tag.method_25928("CopiedPlayerUuid") ? tag.method_25926("CopiedPlayerUuid") : null);
        setCopiedPlayerName(tag.method_10558("CopiedPlayerName"));
        setSkinModel(SkinModel.fromSerializedName(tag.method_10558("SkinModelType")));
        setCorruptionSeed(tag.method_10537("CorruptionSeed"));
        setTextureProperty(tag.method_10558("TextureValue"), tag.method_10558("TextureSignature"));
        // Set after the texture property, which clears the bundled texture on a non-empty value,
        // so a saved bundled texture still survives.
        setBundledTexture(tag.method_10545("BundledTexture")
                ? class_2960.method_12829(tag.method_10558("BundledTexture")) : null);
        setCorruptionStrength(tag.method_10545("CorruptionStrength") ? tag.method_10583("CorruptionStrength") : 0.65f);
        setBehaviorState(BehaviorState.byId(tag.method_10550("BehaviorState")));
        // Pose and counters are clamped, so a damaged tag cannot give a pose outside 0..3 or a
        // negative counter.
        this.field_6011.method_12778(DATA_POSE_VARIANT, class_3532.method_15340(tag.method_10550("PoseVariant"), 0, 3));
        unobservedTicks = Math.max(0, tag.method_10550("UnobservedTicks"));
        repositionCount = Math.max(0, tag.method_10550("RepositionCount"));
        setFixedInitialFacing(tag.method_10577("FixedInitialFacing"));
        // Read before the chase flag and scheduler so movement speed and the later mode check
        // match the saved mode.
        setComplexGenerated(tag.method_10577("ComplexGenerated"));
        setEyeRevealState(EyeRevealState.byId(tag.method_10550("EyeRevealState")));
        setEmissiveEyesTexture(tag.method_10545("EmissiveEyesTexture")
                ? class_2960.method_12829(tag.method_10558("EmissiveEyesTexture")) : null);
        setEscapeRumbleSound(tag.method_10545("EscapeRumbleSound")
                ? class_2960.method_12829(tag.method_10558("EscapeRumbleSound")) : null);
        setEscapeRumbleRadius(tag.method_10583("EscapeRumbleRadius"));
        // Applied after the behavior state, so a saved active chase forces WALKING over the stored
        // state.
        setScriptedChaseActive(tag.method_10577("ScriptedChaseActive"));
        if (isComplexGenerated()) {
            behaviorScheduler.load(tag);
        } else {
            intentController.restore(
                    tag.method_10550("IntentCooldown"),
                    tag.method_10550("IntentSequence"),
                    tag.method_10545("RepeatedIntent") ? tag.method_10550("RepeatedIntent") : -1,
                    tag.method_10550("IntentRepetitions"));
        }
    }

    /**
     * Ordinals are synced and saved, so reordering or inserting constants changes the meaning of
     * existing worlds; unknown ids read as DORMANT.
     */
    public enum BehaviorState {
        DORMANT,
        OBSERVED,
        UNOBSERVED,
        REPOSITIONING,
        AGGRESSIVE,
        IDLE,
        WALKING,
        PERFORMING,
        WATCHING,
        FREEZING,
        FROZEN;

        public static BehaviorState byId(int id) {
            return id >= 0 && id < values().length ? values()[id] : DORMANT;
        }
    }

    public enum EyeRevealState {
        OFF,
        RUMBLING,
        GLOWING;

        /**
         * Out-of-range ids are clamped, so negative ids read as OFF and ids that are too large as
         * GLOWING.
         */
        public static EyeRevealState byId(int id) {
            EyeRevealState[] values = values();
            return values[class_3532.method_15340(id, 0, values.length - 1)];
        }
    }

    public enum SkinModel {
        CLASSIC("default"),
        SLIM("slim");

        private final String serializedName;

        SkinModel(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Matches "slim" without regard to case; everything else, including null, falls back to
         * CLASSIC.
         */
        public static SkinModel fromSerializedName(String name) {
            return "slim".equalsIgnoreCase(name) ? SLIM : CLASSIC;
        }
    }

    public enum DistortionLevel {
        SUBTLE,
        PRONOUNCED,
        SEVERE
    }

    /**
     * The stride table assumes 12 constants; a count sharing a factor with a stride could make
     * slots repeat.
     */
    public enum GeometryVariant {
        SHOULDER_MASS,
        SPINE_RIDGE,
        LIMB_KNOT,
        CROWN,
        FACE_SHARD,
        CHEEK_BUD,
        JAW_DROP,
        CHEST_BLOOM,
        HIP_GROWTH,
        KNEE_KNOT,
        ELBOW_NUB,
        BACK_BRANCH
    }

    /**
     * The size index is two bits wide, so exactly four constants are needed.
     */
    public enum GrowthSize {
        TINY(0.48f),
        SMALL(0.72f),
        STANDARD(1.0f),
        LARGE(1.28f);

        private final float scale;

        GrowthSize(float scale) {
            this.scale = scale;
        }

        public float scale() {
            return scale;
        }
    }

    public enum StatureVariant {
        // One 12-pixel model section is 0.75 blocks tall.
        NORMAL(1.0f, 1.0f),
        STRETCHED_TORSO(1.42f, 1.0f),
        STRETCHED_LEGS(1.0f, 1.58f),
        TOWERING(1.48f, 1.78f);

        private static final float MODEL_SECTION_HEIGHT_BLOCKS = 0.75f;
        private final float torsoScale;
        private final float legScale;

        StatureVariant(float torsoScale, float legScale) {
            this.torsoScale = torsoScale;
            this.legScale = legScale;
        }

        public float torsoScale() {
            return torsoScale;
        }

        public float legScale() {
            return legScale;
        }

        /**
         * E.g. STRETCHED_TORSO gives 12 × 0.42 = 5.04 extra pixels.
         */
        public float torsoExtraPixels() {
            return 12.0f * (torsoScale - 1.0f);
        }

        /**
         * Adds both stretches over one section each: STRETCHED_TORSO 0.315, STRETCHED_LEGS 0.435,
         * TOWERING 0.75 × 1.26 = 0.945 blocks, and NORMAL 0.
         */
        public float extraHeight() {
            return MODEL_SECTION_HEIGHT_BLOCKS * (torsoScale + legScale - 2.0f);
        }
    }
}

package dev.dorrario.dreamshift.config;

import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.Dreamshift;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5321;

/**
 * The mod's settings, saved by AutoConfig as config/dreamshift.json in the game folder. Fields are
 * read directly by the managers on every use, so a reload takes effect on the next tick.
 */
@Config(name = Dreamshift.MOD_ID)
public class DreamshiftConfig implements ConfigData {
    /**
     * Null until load() registers the config with AutoConfig; every static accessor goes through
     * load() first.
     */
    private static ConfigHolder<DreamshiftConfig> holder;

    // Reality slips and their natural triggers.
    public boolean enableRealitySlips = true;
    public boolean enableDreamspaceTransitions = true;
    public boolean allowSlipFromVoid = true;
    public boolean allowSlipFromRandom = true;
    public boolean preventVoidDeathDuringSlip = true;
    public boolean slipCancelOnDamage = false;
    public boolean slipQuietMode = false;
    public boolean slipDisableHorizontalControl = false;
    /**
     * 1200 ticks is one minute at the server's 20 ticks per second.
     */
    public int slipCooldownTicks = 1200;
    public int randomSlipRollIntervalTicks = 1200;
    public double randomSlipBaseChance = 0.02;
    public double slipChanceMultiplier = 1.0;
    public int minimumDaysBeforeSlip = 0;
    public int voidSlipYMargin = 16;
    public int slipPhaseDurationTicks = 60;
    public double slipMinimumFallDistance = 3.0;
    public double slipMaxHorizontalSpeed = 0.2;
    /** Ids of the dimensions nobody may slip from, e.g. "minecraft:the_end". */
    public List<String> blockedDimensions = new ArrayList<>();

    // Transition mask.
    public int preTransferMaskDelayTicks = 10;
    public long transitionMaskExitSlideDurationMillis = 500L;
    public LegacyTransitionMaskMode legacyTransitionMaskMode = LegacyTransitionMaskMode.AUTO;

    // Slippage faces and familiarity.
    public boolean enableSlippageFaces = true;
    public boolean enableSlippageOverlayRenderer = true;
    public boolean legacyMode = false;
    public int maxSlippageFacesPerChunk = 1;
    public int maxSlippageFacesPerPlayerArea = 3;
    public int slippageSpawnCheckIntervalTicks = 200;
    /**
     * 6000 and 36000 ticks are 5 and 30 minutes at 20 ticks per second; SlippageSpawnTiming
     * applies them.
     */
    public int slippageSpawnMinimumEligibleTicks = 6000;
    public int slippageSpawnMaximumEligibleTicks = 36000;
    public double slippageSpawnChance = 0.05;
    public double slippageAmbienceRadius = 16.0;
    public double slippageAmbienceVolume = 1.0;
    public double slippageOverlayRenderDistance = 64.0;
    public boolean enableFamiliarityTracking = true;
    public int familiarityThreshold = 10;
    public int familiaritySampleIntervalTicks = 100;

    // Complex Memory and Still Life.
    public boolean enableComplexMemory = true;
    public int complexSampleIntervalTicks = 20;
    public int complexMaxPreferredItems = 16;
    public int complexMaxRememberedChunks = 1024;
    public boolean stillLifeEnabled = true;
    public boolean stillLifeCanBecomeAggressive = true;
    public double stillLifeObservationDistance = 32.0;
    /** Full angle of a player's view cone in degrees. */
    public double stillLifeViewCone = 90.0;
    public int stillLifeRepositionDelay = 200;
    public double stillLifeRepositionRadius = 6.0;
    public double stillLifeAggressionBuildRate = 0.02;
    public double stillLifeAggressionDecayRate = 0.01;
    public double stillLifeAggressionThreshold = 0.6;
    public float stillLifeSkinCorruptionStrength = 0.65F;
    public int stillLifeGeneratedTextureCacheLimit = 32;

    // Fractured tool.
    public boolean enableFracturedTool = true;
    public int fracturedToolUsageThreshold = 10;
    public int fracturedToolSelectionIntervalTicks = 1200;
    public double fracturedToolSelectionBaseChance = 0.25;
    public int fracturedToolMaxActiveEvents = 1;

    // Dreamspaces.
    public boolean allowDreamspaceNpcSpawning = false;
    public boolean preventDreamspaceReturnTimer = false;
    public boolean preventDreamspacesFromResetting = false;
    public int unscriptedDreamspaceMinDurationTicks = 1200;
    public int unscriptedDreamspaceMaxDurationTicks = 2400;

    // Client and diagnostics.
    public boolean enableMainMenuTheme = true;
    public boolean enableDebugCommands = true;
    public boolean enableDebugLogging = false;
    public boolean debugSlippageForceOverlayFallback = false;
    public boolean debugSlippageOverlayDepthHack = false;

    /**
     * Registers the config on the first call, which also reads the file (writing it with the
     * defaults when missing); later calls read the file again.
     */
    public static void load() {
        // Registration happens once; later calls reuse the holder and only read the file again.
        if (holder == null) {
            holder = AutoConfig.register(DreamshiftConfig.class, GsonConfigSerializer::new);
        } else {
            holder.load();
        }
    }

    /** Loads on first use, so code that runs before Dreamshift.init still sees the file's values. */
    public static DreamshiftConfig get() {
        if (holder == null) {
            load();
        }
        return holder.getConfig();
    }

    /** False when the file could not be read; the previous values then stay in use. */
    public static boolean reload() {
        // Before any load there are no previous values to keep, so the first load always reports
        // success.
        if (holder == null) {
            load();
            return true;
        }
        return holder.load();
    }

    public static Path getPath() {
        // The same file AutoConfig writes for @Config(name = MOD_ID), e.g. config/dreamshift.json;
        // ConfigTest checks that the two agree.
        return Platform.getConfigFolder().resolve(Dreamshift.MOD_ID + ".json");
    }

    /**
     * Repairs values a hand-edited file can break: the unscripted return roll needs max >= min,
     * the preferred-item stream limit must not be negative, and JSON nulls fall back to defaults.
     */
    @Override
    public void validatePostLoad() {
        // Min is clamped first so max is raised against the repaired min; e.g. min -5 and max -10
        // become 0 and 0, min 2400 and max 1200 become 2400 and 2400.
        unscriptedDreamspaceMinDurationTicks = Math.max(0, unscriptedDreamspaceMinDurationTicks);
        unscriptedDreamspaceMaxDurationTicks = Math.max(unscriptedDreamspaceMinDurationTicks, unscriptedDreamspaceMaxDurationTicks);
        complexMaxPreferredItems = Math.max(0, complexMaxPreferredItems);
        // Gson sets a field to null when the file holds an explicit null, and isDimensionAllowed
        // reads this list on every call.
        if (blockedDimensions == null) {
            blockedDimensions = new ArrayList<>();
        }
        // A null mode would reach callers through legacyTransitionMaskMode(); AUTO matches the
        // field default.
        if (legacyTransitionMaskMode == null) {
            legacyTransitionMaskMode = LegacyTransitionMaskMode.AUTO;
        }
    }

    public boolean isDebugCommandsEnabled() {
        return enableDebugCommands;
    }

    /**
     * Compares by the key's location, so a key and a plain id for the same dimension give the same
     * answer.
     */
    public boolean isDimensionAllowed(class_5321<class_1937> dimension) {
        return isDimensionAllowed(dimension.method_29177());
    }

    public boolean isDimensionAllowed(class_2960 dimensionId) {
        // Matched against the full id string, so entries need their namespace: "the_end" alone
        // blocks nothing, "minecraft:the_end" does.
        return !blockedDimensions.contains(dimensionId.toString());
    }

    public LegacyTransitionMaskMode legacyTransitionMaskMode() {
        return legacyTransitionMaskMode;
    }

    /**
     * Whether a slippage portal entry shows the legacy transition mask: AUTO skips it only when
     * seamless portals are available.
     */
    public enum LegacyTransitionMaskMode {
        AUTO,
        ALWAYS,
        NEVER
    }
}

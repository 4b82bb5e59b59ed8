/*
 * Holds the full, immutable definition of one dreamspace world: where players spawn and arrive,
 * how it is weighted and whether it is enabled, and its encounters, music, required item and
 * environment. It also holds its portals, authored still lifes and observers, arrival tooltip and
 * generation type. Every constructor reaches the 21-argument constructor, directly or through
 * others, and only that one assigns fields. The shorter forms fill what they omit with defaults
 * such as empty Optionals, empty lists, DreamspaceEnvironment.defaults(),
 * DEFAULT_ARRIVAL_TOOLTIP_TICKS and PACKAGED. Getters return the stored values, while the
 * dimension key is computed from the id on each call.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.dreamspace.encounter.DreamspaceEncounter;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_5321;

/**
 * Instances have no setters: list fields hold unmodifiable copies made at construction, while
 * Optional and other object fields keep the references passed in.
 */
public final class DreamspaceWorld {
    /** Ticks to show the arrival tooltip (5 seconds at 20 TPS). */
    public static final int DEFAULT_ARRIVAL_TOOLTIP_TICKS = 100;

    private final class_2960 id;
    /**
     * Never null or blank once built, because the main constructor substitutes
     * defaultDisplayName(id) for such input.
     */
    private final String displayName;
    private final class_2338 spawnPos;
    /**
     * Exact arrival point; constructors that take no arrivalPos derive it from spawnPos with
     * class_243.method_24955.
     */
    private final class_243 arrivalPos;
    /**
     * Empty means no arrival yaw was supplied; most constructors that lack a rotation parameter
     * leave both yaw and pitch empty.
     */
    private final Optional<Float> arrivalYaw;
    private final Optional<Float> arrivalPitch;
    private final int weight;
    private final boolean enabled;
    private final List<DreamspaceEncounter> encounters;
    private final Optional<class_2960> musicTrack;
    private final Optional<DreamspaceEncounter.BlockBounds> musicBounds;
    private final Optional<String> musicStopItemName;
    private final Optional<RequiredItem> requiredItem;
    private final DreamspaceEnvironment environment;
    private final Optional<class_2350> portalViewFacing;
    private final List<DreamspacePortalPlane> authoredPortals;
    private final List<AuthoredStillLife> authoredStillLifes;
    private final List<AuthoredObserver> authoredObservers;
    private final Optional<String> arrivalTooltip;
    private final int arrivalTooltipTicks;
    /**
     * PACKAGED unless a constructor that takes a generation type is given another; isGenerated
     * depends only on this field.
     */
    private final DreamspaceGenerationType generationType;

    /**
     * Minimal form with no encounters, arrival derived from spawnPos, every Optional empty, the
     * default environment and tooltip ticks, and PACKAGED generation.
     */
    public DreamspaceWorld(class_2960 id, class_2338 spawnPos, int weight, boolean enabled) {
        this(
                id,
                spawnPos,
                class_243.method_24955(spawnPos),
                Optional.empty(),
                Optional.empty(),
                weight,
                enabled,
                List.of(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                DreamspaceEnvironment.defaults(),
                Optional.empty(),
                List.of(),
                List.of(),
                Optional.empty(),
                DEFAULT_ARRIVAL_TOOLTIP_TICKS,
                DreamspaceGenerationType.PACKAGED
        );
    }

    /**
     * Same defaults as the minimal form but keeps the given encounters; a null list fails later in
     * List.copyOf with NullPointerException.
     */
    public DreamspaceWorld(class_2960 id, class_2338 spawnPos, int weight, boolean enabled, List<DreamspaceEncounter> encounters) {
        this(
                id,
                spawnPos,
                class_243.method_24955(spawnPos),
                Optional.empty(),
                Optional.empty(),
                weight,
                enabled,
                encounters,
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                DreamspaceEnvironment.defaults(),
                Optional.empty(),
                List.of(),
                List.of(),
                Optional.empty(),
                DEFAULT_ARRIVAL_TOOLTIP_TICKS,
                DreamspaceGenerationType.PACKAGED
        );
    }

    public DreamspaceWorld(
            class_2960 id,
            class_2338 spawnPos,
            class_243 arrivalPos,
            int weight,
            boolean enabled,
            List<DreamspaceEncounter> encounters,
            Optional<class_2960> musicTrack,
            Optional<DreamspaceEncounter.BlockBounds> musicBounds,
            Optional<String> musicStopItemName,
            Optional<RequiredItem> requiredItem
    ) {
        // Chains to the twelve-argument rotation-aware constructor with both yaw and pitch empty,
        // which then adds the remaining defaults.
        this(
                id,
                spawnPos,
                arrivalPos,
                Optional.empty(),
                Optional.empty(),
                weight,
                enabled,
                encounters,
                musicTrack,
                musicBounds,
                musicStopItemName,
                requiredItem
        );
    }

    public DreamspaceWorld(
            class_2960 id,
            class_2338 spawnPos,
            class_243 arrivalPos,
            Optional<Float> arrivalYaw,
            Optional<Float> arrivalPitch,
            int weight,
            boolean enabled,
            List<DreamspaceEncounter> encounters,
            Optional<class_2960> musicTrack,
            Optional<DreamspaceEncounter.BlockBounds> musicBounds,
            Optional<String> musicStopItemName,
            Optional<RequiredItem> requiredItem
    ) {
        // Keeps every given value and adds the default environment, no portal facing, no portals
        // or still lifes, no tooltip, default ticks and PACKAGED.
        this(
                id,
                spawnPos,
                arrivalPos,
                arrivalYaw,
                arrivalPitch,
                weight,
                enabled,
                encounters,
                musicTrack,
                musicBounds,
                musicStopItemName,
                requiredItem,
                DreamspaceEnvironment.defaults(),
                Optional.empty(),
                List.of(),
                List.of(),
                Optional.empty(),
                DEFAULT_ARRIVAL_TOOLTIP_TICKS,
                DreamspaceGenerationType.PACKAGED
        );
    }

    public DreamspaceWorld(
            class_2960 id,
            class_2338 spawnPos,
            class_243 arrivalPos,
            Optional<Float> arrivalYaw,
            Optional<Float> arrivalPitch,
            int weight,
            boolean enabled,
            List<DreamspaceEncounter> encounters,
            Optional<class_2960> musicTrack,
            Optional<DreamspaceEncounter.BlockBounds> musicBounds,
            Optional<String> musicStopItemName,
            Optional<RequiredItem> requiredItem,
            DreamspaceEnvironment environment,
            Optional<class_2350> portalViewFacing,
            List<DreamspacePortalPlane> authoredPortals
    ) {
        // Keeps the given environment, portal facing and portals; still lifes default to none, the
        // tooltip to empty, and generation to PACKAGED.
        this(
                id,
                spawnPos,
                arrivalPos,
                arrivalYaw,
                arrivalPitch,
                weight,
                enabled,
                encounters,
                musicTrack,
                musicBounds,
                musicStopItemName,
                requiredItem,
                environment,
                portalViewFacing,
                authoredPortals,
                List.of(),
                Optional.empty(),
                DEFAULT_ARRIVAL_TOOLTIP_TICKS,
                DreamspaceGenerationType.PACKAGED
        );
    }

    public DreamspaceWorld(
            class_2960 id,
            class_2338 spawnPos,
            class_243 arrivalPos,
            int weight,
            boolean enabled,
            List<DreamspaceEncounter> encounters,
            Optional<class_2960> musicTrack,
            Optional<DreamspaceEncounter.BlockBounds> musicBounds,
            Optional<String> musicStopItemName,
            Optional<RequiredItem> requiredItem,
            DreamspaceEnvironment environment,
            Optional<class_2350> portalViewFacing,
            List<DreamspacePortalPlane> authoredPortals
    ) {
        // Delegates to the fifteen-argument constructor with empty yaw and pitch, so portals and
        // environment survive while the rest defaults.
        this(
                id,
                spawnPos,
                arrivalPos,
                Optional.empty(),
                Optional.empty(),
                weight,
                enabled,
                encounters,
                musicTrack,
                musicBounds,
                musicStopItemName,
                requiredItem,
                environment,
                portalViewFacing,
                authoredPortals
        );
    }

    public DreamspaceWorld(
            class_2960 id,
            class_2338 spawnPos,
            class_243 arrivalPos,
            Optional<Float> arrivalYaw,
            Optional<Float> arrivalPitch,
            int weight,
            boolean enabled,
            List<DreamspaceEncounter> encounters,
            Optional<class_2960> musicTrack,
            Optional<DreamspaceEncounter.BlockBounds> musicBounds,
            Optional<String> musicStopItemName,
            Optional<RequiredItem> requiredItem,
            DreamspaceEnvironment environment,
            Optional<class_2350> portalViewFacing,
            List<DreamspacePortalPlane> authoredPortals,
            List<AuthoredStillLife> authoredStillLifes,
            Optional<String> arrivalTooltip,
            int arrivalTooltipTicks,
            DreamspaceGenerationType generationType
    ) {
        // The display name is derived here, so an id such as dreamshift:quiet_halls reaches the
        // main constructor already named Quiet Halls.
        this(
                id,
                defaultDisplayName(id),
                spawnPos,
                arrivalPos,
                arrivalYaw,
                arrivalPitch,
                weight,
                enabled,
                encounters,
                musicTrack,
                musicBounds,
                musicStopItemName,
                requiredItem,
                environment,
                portalViewFacing,
                authoredPortals,
                authoredStillLifes,
                arrivalTooltip,
                arrivalTooltipTicks,
                generationType
        );
    }

    public DreamspaceWorld(
            class_2960 id,
            String displayName,
            class_2338 spawnPos,
            class_243 arrivalPos,
            Optional<Float> arrivalYaw,
            Optional<Float> arrivalPitch,
            int weight,
            boolean enabled,
            List<DreamspaceEncounter> encounters,
            Optional<class_2960> musicTrack,
            Optional<DreamspaceEncounter.BlockBounds> musicBounds,
            Optional<String> musicStopItemName,
            Optional<RequiredItem> requiredItem,
            DreamspaceEnvironment environment,
            Optional<class_2350> portalViewFacing,
            List<DreamspacePortalPlane> authoredPortals,
            List<AuthoredStillLife> authoredStillLifes,
            Optional<String> arrivalTooltip,
            int arrivalTooltipTicks,
            DreamspaceGenerationType generationType
    ) {
        // Authored observers default to an empty list; every other value, including the display
        // name, is passed through unchanged.
        this(
                id,
                displayName,
                spawnPos,
                arrivalPos,
                arrivalYaw,
                arrivalPitch,
                weight,
                enabled,
                encounters,
                musicTrack,
                musicBounds,
                musicStopItemName,
                requiredItem,
                environment,
                portalViewFacing,
                authoredPortals,
                authoredStillLifes,
                List.of(),
                arrivalTooltip,
                arrivalTooltipTicks,
                generationType
        );
    }

    public DreamspaceWorld(
            class_2960 id,
            String displayName,
            class_2338 spawnPos,
            class_243 arrivalPos,
            Optional<Float> arrivalYaw,
            Optional<Float> arrivalPitch,
            int weight,
            boolean enabled,
            List<DreamspaceEncounter> encounters,
            Optional<class_2960> musicTrack,
            Optional<DreamspaceEncounter.BlockBounds> musicBounds,
            Optional<String> musicStopItemName,
            Optional<RequiredItem> requiredItem,
            DreamspaceEnvironment environment,
            Optional<class_2350> portalViewFacing,
            List<DreamspacePortalPlane> authoredPortals,
            List<AuthoredStillLife> authoredStillLifes,
            List<AuthoredObserver> authoredObservers,
            Optional<String> arrivalTooltip,
            int arrivalTooltipTicks,
            DreamspaceGenerationType generationType
    ) {
        this.id = id;
        // Null or whitespace-only names fall back to the derived name: for id
        // dreamshift:quiet_halls, an input of three spaces yields Quiet Halls.
        this.displayName = displayName == null || displayName.isBlank() ? defaultDisplayName(id) : displayName;
        this.spawnPos = spawnPos;
        this.arrivalPos = arrivalPos;
        this.arrivalYaw = arrivalYaw;
        this.arrivalPitch = arrivalPitch;
        this.weight = weight;
        this.enabled = enabled;
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list are not
        // seen here; it throws NullPointerException for a null list or any null element. The same
        // applies to the three lists below.
        this.encounters = List.copyOf(encounters);
        // Optional and other object arguments are stored as given without a null check.
        this.musicTrack = musicTrack;
        this.musicBounds = musicBounds;
        this.musicStopItemName = musicStopItemName;
        this.requiredItem = requiredItem;
        this.environment = environment;
        this.portalViewFacing = portalViewFacing;
        this.authoredPortals = List.copyOf(authoredPortals);
        this.authoredStillLifes = List.copyOf(authoredStillLifes);
        this.authoredObservers = List.copyOf(authoredObservers);
        this.arrivalTooltip = arrivalTooltip;
        this.arrivalTooltipTicks = arrivalTooltipTicks;
        this.generationType = generationType;
    }

    /** Uses no arrival rotation or tooltip while keeping the given generation type. */
    public DreamspaceWorld(
            class_2960 id,
            class_2338 spawnPos,
            class_243 arrivalPos,
            int weight,
            boolean enabled,
            List<DreamspaceEncounter> encounters,
            Optional<class_2960> musicTrack,
            Optional<DreamspaceEncounter.BlockBounds> musicBounds,
            Optional<String> musicStopItemName,
            Optional<RequiredItem> requiredItem,
            DreamspaceEnvironment environment,
            Optional<class_2350> portalViewFacing,
            List<DreamspacePortalPlane> authoredPortals,
            List<AuthoredStillLife> authoredStillLifes,
            DreamspaceGenerationType generationType
    ) {
        // Routes through the constructor that derives the display name, so this form cannot set a
        // name, observers, rotation or tooltip text; tooltip ticks become
        // DEFAULT_ARRIVAL_TOOLTIP_TICKS.
        this(
                id,
                spawnPos,
                arrivalPos,
                Optional.empty(),
                Optional.empty(),
                weight,
                enabled,
                encounters,
                musicTrack,
                musicBounds,
                musicStopItemName,
                requiredItem,
                environment,
                portalViewFacing,
                authoredPortals,
                authoredStillLifes,
                Optional.empty(),
                DEFAULT_ARRIVAL_TOOLTIP_TICKS,
                generationType
        );
    }

    public class_2960 id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Looked up through DreamspaceRegistry on every call, so the key always follows the stored id.
     */
    public class_5321<class_1937> dimensionKey() {
        return DreamspaceRegistry.dimensionKeyFor(id);
    }

    public class_2338 spawnPos() {
        return spawnPos;
    }

    public class_243 arrivalPos() {
        return arrivalPos;
    }

    public Optional<Float> arrivalYaw() {
        return arrivalYaw;
    }

    public Optional<Float> arrivalPitch() {
        return arrivalPitch;
    }

    public int weight() {
        return weight;
    }

    public boolean enabled() {
        return enabled;
    }

    public List<DreamspaceEncounter> encounters() {
        return encounters;
    }

    public Optional<class_2960> musicTrack() {
        return musicTrack;
    }

    public Optional<DreamspaceEncounter.BlockBounds> musicBounds() {
        return musicBounds;
    }

    public Optional<String> musicStopItemName() {
        return musicStopItemName;
    }

    public Optional<RequiredItem> requiredItem() {
        return requiredItem;
    }

    public DreamspaceEnvironment environment() {
        return environment;
    }

    public Optional<class_2350> portalViewFacing() {
        return portalViewFacing;
    }

    public List<DreamspacePortalPlane> authoredPortals() {
        return authoredPortals;
    }

    public List<AuthoredStillLife> authoredStillLifes() {
        return authoredStillLifes;
    }

    public List<AuthoredObserver> authoredObservers() {
        return authoredObservers;
    }

    public Optional<String> arrivalTooltip() {
        return arrivalTooltip;
    }

    public int arrivalTooltipTicks() {
        return arrivalTooltipTicks;
    }

    public DreamspaceGenerationType generationType() {
        return generationType;
    }

    /**
     * True for every generation type except PACKAGED.
     */
    public boolean isGenerated() {
        return generationType != DreamspaceGenerationType.PACKAGED;
    }

    /**
     * Turns the id's path into title-cased words: it splits on underscores and slashes, skips
     * empty pieces left by doubled or edge separators, upper-cases each piece's first character,
     * keeps the rest as written and joins the pieces with single spaces. Example: path
     * ruins/quiet__halls splits into ruins, quiet, an empty piece and halls, giving Ruins Quiet
     * Halls.
     */
    static String defaultDisplayName(class_2960 id) {
        String[] words = id.method_12832().split("[_/]");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            // A space goes before every kept word except the first, so skipped empty pieces never
            // produce double spaces.
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // When every piece was empty, as with a path of a lone underscore, the full id string such
        // as dreamshift:_ is returned instead of an empty name.
        return result.isEmpty() ? id.toString() : result.toString();
    }

    /**
     * An item id a world refers to, plus an optional name; both are stored exactly as given.
     */
    public record RequiredItem(class_2960 item, Optional<String> name) {
    }

    /**
     * Placement and look of one authored still life: position with yaw and pitch, texture id,
     * copied and optional custom names with a visibility flag, a corruption seed and a skin model
     * string.
     */
    public record AuthoredStillLife(
            String id,
            class_243 position,
            float yaw,
            float pitch,
            class_2960 texture,
            String copiedName,
            Optional<String> customName,
            boolean customNameVisible,
            long corruptionSeed,
            String skinModel
    ) {
    }

    /**
     * Placement and look of one authored observer: position with yaw and pitch, a
     * DreamspaceObserverEntity appearance and an optional custom name.
     */
    public record AuthoredObserver(
            String id,
            class_243 position,
            float yaw,
            float pitch,
            DreamspaceObserverEntity.Appearance appearance,
            Optional<String> customName
    ) {
    }
}

/*
 * Changes blocks and plays sounds in the level for the Paragraph Aisle encounter. At construction,
 * a seeded Random picks seven shelf blocks (one central, three west, three east) and marks them
 * occupied. The encounter later clears them with consumeRealShelf, may add up to three decoys, and
 * calls tick each step to drive ambient sounds, shelf reactions, brief light flickers and finally
 * permanent dark spots as progress rises. Before its first change, every block this class alters
 * is recorded in originals, so restore can return the area to its pre-encounter state. All random
 * choices share one Random, so a given seed and level state reproduce the same choices.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7714;

/** Manages the bookshelf, decoy and lighting state authored for Paragraph Aisle. */
final class ParagraphAisleEnvironmentController {

    private final class_3218 level;
    private final DreamspaceEncounter.ParagraphAisleEncounterConfig config;
    private final Random random;
    /**
     * putIfAbsent keeps the first state seen. A block changed several times, such as a light that
     * flickers and is later fixed dark, still restores to its pre-encounter state.
     */
    private final Map<class_2338, class_2680> originals = new HashMap<>();
    /**
     * Insertion-ordered: the central pick comes first, then west, then east.
     */
    private final Set<class_2338> selectedShelves;
    private final Set<class_2338> decoys = new LinkedHashSet<>();
    /**
     * One list per configured light zone, holding the class_2246.field_10174 blocks found there.
     * It is filled lazily on the first tick with progress 4 or more, and zones with no lights are
     * left out.
     */
    private final List<List<class_2338>> lightGroups = new ArrayList<>();
    /**
     * Lights removed by the current flicker, waiting for flickerRestoreTick.
     */
    private final Set<class_2338> temporaryDark = new HashSet<>();
    private final Set<class_2338> fixedDark = new HashSet<>();
    /**
     * A value of -1 means no flicker is pending.
     */
    private int flickerRestoreTick = -1;

    ParagraphAisleEnvironmentController(class_3218 level,
            DreamspaceEncounter.ParagraphAisleEncounterConfig config, long seed) {
        this.level = level;
        this.config = config;
        this.random = new Random(seed);
        // Throws if seven shelf blocks cannot be found, so the encounter never starts with fewer
        // real shelves.
        this.selectedShelves = selectShelves();
        selectedShelves.forEach(pos -> setShelfOccupied(pos, true));
    }

    /**
     * Returns a copy so callers cannot alter the controller's selection.
     */
    Set<class_2338> selectedShelves() {
        return Set.copyOf(selectedShelves);
    }

    Set<class_2338> decoys() {
        return Set.copyOf(decoys);
    }

    /**
     * Only the block at pos is changed; the selected set is not updated. A position that is no
     * longer a shelf block is ignored.
     */
    void consumeRealShelf(class_2338 pos) {
        setShelfOccupied(pos, false);
    }

    /**
     * Runs only while no decoy exists; after at least one is created, later calls return at once.
     * Candidates exclude the real shelves, are shuffled with the seeded Random, and the first
     * three that are still shelf blocks become occupied decoys.
     */
    void createDecoys(Set<class_2338> remainingReal) {
        if (!decoys.isEmpty()) {
            return;
        }
        List<class_2338> candidates = allShelfCandidates();
        candidates.removeAll(selectedShelves);
        candidates.removeAll(remainingReal);
        Collections.shuffle(candidates, random);
        for (class_2338 candidate : candidates) {
            if (decoys.size() >= 3) {
                break;
            }
            if (level.method_8320(candidate).method_27852(class_2246.field_40276)) {
                decoys.add(candidate.method_10062());
                setShelfOccupied(candidate, true);
            }
        }
    }

    /**
     * Each effect is tied to a multiple of ageTicks. From progress 1, an ambient sound plays every
     * 180 ticks, and from progress 4 it alternates at random between two sounds. From progress 4,
     * a shelf reaction plays every 120 ticks and a flicker starts every 100 ticks that lasts 6
     * ticks. For example, a flicker at tick 300 is undone on the first tick at 306 or later.
     * Progress 5 adds the permanent dark lights once.
     */
    void tick(int progress, int ageTicks, Set<class_2338> remainingReal) {
        if (progress >= 1 && ageTicks % 180 == 0) {
            playDistantLibrarySound(
                    progress >= 4 && random.nextBoolean() ? class_3417.field_17481 : class_3417.field_14808);
        }
        if (progress >= 4 && ageTicks % 120 == 0) {
            reactShelf(remainingReal);
        }
        if (progress >= 4) {
            ensureLightGroups();
            if (ageTicks % 100 == 0) {
                beginFlicker(ageTicks);
            }
            if (flickerRestoreTick >= 0 && ageTicks >= flickerRestoreTick) {
                restoreTemporaryDark();
            }
        }
        if (progress >= 5) {
            darkenFixedLights();
        }
    }

    /**
     * The first accepted book plays two sounds from the configured shelf farthest from the reader,
     * the second one block above it. Later books play one quieter sound at the reader.
     */
    void playBookAccepted(int progress, class_2338 readerPos) {
        if (progress == 1) {
            class_2338 source = farthestConfiguredShelf(readerPos);
            level.method_8396(null, source, class_3417.field_40973, class_3419.field_15245,
                    1.2F, 0.65F);
            level.method_8396(null, source.method_10084(), class_3417.field_17481,
                    class_3419.field_15245, 0.9F, 0.7F);
        } else {
            level.method_8396(null, readerPos, class_3417.field_17482, class_3419.field_15245,
                    0.55F, 0.85F);
        }
    }

    /**
     * Pitch rises with index: 0 gives 0.65 and 6 gives 0.86. Index 6 also uses a different sound
     * at full volume.
     */
    void playFinalReturn(int index) {
        level.method_8396(null, config.returnLectern(),
                index == 6 ? class_3417.field_40971 : class_3417.field_17482,
                class_3419.field_15245, index == 6 ? 1.0F : 0.5F, 0.65F + index * 0.035F);
    }

    /**
     * Temporary darkness is cleared first, which also cancels any pending flicker; then every
     * recorded block, fixed-dark lights included, is written back. The list copy keeps iteration
     * independent of the map. Selected shelves and light groups are kept.
     */
    void restore() {
        restoreTemporaryDark();
        for (Map.Entry<class_2338, class_2680> entry : List.copyOf(originals.entrySet())) {
            level.method_8652(entry.getKey(), entry.getValue(), 3);
        }
        originals.clear();
        decoys.clear();
        fixedDark.clear();
    }

    /**
     * Picks 1 + 3 + 3 = 7 shelves. For example, if the central list holds no shelf blocks, only
     * six are picked and construction fails.
     */
    private Set<class_2338> selectShelves() {
        LinkedHashSet<class_2338> selected = new LinkedHashSet<>();
        pickFromGroup(config.centralShelves(), 1, selected);
        pickFromGroup(config.westShelves(), 3, selected);
        pickFromGroup(config.eastShelves(), 3, selected);
        if (selected.size() != 7) {
            throw new IllegalStateException(
                    "Paragraph Aisle could not select seven valid authored shelves");
        }
        return selected;
    }

    /**
     * targetSize is measured from the current selection size, so each group adds up to count
     * positions. The first pass only accepts a shelf whose method_10262 value against every
     * position already selected, from any group, is at least 144.0.
     */
    private void pickFromGroup(List<class_2338> source, int count, Set<class_2338> selected) {
        List<class_2338> candidates = new ArrayList<>(source);
        Collections.shuffle(candidates, random);
        int targetSize = selected.size() + count;
        for (class_2338 candidate : candidates) {
            if (selected.size() >= targetSize) {
                break;
            }
            if (!level.method_8320(candidate).method_27852(class_2246.field_40276)) {
                continue;
            }
            boolean separated = selected.stream()
                    .allMatch(existing -> existing.method_10262(candidate) >= 144.0);
            if (separated) {
                selected.add(candidate.method_10062());
            }
        }
        // Set membership stops a shelf accepted in the first pass from being counted twice.
        if (selected.size() < targetSize) {
            // Not enough well-separated shelves: fill up ignoring the spacing rule.
            for (class_2338 candidate : candidates) {
                if (selected.size() >= targetSize) {
                    return;
                }
                if (level.method_8320(candidate).method_27852(class_2246.field_40276)) {
                    selected.add(candidate.method_10062());
                }
            }
        }
    }

    /**
     * Non-shelf positions are neither changed nor recorded. The original state is remembered
     * before the write so restore can undo it.
     */
    private void setShelfOccupied(class_2338 pos, boolean occupied) {
        class_2680 state = level.method_8320(pos);
        if (!state.method_27852(class_2246.field_40276)) {
            return;
        }
        remember(pos, state);
        level.method_8652(pos,
                state.method_11657(class_7714.field_41308.get(0), occupied), 3);
    }

    private void remember(class_2338 pos, class_2680 state) {
        originals.putIfAbsent(pos.method_10062(), state);
    }

    /**
     * Builds the groups once, on the first call; later calls return at once while any group
     * exists.
     */
    private void ensureLightGroups() {
        if (!lightGroups.isEmpty()) {
            return;
        }
        for (DreamspaceEncounter.BlockBounds zone : config.lightZones()) {
            List<class_2338> lights = new ArrayList<>();
            for (class_2338 cursor : class_2338.method_10097(zone.min(), zone.max())) {
                if (level.method_8320(cursor).method_27852(class_2246.field_10174)) {
                    lights.add(cursor.method_10062());
                }
            }
            if (!lights.isEmpty()) {
                lightGroups.add(List.copyOf(lights));
            }
        }
    }

    /**
     * Darkens a contiguous run of up to eight lights in one random group, wrapping around the end.
     * For example, in a group of 5 starting at index 3, it visits 3, 4, 0, 1 and 2. The restore
     * tick is set even if nothing was removed.
     */
    private void beginFlicker(int ageTicks) {
        if (lightGroups.isEmpty()) {
            return;
        }
        List<class_2338> group = lightGroups.get(random.nextInt(lightGroups.size()));
        int start = random.nextInt(group.size());
        int count = Math.min(8, group.size());
        for (int offset = 0; offset < count; offset++) {
            class_2338 pos = group.get((start + offset) % group.size());
            if (fixedDark.contains(pos)) {
                continue;
            }
            class_2680 state = level.method_8320(pos);
            if (state.method_27852(class_2246.field_10174)) {
                remember(pos, state);
                temporaryDark.add(pos);
                level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            }
        }
        flickerRestoreTick = ageTicks + 6;
    }

    /**
     * Fixed-dark positions are skipped so a flicker cannot relight them.
     */
    private void restoreTemporaryDark() {
        for (class_2338 pos : List.copyOf(temporaryDark)) {
            if (fixedDark.contains(pos)) {
                continue;
            }
            class_2680 original = originals.get(pos);
            if (original != null) {
                level.method_8652(pos, original, 3);
            }
        }
        temporaryDark.clear();
        flickerRestoreTick = -1;
    }

    /**
     * Runs once, darkening indices 3, 15, 27 and so on in each group. A group of 20 loses indices
     * 3 and 15, and a group of three or fewer loses none.
     */
    private void darkenFixedLights() {
        if (!fixedDark.isEmpty()) {
            return;
        }
        for (List<class_2338> group : lightGroups) {
            for (int index = 3; index < group.size(); index += 12) {
                class_2338 pos = group.get(index);
                class_2680 state = level.method_8320(pos);
                if (state.method_27852(class_2246.field_10174)) {
                    remember(pos, state);
                    fixedDark.add(pos);
                    level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                }
            }
        }
    }

    /**
     * With a 65% chance it sounds from a real shelf that is still waiting. Otherwise, or when none
     * remain, it uses any configured shelf position.
     */
    private void reactShelf(Set<class_2338> remainingReal) {
        class_2338 source = null;
        if (!remainingReal.isEmpty() && random.nextFloat() < 0.65F) {
            source = new ArrayList<>(remainingReal)
                    .get(random.nextInt(remainingReal.size()));
        }
        if (source == null) {
            List<class_2338> all = allShelfCandidates();
            source = all.get(random.nextInt(all.size()));
        }
        level.method_8396(null, source, class_3417.field_40973, class_3419.field_15245,
                0.35F, 0.75F + random.nextFloat() * 0.25F);
    }

    private void playDistantLibrarySound(class_3414 sound) {
        List<class_2338> all = allShelfCandidates();
        class_2338 source = all.get(random.nextInt(all.size()));
        level.method_8396(null, source, sound, class_3419.field_15245,
                0.5F, 0.55F + random.nextFloat() * 0.3F);
    }

    /**
     * Falls back to the reader's own position when no shelves are configured.
     */
    private class_2338 farthestConfiguredShelf(class_2338 from) {
        return allShelfCandidates().stream()
                .max(Comparator.comparingDouble(pos -> pos.method_10262(from)))
                .orElse(from);
    }

    /**
     * Returns a new mutable list each time, so callers may shuffle it or remove entries without
     * affecting the config.
     */
    private List<class_2338> allShelfCandidates() {
        List<class_2338> all = new ArrayList<>();
        all.addAll(config.centralShelves());
        all.addAll(config.westShelves());
        all.addAll(config.eastShelves());
        return all;
    }
}

/*
 * Builds a long-running behavioural profile for one player from counters fed by periodic samples
 * and gameplay events, plus bounded tallies of tool and weapon ids. The ratio and score methods
 * turn the counters into values clamped to 0..1 or 0..100, the scores pick descriptive traits, and
 * the tallies name a preferred tool and weapon. save() and load() round-trip every counter and the
 * top tallies through a tag, clamping negatives to zero.
 */
package dev.dorrario.dreamshift.complex;

import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3532;

public final class PlayerBehavioralProfile {
    private long observationSamples;
    private long activeSamples;
    private long sprintSamples;
    private long jumpEvents;
    private long chunkVisits;
    private long blocksPlaced;
    private long blocksBroken;
    private long oresMined;
    private long combatEvents;
    private long damageTakenEvents;
    private long sleeps;
    private long craftingEvents;
    private long containerUses;
    private long interactions;
    private long lastObservedGameTime;
    /**
     * A single tally shared by placed, broken, crafted and interacted item ids, with its size
     * bounded by complexMaxPreferredItems.
     */
    private final Map<String, Long> toolUses = new HashMap<>();
    private final Map<String, Long> weaponUses = new HashMap<>();

    /**
     * lastObservedGameTime only moves forward, taking the max with the incoming time.
     */
    public void recordSample(boolean active, boolean sprinting, long gameTime) {
        observationSamples++;
        if (active) activeSamples++;
        if (sprinting) sprintSamples++;
        lastObservedGameTime = Math.max(lastObservedGameTime, gameTime);
    }

    public void recordJump() {
        jumpEvents++;
    }

    public void recordChunkVisit() {
        chunkVisits++;
    }

    /**
     * Placements, breaks, crafts and plain interactions all add to interactions and to the tool
     * tally, so a placed block can become the preferred tool.
     */
    public void recordBlockPlaced(class_2960 itemId) {
        blocksPlaced++;
        interactions++;
        addPreference(toolUses, itemId);
    }

    /**
     * An ore break counts in both blocksBroken and oresMined, so MINER weighs it 2 + 6 = 8.
     */
    public void recordBlockBroken(class_2960 toolId, boolean ore) {
        blocksBroken++;
        interactions++;
        if (ore) oresMined++;
        addPreference(toolUses, toolId);
    }

    /**
     * Combat is the only source for the weapon tally.
     */
    public void recordCombat(class_2960 weaponId) {
        combatEvents++;
        interactions++;
        addPreference(weaponUses, weaponId);
    }

    public void recordDamageTaken() {
        damageTakenEvents++;
    }

    public void recordSleep() {
        sleeps++;
    }

    public void recordCraft(class_2960 itemId) {
        craftingEvents++;
        interactions++;
        addPreference(toolUses, itemId);
    }

    /**
     * Counts toward interactions but records no item preference.
     */
    public void recordContainerUse() {
        containerUses++;
        interactions++;
    }

    public void recordInteraction(class_2960 itemId) {
        interactions++;
        addPreference(toolUses, itemId);
    }

    public long observationSamples() {
        return observationSamples;
    }

    public long lastObservedGameTime() {
        return lastObservedGameTime;
    }

    public long chunkVisits() {
        return chunkVisits;
    }

    public long blocksPlaced() {
        return blocksPlaced;
    }

    public long blocksBroken() {
        return blocksBroken;
    }

    public long interactions() {
        return interactions;
    }

    /**
     * Zero samples give 0 because the denominator is at least 1 and ratio clamps to 0..1.
     */
    public double activityRatio() {
        return ratio(activeSamples, Math.max(1.0, observationSamples));
    }

    public double sprintRatio() {
        return ratio(sprintSamples, Math.max(1.0, observationSamples));
    }

    /**
     * The floor of 8 applies below 100 samples; e.g. 200 samples give a scale of 16, so 8 jumps
     * yield 0.5.
     */
    public double jumpFrequency() {
        return ratio(jumpEvents, Math.max(8.0, observationSamples * 0.08));
    }

    /**
     * E.g. 100 samples give a scale of 30, so 15 interactions yield 0.5; below 40 samples the
     * floor of 12 applies.
     */
    public double interactionDensity() {
        return ratio(interactions, Math.max(12.0, observationSamples * 0.30));
    }

    /**
     * Each branch yields a value in 0..1, and the constant added to each scale stops a few events
     * from saturating a new profile; e.g. BUILDER with 100 samples, 10 placements, 5 crafts and 5
     * container uses gives 50 / 55, about 0.91, so 91.
     */
    public int score(Tendency tendency) {
        double samples = Math.max(1.0, observationSamples);
        double activity = Math.min(1.0, activeSamples / samples);
        double raw = switch (tendency) {
            case BUILDER -> ratio(blocksPlaced * 4.0 + craftingEvents + containerUses, samples * 0.35 + 20.0);
            case EXPLORER -> ratio(chunkVisits * 5.0 + sprintSamples * 0.5, samples * 0.50 + 20.0);
            case MINER -> ratio(blocksBroken * 2.0 + oresMined * 6.0, samples * 0.40 + 20.0);
            case HUNTER -> ratio(combatEvents * 8.0, samples * 0.20 + 12.0);
            case PASSIVE -> {
                // Combat lowers PASSIVE: about 5 combat events in a new profile give a penalty
                // near 1, which removes about 0.45.
                double peacefulActivity = ratio(sleeps + containerUses, samples * 0.25 + 10.0);
                double combatPenalty = ratio(combatEvents, samples * 0.05 + 5.0);
                // The 0.35 baseline means a profile with no data scores 35, and full activity with
                // no peaceful or combat events reaches 60.
                double inactivity = 0.35 + activity * 0.25 + peacefulActivity * 0.25 - combatPenalty * 0.45;
                yield class_3532.method_15350(inactivity, 0.0, 1.0);
            }
        };
        return class_3532.method_15340((int) Math.round(raw * 100.0), 0, 100);
    }

    /**
     * Holds one entry per Tendency constant, each taken from score().
     */
    public Map<Tendency, Integer> scores() {
        Map<Tendency, Integer> result = new EnumMap<>(Tendency.class);
        for (Tendency tendency : Tendency.values()) result.put(tendency, score(tendency));
        return result;
    }

    public List<String> traits() {
        List<String> traits = new ArrayList<>();
        addTrait(traits, Tendency.BUILDER, "frequently builds or rearranges spaces");
        addTrait(traits, Tendency.EXPLORER, "travels through many regions");
        addTrait(traits, Tendency.MINER, "often breaks blocks and searches underground");
        addTrait(traits, Tendency.HUNTER, "regularly confronts living things");
        addTrait(traits, Tendency.PASSIVE, "usually watches and avoids conflict");
        // Integer division: with 100 samples, more than 33 sprint samples are needed.
        if (sprintSamples > observationSamples / 3L) traits.add("moves quickly through familiar ground");
        if (sleeps == 0 && observationSamples >= 120) traits.add("rarely sleeps");
        // Only the first four traits survive, in the order added, so later ones such as the sleep
        // trait can be dropped; the returned list is immutable.
        return List.copyOf(traits.subList(0, Math.min(4, traits.size())));
    }

    public String preferredTool() {
        return preferred(toolUses);
    }

    public String preferredWeapon() {
        return preferred(weaponUses);
    }

    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_10544("Samples", observationSamples);
        tag.method_10544("ActiveSamples", activeSamples);
        tag.method_10544("SprintSamples", sprintSamples);
        tag.method_10544("Jumps", jumpEvents);
        tag.method_10544("ChunkVisits", chunkVisits);
        tag.method_10544("BlocksPlaced", blocksPlaced);
        tag.method_10544("BlocksBroken", blocksBroken);
        tag.method_10544("OresMined", oresMined);
        tag.method_10544("CombatEvents", combatEvents);
        tag.method_10544("DamageTakenEvents", damageTakenEvents);
        tag.method_10544("Sleeps", sleeps);
        tag.method_10544("CraftingEvents", craftingEvents);
        tag.method_10544("ContainerUses", containerUses);
        tag.method_10544("Interactions", interactions);
        tag.method_10544("LastObservedGameTime", lastObservedGameTime);
        tag.method_10566("ToolUses", savePreferences(toolUses));
        tag.method_10566("WeaponUses", savePreferences(weaponUses));
        return tag;
    }

    public static PlayerBehavioralProfile load(class_2487 tag) {
        PlayerBehavioralProfile profile = new PlayerBehavioralProfile();
        profile.observationSamples = nonNegative(tag.method_10537("Samples"));
        profile.activeSamples = nonNegative(tag.method_10537("ActiveSamples"));
        profile.sprintSamples = nonNegative(tag.method_10537("SprintSamples"));
        profile.jumpEvents = nonNegative(tag.method_10537("Jumps"));
        profile.chunkVisits = nonNegative(tag.method_10537("ChunkVisits"));
        profile.blocksPlaced = nonNegative(tag.method_10537("BlocksPlaced"));
        profile.blocksBroken = nonNegative(tag.method_10537("BlocksBroken"));
        profile.oresMined = nonNegative(tag.method_10537("OresMined"));
        profile.combatEvents = nonNegative(tag.method_10537("CombatEvents"));
        profile.damageTakenEvents = nonNegative(tag.method_10537("DamageTakenEvents"));
        profile.sleeps = nonNegative(tag.method_10537("Sleeps"));
        profile.craftingEvents = nonNegative(tag.method_10537("CraftingEvents"));
        profile.containerUses = nonNegative(tag.method_10537("ContainerUses"));
        profile.interactions = nonNegative(tag.method_10537("Interactions"));
        profile.lastObservedGameTime = nonNegative(tag.method_10537("LastObservedGameTime"));
        // 10 is the compound tag type id
        loadPreferences(tag.method_10554("ToolUses", 10), profile.toolUses);
        loadPreferences(tag.method_10554("WeaponUses", 10), profile.weaponUses);
        return profile;
    }

    private void addTrait(List<String> traits, Tendency tendency, String text) {
        // A tendency trait needs a score of at least 55 out of 100.
        if (score(tendency) >= 55) traits.add(text);
    }

    private static double ratio(double value, double scale) {
        return class_3532.method_15350(value / Math.max(1.0, scale), 0.0, 1.0);
    }

    /**
     * Null ids are ignored, and the limit is read from config on each call. Only one lowest entry
     * is dropped per call, possibly the id just added with count 1, so a lowered limit shrinks the
     * map gradually.
     */
    private static void addPreference(Map<String, Long> preferences, class_2960 id) {
        if (id == null) return;
        preferences.merge(id.toString(), 1L, Long::sum);
        int limit = DreamshiftConfig.get().complexMaxPreferredItems;
        if (preferences.size() <= limit) return;
        String coldest = preferences.entrySet().stream()
            .min(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse(null);
        if (coldest != null) preferences.remove(coldest);
    }

    /**
     * Returns "none" when the tally is empty; ties resolve to an unspecified entry.
     */
    private static String preferred(Map<String, Long> preferences) {
        return preferences.entrySet().stream()
            .max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse("none");
    }

    /**
     * Writes tallies highest count first, capped at the current limit, so loading the leading
     * entries keeps the most used ones.
     */
    private static class_2499 savePreferences(Map<String, Long> preferences) {
        class_2499 list = new class_2499();
        preferences.entrySet().stream()
            .sorted(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder()))
            .limit(DreamshiftConfig.get().complexMaxPreferredItems)
            .forEach(entry -> {
                class_2487 item = new class_2487();
                item.method_10582("Id", entry.getKey());
                item.method_10544("Count", entry.getValue());
                list.add(item);
            });
        return list;
    }

    private static void loadPreferences(class_2499 list, Map<String, Long> destination) {
        // Skipped entries still use up the limit budget, and a repeated id overwrites the earlier
        // count.
        for (int index = 0; index < Math.min(DreamshiftConfig.get().complexMaxPreferredItems, list.size()); index++) {
            class_2487 item = list.method_10602(index);
            String id = item.method_10558("Id");
            long count = nonNegative(item.method_10537("Count"));
            // Ids that method_12829 rejects with null are dropped, and so are non-positive counts.
            if (class_2960.method_12829(id) == null || count <= 0) continue;
            destination.put(id, count);
        }
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }

    /**
     * score() switches over every constant, so a new constant needs its own branch there.
     */
    public enum Tendency {
        BUILDER,
        EXPLORER,
        MINER,
        HUNTER,
        PASSIVE
    }
}

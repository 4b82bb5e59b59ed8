/*
 * Declares the mod's sound events, each as a lazy supplier in the "dreamshift" sound-event
 * registry, and keeps a fixed pool of nine music tracks for random selection. Entries are created
 * either inline or through the private register helper. Both forms register under a path and build
 * the event from Dreamshift.id of that same path, so they produce identical entries. init submits
 * the whole register, and pickRandomDreamspaceTrack resolves a supplier with get(), so it may only
 * run after init.
 */
package dev.dorrario.dreamshift.registry;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.dorrario.dreamshift.Dreamshift;

import java.util.List;

import net.minecraft.class_3414;
import net.minecraft.class_5819;
import net.minecraft.class_7924;

public final class ModSoundEvents {
    /**
     * Declared first on purpose: the field initializers below call register(...) during static
     * initialization. A method call bypasses Java's forward-reference check, so if this field were
     * moved lower it would still be null at that point and every such call would throw.
     */
    private static final DeferredRegister<class_3414> SOUND_EVENTS =
            DeferredRegister.create("dreamshift", class_7924.field_41225);

    /**
     * Inline entries write the path twice, once as the registry name and once inside
     * Dreamshift.id. The two strings must match, which the register helper guarantees by taking a
     * single argument.
     */
    public static final RegistrySupplier<class_3414> MUSIC_MIDNIGHT_THE_STARS_AND_YOU =
            SOUND_EVENTS.register(
                    "music.dreamspace.midnight_the_stars_and_you",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.midnight_the_stars_and_you")));
    public static final RegistrySupplier<class_3414> MUSIC_OLD_DOLL =
            SOUND_EVENTS.register(
                    "music.dreamspace.old_doll",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.old_doll")));
    public static final RegistrySupplier<class_3414> MUSIC_A4_CHILDISHLY_FRESH_EYES =
            SOUND_EVENTS.register(
                    "music.dreamspace.a4_childishly_fresh_eyes",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.a4_childishly_fresh_eyes")));
    public static final RegistrySupplier<class_3414> MUSIC_WORRY =
            SOUND_EVENTS.register(
                    "music.dreamspace.worry",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.worry")));
    public static final RegistrySupplier<class_3414> MUSIC_THE_TALE_OF_BARRY =
            SOUND_EVENTS.register(
                    "music.dreamspace.the_tale_of_barry",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.the_tale_of_barry")));
    public static final RegistrySupplier<class_3414> MUSIC_MAGICAL_TOY_FACTORY =
            SOUND_EVENTS.register(
                    "music.dreamspace.magical_toy_factory",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.magical_toy_factory")));
    /**
     * Registered but not part of DREAMSPACE_MUSIC_TRACKS, so random selection never returns it.
     * The same holds for the frutigo_aero and seven_weeks_three_days entries that follow.
     */
    public static final RegistrySupplier<class_3414> MUSIC_TIMEZONES_AMBIENT =
            SOUND_EVENTS.register(
                    "music.dreamspace.timezones_ambient",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.timezones_ambient")));
    public static final RegistrySupplier<class_3414> MUSIC_FRUTIGO_AERO =
            SOUND_EVENTS.register(
                    "music.dreamspace.frutigo_aero",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.frutigo_aero")));
    public static final RegistrySupplier<class_3414> MUSIC_SEVEN_WEEKS_THREE_DAYS =
            SOUND_EVENTS.register(
                    "music.dreamspace.seven_weeks_three_days",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.seven_weeks_three_days")));
    public static final RegistrySupplier<class_3414> MUSIC_EVERYONE_HAS_A_WEAKNESS =
            SOUND_EVENTS.register(
                    "music.dreamspace.everyone_has_a_weakness",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.everyone_has_a_weakness")));
    public static final RegistrySupplier<class_3414> MUSIC_TOO_PERFECT_TO_LOSE =
            SOUND_EVENTS.register(
                    "music.dreamspace.too_perfect_to_lose",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.too_perfect_to_lose")));
    public static final RegistrySupplier<class_3414> MUSIC_FABLE_4 =
            SOUND_EVENTS.register(
                    "music.dreamspace.fable_4",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.fable_4")));
    /**
     * First entry using the helper. The result is the same as the inline form above, with the path
     * written only once.
     */
    public static final RegistrySupplier<class_3414> MUSIC_THE_COMPLEX_AMBIENCE =
            register("music.dreamspace.the_complex_ambience");
    public static final RegistrySupplier<class_3414> MUSIC_ANGELIC_STATION =
            SOUND_EVENTS.register(
                    "music.dreamspace.angelic_station",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.angelic_station")));
    public static final RegistrySupplier<class_3414> MUSIC_AND_YOU_WERE_HERE_FOR_ME_ARCTIC_WAVES =
            register("music.dreamspace.and_you_were_here_for_me_arctic_waves");
    public static final RegistrySupplier<class_3414> MUSIC_MOTEL_TREATS_REVELATION =
            register("music.dreamspace.motel_treats_revelation");
    public static final RegistrySupplier<class_3414> MUSIC_DYSTOPIAN_STUDIO_MONOCHROME =
            SOUND_EVENTS.register(
                    "music.dreamspace.dystopian_studio_monochrome",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.dystopian_studio_monochrome")));
    /**
     * The registered path orders its words differently from the field name, so anything that looks
     * this sound up by id must use the path string, not a name derived from the field.
     */
    public static final RegistrySupplier<class_3414> MUSIC_DYSTOPIC_UPBRING_PURSUIT_SUPER_SLOWED =
            register("music.dreamspace.pursuit_super_slowed_dystopic_upbring");
    /**
     * From here the entries are outside the music.dreamspace group. The dot-separated path is
     * passed through unchanged as the id path.
     */
    public static final RegistrySupplier<class_3414> DYSTOPIC_UPBRING_ROSE_BRIGHT_HIT =
            register("dystopic_upbring.rose_bright_hit");
    public static final RegistrySupplier<class_3414> DYSTOPIC_UPBRING_ROSE_GLEAM =
            register("dystopic_upbring.rose_gleam");
    public static final RegistrySupplier<class_3414> DYSTOPIC_UPBRING_ROSE_SCI_FI_50 =
            register("dystopic_upbring.rose_sci_fi_50");
    public static final RegistrySupplier<class_3414> DYSTOPIC_UPBRING_ROSE_SCI_FI_IMPACT =
            register("dystopic_upbring.rose_sci_fi_impact");
    public static final RegistrySupplier<class_3414> DYSTOPIC_UPBRING_FROGLIGHT_IMPACT =
            register("dystopic_upbring.froglight_impact");
    /**
     * The Java field name is mixed-case, but the registered path is all lowercase, and only the
     * path reaches the registry.
     */
    public static final RegistrySupplier<class_3414> MUSIC_lost_homes_suspense_sequence =
            SOUND_EVENTS.register(
                    "music.dreamspace.lost_homes_suspense_sequence",
                    () -> class_3414.method_47908(Dreamshift.id("music.dreamspace.lost_homes_suspense_sequence")));
    /**
     * The instant_ln music track sits under music.dreamspace, while its three companion effects
     * below register at the namespace root.
     */
    public static final RegistrySupplier<class_3414> MUSIC_INSTANT_LN =
            register("music.dreamspace.instant_ln");
    public static final RegistrySupplier<class_3414> INSTANT_LN_REVEAL =
            register("instant_ln_reveal");
    public static final RegistrySupplier<class_3414> INSTANT_LN_JUMPSCARE =
            register("instant_ln_jumpscare");
    public static final RegistrySupplier<class_3414> INSTANT_LN_IMPACT =
            register("instant_ln_impact");
    /**
     * TIMEZONES and TIMEZONES_SHATTER are separate ids from the music.dreamspace.timezones_ambient
     * track above. Sharing a word in their names does not link them.
     */
    public static final RegistrySupplier<class_3414> TIMEZONES =
            SOUND_EVENTS.register(
                    "timezones",
                    () -> class_3414.method_47908(Dreamshift.id("timezones")));
    public static final RegistrySupplier<class_3414> TIMEZONES_SHATTER =
            SOUND_EVENTS.register(
                    "timezones_shatter",
                    () -> class_3414.method_47908(Dreamshift.id("timezones_shatter")));
    public static final RegistrySupplier<class_3414> SLIPPAGE_AMBIENCE =
            SOUND_EVENTS.register(
                    "slippage_ambience",
                    () -> class_3414.method_47908(Dreamshift.id("slippage_ambience")));
    public static final RegistrySupplier<class_3414> INDUSTRIAL_REBIRTH_CHEST =
            SOUND_EVENTS.register(
                    "industrial_rebirth_chest",
                    () -> class_3414.method_47908(Dreamshift.id("industrial_rebirth_chest")));
    public static final RegistrySupplier<class_3414> UNAUTHORIZED_CHURCH_BELL =
            SOUND_EVENTS.register(
                    "unauthorized_church_bell",
                    () -> class_3414.method_47908(Dreamshift.id("unauthorized_church_bell")));
    public static final RegistrySupplier<class_3414> GLITCH_TRANSFER =
            register("glitch_transfer");
    /**
     * The still-life sounds share a "still_life." path prefix. The left and right step variants
     * for sand and stone are registered as four distinct events.
     */
    public static final RegistrySupplier<class_3414> STILL_LIFE_AMBIENT =
            register("still_life.ambient");
    public static final RegistrySupplier<class_3414> STILL_LIFE_STEP_SAND_LEFT =
            register("still_life.step.sand_left");
    public static final RegistrySupplier<class_3414> STILL_LIFE_STEP_SAND_RIGHT =
            register("still_life.step.sand_right");
    public static final RegistrySupplier<class_3414> STILL_LIFE_STEP_STONE_LEFT =
            register("still_life.step.stone_left");
    public static final RegistrySupplier<class_3414> STILL_LIFE_STEP_STONE_RIGHT =
            register("still_life.step.stone_right");
    public static final RegistrySupplier<class_3414> STILL_LIFE_BONZE_EYES =
            register("still_life.bonze_eyes");

    /**
     * The pool keeps this order, from MIDNIGHT_THE_STARS_AND_YOU at index 0 to FABLE_4 at index 8.
     * It must stay below all the fields it lists, because Java initializes static fields top to
     * bottom and List.of rejects null elements. The list is immutable, so the pool can only change
     * here.
     */
    public static final List<RegistrySupplier<class_3414>> DREAMSPACE_MUSIC_TRACKS =
            List.of(
                    MUSIC_MIDNIGHT_THE_STARS_AND_YOU,
                    MUSIC_OLD_DOLL,
                    MUSIC_A4_CHILDISHLY_FRESH_EYES,
                    MUSIC_WORRY,
                    MUSIC_THE_TALE_OF_BARRY,
                    MUSIC_MAGICAL_TOY_FACTORY,
                    MUSIC_EVERYONE_HAS_A_WEAKNESS,
                    MUSIC_TOO_PERFECT_TO_LOSE,
                    MUSIC_FABLE_4);

    private ModSoundEvents() {
    }

    /**
     * Only submits the queued suppliers; no sound event object exists until this runs.
     */
    public static void init() {
        SOUND_EVENTS.register();
    }

    /**
     * Draws an index from method_43048 with the pool size as its argument and resolves that
     * supplier. With nine entries, an index of 4 yields the MUSIC_THE_TALE_OF_BARRY event. The
     * call to get() requires init to have run first.
     */
    public static class_3414 pickRandomDreamspaceTrack(class_5819 random) {
        return DREAMSPACE_MUSIC_TRACKS.get(random.method_43048(DREAMSPACE_MUSIC_TRACKS.size())).get();
    }

    /**
     * Captures path in the lambda, so the registry name and the id given to method_47908 always
     * come from the same string. The event object is created only when the register is submitted.
     */
    private static RegistrySupplier<class_3414> register(String path) {
        return SOUND_EVENTS.register(path, () -> class_3414.method_47908(Dreamshift.id(path)));
    }
}

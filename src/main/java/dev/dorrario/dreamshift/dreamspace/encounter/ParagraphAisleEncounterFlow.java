/*
 * Runs a scripted server-side library encounter: players take books from chosen shelves, return
 * seven of them, then finish at a lectern while a threat controller hunts contributors by their
 * noise. Each dreamspace session gets one RuntimeState in SESSIONS, created lazily the first time
 * a player in the Paragraph Aisle world is ticked or interacts. A shelf click reserves a book and
 * sends a token to the client; progress is only counted when onScriptedBookClosed later receives
 * that token through TOKENS. The server tick drives each state through DORMANT, SEARCHING, FINALE
 * and RESOLVING to COMPLETE, or to FAILED once every contributor is lost. Quitting, changing
 * dimension or server shutdown releases reservations and restores the world.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModItems;
import dev.dorrario.dreamshift.slip.DreamspaceInventoryIsolation;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicy;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicyRegistry;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/** Server-side coordinator for the Paragraph Aisle OVERDUE encounter. */
public final class ParagraphAisleEncounterFlow {

    public static final class_2960 PARAGRAPH_AISLE_ID =
            Dreamshift.id("paragraph_aisle");
    /**
     * One shared policy instance is registered with the registry in init and also returned by
     * returnPolicy().
     */
    private static final DreamspaceReturnPolicy RETURN_POLICY = new ParagraphAisleReturnPolicy();
    /**
     * A reservation not closed within this many level ticks is released by RuntimeState.tick, so
     * the shelf opens to others again.
     */
    private static final int RESERVATION_TIMEOUT_TICKS = 2_400;
    /**
     * Once six books are in, this many ticks without progress triggers a sound cue at a remaining
     * real shelf.
     */
    private static final int NO_PROGRESS_ASSIST_TICKS = 900;
    /**
     * Shown to live contributors during the finale, both when a progress message is cleared and
     * every 80 ticks.
     */
    private static final class_2561 RETURN_BOOKS_TASK =
            class_2561.method_43470("0/1 Return your books to the lecturn.");
    /**
     * Keyed by session and encounter, so each dreamspace session has its own independent encounter
     * state.
     */
    private static final Map<SessionEncounterKey, RuntimeState> SESSIONS = new HashMap<>();
    /**
     * Maps an outstanding book token back to its state; entries are removed when the book closes
     * or the reservation is released.
     */
    private static final Map<UUID, SessionEncounterKey> TOKENS = new HashMap<>();
    private static boolean initialized;

    private ParagraphAisleEncounterFlow() {
    }

    /**
     * Guarded by the flag, so repeated calls do not register the listeners twice.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        DreamspaceReturnPolicyRegistry.register(PARAGRAPH_AISLE_ID, RETURN_POLICY);
        TickEvent.SERVER_POST.register(ParagraphAisleEncounterFlow::tick);
        // Only main-hand clicks are handled; returning interruptFalse stops the normal block use
        // when handleBlockInteraction consumed the click.
        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) -> {
            if (player instanceof class_3222 serverPlayer
                    && hand == class_1268.field_5808
                    && handleBlockInteraction(serverPlayer, pos)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        // Passing false avoids creating encounter state just because a block was broken.
        BlockEvent.BREAK.register((level, pos, state, player, xp) -> {
            RuntimeState runtime = stateForPlayer(player, false);
            if (runtime != null && runtime.isRunning()) {
                // The lectern, all selected shelves and decoys cannot be broken while the
                // encounter runs.
                if (runtime.isProtected(pos)) {
                    return EventResult.interruptFalse();
                }
                // Breaking any other block is loud: a contributor gains 30 noise, more than any
                // other single action here.
                if (runtime.contributors.contains(player.method_5667())) {
                    runtime.addNoise(player.method_5667(), 30.0D);
                }
            }
            return EventResult.pass();
        });
        PlayerEvent.PLAYER_QUIT.register(ParagraphAisleEncounterFlow::onPlayerLeft);
        PlayerEvent.CHANGE_DIMENSION.register((player, from, to) ->
                onPlayerDimensionChanged(player, from, to));
        LifecycleEvent.SERVER_STOPPING.register(server -> clearAll());
    }

    /**
     * Completes a read. The token is removed first, so a duplicate close for the same token finds
     * no key and returns. Decoy books use random tokens that never enter TOKENS, so closing them
     * does nothing here.
     */
    public static void onScriptedBookClosed(class_3222 player, UUID token) {
        SessionEncounterKey key = TOKENS.remove(token);
        RuntimeState state = key == null ? null : SESSIONS.get(key);
        if (state == null || state.reservation == null || !state.reservation.token().equals(token)) {
            return;
        }
        BookReservation reservation = state.reservation;
        // The close only counts if the same player, still in the same level and session, closes
        // the book while its shelf is still an unread real shelf.
        if (!reservation.playerId().equals(player.method_5667())
                || player.method_51469() != state.level
                || DreamspaceSessionManager.sessionForPlayer(player.method_5667())
                        .map(session -> !session.id().equals(state.sessionId))
                        .orElse(true)
                || !state.remainingReal.contains(reservation.shelf())) {
            // The interaction alone never marks progress; every cancellation is treated as an abandoned read.
            state.releaseReservation();
            return;
        }
        // Reading ends here; the 20-tick grace is passed to ParagraphAisleRules.canCatch through
        // canCatch, and the closing player becomes a contributor.
        state.readingPlayers.remove(player.method_5667());
        PlayerNoise noise = state.players.computeIfAbsent(player.method_5667(), ignored -> new PlayerNoise());
        noise.readingGraceUntil = state.level.method_8510() + 20L;
        state.addNoise(player.method_5667(), 12.0D);
        state.contributors.add(player.method_5667());
        state.hadContributors = true;
        noise.contributionCount++;
        state.remainingReal.remove(reservation.shelf());
        state.environment.consumeRealShelf(reservation.shelf());
        // Progress is set to the reserved book number rather than incremented, so it follows
        // ParagraphAisleRules.nextBookNumber as it was when the shelf was clicked.
        state.progress = reservation.bookNumber();
        state.lastProgressAge = state.ageTicks;
        state.environment.playBookAccepted(state.progress, player.method_24515());
        state.releaseReservation();

        // Threat and environment milestones fire on the exact book: the threat reacts at three and
        // five, and decoys are placed among the still-unread shelves at six.
        if (state.progress == 3) {
            state.threat.noticeAfterBookThree(player);
        }
        if (state.progress == 5) {
            state.threat.forceBookFive(player);
        }
        if (state.progress == 6) {
            state.environment.createDecoys(state.remainingReal);
        }
        // Seven accepted books open the finale at the return lectern.
        if (state.progress >= 7) {
            state.phase = Phase.FINALE;
        } else {
            // The first accepted book moves DORMANT to SEARCHING.
            state.phase = Phase.SEARCHING;
        }

        // Live contributors see e.g. "[4 / 7]"; tick clears it 50 ticks later, or replaces it with
        // the return task in the finale.
        class_2561 progress = class_2561.method_43470("[" + state.progress + " / 7]")
                .method_27692(class_124.field_1063);
        for (class_3222 contributor : state.liveContributorPlayers()) {
            contributor.method_7353(progress, true);
        }
        state.progressMessageClearAt = state.level.method_8510() + 50L;
    }

    /**
     * Scans every session state for one that matches the player's current session, is still
     * running and lists the player as a contributor.
     */
    public static boolean isActiveContributor(class_3222 player) {
        Optional<DreamspaceSessionManager.DreamspaceSession> session =
                DreamspaceSessionManager.sessionForPlayer(player.method_5667());
        if (session.isEmpty()) {
            return false;
        }
        return SESSIONS.entrySet().stream()
                .anyMatch(entry -> entry.getKey().sessionId().equals(session.get().id())
                        && entry.getValue().isRunning()
                        && entry.getValue().contributors.contains(player.method_5667()));
    }

    static DreamspaceReturnPolicy returnPolicy() {
        return RETURN_POLICY;
    }

    /**
     * Ignores players who are not contributors, so a second catch of the same player has no
     * effect.
     */
    static void catchParticipant(RuntimeState state, class_3222 player) {
        UUID playerId = player.method_5667();
        if (!state.contributors.remove(playerId)) {
            return;
        }
        state.readingPlayers.remove(playerId);
        state.failedParticipants.add(playerId);
        state.threat.onParticipantLost(playerId);
        // The caught player is told OVERDUE and sent back; if returnFromDreamspace reports
        // failure, the player is queued for retryFailedReturns.
        player.method_7353(class_2561.method_43470("OVERDUE").method_27692(class_124.field_1063), true);
        // A failed return is retried on later ticks.
        if (!RealitySlipManager.returnFromDreamspace(player)) {
            state.failedReturnRetries.add(playerId);
        }
        state.failIfNobodyRemains();
    }

    /**
     * First suppresses scripted music once per player per state, since the set add succeeds only
     * the first time. Passing true here creates the state for any player standing in the world.
     */
    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            RuntimeState state = stateForPlayer(player, true);
            if (state != null && state.isRunning() && state.musicSuppressedPlayers.add(player.method_5667())) {
                DreamspaceMusicManager.setScriptedMusicSuppressed(player, true);
            }
        }
        // Drops states whose dimension no longer carries the same session id, cleaning them up
        // before removal so their effects and tokens are cleared.
        Iterator<Map.Entry<SessionEncounterKey, RuntimeState>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            RuntimeState state = iterator.next().getValue();
            Optional<DreamspaceSessionManager.DreamspaceSession> active =
                    DreamspaceSessionManager.sessionForDimension(state.dimension);
            if (active.isEmpty() || !active.get().id().equals(state.sessionId)) {
                state.cleanup();
                iterator.remove();
            } else {
                state.tick();
            }
        }
    }

    /**
     * Returns true when the click is consumed by the encounter, which cancels the vanilla
     * interaction.
     */
    private static boolean handleBlockInteraction(class_3222 player, class_2338 pos) {
        RuntimeState state = stateForPlayer(player, true);
        if (state == null) {
            return false;
        }
        // Only a contributor in FINALE can start resolution; a non-contributor's lectern click is
        // still swallowed while running.
        if (pos.equals(state.config.returnLectern())) {
            if (state.phase == Phase.FINALE && state.contributors.contains(player.method_5667())) {
                state.beginResolution();
                return true;
            }
            // Ordinary lectern use is consumed while the encounter is running.
            return state.isRunning();
        }
        if (!state.isRunning()) {
            return false;
        }
        if (state.environment.decoys().contains(pos)) {
            // Decoys count as a shelf interaction and open a misleading book instead of a real account.
            state.recordShelfInteraction(player);
            // Title and page are picked by two separate random booleans, so any mix of the two
            // titles and two pages can appear.
            DreamshiftNetwork.sendScriptedBook(player, UUID.randomUUID(),
                    class_2561.method_43470(player.method_6051().method_43056() ? "The Eighth Book" : "A Book Already Returned"),
                    List.of(class_2561.method_43470(player.method_6051().method_43056()
                            ? "This shelf has already been read by the copy holding it."
                            : "[3 / 7]\n\nThis count is current.")),
                    false);
            return true;
        }
        // Already-read selected shelves stay consumed but give nothing; other blocks fall through
        // to vanilla.
        if (!state.remainingReal.contains(pos)) {
            return state.environment.selectedShelves().contains(pos);
        }
        state.recordShelfInteraction(player);
        // Reaching seven moves the phase to FINALE, so clicks on remaining real shelves still add
        // noise but hand out nothing.
        if (state.progress >= 7) {
            // All seven books are already accepted; no further book is handed out.
            return true;
        }
        // Progress is only recorded once the reserved book is closed (onScriptedBookClosed).
        if (state.reservation != null) {
            player.method_7353(class_2561.method_43470("The shelf does not open."), true);
            return true;
        }
        int bookNumber = ParagraphAisleRules.nextBookNumber(state.progress);
        UUID token = UUID.randomUUID();
        // The stored shelf position comes from method_10062 on the clicked pos. Expiry is set
        // RESERVATION_TIMEOUT_TICKS ahead on the level clock.
        state.reservation = new BookReservation(token, player.method_5667(), pos.method_10062(),
                bookNumber, state.level.method_8510() + RESERVATION_TIMEOUT_TICKS);
        state.readingPlayers.add(player.method_5667());
        // Registering the token lets onScriptedBookClosed find this state; the player is marked as
        // reading and gains 8 noise.
        TOKENS.put(token, state.key);
        state.addNoise(player.method_5667(), 8.0D);

        ParagraphAisleBookPool.ScriptedBook book = state.bookPool.personalize(bookNumber, player);
        DreamshiftNetwork.sendScriptedBook(player, token, book.title(), book.pages(), true);
        return true;
    }

    /**
     * Resolves the player's state only when their loaded world is the Paragraph Aisle, they have a
     * session, and the world holds a Paragraph Aisle scripted encounter with config; only the
     * first such encounter is used.
     */
    private static RuntimeState stateForPlayer(class_3222 player, boolean create) {
        Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(player);
        if (loadedWorld.isEmpty() || !loadedWorld.get().id().equals(PARAGRAPH_AISLE_ID)) {
            return null;
        }
        Optional<DreamspaceSessionManager.DreamspaceSession> session =
                DreamspaceSessionManager.sessionForPlayer(player.method_5667());
        if (session.isEmpty()) {
            return null;
        }
        DreamspaceEncounter encounter = loadedWorld.get().encounters().stream()
                .filter(DreamspaceEncounter::isParagraphAisleScripted)
                .filter(value -> value.paragraphAisle().isPresent())
                .findFirst()
                .orElse(null);
        if (encounter == null) {
            return null;
        }
        SessionEncounterKey key = new SessionEncounterKey(session.get().id(), encounter.id());
        RuntimeState existing = SESSIONS.get(key);
        if (existing != null || !create) {
            return existing;
        }
        // A failed setup is logged and not stored, so the next call with create set tries again.
        try {
            RuntimeState created = new RuntimeState(key, session.get(), player.method_51469(),
                    encounter.paragraphAisle().orElseThrow());
            SESSIONS.put(key, created);
            return created;
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.error("Could not initialize Paragraph Aisle OVERDUE session {}.",
                    session.get().id(), exception);
            return null;
        }
    }

    /**
     * Leaving the server is handled like leaving the encounter, and scripted music is switched
     * back on for the player.
     */
    private static void onPlayerLeft(class_3222 player) {
        abandonPlayer(player.method_5667());
        DreamspaceMusicManager.setScriptedMusicSuppressed(player, false);
    }

    private static void onPlayerDimensionChanged(class_3222 player, class_5321<class_1937> from,
            class_5321<class_1937> to) {
        // A null origin or a move within the same dimension is not treated as leaving.
        if (from == null || from.equals(to)) {
            return;
        }
        abandonPlayer(player.method_5667());
        DreamspaceMusicManager.setScriptedMusicSuppressed(player, false);
    }

    /**
     * Checks every session state, not only the player's own; a player who leaves before resolution
     * stops being a contributor and may fail the encounter.
     */
    private static void abandonPlayer(UUID playerId) {
        for (RuntimeState state : SESSIONS.values()) {
            if (state.reservation != null && state.reservation.playerId().equals(playerId)) {
                state.releaseReservation();
            }
            state.readingPlayers.remove(playerId);
            if (state.phase == Phase.RESOLVING) {
                state.finaleSurvivors.remove(playerId);
                // Leaving during resolution forfeits the final reward and scripted return.
                state.pendingFinalReturns.remove(playerId);
            } else if (state.contributors.remove(playerId)) {
                state.threat.onParticipantLost(playerId);
                state.failIfNobodyRemains();
            }
        }
    }

    private static void clearAll() {
        for (RuntimeState state : SESSIONS.values()) {
            state.cleanup();
        }
        SESSIONS.clear();
        TOKENS.clear();
    }

    enum Phase { DORMANT, SEARCHING, FINALE, RESOLVING, COMPLETE, FAILED }

    /**
     * Holds all mutable data for one session's encounter; it is created by stateForPlayer, ticked
     * by the server tick, and torn down through cleanup or cleanupRuntimeEffects.
     */
    static final class RuntimeState {
        final SessionEncounterKey key;
        final UUID sessionId;
        final class_5321<class_1937> dimension;
        final class_3218 level;
        final DreamspaceEncounter.ParagraphAisleEncounterConfig config;
        final ParagraphAisleBookPool bookPool;
        final ParagraphAisleEnvironmentController environment;
        final ParagraphAisleThreatController threat;
        /**
         * Real shelves not yet read, in selectedShelves order; the no-progress cue always points
         * at the first of them.
         */
        final Set<class_2338> remainingReal;
        /**
         * Insertion-ordered so liveContributorPlayers and messages follow join order.
         */
        final Set<UUID> contributors = new LinkedHashSet<>();
        final Set<UUID> failedParticipants = new HashSet<>();
        final Set<UUID> readingPlayers = new HashSet<>();
        final Set<UUID> musicSuppressedPlayers = new HashSet<>();
        final Set<UUID> failedReturnRetries = new HashSet<>();
        /**
         * Filled only in beginResolution; pendingFinalReturns starts as a copy and shrinks as
         * returns succeed.
         */
        final Set<UUID> finaleSurvivors = new LinkedHashSet<>();
        final Set<UUID> pendingFinalReturns = new LinkedHashSet<>();
        // Players whose final reward has already been queued.
        final Set<UUID> rewardedFinalePlayers = new HashSet<>();
        final Map<UUID, PlayerNoise> players = new HashMap<>();
        Phase phase = Phase.DORMANT;
        int progress;
        int ageTicks;
        int lastProgressAge;
        int resolutionTicks;
        /**
         * A negative value means no progress message is waiting to be cleared.
         */
        long progressMessageClearAt = -1L;
        long loopSuspendedUntil;
        /**
         * Keeps failIfNobodyRemains from failing a new state before anyone has contributed.
         */
        boolean hadContributors;
        BookReservation reservation;
        class_1542 visualIndex;

        RuntimeState(SessionEncounterKey key, DreamspaceSessionManager.DreamspaceSession session,
                class_3218 level, DreamspaceEncounter.ParagraphAisleEncounterConfig config) {
            this.key = key;
            this.sessionId = session.id();
            this.dimension = session.dimension();
            this.level = level;
            this.config = config;
            // XOR of both session UUID halves with the encounter id hash, so the same session and
            // encounter always yield the same seed for environment and threat.
            long seed = session.id().getMostSignificantBits()
                    ^ session.id().getLeastSignificantBits()
                    ^ key.encounterId().hashCode();
            this.bookPool = ParagraphAisleBookPool.load(level.method_8503(), config.bookPool());
            this.environment = new ParagraphAisleEnvironmentController(level, config, seed);
            // Copied into a mutable set before the threat controller is built, so later removals
            // here do not touch the environment's own list.
            this.remainingReal = new LinkedHashSet<>(environment.selectedShelves());
            this.threat = new ParagraphAisleThreatController(level, config.threatAnchors(), seed);
        }

        /**
         * Bookkeeping runs first in every phase: return retries, reservation expiry or an offline
         * reader, and clearing the progress message. Only then does the phase decide what else
         * runs.
         */
        void tick() {
            ageTicks++;
            retryFailedReturns();
            if (reservation != null && (level.method_8510() >= reservation.expiresAt()
                    || level.method_8503().method_3760().method_14602(reservation.playerId()) == null)) {
                releaseReservation();
            }
            // In the finale the cleared message is replaced by the return task; otherwise it is
            // blanked.
            if (progressMessageClearAt >= 0L && level.method_8510() >= progressMessageClearAt) {
                for (class_3222 player : liveContributorPlayers()) {
                    player.method_7353(phase == Phase.FINALE
                            ? RETURN_BOOKS_TASK
                            : class_2561.method_43473(), true);
                }
                progressMessageClearAt = -1L;
            }
            if (phase == Phase.RESOLVING) {
                tickResolution();
                return;
            }
            if (!isRunning()) {
                return;
            }
            tickNoise();
            tickSeams();
            environment.tick(progress, ageTicks, remainingReal);
            // Example: with lastProgressAge 1000, the cue fires at age 1900; resetting to age
            // minus 800 makes it fire again at 2000 if nothing changes, and seams pause for 200
            // ticks each time.
            if (progress >= 6 && ageTicks - lastProgressAge >= NO_PROGRESS_ASSIST_TICKS
                    && !remainingReal.isEmpty()) {
                class_2338 real = remainingReal.iterator().next();
                level.method_8396(null, real, class_3417.field_17481, class_3419.field_15245,
                        0.55F, 0.82F);
                loopSuspendedUntil = level.method_8510() + 200L;
                lastProgressAge = ageTicks - 800;
            }
            threat.tick(this);
            // The reminder is skipped while a progress message is still showing.
            if (phase == Phase.FINALE && progressMessageClearAt < 0L && ageTicks % 80 == 0) {
                for (class_3222 player : liveContributorPlayers()) {
                    player.method_7353(RETURN_BOOKS_TASK, true);
                }
            }
            failIfNobodyRemains();
        }

        /**
         * Each live contributor's alert is adjusted every tick; a player counts as moving when the
         * velocity measure exceeds 0.0008, and ParagraphAisleRules scales the change by progress.
         */
        void tickNoise() {
            for (class_3222 player : liveContributorPlayers()) {
                PlayerNoise noise = players.computeIfAbsent(player.method_5667(), ignored -> new PlayerNoise());
                boolean moving = player.method_18798().method_37268() > 0.0008D;
                noise.alert = ParagraphAisleRules.applyAlert(noise.alert,
                        ParagraphAisleRules.movementDelta(moving, player.method_5624()), progress);
            }
        }

        /**
         * Seams open from book two and pause while loopSuspendedUntil is ahead; cooldowns only
         * count down during ticks that pass this check.
         */
        void tickSeams() {
            if (progress < 2 || level.method_8510() < loopSuspendedUntil) {
                return;
            }
            for (class_3222 player : liveContributorPlayers()) {
                PlayerNoise noise = players.computeIfAbsent(player.method_5667(), ignored -> new PlayerNoise());
                if (noise.seamCooldown > 0) {
                    noise.seamCooldown--;
                    continue;
                }
                // Each player may use seams at most twice and not while near the return lectern.
                if (noise.seamUses >= 2
                        || player.method_24515().method_10262(config.returnLectern()) < 64.0D) {
                    continue;
                }
                for (DreamspaceEncounter.ParagraphAisleSeam seam : config.seams()) {
                    if (progress < seam.minProgress()) {
                        continue;
                    }
                    class_243 destination = null;
                    // A player near either end of an unlocked seam is moved to the other end,
                    // provided it passes safeDestination; after one teleport the player gets an
                    // 80-tick cooldown and the loop stops.
                    if (player.method_19538().method_1025(seam.first()) <= 1.8225000000000002D) {
                        destination = seam.second();
                    } else if (player.method_19538().method_1025(seam.second()) <= 1.8225000000000002D) {
                        destination = seam.first();
                    }
                    if (destination == null || !safeDestination(destination)) {
                        continue;
                    }
                    player.method_14251(level, destination.method_10216(), destination.method_10214(),
                            destination.method_10215(), player.method_36454(), player.method_36455());
                    noise.seamUses++;
                    noise.seamCooldown = 80;
                    addNoise(player.method_5667(), progress >= 6 ? 3.0D : 1.0D);
                    break;
                }
            }
        }

        /**
         * True only when the feet and head blocks have empty collision shapes and the block below
         * does not.
         */
        boolean safeDestination(class_243 destination) {
            class_2338 feet = class_2338.method_49638(destination);
            return level.method_8320(feet).method_26220(level, feet).method_1110()
                    && level.method_8320(feet.method_10084()).method_26220(level, feet.method_10084()).method_1110()
                    && !level.method_8320(feet.method_10074()).method_26220(level, feet.method_10074()).method_1110();
        }

        /**
         * Every shelf click costs 5 noise; a second click within 12 ticks of the last costs 6
         * more, 11 in total.
         */
        void recordShelfInteraction(class_3222 player) {
            PlayerNoise noise = players.computeIfAbsent(player.method_5667(), ignored -> new PlayerNoise());
            long now = level.method_8510();
            addNoise(player.method_5667(), 5.0D);
            if (now - noise.lastShelfInteraction <= 12L) {
                addNoise(player.method_5667(), 6.0D);
            }
            noise.lastShelfInteraction = now;
        }

        void addNoise(UUID playerId, double amount) {
            PlayerNoise noise = players.computeIfAbsent(playerId, ignored -> new PlayerNoise());
            // Negative amounts are clamped to zero so this method can only raise alert through
            // ParagraphAisleRules.applyAlert.
            noise.alert = ParagraphAisleRules.applyAlert(noise.alert, Math.max(0.0D, amount), progress);
        }

        /**
         * Players with no noise record are skipped; alert never drops below zero.
         */
        void reduceAlert(UUID playerId, double amount) {
            PlayerNoise noise = players.get(playerId);
            if (noise != null) {
                noise.alert = Math.max(0.0D, noise.alert - amount);
            }
        }

        double alert(UUID playerId) {
            PlayerNoise noise = players.get(playerId);
            return noise == null ? 0.0D : noise.alert;
        }

        /**
         * Only contributors can be caught; ParagraphAisleRules decides from the reading flag, the
         * level clock and the grace end, using zero when no record exists.
         */
        boolean canCatch(class_3222 player) {
            PlayerNoise noise = players.get(player.method_5667());
            return contributors.contains(player.method_5667())
                    && ParagraphAisleRules.canCatch(readingPlayers.contains(player.method_5667()),
                            level.method_8510(), noise == null ? 0L : noise.readingGraceUntil);
        }

        /**
         * Skips contributors who are offline or in another level, so callers only message or move
         * players actually present.
         */
        List<class_3222> liveContributorPlayers() {
            List<class_3222> result = new ArrayList<>();
            for (UUID playerId : contributors) {
                class_3222 player = level.method_8503().method_3760().method_14602(playerId);
                if (player != null && player.method_51469() == level) {
                    result.add(player);
                }
            }
            return result;
        }

        boolean isProtected(class_2338 pos) {
            return pos.equals(config.returnLectern())
                    || remainingReal.contains(pos)
                    || environment.selectedShelves().contains(pos)
                    || environment.decoys().contains(pos);
        }

        /**
         * DORMANT counts as running, so shelves, noise and the threat are active before the first
         * book is returned.
         */
        boolean isRunning() {
            return phase == Phase.DORMANT || phase == Phase.SEARCHING || phase == Phase.FINALE;
        }

        /**
         * Only valid from FINALE, which also stops a second lectern click from restarting
         * resolution.
         */
        void beginResolution() {
            if (phase != Phase.FINALE) {
                return;
            }
            phase = Phase.RESOLVING;
            // Only contributors present when the lectern is used are rewarded and returned.
            finaleSurvivors.clear();
            for (class_3222 player : liveContributorPlayers()) {
                finaleSurvivors.add(player.method_5667());
            }
            pendingFinalReturns.addAll(finaleSurvivors);
            threat.stop();
            environment.restore();
            resolutionTicks = 0;
            // A display copy of the reward item is spawned above the lectern centre for the
            // resolution sequence and removed after 60 ticks.
            class_1799 display = new class_1799(ModItems.UNWRITTEN_INDEX.get());
            visualIndex = new class_1542(level, config.returnLectern().method_10263() + 0.5D,
                    config.returnLectern().method_10264() + 1.25D, config.returnLectern().method_10260() + 0.5D, display);
            visualIndex.method_6989();
            visualIndex.method_5875(true);
            visualIndex.method_5684(true);
            visualIndex.method_35190();
            level.method_8649(visualIndex);
        }

        /**
         * Calls playFinalReturn at ticks 6, 12, ..., 42 with indices 0 to 6, seven calls, then
         * settles rewards and returns from tick 60 on each tick until nobody is pending.
         */
        void tickResolution() {
            resolutionTicks++;
            if (resolutionTicks <= 42 && resolutionTicks % 6 == 0) {
                environment.playFinalReturn(resolutionTicks / 6 - 1);
            }
            if (resolutionTicks < 60) {
                return;
            }
            if (visualIndex != null && !visualIndex.method_31481()) {
                visualIndex.method_31472();
            }
            visualIndex = null;
            // Iterates a copy because entries are removed while looping. Players who left the
            // level or were dropped from survivors lose their pending return.
            for (UUID playerId : List.copyOf(pendingFinalReturns)) {
                class_3222 player = level.method_8503().method_3760().method_14602(playerId);
                if (player == null || player.method_51469() != level || !finaleSurvivors.contains(playerId)) {
                    pendingFinalReturns.remove(playerId);
                    continue;
                }
                // Adding before queuing makes the reward and advancement happen once even when the
                // return below fails and is retried.
                if (rewardedFinalePlayers.add(playerId)) {
                    if (!DreamspaceInventoryIsolation.queuePersistentReward(player,
                            new class_1799(ModItems.UNWRITTEN_INDEX.get()))) {
                        // Retried on the next resolution tick.
                        rewardedFinalePlayers.remove(playerId);
                        continue;
                    }
                    ParagraphAisleAdvancements.awardOverdue(player);
                    player.method_7353(class_2561.method_43470("ACCOUNT CLOSED — The library no longer recognizes you as a visitor.")
                            .method_27692(class_124.field_1063), true);
                }
                // The player stays pending until the return succeeds.
                if (RealitySlipManager.returnFromDreamspace(player)) {
                    pendingFinalReturns.remove(playerId);
                }
            }
            // COMPLETE is reached only after every pending return succeeded or was dropped.
            if (pendingFinalReturns.isEmpty()) {
                phase = Phase.COMPLETE;
                contributors.clear();
                unsuppressMusic();
            }
        }

        void retryFailedReturns() {
            // Entries leave the set on success or once the player is offline or no longer in this
            // level.
            for (UUID playerId : List.copyOf(failedReturnRetries)) {
                class_3222 player = level.method_8503().method_3760().method_14602(playerId);
                if (player == null || player.method_51469() != level
                        || RealitySlipManager.returnFromDreamspace(player)) {
                    failedReturnRetries.remove(playerId);
                }
            }
        }

        /**
         * Resolution and finished phases are excluded so players returned during resolution cannot
         * turn it into a failure.
         */
        void failIfNobodyRemains() {
            if (hadContributors && contributors.isEmpty()
                    && phase != Phase.RESOLVING && phase != Phase.COMPLETE && phase != Phase.FAILED) {
                // Every contributor is gone: stop the encounter's scripted effects.
                phase = Phase.FAILED;
                cleanupRuntimeEffects();
            }
        }

        /**
         * Clears the token, the reader flag and the reservation together so a later close of that
         * book is ignored.
         */
        void releaseReservation() {
            if (reservation != null) {
                TOKENS.remove(reservation.token());
                readingPlayers.remove(reservation.playerId());
                reservation = null;
            }
        }

        /**
         * Stops the threat, restores the environment, removes the display item and re-enables
         * music; runs on failure and during cleanup.
         */
        void cleanupRuntimeEffects() {
            releaseReservation();
            threat.stop();
            environment.restore();
            if (visualIndex != null && !visualIndex.method_31481()) {
                visualIndex.method_31472();
            }
            visualIndex = null;
            unsuppressMusic();
        }

        /**
         * Also empties contributors and readers, used when the state is discarded.
         */
        void cleanup() {
            cleanupRuntimeEffects();
            contributors.clear();
            readingPlayers.clear();
        }

        /**
         * Offline players get no message, but the set is still emptied.
         */
        void unsuppressMusic() {
            for (UUID playerId : List.copyOf(musicSuppressedPlayers)) {
                class_3222 player = level.method_8503().method_3760().method_14602(playerId);
                if (player != null) {
                    DreamspaceMusicManager.setScriptedMusicSuppressed(player, false);
                }
            }
            musicSuppressedPlayers.clear();
        }
    }

    /**
     * Per-player noise record, created on demand by computeIfAbsent in the state methods.
     */
    private static final class PlayerNoise {
        double alert;
        long readingGraceUntil;
        /**
         * Starts far negative so the first shelf click is never within 12 ticks of it, and the
         * subtraction does not wrap for non-negative times.
         */
        long lastShelfInteraction = -4611686018427387904L;
        int seamUses;
        int seamCooldown;
        int contributionCount;
    }

    /**
     * A single outstanding book: who holds it, which shelf, which book number it will set as
     * progress, and its expiry tick.
     */
    private record BookReservation(UUID token, UUID playerId, class_2338 shelf,
            int bookNumber, long expiresAt) {
    }

    /**
     * Record equality lets a freshly built key find the existing state in SESSIONS.
     */
    private record SessionEncounterKey(UUID sessionId, class_2960 encounterId) {
    }

    /**
     * Marks the Paragraph Aisle dreamspace as scripted for DreamspaceReturnPolicyRegistry.
     */
    private static final class ParagraphAisleReturnPolicy implements DreamspaceReturnPolicy {
        @Override
        public boolean isScripted() {
            return true;
        }

        @Override
        public ScriptedAction onLogin(class_3222 player) {
            // Runtime state is not persisted, so logins are always allowed.
            return ScriptedAction.ALLOW;
        }
    }
}

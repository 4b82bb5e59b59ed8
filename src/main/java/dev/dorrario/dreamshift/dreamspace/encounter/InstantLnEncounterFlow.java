/*
 * Runs a scripted night-time encounter for the active players of a dimension. A static map holds
 * one Session per dimension and encounter id: tick creates it lazily, and tickOrphaned, clear or
 * departing players tear it down. Each game tick the session admits and drops participants, waits
 * out a gathering delay, then drives a timeline measured in ticks since its start: time-of-day
 * cues, phase changes that discard and respawn observer entities, per-group stalking and ambient
 * searching, two window reveals, a finale attack, an impact hit and return attempts. During night
 * phases before the finale, players are regrouped every tick by distance and shared enclosure, and
 * old groups are matched to the new clusters so their agents and targets carry over.
 * Block-scanning helpers search bounded boxes around players for interiors, windows, doors,
 * entries, patrol points and spawn spots, while small package-visible static predicates hold the
 * pure decision rules.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceEnvironmentManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2389;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4262;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Runtime for the scripted Instant LN Dreamspace encounter. Each encounter keeps
 * its own session per dimension; its players are split into observer groups that
 * all change on the same night boundaries.
 */
public final class InstantLnEncounterFlow {
	/**
	 * Phase values returned by nightPhaseAt and stored in Session.nightPhase; only their equality
	 * matters, and PHASE_DAYLIGHT also stands for any elapsed tick that falls outside the three
	 * night windows.
	 */
	static final int PHASE_DAYLIGHT = 0;
	static final int PHASE_FIRST_NIGHT = 1;
	static final int PHASE_SECOND_NIGHT = 2;
	static final int PHASE_ATTACK_NIGHT = 3;
	/**
	 * Consecutive ticks an agent may fail to make progress before its patrol target is re-picked
	 * or its door inspection is abandoned.
	 */
	private static final int STUCK_REPOSITION_TICKS = 20;
	/**
	 * Threshold for houseRefreshTicks. The counter is post-incremented before the comparison, so a
	 * group starting at 0 re-resolves its site on every 21st tick, and setting the counter to 20
	 * forces a refresh on the group's next tick.
	 */
	private static final int HOUSE_REFRESH_TICKS = 20;
	/**
	 * Ticks a searcher keeps heading for a lost target's last seen position; with the
	 * pre-decrement in tickAmbientLastSeen, the 40th tick without a sighting ends the search.
	 */
	private static final int AMBIENT_LAST_SEEN_TICKS = 40;
	private static final int AMBIENT_ATTACK_COOLDOWN_TICKS = 20;
	/**
	 * Consecutive enclosed ticks after which a member's exposure alert is re-armed, so that
	 * stepping outside again replays the reveal sound.
	 */
	private static final int EXPOSURE_REARM_TICKS = 20;
	/**
	 * The door stare length is drawn inclusively from this range as 20 + nextInt(21) ticks.
	 */
	private static final int DOOR_STARE_MIN_TICKS = 20;
	private static final int DOOR_STARE_MAX_TICKS = 40;
	/**
	 * Ticks for the first-night head turn to run from progress 0 to full progress 1.
	 */
	static final int FIRST_REVEAL_TURN_TICKS = 5;
	static final int SECOND_REVEAL_GLASS_BREAK_DELAY_TICKS = 4;
	/**
	 * Cap on cells visited by findEnclosedInterior. With a radius of 12 the search box holds 23 ×
	 * 23 = 529 cells, so a large open area stops at this cap and counts as not enclosed.
	 */
	private static final int MAX_INTERIOR_CELLS = 512;
	/**
	 * Compared squared in tickAmbientPatrol: a searcher more than 24 blocks from the site center
	 * that no member can see is teleported back to a spawn spot.
	 */
	private static final double MAX_CHASE_DISTANCE = 24.0;
	private static final double SPAWN_MIN_DISTANCE = 8.0;
	private static final double SPAWN_MAX_DISTANCE = 12.0;
	/**
	 * Horizontal distance at which a move counts as arrived; moveAgent checks it both before and
	 * after stepping.
	 */
	private static final double ARRIVAL_DISTANCE = 0.55;
	/**
	 * 0.0004 is 0.02 squared, so a step that moves the observer less than 0.02 blocks horizontally
	 * counts as a stuck tick.
	 */
	private static final double MIN_MOVE_DISTANCE_SQR = 0.0004;
	/**
	 * Cosine threshold for outsideAllViewCones: a point whose flattened direction from a player's
	 * eye has a dot of 0.2 or more with the flattened look vector, roughly within 78 degrees,
	 * counts as in view.
	 */
	private static final double VIEW_CONE_DOT = 0.20;
	/**
	 * Largest gap between a window block's center height and the target's eye height for that
	 * block to count as eye-level.
	 */
	private static final double MAX_REVEAL_EYE_DELTA = 0.85;
	/**
	 * Searchers spot only within about 60 degrees of their look direction, since the cosine of 60
	 * degrees is 0.5.
	 */
	private static final double AMBIENT_SIGHT_DOT = 0.50;
	/**
	 * Chance per patrol arrival that a searcher goes to inspect a nearby door, tried only while no
	 * agent of the group holds the door reservation.
	 */
	private static final double DOOR_INSPECTION_CHANCE = 0.25;
	/**
	 * One Session per dimension and encounter id; entries are added by tick and removed only by
	 * tickOrphaned and clear.
	 */
	private static final Map<SessionKey, Session> SESSIONS = new HashMap<>();

	private InstantLnEncounterFlow() {
	}

	/**
	 * Encounters without Instant LN config are ignored. The session for the caller's dimension and
	 * encounter is created on first use, and the work below is guarded so it runs once per game
	 * tick however many players call in.
	 */
	public static void tick(class_3222 player, DreamspaceEncounter encounter) {
		DreamspaceEncounter.InstantLnEncounter config = encounter.instantLn().orElse(null);
		if (config == null) {
			return;
		}

		class_3218 level = player.method_51469();
		SessionKey key = new SessionKey(level.method_27983(), encounter.id());
		Session session = SESSIONS.computeIfAbsent(key, ignored -> new Session());
		long gameTime = level.method_8510();
		// Later calls in the same game tick, for example for another player of the same encounter,
		// stop here so the session advances exactly once per tick.
		if (session.lastTick == gameTime) {
			return;
		}
		session.lastTick = gameTime;

		// Admission runs before departures are pruned, so a player who has just entered becomes a
		// participant and gets scripted music suppression within the same tick.
		List<class_3222> activePlayers = activePlayers(player.method_5682(), key.dimension());
		admitPlayers(level, config, session, activePlayers);
		// Participants who left the dimension, died or became spectators are dropped, and those
		// still online have their soundtrack stopped and music unsuppressed.
		Set<UUID> activeIds = new HashSet<>(activePlayers.stream().map(class_1297::method_5667).toList());
		Iterator<UUID> participantIterator = session.participants.iterator();
		while (participantIterator.hasNext()) {
			UUID participantId = participantIterator.next();
			if (activeIds.contains(participantId)) {
				continue;
			}
			participantIterator.remove();
			class_3222 departed = player.method_5682().method_3760().method_14602(participantId);
			if (departed != null) {
				stopSoundtrackAndMusic(departed, session);
			}
		}
		// With no active player the timeline is left alone; elapsed time comes from game time, so
		// it keeps advancing meanwhile and applyTimeCues catches up on missed cues when someone
		// returns.
		if (activePlayers.isEmpty()) {
			return;
		}
		// The gather clock starts on the first tick that has at least one active player.
		if (session.gatherStartGameTime == Long.MIN_VALUE) {
			session.gatherStartGameTime = gameTime;
		}
		if (session.timelineStartGameTime == Long.MIN_VALUE) {
			// The first time cue's day time is applied once as the gathering day, so
			// config.timeCues() must hold at least one cue. Example: gatherTicks 100 started at
			// game time 5000 begins the timeline at 5100.
			if (!session.gatheringDayApplied) {
				session.gatheringDayApplied = true;
				DreamspaceEnvironmentManager.setRuntimeTimeOverride(
					player.method_5682(), key.dimension(), config.timeCues().get(0).dayTime());
			}
			if (gameTime - session.gatherStartGameTime < config.gatherTicks()) {
				return;
			}
			startTimeline(level, config, session, activePlayers);
		}

		// elapsedTicks is safe here because startTimeline has set timelineStartGameTime on this or
		// an earlier tick.
		tickTimeline(level, config, session, activePlayers, elapsedTicks(session, gameTime));
	}

	/**
	 * Cleans up sessions whose Dreamspace no longer holds the encounter or whose
	 * dimension has no active player left.
	 */
	public static void tickOrphaned(MinecraftServer server) {
		// A session survives only if its dimension's Dreamspace world is loaded, that world still
		// lists this encounter id, and a player passing the activePlayers checks is in it; removal
		// goes through the iterator so the map is not changed under the loop.
		Iterator<Map.Entry<SessionKey, Session>> iterator = SESSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<SessionKey, Session> entry = iterator.next();
			SessionKey key = entry.getKey();
			boolean correctWorldLoaded = DreamspaceWorldManager.getLoadedWorld(server, key.dimension())
				.map(world -> containsEncounter(world, key.encounterId()))
				.orElse(false);
			if (correctWorldLoaded && hasActivePlayer(server, key.dimension())) {
				continue;
			}
			cleanupSession(server, key, entry.getValue());
			iterator.remove();
		}
	}

	/**
	 * Removes the player from every session; the soundtrack stop and music unsuppression are sent
	 * only where the player was a participant, and groups this leaves empty are discarded with
	 * their observers.
	 */
	public static void clearPlayer(class_3222 player) {
		for (Session session : SESSIONS.values()) {
			if (session.participants.remove(player.method_5667())) {
				stopSoundtrackAndMusic(player, session);
			}
			session.pendingReturns.remove(player.method_5667());
			removePlayerFromGroups(session, player.method_5667());
		}
	}

	/**
	 * Same bookkeeping as the player overload but with no network messages, since only the id is
	 * available.
	 */
	public static void clearPlayer(UUID playerId) {
		for (Session session : SESSIONS.values()) {
			session.participants.remove(playerId);
			session.pendingReturns.remove(playerId);
			removePlayerFromGroups(session, playerId);
		}
	}

	/**
	 * Each session is cleaned up first and the map emptied afterwards, so the map is not modified
	 * while it is being iterated.
	 */
	public static void clear(MinecraftServer server) {
		for (Map.Entry<SessionKey, Session> entry : SESSIONS.entrySet()) {
			cleanupSession(server, entry.getKey(), entry.getValue());
		}
		SESSIONS.clear();
	}

	/**
	 * Overload with no enclosures, so only horizontal distance separates players.
	 */
	static List<Set<UUID>> connectedComponents(Map<UUID, class_243> positions, double radius) {
		return connectedComponents(positions, radius, Map.of());
	}

	/**
	 * Single-link breadth-first clustering on horizontal distance: two players link when both
	 * share enclosure status and stand within radius, and links chain. Example with radius 6: A at
	 * x=0, B at 5 and C at 10 form one component although A and C are 10 apart. Insertion order of
	 * positions decides each component's first member.
	 */
	static List<Set<UUID>> connectedComponents(
		Map<UUID, class_243> positions, double radius, Map<UUID, ?> enclosures) {
		double radiusSqr = radius * radius;
		Set<UUID> unvisited = new LinkedHashSet<>(positions.keySet());
		List<Set<UUID>> result = new ArrayList<>();
		while (!unvisited.isEmpty()) {
			UUID root = unvisited.iterator().next();
			unvisited.remove(root);
			Set<UUID> component = new LinkedHashSet<>();
			ArrayDeque<UUID> queue = new ArrayDeque<>();
			queue.add(root);
			while (!queue.isEmpty()) {
				UUID current = queue.removeFirst();
				component.add(current);
				class_243 currentPos = positions.get(current);
				// Candidates are drawn only from unvisited players, so each player lands in
				// exactly one component; rescanning the unvisited set for each dequeued player
				// makes the cost quadratic in player count.
				List<UUID> adjacent = unvisited.stream()
					.filter(candidate -> shareScriptedObserver(current, candidate, enclosures))
					.filter(candidate -> horizontalDistanceSqr(currentPos, positions.get(candidate)) <= radiusSqr)
					.toList();
				for (UUID candidate : adjacent) {
					unvisited.remove(candidate);
					queue.addLast(candidate);
				}
			}
			result.add(component);
		}
		return result;
	}

	/**
	 * Players link only when both are outside any enclosure or both map to equal enclosure values;
	 * InteriorBounds is a record compared by value, so two separate flood fills of the same
	 * interior match.
	 */
	private static boolean shareScriptedObserver(UUID first, UUID second, Map<UUID, ?> enclosures) {
		boolean firstEnclosed = enclosures.containsKey(first);
		boolean secondEnclosed = enclosures.containsKey(second);
		if (firstEnclosed != secondEnclosed) {
			return false;
		}
		return !firstEnclosed || enclosures.get(first).equals(enclosures.get(second));
	}

	/**
	 * Matches each component to the unclaimed previous group with the largest
	 * membership overlap, or -1 when none overlaps.
	 */
	static List<Integer> matchComponents(List<Set<UUID>> previousGroups, List<Set<UUID>> components) {
		// Greedy in component order, so an earlier component can claim a group that a later one
		// overlaps more, and ties keep the lower index because the comparison is strict. Example:
		// previous [{A,B},{C}] and components [{A},{B,C}] give [0, 1], since group 0 is already
		// claimed when {B,C} is matched.
		Set<Integer> claimed = new HashSet<>();
		List<Integer> matches = new ArrayList<>(components.size());
		for (Set<UUID> component : components) {
			int bestIndex = -1;
			int bestOverlap = 0;
			for (int index = 0; index < previousGroups.size(); index++) {
				if (claimed.contains(index)) {
					continue;
				}
				int candidateOverlap = overlap(previousGroups.get(index), component);
				if (candidateOverlap > bestOverlap) {
					bestIndex = index;
					bestOverlap = candidateOverlap;
				}
			}
			matches.add(bestIndex);
			if (bestIndex >= 0) {
				claimed.add(bestIndex);
			}
		}
		return matches;
	}

	static DreamspaceEncounter.InstantLnTimeCue latestTimeCue(
		List<DreamspaceEncounter.InstantLnTimeCue> cues, int elapsed) {
		// Assumes cues are sorted by tick and the list is non-empty. Example with cue ticks 0, 200
		// and 600 and elapsed 450: the loop keeps the cue at 200 and stops at 600; if no cue is
		// reached, the first cue is returned.
		DreamspaceEncounter.InstantLnTimeCue latest = cues.get(0);
		for (DreamspaceEncounter.InstantLnTimeCue cue : cues) {
			if (cue.tick() > elapsed) {
				break;
			}
			latest = cue;
		}
		return latest;
	}

	static int nightPhaseAt(
		int elapsed,
		int firstNightTick,
		int firstDawnTick,
		int secondNightTick,
		int secondDawnTick,
		int attackTick,
		int returnTick
	) {
		// Windows are half-open, [start, end), and checked in order, so overlaps resolve to the
		// earlier one. Example with first night 200–600, second night 800–1200 and attack 1400 to
		// return 1800: elapsed 700 is daylight, 1500 is attack night and 1800 is daylight again.
		if (elapsed >= firstNightTick && elapsed < firstDawnTick) {
			return PHASE_FIRST_NIGHT;
		}
		if (elapsed >= secondNightTick && elapsed < secondDawnTick) {
			return PHASE_SECOND_NIGHT;
		}
		if (elapsed >= attackTick && elapsed < returnTick) {
			return PHASE_ATTACK_NIGHT;
		}
		return PHASE_DAYLIGHT;
	}

	static CrowdPopulation populationForPhase(int phase, long seed, int minSize, int maxSize) {
		// Only the second night gets a seeded crowd, sized from minSize to maxSize inclusive;
		// other phases get a lone leader, and smileys is 1 here because it counts that leader.
		// Random.nextInt throws if maxSize is below minSize.
		if (phase != PHASE_SECOND_NIGHT) {
			return new CrowdPopulation(1, 1);
		}
		Random random = new Random(seed);
		int total = minSize + random.nextInt(maxSize - minSize + 1);
		return new CrowdPopulation(total, 1);
	}

	/**
	 * Derives the seeded ambient crowd. A crowd of more than one observer has at
	 * least one smiley, and the smiley count is capped to leave a white decoy
	 * where the fractions allow it.
	 */
	static CrowdPopulation ambientPopulation(
		long seed,
		int minSize,
		int maxSize,
		double minSmileyFraction,
		double maxSmileyFraction
	) {
		// The seed is XORed with a constant so this Random does not replay the sequence of a
		// Random built from the raw group seed. Example with total 5 and fractions 0.2 and 0.6:
		// min is max(1, ceil 1.0) = 1 and max is min(4, floor 3.0) = 3, so 1 to 3 smileys. With
		// total 2 and fractions 0.2 and 0.4 the max is 0 and is raised to 1.
		Random random = new Random(seed ^ 0x94D049BB133111EBL);
		int total = minSize + random.nextInt(maxSize - minSize + 1);
		if (total == 1) {
			return new CrowdPopulation(1, 1);
		}
		int minSmileys = Math.max(1, (int) Math.ceil(total * minSmileyFraction));
		int maxSmileys = Math.min(total - 1, (int) Math.floor(total * maxSmileyFraction));
		maxSmileys = Math.max(minSmileys, maxSmileys);
		int smileys = minSmileys + random.nextInt(maxSmileys - minSmileys + 1);
		return new CrowdPopulation(total, smileys);
	}

	static boolean isAmbientPhase(int phase) {
		// Ambient searchers are created only for the first and second night, never for attack
		// night.
		return phase == PHASE_FIRST_NIGHT || phase == PHASE_SECOND_NIGHT;
	}

	static boolean canSpotExposed(
		boolean enclosed, double distanceSqr, double sightRadius, double facingDot, boolean hasLineOfSight
	) {
		// All four tests must pass, with distance compared squared. Example with sightRadius 10: a
		// target at squared distance 100 qualifies and one at 101 does not.
		return !enclosed
			&& distanceSqr <= sightRadius * sightRadius
			&& facingDot >= AMBIENT_SIGHT_DOT
			&& hasLineOfSight;
	}

	static boolean canAmbientAttack(double distanceSqr, double contactRange, int cooldownTicks) {
		// Needs an expired cooldown and contact within range, compared squared: contactRange 1.5
		// allows a squared distance up to 2.25.
		return cooldownTicks <= 0 && distanceSqr <= contactRange * contactRange;
	}

	static boolean shouldRearmExposure(int enclosedTicks) {
		// True from the 20th consecutive enclosed tick onward, so tickAmbientSearchers re-arms the
		// alert every tick after that while the member stays enclosed.
		return enclosedTicks >= EXPOSURE_REARM_TICKS;
	}

	static boolean canReserveDoor(boolean inspectorAlreadyAssigned) {
		// beginDoorInspection passes false when the caller itself holds the reservation, so a
		// holder can re-reserve while any other agent is refused.
		return !inspectorAlreadyAssigned;
	}

	static boolean isSpawnFarEnough(List<class_243> playerPositions, class_243 candidate, double minimumDistance) {
		// Distance is horizontal only; an empty position list passes because allMatch over nothing
		// is true.
		double minimumDistanceSqr = minimumDistance * minimumDistance;
		return playerPositions.stream()
			.allMatch(position -> horizontalDistanceSqr(position, candidate) >= minimumDistanceSqr);
	}

	static boolean shouldAdvanceFinalAttacker(int elapsed, int intrusionTick) {
		// Before intrusionTick the attack-night leader is held by holdIntrusionLeader; from then
		// on tickAttackGroup drives it.
		return elapsed >= intrusionTick;
	}

	static boolean shouldCreateFinalAttacker(int phase) {
		// Attack night lets a group spawn its leader without a house site.
		return phase == PHASE_ATTACK_NIGHT;
	}

	static boolean canUseAmbientPosition(boolean outdoor, double verticalDelta) {
		// The position must pass isOutdoor and be within 1.25 blocks vertically of the reference;
		// a full one-block step of 1.0 passes and 1.5 fails.
		return outdoor && Math.abs(verticalDelta) <= 1.25;
	}

	static float movementYaw(class_243 movement, boolean reverse) {
		// Yaw in degrees from atan2(-x, z) of the movement, optionally turned half a circle.
		// Example: movement (1, 0, 0) gives -90, or 90 when reversed; movement (0, 0, 1) gives 0.
		float yaw = (float) Math.toDegrees(Math.atan2(-movement.method_10216(), movement.method_10215()));
		return wrapDegrees(reverse ? yaw + 180.0f : yaw);
	}

	private static float wrapDegrees(float value) {
		// Maps into [-180, 180). Example: 190 gives -170; -190 stays -190 because Java's remainder
		// keeps the sign and then becomes 170; 540 becomes 180 and then -180.
		float wrapped = value % 360.0f;
		if (wrapped >= 180.0f) {
			wrapped -= 360.0f;
		}
		if (wrapped < -180.0f) {
			wrapped += 360.0f;
		}
		return wrapped;
	}

	private static void admitPlayers(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		List<class_3222> activePlayers
	) {
		// -1 is only a placeholder, because the soundtrack branch below also requires a started
		// timeline.
		int elapsed = session.timelineStartGameTime == Long.MIN_VALUE
			? -1
			: elapsedTicks(session, level.method_8510());
		for (class_3222 active : activePlayers) {
			// Set.add returns false for known participants, so everything below runs once per
			// arrival.
			if (!session.participants.add(active.method_5667())) {
				continue;
			}
			DreamspaceMusicManager.setScriptedMusicSuppressed(active, true);
			// Players present at the start receive the soundtrack from startTimeline; later
			// arrivals receive it here only while elapsed is still below soundtrackTicks, with the
			// shared timeline start time passed along.
			if (session.timelineStartGameTime != Long.MIN_VALUE && elapsed < config.soundtrackTicks()) {
				DreamshiftNetwork.sendScriptedSoundtrackPlay(
					active,
					session.sessionId,
					level.method_27983(),
					config.soundtrack(),
					session.timelineStartGameTime,
					config.soundtrackTicks());
			}
			// A player arriving after the finale started gets a one-member group, the intrusion
			// leader and the jumpscare at once; if the impact has already happened, the hit,
			// impact sound and return request follow immediately instead of waiting for
			// playImpact.
			if (session.finaleStarted) {
				ObserverGroup lateGroup = createObserverGroup(
					level, config, session, Set.of(active.method_5667()), List.of(active));
				session.groups.add(lateGroup);
				startFinaleForGroup(level, config, lateGroup, List.of(active));
				sendJumpscareStart(level, config, session, active);
				playEffect(active, config.jumpscareSound());
				if (session.impactPlayed) {
					DreamspaceObserverEntity leader = leaderEntity(lateGroup);
					if (leader != null) {
						leader.setAppearance(DreamspaceObserverEntity.Appearance.INSTANT_LN);
						leader.method_23667(class_1268.field_5808, true);
					}
					hitPlayer(active, leader, config);
					playEffect(active, config.impactSound());
					session.pendingReturns.add(active.method_5667());
				}
			}
		}
	}

	private static void startTimeline(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		List<class_3222> participants
	) {
		// Every later elapsed value is measured from this game time.
		session.timelineStartGameTime = level.method_8510();
		for (class_3222 participant : participants) {
			DreamshiftNetwork.sendScriptedSoundtrackPlay(
				participant,
				session.sessionId,
				level.method_27983(),
				config.soundtrack(),
				session.timelineStartGameTime,
				config.soundtrackTicks());
		}
	}

	private static void tickTimeline(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		List<class_3222> activePlayers,
		int elapsed
	) {
		// Order matters: time cues first, then the phase change that may discard every observer,
		// then group work, reveals, finale and returns, so each step sees the entities of the
		// current phase.
		applyTimeCues(level, config, session, elapsed);
		int phase = nightPhaseAt(
			elapsed,
			config.firstNightTick(),
			config.firstDawnTick(),
			config.secondNightTick(),
			config.secondDawnTick(),
			config.attackTick(),
			config.returnTick());
		reconcileNightPhase(level, config, session, phase);
		// Regrouping and stalking stop once the finale begins; startFinale regroups one last time,
		// and those groups then stay fixed for the approach and impact.
		if (phase != PHASE_DAYLIGHT && !session.finaleStarted) {
			updateObserverGroups(level, config, session, activePlayers);
			tickObserverGroups(level, config, session, activePlayers, elapsed);
		}
		// Retiring groups keep walking off in every night phase, including after the finale; a
		// switch to daylight has already discarded them in reconcileNightPhase.
		if (phase != PHASE_DAYLIGHT) {
			tickRetiringGroups(level, config, session, activePlayers);
		}
		handleRevealCues(level, config, session, activePlayers, elapsed);
		// The finale starts once, on the first tick at or after finaleTick; the approach below
		// then runs in the same tick.
		if (!session.finaleStarted && elapsed >= config.finaleTick()) {
			startFinale(level, config, session, activePlayers);
		}
		if (session.finaleStarted && !session.impactPlayed) {
			tickFinaleApproach(level, config, session, activePlayers);
		}
		// Impact runs once, on the first tick at or after impactTick, after this tick's approach
		// step.
		if (session.finaleStarted && !session.impactPlayed && elapsed >= config.impactTick()) {
			playImpact(config, session, activePlayers);
		}
		// From returnTick on, return attempts repeat every tick until each pending player has been
		// returned or has left.
		if (elapsed >= config.returnTick()) {
			attemptReturns(session, activePlayers);
		}
	}

	private static void applyTimeCues(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		int elapsed
	) {
		// appliedTimeCueCount persists, so each cue is applied exactly once in list order; after a
		// gap several due cues are applied in one call and the last one wins.
		while (session.appliedTimeCueCount < config.timeCues().size()) {
			DreamspaceEncounter.InstantLnTimeCue cue =
				config.timeCues().get(session.appliedTimeCueCount);
			if (cue.tick() > elapsed) {
				break;
			}
			DreamspaceEnvironmentManager.setRuntimeTimeOverride(
				level.method_8503(), level.method_27983(), cue.dayTime());
			session.appliedTimeCueCount++;
		}
	}

	/**
	 * Night boundaries discard every generated observer before the next phase
	 * spawns its own.
	 */
	private static void reconcileNightPhase(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		int phase
	) {
		// Nothing happens while the phase is unchanged. Any change, including to daylight,
		// discards every group, retiring group and streetlight observer before the new phase
		// spawns its own streetlight observers.
		if (phase == session.nightPhase) {
			return;
		}
		session.discardNightEntities();
		session.nightPhase = phase;
		if (phase == PHASE_FIRST_NIGHT || phase == PHASE_SECOND_NIGHT) {
			spawnStreetlightObservers(level, config, session);
		}
	}

	private static void spawnStreetlightObservers(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session
	) {
		// Streetlight observers take their position, yaw and pitch from config; spawns that fail
		// are left out and not retried.
		for (DreamspaceEncounter.ObserverSpawn spawn : config.streetlightObservers()) {
			DreamspaceObserverEntity observer = spawnObserver(
				level, spawn.pos(), spawn.yaw(), spawn.pitch(),
				DreamspaceObserverEntity.Appearance.WHITE);
			if (observer != null) {
				session.streetlightObservers.add(observer);
			}
		}
	}

	private static void updateObserverGroups(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		List<class_3222> players
	) {
		Map<UUID, class_243> positions = new LinkedHashMap<>();
		players.forEach(player -> positions.put(player.method_5667(), player.method_19538()));
		// Example: windowSearchRadius 2.5 gives a radius of 4, and 6.2 gives 7.
		int enclosureRadius = Math.max(4, (int) Math.ceil(config.windowSearchRadius()));
		Map<UUID, InteriorBounds> enclosures = new HashMap<>();
		for (class_3222 player : players) {
			InteriorBounds enclosure = findEnclosedInterior(level, player.method_24515(), enclosureRadius);
			if (enclosure != null) {
				enclosures.put(player.method_5667(), enclosure);
			}
		}
		// Players in different enclosures never share a group, even when they stand within
		// clusterRadius of each other.
		List<Set<UUID>> components = connectedComponents(positions, config.clusterRadius(), enclosures);
		List<ObserverGroup> oldGroups = new ArrayList<>(session.groups);
		List<Integer> matches = matchObserverGroups(oldGroups, components, positions);
		List<ObserverGroup> nextGroups = new ArrayList<>(components.size());
		for (int componentIndex = 0; componentIndex < components.size(); componentIndex++) {
			Set<UUID> component = components.get(componentIndex);
			int matchedIndex = matches.get(componentIndex);
			ObserverGroup group;
			// Unmatched components get fresh groups with new entities. Matched groups keep their
			// agents and entities, take the new membership, drop per-member tracking for players
			// who left, and keep their target while it is still a member.
			if (matchedIndex < 0) {
				group = createObserverGroup(level, config, session, component, playersFor(component, players));
			} else {
				group = oldGroups.get(matchedIndex);
				group.members.clear();
				group.members.addAll(component);
				group.enclosedTicks.keySet().retainAll(component);
				group.exposureAlerted.retainAll(component);
				if (group.targetPlayerId == null || !component.contains(group.targetPlayerId)) {
					group.targetPlayerId = component.iterator().next();
				}
				// Setting the counter to the threshold forces a site refresh on this group's next
				// tick.
				group.houseRefreshTicks = HOUSE_REFRESH_TICKS;
			}
			nextGroups.add(group);
		}
		// Old groups left without a component are retired after the new list is built; contains
		// compares by identity because ObserverGroup does not override equals.
		for (ObserverGroup old : oldGroups) {
			if (!nextGroups.contains(old)) {
				retireObserverGroup(level, config, session, old, players);
			}
		}
		session.groups.clear();
		session.groups.addAll(nextGroups);
	}

	private static void retireObserverGroup(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		ObserverGroup group,
		List<class_3222> players
	) {
		// If none of the group's live observers is inside any player's view cone, the group
		// vanishes at once; otherwise it first walks to an offscreen spot. A group with no live
		// observers also vanishes, since allMatch over nothing is true.
		if (group.agents.stream()
			.map(agent -> agent.observer)
			.filter(observer -> observer != null && !observer.method_31481())
			.allMatch(observer -> outsideAllViewCones(players, observer.method_19538()))) {
			group.discardAll();
			return;
		}
		// findOffscreenSpawn reads players.get(0), so this needs at least one player; tick returns
		// before the timeline when none is active.
		group.retireTarget = findOffscreenSpawn(level, players);
		session.retiringGroups.add(group);
	}

	private static void tickRetiringGroups(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		List<class_3222> players
	) {
		Iterator<ObserverGroup> iterator = session.retiringGroups.iterator();
		while (iterator.hasNext()) {
			ObserverGroup group = iterator.next();
			List<DreamspaceObserverEntity> observers = group.agents.stream()
				.map(agent -> agent.observer)
				.filter(observer -> observer != null && !observer.method_31481())
				.toList();
			// A retiring group is discarded as soon as it has no live observer or all of them are
			// outside every player's view cone, so it can never disappear in plain sight.
			if (observers.isEmpty()
				|| observers.stream().allMatch(observer -> outsideAllViewCones(players, observer.method_19538()))) {
				group.discardAll();
				iterator.remove();
				continue;
			}
			// The retire target is computed once and reused on later ticks.
			if (group.retireTarget == null) {
				group.retireTarget = findOffscreenSpawn(level, players);
			}
			for (ObserverAgent agent : group.agents) {
				if (agent.observer != null && !agent.observer.method_31481()) {
					// Retiring agents walk straight at roamSpeed with moveAgent, which does no
					// ground or outdoor checks.
					moveAgent(agent, group.retireTarget, config.roamSpeed(), false);
				}
			}
		}
	}

	private static List<Integer> matchObserverGroups(
		List<ObserverGroup> previousGroups, List<Set<UUID>> components, Map<UUID, class_243> positions) {
		// Snapshots freeze each old group's members, target and leader position, so the matching
		// below reads no live group state.
		List<GroupSnapshot> snapshots = previousGroups.stream().map(group -> {
			DreamspaceObserverEntity leader = leaderEntity(group);
			return new GroupSnapshot(Set.copyOf(group.members), group.targetPlayerId,
				leader == null ? null : leader.method_19538());
		}).toList();
		return matchComponents(snapshots, components, positions);
	}

	/**
	 * Prefers matches that keep a group's target, then the closest leader, then
	 * the largest overlap, so targets and appearances do not rotate between
	 * surviving groups.
	 */
	static List<Integer> matchComponents(
		List<GroupSnapshot> previousGroups, List<Set<UUID>> components, Map<UUID, class_243> positions) {
		// Only pairs sharing at least one member become candidates; distance is from the old
		// leader to the component's centroid, and groups without a leader get Double.MAX_VALUE and
		// rank last on distance.
		List<GroupMatch> candidates = new ArrayList<>();
		for (int oldIndex = 0; oldIndex < previousGroups.size(); oldIndex++) {
			GroupSnapshot old = previousGroups.get(oldIndex);
			for (int componentIndex = 0; componentIndex < components.size(); componentIndex++) {
				Set<UUID> component = components.get(componentIndex);
				int overlap = overlap(old.members(), component);
				if (overlap == 0) {
					continue;
				}
				class_243 center = componentCentroid(component, positions);
				double distance = old.leaderPosition() == null
					? Double.MAX_VALUE
					: horizontalDistanceSqr(old.leaderPosition(), center);
				boolean retainsTarget = old.targetPlayerId() != null
					&& component.contains(old.targetPlayerId());
				candidates.add(new GroupMatch(
					oldIndex, componentIndex, retainsTarget, overlap, distance));
			}
		}
		// reversed() here applies only to the boolean key, so pairs that keep their target sort
		// first; ties go to the smaller squared distance, then the larger overlap. Example: a pair
		// keeping its target at 100 blocks² beats a pair that loses it at 4 blocks².
		candidates.sort(Comparator
			.comparing(GroupMatch::retainsTarget).reversed()
			.thenComparingDouble(GroupMatch::distanceSqr)
			.thenComparing(Comparator.comparingInt(GroupMatch::overlap).reversed()));
		Set<Integer> claimedGroups = new HashSet<>();
		Set<Integer> claimedComponents = new HashSet<>();
		List<Integer> matches = new ArrayList<>();
		for (int index = 0; index < components.size(); index++) {
			matches.add(-1);
		}
		// Greedy assignment over the sorted pairs: each group and each component is claimed at
		// most once, and components left unclaimed stay at -1.
		for (GroupMatch candidate : candidates) {
			if (claimedGroups.contains(candidate.groupIndex())
				|| claimedComponents.contains(candidate.componentIndex())) {
				continue;
			}
			matches.set(candidate.componentIndex(), candidate.groupIndex());
			claimedGroups.add(candidate.groupIndex());
			claimedComponents.add(candidate.componentIndex());
		}
		return matches;
	}

	private static ObserverGroup createObserverGroup(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		Set<UUID> members,
		List<class_3222> players
	) {
		// The seed depends only on session, phase and sorted members, so regrouping to the same
		// membership in the same phase reproduces the same crowd size, appearance order and random
		// sequence.
		long seed = crowdSeed(session.sessionId, session.nightPhase, members);
		CrowdPopulation population = populationForPhase(
			session.nightPhase, seed, config.clusterMinSize(), config.clusterMaxSize());
		ObserverGroup group = new ObserverGroup(members, seed);
		// The first member is a provisional target; a site found around an interior may replace it
		// with a member inside that interior.
		group.targetPlayerId = members.iterator().next();
		group.site = resolveHouseSite(
			level, config, players, group.targetPlayerId, session.usedRevealWindowBlocks);
		if (group.site != null) {
			group.targetPlayerId = group.site.targetPlayerId();
		}
		List<DreamspaceObserverEntity.Appearance> appearances = new ArrayList<>(population.total());
		// Index 0 becomes the scripted leader with the INSTANT_LN appearance; the remaining WHITE
		// agents form the reveal crowd, which only the second night sizes above one.
		appearances.add(DreamspaceObserverEntity.Appearance.INSTANT_LN);
		while (appearances.size() < population.total()) {
			appearances.add(DreamspaceObserverEntity.Appearance.WHITE);
		}
		for (int index = 0; index < appearances.size(); index++) {
			DreamspaceObserverEntity.Appearance appearance = appearances.get(index);
			AgentRole role = index == 0 ? AgentRole.SCRIPTED_LEADER : AgentRole.REVEAL_CROWD;
			ObserverAgent agent = new ObserverAgent(appearance, role, null, 0);
			agent.target = choosePatrolTarget(group, null);
			group.agents.add(agent);
		}
		// Ambient searchers are appended after the scripted agents with appearances shuffled by
		// the group's own Random, so which searchers are INSTANT_LN is reproducible for a given
		// seed; they start without a target and pick one while patrolling.
		if (isAmbientPhase(session.nightPhase)) {
			CrowdPopulation ambient = ambientPopulation(seed, config.ambientMinSize(),
				config.ambientMaxSize(), config.smileyMinFraction(), config.smileyMaxFraction());
			List<DreamspaceObserverEntity.Appearance> ambientAppearances =
				new ArrayList<>(ambient.total());
			for (int index = 0; index < ambient.smileys(); index++) {
				ambientAppearances.add(DreamspaceObserverEntity.Appearance.INSTANT_LN);
			}
			while (ambientAppearances.size() < ambient.total()) {
				ambientAppearances.add(DreamspaceObserverEntity.Appearance.WHITE);
			}
			Collections.shuffle(ambientAppearances, group.random);
			for (DreamspaceObserverEntity.Appearance appearance : ambientAppearances) {
				ObserverAgent agent = new ObserverAgent(
					appearance, AgentRole.AMBIENT_SEARCHER, null, 0);
				agent.target = null;
				group.agents.add(agent);
			}
		}
		// latchAperture keeps this null unless the site was built around an enclosed interior.
		if (group.site != null) {
			group.latchedAperture = latchAperture(group.latchedAperture,
				group.site.windowAperture(), group.site.enclosed());
		}
		// On attack night spawning waits until tickObserverGroups flips spawnReady and zeroes
		// spawnTicks.
		group.spawnReady = session.nightPhase != PHASE_ATTACK_NIGHT;
		return group;
	}

	private static void tickObserverGroups(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		List<class_3222> activePlayers,
		int elapsed
	) {
		for (ObserverGroup group : session.groups) {
			// Members are resolved against the active players; a group whose members are all gone
			// is skipped here, not removed.
			List<class_3222> members = playersFor(group.members, activePlayers);
			if (members.isEmpty()) {
				continue;
			}
			// If the stored target left, the first present member becomes the target.
			class_3222 target = playerById(group.targetPlayerId, members);
			if (target == null) {
				target = members.get(0);
				group.targetPlayerId = target.method_5667();
			}
			// Post-increment: the refresh runs when the counter has already reached the threshold,
			// and the counter then restarts at 0.
			if (group.houseRefreshTicks++ >= HOUSE_REFRESH_TICKS) {
				HouseSite refreshed = resolveHouseSite(
					level, config, members, group.targetPlayerId, session.usedRevealWindowBlocks);
				if (refreshed != null) {
					// The latch is updated before the site is replaced, so the first enclosed
					// aperture stays in use for reveals even if later refreshes find another
					// window.
					group.latchedAperture = latchAperture(
						group.latchedAperture,
						refreshed.windowAperture(),
						refreshed.enclosed());
					group.site = refreshed;
					group.targetPlayerId = refreshed.targetPlayerId();
					target = playerById(group.targetPlayerId, members);
					if (target == null) {
						target = members.get(0);
					}
				}
				group.houseRefreshTicks = 0;
			}
			boolean attackNight = session.nightPhase == PHASE_ATTACK_NIGHT;
			// On attack night a group may spawn without a site; on other nights it needs one.
			boolean canSpawn = shouldCreateFinalAttacker(session.nightPhase) || group.site != null;
			if (canSpawn && !group.spawnReady) {
				group.spawnReady = true;
				group.spawnTicks = 0;
			}
			if (canSpawn) {
				if (attackNight) {
					ensureIntrusionLeader(level, group, members);
				} else {
					// On the second night only the leader spawns before the reveal;
					// stageSecondNightCrowd places the crowd when the reveal happens.
					boolean leaderOnly = session.nightPhase == PHASE_SECOND_NIGHT
						&& !group.secondRevealDelivered;
					ensureAgents(level, config, session, group, members, leaderOnly, elapsed);
				}
				group.spawnTicks++;
			}
			// Attack night branches on intrusionTick: before it the leader holds and faces its
			// target, afterwards it runs the intrusion and chase. Other nights drive the scripted
			// agents and then the ambient searchers.
			if (attackNight) {
				if (shouldAdvanceFinalAttacker(elapsed, config.intrusionTick())) {
					tickAttackGroup(level, config, group, members);
				} else {
					holdIntrusionLeader(group, members);
				}
			} else {
				tickStalkingGroup(level, config, session, group, members, target, elapsed);
				tickAmbientSearchers(level, config, group, members);
			}
		}
	}

	private static void ensureAgents(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		ObserverGroup group,
		List<class_3222> members,
		boolean leaderOnly,
		int elapsed
	) {
		// Live observer positions seed the occupied list; it grows during this pass so later
		// spawns keep apart from earlier ones.
		List<class_243> occupied = group.agents.stream()
			.map(agent -> agent.observer)
			.filter(observer -> observer != null && !observer.method_31481())
			.map(class_1297::method_19538)
			.toList();
		List<class_243> mutableOccupied = new ArrayList<>(occupied);
		for (ObserverAgent agent : group.agents) {
			// An agent is skipped when it is crowd on a leader-only tick, already has a live
			// observer, is still within its spawn delay, or is the leader with no aperture to
			// approach.
			if ((agent.role == AgentRole.REVEAL_CROWD && leaderOnly)
				|| (agent.observer != null && !agent.observer.method_31481())
				|| agent.spawnDelayTicks > group.spawnTicks
				|| agent.role == AgentRole.SCRIPTED_LEADER && activeAperture(group) == null) {
				continue;
			}
			class_243 spawn = agent.role == AgentRole.SCRIPTED_LEADER
				? scriptedLeaderSpawn(level, config, session, group, members, elapsed)
				: findAgentSpawn(level, config, members, group.site, mutableOccupied, group.random);
			// spawnObserver may return null; the agent's observer then stays null and the spawn is
			// retried on a later tick.
			agent.observer = spawnObserver(
				level, spawn, 0.0f, 0.0f, agent.appearance);
			agent.stuckTicks = 0;
			if (agent.observer != null) {
				mutableOccupied.add(agent.observer.method_19538());
			}
		}
	}

	private static void tickStalkingGroup(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		ObserverGroup group,
		List<class_3222> members,
		class_3222 target,
		int elapsed
	) {
		// Ambient searchers are driven by tickAmbientSearchers, so only the scripted leader and
		// crowd are handled here.
		for (ObserverAgent agent : group.agents) {
			if (agent.role == AgentRole.AMBIENT_SEARCHER) {
				continue;
			}
			DreamspaceObserverEntity observer = agent.observer;
			if (observer == null || observer.method_31481()) {
				continue;
			}
			if (agent.role == AgentRole.SCRIPTED_LEADER) {
				WindowAperture aperture = activeAperture(group);
				class_243 window = aperture == null ? null : aperture.approach();
				// First night before the reveal the leader walks to the window with its yaw set
				// half a circle from its walking direction; after the reveal it is not moved and
				// runs the head turn instead.
				if (session.nightPhase == PHASE_FIRST_NIGHT && !group.firstRevealDelivered) {
					if (window != null) {
						moveAgent(agent, window, config.roamSpeed(), true);
					}
				} else if (session.nightPhase == PHASE_FIRST_NIGHT) {
					observer.method_18799(class_243.field_1353);
					tickFirstRevealTurn(group, observer, target, elapsed);
				} else if (!group.secondRevealDelivered) {
					if (window != null) {
						moveAgent(agent, window, config.roamSpeed(), false);
					}
					face(observer, target.method_33571());
				} else {
					observer.method_18799(class_243.field_1353);
					face(observer, target.method_33571());
				}
			} else {
				observer.method_18799(class_243.field_1353);
				face(observer, target.method_33571());
			}
		}
	}

	private static void tickAttackGroup(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		ObserverGroup group,
		List<class_3222> members
	) {
		ObserverAgent leader = leaderAgent(group);
		if (leader == null || leader.observer == null || leader.observer.method_31481()) {
			return;
		}
		DreamspaceObserverEntity observer = leader.observer;
		// The leader re-targets the nearest member by horizontal distance on every tick.
		class_3222 target = members.stream()
			.min(Comparator.comparingDouble(member ->
				horizontalDistanceSqr(observer.method_19538(), member.method_19538())))
			.orElse(members.get(0));
		group.targetPlayerId = target.method_5667();
		IntrusionEntry entry = group.intrusionEntry;
		// Intrusion runs in stages over several ticks: reach exteriorPos, break the entry column
		// and count it cleared only once both blocks are passable, then reach interiorPos and mark
		// the group inside. Each stage returns early until done, so the chase starts only after
		// entry.
		if (entry != null && !group.enteredInterior) {
			if (!group.entryCleared) {
				if (!moveAgent(leader, entry.exteriorPos(), config.chaseSpeed(), false)) {
					face(observer, target.method_33571());
					return;
				}
				breakFinaleEntry(level, entry.entryFeetPos());
				group.entryCleared = isPassableColumn(level, entry.entryFeetPos());
				observer.method_18799(class_243.field_1353);
				face(observer, target.method_33571());
				return;
			}
			if (!moveAgent(leader, entry.interiorPos(), config.chaseSpeed(), false)) {
				face(observer, target.method_33571());
				return;
			}
			group.enteredInterior = true;
		}
		// Inside, or when no entry exists, a breakable block on the sight line is broken first and
		// the observer waits that tick; otherwise it closes in until within contactRange of the
		// target.
		class_243 delta = horizontal(target.method_19538().method_1020(observer.method_19538()));
		if (breakFinalePathBlock(level, observer, target)) {
			observer.method_18799(class_243.field_1353);
		} else if (delta.method_1027() > config.contactRange() * config.contactRange()) {
			moveAgent(leader, target.method_19538(), config.chaseSpeed(), false);
		} else {
			observer.method_18799(class_243.field_1353);
		}
		face(observer, target.method_33571());
	}

	private static void ensureIntrusionLeader(
		class_3218 level,
		ObserverGroup group,
		List<class_3222> members
	) {
		// Without a leader agent there is nothing to spawn or turn.
		ObserverAgent leader = leaderAgent(group);
		if (leader == null) {
			return;
		}
		class_3222 target = playerById(group.targetPlayerId, members);
		if (target == null) {
			target = members.get(0);
		}
		group.targetPlayerId = target.method_5667();
		// The entry is taken from the current site the first time one exists and kept from then
		// on; a live leader outside every member's view cone is teleported straight to the entry's
		// exterior.
		IntrusionEntry resolvedEntry = group.site == null ? null : group.site.intrusionEntry();
		if (group.intrusionEntry == null && resolvedEntry != null) {
			group.intrusionEntry = resolvedEntry;
			if (leader.observer != null && !leader.observer.method_31481()
				&& outsideAllViewCones(members, leader.observer.method_19538())) {
				leader.observer.method_5808(
					resolvedEntry.exteriorPos().method_10216(),
					resolvedEntry.exteriorPos().method_10214(),
					resolvedEntry.exteriorPos().method_10215(),
					leader.observer.method_36454(),
					0.0f);
				leader.observer.method_18799(class_243.field_1353);
			}
		}
		// A live leader only turns toward the target; otherwise a new INSTANT_LN leader is spawned
		// at the entry exterior, or at an offscreen spot when no entry is known.
		if (leader.observer != null && !leader.observer.method_31481()) {
			face(leader.observer, target.method_33571());
			return;
		}

		class_243 spawn = group.intrusionEntry == null
			? findOffscreenSpawn(level, members)
			: group.intrusionEntry.exteriorPos();
		leader.observer = spawnObserver(
			level, spawn, 0.0f, 0.0f, DreamspaceObserverEntity.Appearance.INSTANT_LN);
		leader.stuckTicks = 0;
		if (leader.observer != null) {
			leader.observer.setAppearance(DreamspaceObserverEntity.Appearance.INSTANT_LN);
			face(leader.observer, target.method_33571());
		}
	}

	private static void holdIntrusionLeader(ObserverGroup group, List<class_3222> members) {
		// Keeps a live leader unmoved and facing its target until intrusionTick; a missing leader
		// is not respawned here.
		ObserverAgent leader = leaderAgent(group);
		if (leader == null || leader.observer == null || leader.observer.method_31481()) {
			return;
		}
		class_3222 target = playerById(group.targetPlayerId, members);
		if (target == null) {
			target = members.get(0);
		}
		leader.observer.method_18799(class_243.field_1353);
		face(leader.observer, target.method_33571());
	}

	private static class_243 scriptedLeaderSpawn(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		ObserverGroup group,
		List<class_3222> members,
		int elapsed
	) {
		// Without an aperture the leader spawns like any other agent, at a scored patrol point or
		// an offscreen spot.
		WindowAperture aperture = activeAperture(group);
		if (aperture == null) {
			return findAgentSpawn(level, config, members, group.site, List.of(), group.random);
		}
		// The second reveal tick is used on the second night and also on any other phase other
		// than the first night.
		int revealTick = session.nightPhase == PHASE_FIRST_NIGHT
			? config.firstRevealTick()
			: config.secondRevealTick();
		// Distance is the ticks left until the reveal times roamSpeed, clamped to 2.5..7 blocks,
		// matching how far the leader walks toward the window at roamSpeed per tick. Example:
		// reveal at 400, elapsed 380 and roamSpeed 0.15 give 3.0 blocks; once the reveal has
		// passed it is 2.5.
		double distance = Math.max(2.5, Math.min(7.0, Math.max(0, revealTick - elapsed) * config.roamSpeed()));
		class_243 outward = directionVector(aperture.outward());
		class_243 proposed = aperture.approach().method_1019(outward.method_1021(distance));
		class_243 safe = safeFeetPosition(level, proposed.method_10216(), aperture.approach().method_10214(),
			proposed.method_10215());
		// If no ground is found at the proposed spot, the approach point itself is used.
		return safe == null ? aperture.approach() : safe;
	}

	private static WindowAperture activeAperture(ObserverGroup group) {
		// A latched aperture wins over the current site's aperture.
		return group.latchedAperture != null
			? group.latchedAperture
			: group.site == null ? null : group.site.windowAperture();
	}

	/**
	 * Latches the candidate aperture only when none is latched yet and it belongs
	 * to an enclosed site; otherwise the current one is kept.
	 */
	static WindowAperture latchAperture(
		WindowAperture current,
		WindowAperture candidate,
		boolean candidateIsEnclosed
	) {
		// Example: a null current with an enclosed candidate gives the candidate; a null current
		// with an open-air candidate stays null; once set, the value is returned unchanged on
		// every later call.
		return current == null && candidateIsEnclosed ? candidate : current;
	}

	private static void tickAmbientSearchers(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		ObserverGroup group,
		List<class_3222> members
	) {
		// Enclosure is recomputed for every member on every tick, with the same radius rule as
		// grouping.
		int enclosureRadius = Math.max(4, (int) Math.ceil(config.windowSearchRadius()));
		Map<UUID, Boolean> enclosed = new HashMap<>();
		for (class_3222 member : members) {
			boolean isEnclosed =
				findEnclosedInterior(level, member.method_24515(), enclosureRadius) != null;
			enclosed.put(member.method_5667(), isEnclosed);
			if (isEnclosed) {
				// merge counts consecutive enclosed ticks and stepping outside resets the count to
				// 0; from 20 enclosed ticks on, the member leaves exposureAlerted.
				int ticks = group.enclosedTicks.merge(member.method_5667(), 1, Integer::sum);
				if (shouldRearmExposure(ticks)) {
					group.exposureAlerted.remove(member.method_5667());
				}
			} else {
				group.enclosedTicks.put(member.method_5667(), 0);
			}
		}

		for (ObserverAgent agent : group.agents) {
			if (agent.role != AgentRole.AMBIENT_SEARCHER) {
				continue;
			}
			// A searcher without a live observer releases any door reservation so another searcher
			// can take it.
			if (agent.observer == null || agent.observer.method_31481()) {
				releaseDoorInspection(group, agent);
				continue;
			}
			if (agent.attackCooldownTicks > 0) {
				agent.attackCooldownTicks--;
			}
			// Among the members this searcher can spot, the horizontally nearest wins; a sighting
			// starts or redirects the chase and refreshes the last seen data, even in the middle
			// of a door inspection.
			class_3222 witnessTarget = members.stream()
				.filter(member -> canObserverSpot(level, config, agent.observer, member,
					enclosed.get(member.method_5667())))
				.min(Comparator.comparingDouble(member ->
					horizontalDistanceSqr(agent.observer.method_19538(), member.method_19538())))
				.orElse(null);
			if (witnessTarget != null) {
				beginAmbientChase(group, agent, witnessTarget);
				agent.lastSeenPosition = witnessTarget.method_19538();
				agent.lastSeenTicks = AMBIENT_LAST_SEEN_TICKS;
				// The reveal sound plays once per exposure, because exposureAlerted keeps the
				// member until the alert is re-armed after 20 enclosed ticks.
				if (group.exposureAlerted.add(witnessTarget.method_5667())) {
					playEffect(witnessTarget, config.revealSound());
				}
			}
			// The state handler runs after the sighting update in the same tick, so a fresh
			// sighting is acted on at once.
			switch (agent.ambientState) {
				case CHASE -> tickAmbientChase(level, config, group, agent, members, enclosed);
				case LAST_SEEN -> tickAmbientLastSeen(level, config, group, agent, members, enclosed);
				case INSPECT_DOOR -> tickDoorInspection(level, config, group, agent);
				case PATROL -> tickAmbientPatrol(level, config, group, agent, members);
			}
		}
	}

	private static boolean canObserverSpot(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		DreamspaceObserverEntity observer,
		class_3222 target,
		boolean enclosed
	) {
		// Both vectors are flattened; if either is close to zero length the facing test passes
		// with a dot of 1.0.
		class_243 toTarget = horizontal(target.method_33571().method_1020(observer.method_33571()));
		class_243 look = horizontal(observer.method_5720());
		double facingDot = toTarget.method_1027() < 0.001 || look.method_1027() < 0.001
			? 1.0
			: look.method_1029().method_1026(toTarget.method_1029());
		// The ray runs from observer eye to target eye with the observer as the entity argument; a
		// result type of field_1333 counts as a clear line. Sight reach is clusterRadius.
		class_3965 hit = level.method_17742(new class_3959(
			observer.method_33571(),
			target.method_33571(),
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348,
			observer));
		return canSpotExposed(
			enclosed,
			horizontalDistanceSqr(observer.method_19538(), target.method_19538()),
			config.clusterRadius(),
			facingDot,
			hit.method_17783() == class_239.class_240.field_1333);
	}

	private static void beginAmbientChase(
		ObserverGroup group, ObserverAgent agent, class_3222 target) {
		// Releasing the door first keeps a group reservation from outliving the inspection it
		// belonged to.
		releaseDoorInspection(group, agent);
		agent.ambientState = AmbientState.CHASE;
		agent.chaseTargetId = target.method_5667();
		agent.target = target.method_19538();
	}

	private static void tickAmbientChase(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		ObserverGroup group,
		ObserverAgent agent,
		List<class_3222> members,
		Map<UUID, Boolean> enclosed
	) {
		// The chase ends if the target left the group. If the target is enclosed or fails
		// isOutdoor, the searcher switches to inspecting a door near the target, or patrols when
		// no door is found or another agent holds the reservation.
		class_3222 target = playerById(agent.chaseTargetId, members);
		if (target == null) {
			resumeAmbientPatrol(group, agent);
			return;
		}
		if (enclosed.getOrDefault(target.method_5667(), false)) {
			if (!beginDoorInspection(level, config, group, agent, target.method_19538())) {
				resumeAmbientPatrol(group, agent);
			}
			return;
		}
		if (!isOutdoor(level, target.method_19538())) {
			if (!beginDoorInspection(level, config, group, agent, target.method_19538())) {
				resumeAmbientPatrol(group, agent);
			}
			return;
		}
		// While visible, the last seen data is refreshed; once out of sight the state becomes
		// LAST_SEEN and that handler runs in the same tick.
		boolean visible = hasClearSight(level, agent.observer, target);
		if (visible) {
			agent.lastSeenPosition = target.method_19538();
			agent.lastSeenTicks = AMBIENT_LAST_SEEN_TICKS;
			double distanceSqr = horizontalDistanceSqr(agent.observer.method_19538(), target.method_19538());
			// A hit deals config.hitDamage through method_5643 with a source built from the
			// observer and starts a 20-tick cooldown, which tickAmbientSearchers counts down once
			// per tick.
			if (visible && canAmbientAttack(distanceSqr, config.contactRange(), agent.attackCooldownTicks)) {
				agent.observer.method_18799(class_243.field_1353);
				face(agent.observer, target.method_33571());
				agent.observer.method_23667(class_1268.field_5808, true);
				target.method_5643(target.method_48923().method_48812(agent.observer), config.hitDamage());
				agent.attackCooldownTicks = AMBIENT_ATTACK_COOLDOWN_TICKS;
			} else {
				// Approach uses moveAmbientAgent, so the searcher refuses steps that leave outdoor
				// ground or change height by more than 1.25.
				moveAmbientAgent(level, agent, target.method_19538(), config.chaseSpeed());
				face(agent.observer, target.method_33571());
			}
		} else {
			agent.ambientState = AmbientState.LAST_SEEN;
			tickAmbientLastSeen(level, config, group, agent, members, enclosed);
		}
	}

	private static void tickAmbientLastSeen(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		ObserverGroup group,
		ObserverAgent agent,
		List<class_3222> members,
		Map<UUID, Boolean> enclosed
	) {
		// The search ends if the target left; an enclosed target or a last seen spot failing
		// isOutdoor sends the searcher to a door near the target instead.
		class_3222 target = playerById(agent.chaseTargetId, members);
		if (target == null) {
			resumeAmbientPatrol(group, agent);
			return;
		}
		if (enclosed.getOrDefault(target.method_5667(), false)) {
			if (!beginDoorInspection(level, config, group, agent, target.method_19538())) {
				resumeAmbientPatrol(group, agent);
			}
			return;
		}
		if (!isOutdoor(level, agent.lastSeenPosition)) {
			if (!beginDoorInspection(level, config, group, agent, target.method_19538())) {
				resumeAmbientPatrol(group, agent);
			}
			return;
		}
		// Pre-decrement: starting from 40, the 40th call without a fresh sighting returns to
		// patrol; a null last seen position also ends it.
		if (agent.lastSeenPosition == null || --agent.lastSeenTicks <= 0) {
			resumeAmbientPatrol(group, agent);
			return;
		}
		// Reaching the last seen spot without a new sighting also ends the search.
		if (moveAmbientAgent(level, agent, agent.lastSeenPosition, config.chaseSpeed())) {
			resumeAmbientPatrol(group, agent);
		}
	}

	private static boolean hasClearSight(
		class_3218 level, DreamspaceObserverEntity observer, class_3222 target) {
		class_3965 hit = level.method_17742(new class_3959(
			observer.method_33571(),
			target.method_33571(),
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348,
			observer));
		return hit.method_17783() == class_239.class_240.field_1333;
	}

	private static void tickAmbientPatrol(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		ObserverGroup group,
		ObserverAgent agent,
		List<class_3222> members
	) {
		DreamspaceObserverEntity observer = agent.observer;
		// Pause ticks keep the searcher unmoved; nextInt(9) below gives a pause of 0 to 8 ticks
		// after each new target.
		if (agent.pauseTicks > 0) {
			agent.pauseTicks--;
			observer.method_18799(class_243.field_1353);
			return;
		}
		// Arrival, or having no target, triggers a new choice; while no agent holds the door
		// reservation, a 25 percent roll may send the searcher to a door near itself instead.
		if (agent.target == null
			|| horizontalDistanceSqr(observer.method_19538(), agent.target) <= ARRIVAL_DISTANCE * ARRIVAL_DISTANCE) {
			if (group.doorInspector == null
				&& group.random.nextDouble() < DOOR_INSPECTION_CHANCE
				&& beginDoorInspection(level, config, group, agent, observer.method_19538())) {
				return;
			}
			class_243 previous = agent.target;
			// The new target must differ from the last one and have a clear outdoor route; null
			// leaves the searcher standing until the next tick tries again.
			agent.target = chooseClearPatrolTarget(level, group, observer.method_19538(), previous);
			agent.pauseTicks = group.random.nextInt(9);
			agent.stuckTicks = 0;
		}
		if (agent.target == null) {
			observer.method_18799(class_243.field_1353);
			return;
		}
		moveAmbientAgent(level, agent, agent.target, config.roamSpeed());
		// After 20 stuck ticks the target is re-picked from the current position.
		if (agent.stuckTicks >= STUCK_REPOSITION_TICKS) {
			agent.target = chooseClearPatrolTarget(level, group, observer.method_19538(), agent.target);
			agent.stuckTicks = 0;
		}
		// A searcher more than 24 blocks from the site center while outside every member's view
		// cone is teleported to a fresh spawn spot and given a new target from there.
		if (group.site != null
			&& horizontalDistanceSqr(observer.method_19538(), group.site.center())
				> MAX_CHASE_DISTANCE * MAX_CHASE_DISTANCE
			&& outsideAllViewCones(members, observer.method_19538())) {
			class_243 replacement = findAgentSpawn(level, config, members, group.site, List.of(), group.random);
			observer.method_5808(replacement.method_10216(), replacement.method_10214(), replacement.method_10215(),
				observer.method_36454(), 0.0f);
			observer.method_18799(class_243.field_1353);
			agent.target = chooseClearPatrolTarget(level, group, replacement, null);
		}
	}

	private static void tickDoorInspection(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		ObserverGroup group,
		ObserverAgent agent
	) {
		DoorInspection inspection = agent.doorInspection;
		// The inspection ends if the block at doorPos is no longer a class_2323.
		if (inspection == null
			|| !(level.method_8320(inspection.doorPos()).method_26204() instanceof class_2323)) {
			resumeAmbientPatrol(group, agent);
			return;
		}
		// While walking to the stand spot, progress is polled each tick and 20 stuck ticks abandon
		// the inspection.
		if (!moveAmbientAgent(level, agent, inspection.standPos(), config.roamSpeed())) {
			if (agent.stuckTicks >= STUCK_REPOSITION_TICKS) {
				resumeAmbientPatrol(group, agent);
			}
			return;
		}
		agent.observer.method_18799(class_243.field_1353);
		face(agent.observer, class_243.method_24953(inspection.doorPos()));
		// stateTicks of -1 marks the first tick at the stand spot, where the stare length is
		// drawn; later ticks count it down. Example: a draw of 25 returns to patrol on the 25th
		// tick after arrival.
		if (agent.stateTicks < 0) {
			agent.stateTicks = DOOR_STARE_MIN_TICKS
				+ group.random.nextInt(DOOR_STARE_MAX_TICKS - DOOR_STARE_MIN_TICKS + 1);
		} else if (--agent.stateTicks <= 0) {
			resumeAmbientPatrol(group, agent);
		}
	}

	private static boolean beginDoorInspection(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		ObserverGroup group,
		ObserverAgent agent,
		class_243 near
	) {
		// At most one agent per group inspects a door at a time; on success the chase data is
		// cleared and the stand spot becomes the target.
		if (!canReserveDoor(group.doorInspector != null && group.doorInspector != agent)) {
			return false;
		}
		// The door is searched around near with windowSearchRadius; no qualifying stand spot means
		// no inspection and no reservation.
		DoorInspection inspection = findDoorInspection(level, near, config.windowSearchRadius());
		if (inspection == null) {
			return false;
		}
		group.doorInspector = agent;
		agent.ambientState = AmbientState.INSPECT_DOOR;
		agent.doorInspection = inspection;
		agent.target = inspection.standPos();
		agent.stateTicks = -1;
		agent.chaseTargetId = null;
		return true;
	}

	private static void resumeAmbientPatrol(ObserverGroup group, ObserverAgent agent) {
		// Every chase and inspection field is reset; the null target makes tickAmbientPatrol
		// choose a new one on the next tick.
		releaseDoorInspection(group, agent);
		agent.ambientState = AmbientState.PATROL;
		agent.chaseTargetId = null;
		agent.lastSeenPosition = null;
		agent.lastSeenTicks = 0;
		agent.stateTicks = 0;
		agent.target = null;
	}

	private static void releaseDoorInspection(ObserverGroup group, ObserverAgent agent) {
		// The reservation is cleared only if this agent holds it.
		if (group.doorInspector == agent) {
			group.doorInspector = null;
		}
		agent.doorInspection = null;
	}

	private static boolean moveAgent(
		ObserverAgent agent, class_243 target, double speed, boolean reverse) {
		DreamspaceObserverEntity observer = agent.observer;
		// Moves straight toward the target by up to speed per call, ignoring height. Example: at
		// distance 0.4 it returns true at once; at distance 3 with speed 0.2 it steps 0.2 and
		// returns false.
		class_243 delta = horizontal(target.method_1020(observer.method_19538()));
		double distance = delta.method_1033();
		if (distance <= ARRIVAL_DISTANCE) {
			observer.method_18799(class_243.field_1353);
			agent.stuckTicks = 0;
			return true;
		}
		class_243 movement = delta.method_1029().method_1021(Math.min(speed, distance));
		class_243 before = observer.method_19538();
		observer.method_18799(movement);
		observer.method_5784(class_1313.field_6308, movement);
		// The yaw is set from the intended movement before the stuck check, so a blocked agent
		// still turns toward its path.
		setObserverRotation(observer, movementYaw(movement, reverse), 0.0f);
		// Stuck counting uses the displacement actually achieved, so a move blocked by terrain
		// counts even though movement was requested.
		if (horizontalDistanceSqr(before, observer.method_19538()) <= MIN_MOVE_DISTANCE_SQR) {
			agent.stuckTicks++;
			return false;
		}
		agent.stuckTicks = 0;
		return horizontalDistanceSqr(observer.method_19538(), target)
			<= ARRIVAL_DISTANCE * ARRIVAL_DISTANCE;
	}

	private static boolean moveAmbientAgent(
		class_3218 level, ObserverAgent agent, class_243 target, double speed) {
		DreamspaceObserverEntity observer = agent.observer;
		// The next step's landing cell is checked before moving: safeFeetPosition must find
		// ground, which must pass isOutdoor and be within 1.25 vertically; otherwise the agent
		// stays and gains a stuck tick that callers use to re-plan.
		class_243 delta = horizontal(target.method_1020(observer.method_19538()));
		double distance = delta.method_1033();
		if (distance <= ARRIVAL_DISTANCE) {
			observer.method_18799(class_243.field_1353);
			agent.stuckTicks = 0;
			return true;
		}
		class_243 next = observer.method_19538().method_1019(delta.method_1029().method_1021(Math.min(speed, distance)));
		class_243 safe = safeFeetPosition(level, next.method_10216(), observer.method_23318(), next.method_10215());
		if (safe == null
			|| !canUseAmbientPosition(isOutdoor(level, safe), safe.method_10214() - observer.method_23318())) {
			observer.method_18799(class_243.field_1353);
			agent.stuckTicks++;
			return false;
		}
		// The real step is made by moveAgent, which recomputes the same step and reports arrival.
		return moveAgent(agent, target, speed, false);
	}

	private static void handleRevealCues(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		List<class_3222> activePlayers,
		int elapsed
	) {
		// Reveals are retried every tick of their night from the reveal tick on; groups already
		// delivered are skipped inside revealGroupLeaders.
		if (session.nightPhase == PHASE_FIRST_NIGHT && elapsed >= config.firstRevealTick()) {
			revealGroupLeaders(level, config, session, session.groups, activePlayers, PHASE_FIRST_NIGHT, elapsed);
		}
		if (session.nightPhase == PHASE_SECOND_NIGHT && elapsed >= config.secondRevealTick()) {
			revealGroupLeaders(level, config, session, session.groups, activePlayers, PHASE_SECOND_NIGHT, elapsed);
		}
	}

	private static boolean revealGroupLeaders(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		List<ObserverGroup> groups,
		List<class_3222> activePlayers,
		int phase,
		int elapsed
	) {
		boolean allDelivered = true;
		for (ObserverGroup group : groups) {
			List<class_3222> members = playersFor(group.members, activePlayers);
			// Skipped groups do not affect the result; a group missing its leader agent, aperture
			// or entity makes it false.
			if (members.isEmpty()
				|| phase == PHASE_FIRST_NIGHT && group.firstRevealDelivered
				|| phase == PHASE_SECOND_NIGHT && group.secondRevealDelivered) {
				continue;
			}
			ObserverAgent leader = leaderAgent(group);
			if (leader == null) {
				allDelivered = false;
				continue;
			}
			WindowAperture aperture = activeAperture(group);
			if (aperture == null || aperture.blocks().isEmpty()) {
				allDelivered = false;
				continue;
			}
			// Revealing latches the aperture even for open-air sites, so the group keeps this
			// window from now on.
			if (group.latchedAperture == null) {
				group.latchedAperture = aperture;
			}
			class_243 reveal = aperture.approach();
			// A leader that never spawned or was removed is spawned directly at the approach
			// point; one more than 0.55 blocks away is teleported there.
			if (leader.observer == null || leader.observer.method_31481()) {
				leader.observer = spawnObserver(
					level, reveal, 0.0f, 0.0f, DreamspaceObserverEntity.Appearance.INSTANT_LN);
			}
			DreamspaceObserverEntity observer = leader.observer;
			if (observer == null) {
				allDelivered = false;
				continue;
			}
			class_3222 target = playerById(group.targetPlayerId, members);
			if (target == null) {
				target = members.get(0);
			}
			if (horizontalDistanceSqr(observer.method_19538(), reveal) > ARRIVAL_DISTANCE * ARRIVAL_DISTANCE) {
				observer.method_5808(reveal.method_10216(), reveal.method_10214(), reveal.method_10215(),
					observer.method_36454(), 0.0f);
			}
			observer.setAppearance(DreamspaceObserverEntity.Appearance.INSTANT_LN);
			observer.method_18799(class_243.field_1353);
			// First night: the head turn starts, every present member hears the reveal sound, and
			// the window blocks are marked used so later aperture searches skip them.
			if (phase == PHASE_FIRST_NIGHT) {
				beginFirstRevealTurn(group, observer, target, elapsed);
				members.forEach(member -> playEffect(member, config.revealSound()));
				session.usedRevealWindowBlocks.addAll(aperture.blocks());
			} else {
				face(observer, target.method_33571());
				if (!stageSecondNightCrowd(level, group, reveal, target, aperture)) {
					allDelivered = false;
					continue;
				}
				if (group.secondRevealStartElapsed < 0) {
					group.secondRevealStartElapsed = elapsed;
					members.forEach(member -> playEffect(member, config.revealSound()));
					session.usedRevealWindowBlocks.addAll(aperture.blocks());
				}
				if (!shouldBreakSecondRevealWindow(elapsed, group.secondRevealStartElapsed)) {
					allDelivered = false;
					continue;
				}
				if (!breakSecondRevealWindow(level, aperture, observer)) {
					// The reveal is not delivered yet; it is retried next tick.
					allDelivered = false;
					continue;
				}
			}
			// The delivery flag stops further reveal work for this group in this phase.
			if (phase == PHASE_FIRST_NIGHT) {
				group.firstRevealDelivered = true;
			} else {
				group.secondRevealDelivered = true;
			}
		}
		return allDelivered;
	}

	private static void beginFirstRevealTurn(
		ObserverGroup group,
		DreamspaceObserverEntity observer,
		class_3222 target,
		int elapsed
	) {
		// Body and head start turned half a circle away from the target with level pitch. Example:
		// a target yaw of 30 gives a body yaw of -150.
		LookRotation targetRotation = lookRotation(observer, target.method_33571());
		group.firstRevealBodyYaw = wrapDegrees(targetRotation.yaw() + 180.0f);
		group.firstRevealStartElapsed = elapsed;
		setObserverHeadRotation(observer, group.firstRevealBodyYaw, group.firstRevealBodyYaw, 0.0f);
	}

	private static void tickFirstRevealTurn(
		ObserverGroup group,
		DreamspaceObserverEntity observer,
		class_3222 target,
		int elapsed
	) {
		// The first call after a reveal may arrive without a recorded start, in which case the
		// turn begins here.
		if (group.firstRevealStartElapsed < 0) {
			beginFirstRevealTurn(group, observer, target, elapsed);
			return;
		}
		// The target direction is recomputed every tick, so the head follows a moving target while
		// the body stays at firstRevealBodyYaw; head yaw and pitch come from class_3532 calls
		// given progress and the start and end values.
		LookRotation targetRotation = lookRotation(observer, target.method_33571());
		float progress = firstRevealTurnProgress(elapsed - group.firstRevealStartElapsed);
		setObserverHeadRotation(
			observer,
			group.firstRevealBodyYaw,
			class_3532.method_17821(progress, group.firstRevealBodyYaw, targetRotation.yaw()),
			class_3532.method_16439(progress, 0.0f, targetRotation.pitch()));
	}

	static float firstRevealTurnProgress(int elapsedTicks) {
		// Smoothstep on linear progress over 5 ticks: 0 ticks gives 0, 2 ticks gives 0.4² × (3 −
		// 0.8) = 0.352, and 5 or more give 1.
		float linear = class_3532.method_15363(elapsedTicks / (float) FIRST_REVEAL_TURN_TICKS, 0.0f, 1.0f);
		return linear * linear * (3.0f - 2.0f * linear);
	}

	/**
	 * The window breaks only once the reveal has been staged for a few ticks.
	 */
	static boolean shouldBreakSecondRevealWindow(int elapsed, int revealStartElapsed) {
		// Example with the crowd first staged at 100: elapsed 103 gives false and 104 gives true;
		// a start of -1 means not yet staged.
		return revealStartElapsed >= 0
			&& elapsed - revealStartElapsed >= SECOND_REVEAL_GLASS_BREAK_DELAY_TICKS;
	}

	private static boolean breakSecondRevealWindow(
		class_3218 level,
		WindowAperture aperture,
		DreamspaceObserverEntity observer
	) {
		// Breaks only the one remaining aperture block nearest the observer's eye per call; false
		// when none remains or method_22352 reports failure.
		class_2338 glass = aperture.blocks().stream()
			.filter(pos -> isRevealAperture(level.method_8320(pos)))
			.min(Comparator.comparingDouble(pos ->
				class_243.method_24953(pos).method_1025(observer.method_33571())))
			.orElse(null);
		return glass != null && level.method_22352(glass, false);
	}

	/** Places the reveal crowd in rows outside the window, all facing the target. */
	private static boolean stageSecondNightCrowd(
		class_3218 level,
		ObserverGroup group,
		class_243 reveal,
		class_3222 target,
		WindowAperture aperture
	) {
		boolean allStaged = true;
		// crowdIndex advances for every crowd agent, failed ones included, so each keeps a stable
		// slot; missing observers are spawned at their slot and live ones are teleported there on
		// every call.
		int crowdIndex = 0;
		for (ObserverAgent agent : group.agents) {
			if (agent.role != AgentRole.REVEAL_CROWD) {
				continue;
			}
			class_243 placement = secondRevealPosition(level, reveal, target, aperture, crowdIndex++);
			if (agent.observer == null || agent.observer.method_31481()) {
				agent.observer = spawnObserver(
					level, placement, 0.0f, 0.0f, DreamspaceObserverEntity.Appearance.WHITE);
			} else {
				agent.observer.method_5808(
					placement.method_10216(), placement.method_10214(), placement.method_10215(),
					agent.observer.method_36454(), 0.0f);
			}
			if (agent.observer == null || agent.observer.method_31481()) {
				allStaged = false;
				continue;
			}
			agent.observer.setAppearance(DreamspaceObserverEntity.Appearance.WHITE);
			agent.observer.method_18799(class_243.field_1353);
			face(agent.observer, target.method_33571());
		}
		return allStaged;
	}

	private static class_243 secondRevealPosition(
		class_3218 level,
		class_243 reveal,
		class_3222 target,
		WindowAperture aperture,
		int crowdIndex
	) {
		// Outward comes from the aperture, or without one from the target toward the reveal point;
		// a near-zero vector defaults to (0, 0, 1). right is outward turned a quarter: outward (0,
		// 0, 1) gives (-1, 0, 0).
		class_243 outward = aperture == null
			? horizontal(reveal.method_1020(target.method_19538()))
			: directionVector(aperture.outward());
		outward = outward.method_1027() < 0.001 ? new class_243(0.0, 0.0, 1.0) : outward.method_1029();
		class_243 right = new class_243(-outward.method_10215(), 0.0, outward.method_10216());
		double width = aperture == null ? 3.0 : aperture.width();
		class_243 offset = secondRevealOffset(crowdIndex, width);
		// Candidate is reveal + right × offset.x + outward × offset.z, checked at the target's
		// feet height so the observer's eyes line up with the target's.
		class_243 candidate = reveal.method_1019(right.method_1021(offset.method_10216()))
			.method_1019(outward.method_1021(offset.method_10215()));
		class_243 safe = eyeAlignedFeetPosition(level, candidate.method_10216(), target.method_23318(),
			candidate.method_10215());
		if (safe != null && isVisibleThroughAperture(level, target, safe, aperture)) {
			return safe;
		}
		// If the slot is blocked or not visible through the window, sideways nudges are tried in
		// this order, nearest first.
		for (double lateralNudge : new double[] {-0.45, 0.45, -0.90, 0.90}) {
			class_243 nudged = candidate.method_1019(right.method_1021(lateralNudge));
			safe = eyeAlignedFeetPosition(level, nudged.method_10216(), target.method_23318(), nudged.method_10215());
			if (safe != null && isVisibleThroughAperture(level, target, safe, aperture)) {
				return safe;
			}
		}
		// When no nearby cell is visible through the window, fall back to the
		// unchecked position so the reveal keeps its timing.
		return new class_243(candidate.method_10216(), target.method_23318(), candidate.method_10215());
	}

	static class_243 secondRevealOffset(int crowdIndex) {
		// Default width of 3 gives three columns.
		return secondRevealOffset(crowdIndex, 3.0);
	}

	static class_243 secondRevealOffset(int crowdIndex, double apertureWidth) {
		// Columns are floor(width) clamped to 1..4 and centred on the window; rows start 0.8 out
		// and step 0.9 further. Example width 3: index 0 gives x -1, z 0.8 and index 4 gives row
		// 1, column 1, so x 0, z 1.7. Width 2: index 3 gives x 0.5, z 1.7.
		int columns = Math.max(1, Math.min(4, (int) Math.floor(apertureWidth)));
		int row = crowdIndex / columns;
		int column = crowdIndex % columns;
		return new class_243(column - (columns - 1) * 0.5, 0.0, 0.8 + row * 0.9);
	}

	private static void startFinale(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		List<class_3222> activePlayers
	) {
		// Regroups one final time before finaleStarted freezes the groups; each group with present
		// members gets its intrusion leader, and each member the jumpscare message and sound.
		updateObserverGroups(level, config, session, activePlayers);
		session.finaleStarted = true;
		for (ObserverGroup group : session.groups) {
			List<class_3222> members = playersFor(group.members, activePlayers);
			if (members.isEmpty()) {
				continue;
			}
			startFinaleForGroup(level, config, group, members);
			for (class_3222 member : members) {
				sendJumpscareStart(level, config, session, member);
				playEffect(member, config.jumpscareSound());
			}
		}
	}

	private static void startFinaleForGroup(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		ObserverGroup group,
		List<class_3222> members
	) {
		// Only makes sure the leader exists and faces its target; approach movement comes from
		// tickFinaleApproach.
		ensureIntrusionLeader(level, group, members);
	}

	private static void sendJumpscareStart(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		class_3222 player
	) {
		// Sends the finale start as absolute game time plus durations relative to it. Example:
		// finaleTick 2400, impactTick 2460 and returnTick 2520 send a duration of 120 and an
		// impact offset of 60.
		DreamshiftNetwork.sendInstantLnJumpscareStart(
			player,
			session.sessionId,
			level.method_27983(),
			session.timelineStartGameTime + config.finaleTick(),
			config.returnTick() - config.finaleTick(),
			config.impactTick() - config.finaleTick());
	}

	private static void tickFinaleApproach(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		List<class_3222> activePlayers
	) {
		// Every tick between finale and impact the leader is respawned if lost and driven by
		// tickAttackGroup, whatever the night phase is.
		for (ObserverGroup group : session.groups) {
			List<class_3222> members = playersFor(group.members, activePlayers);
			if (members.isEmpty()) {
				continue;
			}
			ensureIntrusionLeader(level, group, members);
			tickAttackGroup(level, config, group, members);
		}
	}

	private static void playImpact(
		DreamspaceEncounter.InstantLnEncounter config,
		Session session,
		List<class_3222> activePlayers
	) {
		// The flag is set first so the impact runs once. A live leader switches to INSTANT_LN and
		// runs method_23667; each present member gets the impact sound, a hit and a pending
		// return.
		session.impactPlayed = true;
		Map<UUID, class_3222> byId = new HashMap<>();
		activePlayers.forEach(player -> byId.put(player.method_5667(), player));
		for (ObserverGroup group : session.groups) {
			DreamspaceObserverEntity leader = leaderEntity(group);
			if (leader != null && !leader.method_31481()) {
				leader.setAppearance(DreamspaceObserverEntity.Appearance.INSTANT_LN);
				leader.method_23667(class_1268.field_5808, true);
			}
			for (UUID memberId : group.members) {
				class_3222 member = byId.get(memberId);
				if (member == null) {
					continue;
				}
				playEffect(member, config.impactSound());
				// leader may be null or removed here; hitPlayer then builds a damage source
				// without an attacker.
				hitPlayer(member, leader, config);
				session.pendingReturns.add(memberId);
			}
		}
	}

	private static void attemptReturns(Session session, List<class_3222> activePlayers) {
		Map<UUID, class_3222> byId = new HashMap<>();
		activePlayers.forEach(player -> byId.put(player.method_5667(), player));
		// Iterates over a copy because entries are removed inside. Players no longer active are
		// dropped without a return; the soundtrack stop is sent on each attempt, and a failed
		// return is retried next tick.
		for (UUID playerId : List.copyOf(session.pendingReturns)) {
			class_3222 player = byId.get(playerId);
			if (player == null) {
				session.pendingReturns.remove(playerId);
				continue;
			}
			DreamshiftNetwork.sendScriptedSoundtrackStop(player, session.sessionId);
			if (RealitySlipManager.returnFromDreamspace(player)) {
				session.pendingReturns.remove(playerId);
			}
		}
	}

	private static void hitPlayer(
		class_3222 player,
		DreamspaceObserverEntity observer,
		DreamspaceEncounter.InstantLnEncounter config
	) {
		// Damage is capped at method_6032() minus 1 and floored at 0. Example: a value of 5 with
		// hitDamage 8 deals 4; a value of 1 deals nothing, and field_6037 is set instead.
		float damage = Math.min(config.hitDamage(), Math.max(0.0f, player.method_6032() - 1.0f));
		if (damage > 0.0f) {
			if (observer != null && !observer.method_31481()) {
				player.method_5643(player.method_48923().method_48812(observer), damage);
			} else {
				player.method_5643(player.method_48923().method_48830(), damage);
			}
		} else {
			player.field_6037 = true;
		}
	}

	private static boolean breakFinalePathBlock(
		class_3218 level, DreamspaceObserverEntity observer, class_3222 target) {
		// Casts from observer eye to target eye; only a field_1332 hit on a finale break target is
		// broken, and true means a block was removed this tick.
		class_3965 hit = level.method_17742(new class_3959(
			observer.method_33571(),
			target.method_33571(),
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348,
			observer));
		return hit.method_17783() == class_239.class_240.field_1332 && breakFinaleBlock(level, hit.method_17777());
	}

	private static boolean breakFinaleBlock(class_3218 level, class_2338 pos) {
		class_2680 state = level.method_8320(pos);
		if (!isFinaleBreakTarget(state)) {
			return false;
		}
		// For a class_2323, the block above the lower half is destroyed first and then the lower
		// half; the result is true if either broke. Blocks that are not break targets are never
		// broken.
		if (state.method_26204() instanceof class_2323) {
			class_2338 lower = finaleDoorLowerHalf(pos, state);
			boolean broke = destroyFinaleBlock(level, lower.method_10084());
			return destroyFinaleBlock(level, lower) || broke;
		}
		return level.method_22352(pos, false);
	}

	private static boolean breakFinaleEntry(class_3218 level, class_2338 feetPos) {
		// Both the entry feet block and the one above it are attempted, even if the first fails.
		boolean broke = breakFinaleBlock(level, feetPos);
		return breakFinaleBlock(level, feetPos.method_10084()) || broke;
	}

	private static boolean destroyFinaleBlock(class_3218 level, class_2338 pos) {
		// Re-checks the target rule, because the block above a lower half may be something else.
		if (!isFinaleBreakTarget(level.method_8320(pos))) {
			return false;
		}
		return level.method_22352(pos, false);
	}

	static boolean isFinaleBreakTarget(class_2680 state) {
		return isFinaleBreakTargetBlockClass(state.method_26204().getClass());
	}

	static boolean isFinaleBreakTargetBlockClass(Class<?> blockClass) {
		// Break targets are instances of class_2323, class_4262 or class_2389, subclasses
		// included.
		return class_2323.class.isAssignableFrom(blockClass)
			|| class_4262.class.isAssignableFrom(blockClass)
			|| class_2389.class.isAssignableFrom(blockClass);
	}

	static int finaleBreakPriorityBlockClass(Class<?> blockClass) {
		// Priority 0 for class_2323, 1 for other break targets and Integer.MAX_VALUE otherwise;
		// addIntrusionEntry keeps the lower value of the feet and head blocks.
		if (class_2323.class.isAssignableFrom(blockClass)) {
			return 0;
		}
		return isFinaleBreakTargetBlockClass(blockClass) ? 1 : Integer.MAX_VALUE;
	}

	static class_2338 finaleDoorLowerHalf(class_2338 pos, class_2680 state) {
		// A state counts as the upper half only if it is a class_2323 whose field_10946 property
		// exists and equals field_12609; then the position below is returned.
		boolean upperHalf = state.method_26204() instanceof class_2323
			&& state.method_28498(class_2323.field_10946)
			&& state.method_11654(class_2323.field_10946) == class_2756.field_12609;
		return finaleDoorLowerHalf(pos, upperHalf);
	}

	static class_2338 finaleDoorLowerHalf(class_2338 pos, boolean upperHalf) {
		return upperHalf ? pos.method_10074() : pos;
	}

	private static HouseSite resolveHouseSite(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		List<class_3222> members,
		UUID targetPlayerId,
		Set<class_2338> usedRevealWindowBlocks
	) {
		// Each member's enclosed interior is scored by how many members it contains, then by
		// smaller area. Example: two interiors each holding 2 members with areas 30 and 20 resolve
		// to the one with area 20.
		if (members.isEmpty()) {
			return null;
		}
		class_3222 target = playerById(targetPlayerId, members);
		if (target == null) {
			target = members.get(0);
		}

		InteriorBounds bestBounds = null;
		int bestOccupants = 0;
		int bestArea = Integer.MAX_VALUE;
		int searchRadius = Math.max(4, (int) Math.ceil(config.windowSearchRadius()));
		for (class_3222 member : members) {
			InteriorBounds bounds = findEnclosedInterior(level, member.method_24515(), searchRadius);
			if (bounds == null) {
				continue;
			}
			int occupants = 0;
			for (class_3222 candidate : members) {
				class_2338 pos = candidate.method_24515();
				if (bounds.contains(pos)) {
					occupants++;
				}
			}
			int area = bounds.area();
			if (occupants > bestOccupants
				|| occupants == bestOccupants && area < bestArea) {
				bestBounds = bounds;
				bestOccupants = occupants;
				bestArea = area;
			}
		}
		// If the chosen interior does not hold the target, the first member inside it becomes the
		// target.
		if (bestBounds != null && !bestBounds.contains(target.method_24515())) {
			for (class_3222 member : members) {
				if (bestBounds.contains(member.method_24515())) {
					target = member;
					break;
				}
			}
		}

		// Without an interior: member centroid, radial outdoor patrol points, no intrusion entry,
		// the nearest door's direction and a window search around the target. With one: interior
		// center, ring patrol points, an entry, the front door side and a window search around the
		// bounds.
		class_243 center = bestBounds == null ? groupCentroid(members) : bestBounds.center();
		List<class_243> patrolPoints = bestBounds == null
			? radialPatrolPoints(level, config, center, target.method_23318())
			: housePatrolPoints(level, config, bestBounds);
		IntrusionEntry intrusionEntry = bestBounds == null
			? null
			: findIntrusionEntry(level, bestBounds, target.method_19538());
		class_2350 front = bestBounds == null
			? findNearestDoorDirection(level, target, config.windowSearchRadius())
			: findFrontDoorDirection(level, bestBounds, target.method_19538());
		WindowAperture windowAperture = bestBounds == null
			? findNearestWindowAperture(
				level, target, config.windowSearchRadius(), front, usedRevealWindowBlocks)
			: findWindowAperture(level, target, bestBounds, front, usedRevealWindowBlocks);
		// If no patrol points survived, radial points are retried without the outdoor requirement;
		// the list may still end up empty.
		if (patrolPoints.isEmpty()) {
			patrolPoints = radialPatrolPoints(level, config, center, target.method_23318(), false);
		}
		// enclosed is true only when an interior was found, which decides whether latchAperture
		// accepts this site's aperture.
		return new HouseSite(windowAperture, List.copyOf(patrolPoints), center,
			target.method_5667(), bestBounds != null, intrusionEntry);
	}

	private static class_2350 findFrontDoorDirection(
		class_3218 level, InteriorBounds bounds, class_243 target) {
		class_2350 bestDirection = null;
		double bestDistance = Double.MAX_VALUE;
		// Walks each side of the interior: for each cell along that edge, the wall cell one step
		// outward at feet and head height is tested for class_2323. The side whose door cell is
		// nearest the target wins; null if none.
		for (class_2350 outward : class_2350.class_2353.field_11062) {
			int min = outward.method_10166() == class_2350.class_2351.field_11048 ? bounds.minZ() : bounds.minX();
			int max = outward.method_10166() == class_2350.class_2351.field_11048 ? bounds.maxZ() : bounds.maxX();
			for (int lateral = min; lateral <= max; lateral++) {
				int interiorX = outward == class_2350.field_11039 ? bounds.minX()
					: outward == class_2350.field_11034 ? bounds.maxX() : lateral;
				int interiorZ = outward == class_2350.field_11043 ? bounds.minZ()
					: outward == class_2350.field_11035 ? bounds.maxZ() : lateral;
				class_2338 wallFeet = new class_2338(interiorX, bounds.feetY(), interiorZ)
					.method_10093(outward);
				if (level.method_8320(wallFeet).method_26204() instanceof class_2323
					|| level.method_8320(wallFeet.method_10084()).method_26204() instanceof class_2323) {
					double distance = horizontalDistanceSqr(class_243.method_24953(wallFeet), target);
					if (distance < bestDistance) {
						bestDistance = distance;
						bestDirection = outward;
					}
				}
			}
		}
		return bestDirection;
	}

	private static class_2350 findNearestDoorDirection(
		class_3218 level, class_3222 target, double searchRadius) {
		// Scans a square of side 2 × radius + 1 around the target's block, from one below to two
		// above; upper halves are skipped so each door counts once, and the direction comes from
		// the nearest door's offset.
		int radius = (int) Math.ceil(searchRadius);
		class_2338 origin = target.method_24515();
		class_2338 nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (int x = origin.method_10263() - radius; x <= origin.method_10263() + radius; x++) {
			for (int z = origin.method_10260() - radius; z <= origin.method_10260() + radius; z++) {
				for (int y = origin.method_10264() - 1; y <= origin.method_10264() + 2; y++) {
					class_2338 candidate = new class_2338(x, y, z);
					class_2680 state = level.method_8320(candidate);
					if (!(state.method_26204() instanceof class_2323)
						|| (state.method_28498(class_2323.field_10946)
							&& state.method_11654(class_2323.field_10946) == class_2756.field_12609)) {
						continue;
					}
					double distance = class_243.method_24953(candidate).method_1025(target.method_19538());
					if (distance < nearestDistance) {
						nearestDistance = distance;
						nearest = candidate;
					}
				}
			}
		}
		return nearest == null ? null : nearestHorizontalDirection(
			horizontal(class_243.method_24953(nearest).method_1020(target.method_19538())));
	}

	/**
	 * Looks for a wall cell next to the interior whose feet and head blocks are
	 * each passable or breakable, with at least one of them breakable. Doors are
	 * preferred, then the entry nearest the target.
	 */
	private static IntrusionEntry findIntrusionEntry(
		class_3218 level, InteriorBounds bounds, class_243 target) {
		// Candidates come from every edge cell on all four sides; corner cells are tried once for
		// each of their two sides.
		List<IntrusionEntry> candidates = new ArrayList<>();
		for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
			addIntrusionEntry(
				level, new class_2338(x, bounds.feetY(), bounds.minZ()), class_2350.field_11043, target, candidates);
			addIntrusionEntry(
				level, new class_2338(x, bounds.feetY(), bounds.maxZ()), class_2350.field_11035, target, candidates);
		}
		for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
			addIntrusionEntry(
				level, new class_2338(bounds.minX(), bounds.feetY(), z), class_2350.field_11039, target, candidates);
			addIntrusionEntry(
				level, new class_2338(bounds.maxX(), bounds.feetY(), z), class_2350.field_11034, target, candidates);
		}
		return candidates.stream()
			.min(Comparator.comparingInt(IntrusionEntry::priority)
				.thenComparingDouble(IntrusionEntry::distanceSqr))
			.orElse(null);
	}

	private static void addIntrusionEntry(
		class_3218 level,
		class_2338 interiorFeet,
		class_2350 outward,
		class_243 target,
		List<IntrusionEntry> candidates
	) {
		// entryFeet is the wall cell just outward of the edge cell; exterior is one cell further
		// out and interior is the edge cell itself, and both need ground found by
		// safeFeetPosition.
		class_2338 entryFeet = interiorFeet.method_10093(outward);
		class_2680 feetState = level.method_8320(entryFeet);
		class_2680 headState = level.method_8320(entryFeet.method_10084());
		boolean feetPassable = feetState.method_26220(level, entryFeet).method_1110();
		boolean headPassable = headState.method_26220(level, entryFeet.method_10084()).method_1110();
		boolean feetBreakable = isFinaleBreakTarget(feetState);
		boolean headBreakable = isFinaleBreakTarget(headState);
		// Rejects the cell if its feet or head block is neither passable nor breakable, or if
		// neither is breakable, so an open gap never counts as an entry.
		if (!feetPassable && !feetBreakable || !headPassable && !headBreakable
			|| !feetBreakable && !headBreakable) {
			return;
		}
		class_2338 exteriorFeet = entryFeet.method_10093(outward);
		class_243 exterior = safeFeetPosition(
			level, exteriorFeet.method_10263() + 0.5, exteriorFeet.method_10264(), exteriorFeet.method_10260() + 0.5);
		class_243 interior = safeFeetPosition(
			level, interiorFeet.method_10263() + 0.5, interiorFeet.method_10264(), interiorFeet.method_10260() + 0.5);
		if (exterior == null || interior == null) {
			return;
		}
		// Lower priority wins first, so any entry involving a class_2323 beats all other entries
		// regardless of distance.
		int priority = Math.min(
			finaleBreakPriorityBlockClass(feetState.method_26204().getClass()),
			finaleBreakPriorityBlockClass(headState.method_26204().getClass()));
		candidates.add(new IntrusionEntry(
			entryFeet, exterior, interior, priority, horizontalDistanceSqr(interior, target)));
	}

	/**
	 * Flood-fills passable two-block columns around the player. An area that
	 * reaches the search radius, or is too small or too large, does not count as
	 * enclosed.
	 */
	private static InteriorBounds findEnclosedInterior(
		class_3218 level, class_2338 playerPos, int radius) {
		// The fill stays at the starting feet height and moves only sideways; a passable column at
		// or beyond radius from the start marks a leak. Example radius 4: the fill can cover at
		// most 7 × 7 = 49 cells.
		class_2338 start = findPassableFeet(level, playerPos);
		if (start == null) {
			return null;
		}
		int feetY = start.method_10264();
		int minX = start.method_10263();
		int maxX = start.method_10263();
		int minZ = start.method_10260();
		int maxZ = start.method_10260();
		boolean leaked = false;
		ArrayDeque<class_2338> queue = new ArrayDeque<>();
		Set<Long> visited = new HashSet<>();
		queue.add(start);
		visited.add(start.method_10063());
		// The loop stops once more than 512 cells are visited, and the check below then rejects
		// the area.
		while (!queue.isEmpty() && visited.size() <= MAX_INTERIOR_CELLS) {
			class_2338 current = queue.removeFirst();
			minX = Math.min(minX, current.method_10263());
			maxX = Math.max(maxX, current.method_10263());
			minZ = Math.min(minZ, current.method_10260());
			maxZ = Math.max(maxZ, current.method_10260());
			for (class_2350 direction : class_2350.class_2353.field_11062) {
				class_2338 next = current.method_10093(direction);
				if (Math.abs(next.method_10263() - start.method_10263()) >= radius
					|| Math.abs(next.method_10260() - start.method_10260()) >= radius) {
					if (isPassableColumn(level, next)) {
						leaked = true;
					}
					continue;
				}
				if (isPassableColumn(level, next) && visited.add(next.method_10063())) {
					queue.addLast(next);
				}
			}
		}
		if (leaked || visited.size() > MAX_INTERIOR_CELLS || visited.size() < 4) {
			return null;
		}
		// The bounds are the rectangle spanning every reached cell, so an L-shaped room yields its
		// bounding box.
		return new InteriorBounds(minX, maxX, minZ, maxZ, feetY);
	}

	private static class_2338 findPassableFeet(class_3218 level, class_2338 origin) {
		// Tries one below, then the given block, then one above; the first passable column wins.
		for (int offset = -1; offset <= 1; offset++) {
			class_2338 candidate = origin.method_10069(0, offset, 0);
			if (isPassableColumn(level, candidate)) {
				return candidate;
			}
		}
		return null;
	}

	private static boolean isPassableColumn(class_3218 level, class_2338 feet) {
		// Both the feet block and the block above must pass the method_26220(...).method_1110()
		// test.
		return level.method_8320(feet).method_26220(level, feet).method_1110()
			&& level.method_8320(feet.method_10084()).method_26220(level, feet.method_10084()).method_1110();
	}

	private static List<class_243> housePatrolPoints(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		InteriorBounds bounds
	) {
		List<class_243> points = new ArrayList<>();
		Set<class_2338> seen = new HashSet<>();
		// Candidates lie on a rectangle two blocks outside the interior, every second block, and
		// must pass addPatrolPoint's ground, outdoor and radius checks, so a small house with a
		// large patrolMinRadius can yield no points.
		int padding = 2;
		int minX = bounds.minX() - padding;
		int maxX = bounds.maxX() + padding;
		int minZ = bounds.minZ() - padding;
		int maxZ = bounds.maxZ() + padding;
		for (int x = minX; x <= maxX; x += 2) {
			addPatrolPoint(level, config, bounds.center(), bounds.feetY(), x, minZ, points, seen, true);
			addPatrolPoint(level, config, bounds.center(), bounds.feetY(), x, maxZ, points, seen, true);
		}
		for (int z = minZ; z <= maxZ; z += 2) {
			addPatrolPoint(level, config, bounds.center(), bounds.feetY(), minX, z, points, seen, true);
			addPatrolPoint(level, config, bounds.center(), bounds.feetY(), maxX, z, points, seen, true);
		}
		return points;
	}

	private static List<class_243> radialPatrolPoints(
		class_3218 level, DreamspaceEncounter.InstantLnEncounter config, class_243 center, double nearY) {
		return radialPatrolPoints(level, config, center, nearY, true);
	}

	private static List<class_243> radialPatrolPoints(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		class_243 center,
		double nearY,
		boolean requireSky
	) {
		List<class_243> points = new ArrayList<>();
		Set<class_2338> seen = new HashSet<>();
		// 24 angles in 15 degree steps; the radius cycles through minimum, midway and maximum with
		// index % 3. Example with min 6 and max 10: 6, 8, 10, 6, and so on.
		for (int index = 0; index < 24; index++) {
			double progress = index / 24.0;
			double angle = Math.PI * 2.0 * progress;
			double radius = config.patrolMinRadius()
				+ (config.patrolMaxRadius() - config.patrolMinRadius())
				* ((index % 3) / 2.0);
			int x = (int) Math.floor(center.method_10216() + Math.cos(angle) * radius);
			int z = (int) Math.floor(center.method_10215() + Math.sin(angle) * radius);
			addPatrolPoint(level, config, center, nearY, x, z, points, seen, requireSky);
		}
		return points;
	}

	private static void addPatrolPoint(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		class_243 center,
		double nearY,
		int x,
		int z,
		List<class_243> points,
		Set<class_2338> seen,
		boolean requireSky
	) {
		// Ground is searched near nearY; the point must pass isOutdoor when requireSky is set, lie
		// within the patrol radii of center, and be the first point found in its block.
		class_243 safe = safeFeetPosition(level, x + 0.5, nearY, z + 0.5);
		if (safe == null || requireSky && !isOutdoor(level, safe)) {
			return;
		}
		double distance = Math.sqrt(horizontalDistanceSqr(safe, center));
		if (distance < config.patrolMinRadius() || distance > config.patrolMaxRadius()) {
			return;
		}
		class_2338 key = class_2338.method_49638(safe);
		if (seen.add(key)) {
			points.add(safe);
		}
	}

	private static WindowAperture findWindowAperture(
		class_3218 level,
		class_3222 target,
		InteriorBounds bounds,
		class_2350 front,
		Set<class_2338> usedRevealWindowBlocks
	) {
		// Search box reaches two blocks beyond the interior sideways, from feet height to three
		// above.
		return findWindowAperture(
			level,
			target,
			bounds.minX() - 2,
			bounds.maxX() + 2,
			bounds.feetY(),
			bounds.feetY() + 3,
			bounds.minZ() - 2,
			bounds.maxZ() + 2,
			bounds,
			front,
			usedRevealWindowBlocks);
	}

	private static WindowAperture findNearestWindowAperture(
		class_3218 level,
		class_3222 target,
		double searchRadius,
		class_2350 front,
		Set<class_2338> usedRevealWindowBlocks
	) {
		// Box of radius ceil(searchRadius) around the target's block, from one below to four
		// above; without an interior, direction and approach are judged against the target.
		int radius = (int) Math.ceil(searchRadius);
		class_2338 origin = target.method_24515();
		return findWindowAperture(
			level,
			target,
			origin.method_10263() - radius,
			origin.method_10263() + radius,
			origin.method_10264() - 1,
			origin.method_10264() + 4,
			origin.method_10260() - radius,
			origin.method_10260() + radius,
			null,
			front,
			usedRevealWindowBlocks);
	}

	private static WindowAperture findWindowAperture(
		class_3218 level,
		class_3222 target,
		int minX,
		int maxX,
		int minY,
		int maxY,
		int minZ,
		int maxZ,
		InteriorBounds interior,
		class_2350 front,
		Set<class_2338> usedRevealWindowBlocks
	) {
		// Collects every reveal aperture block in the box once; then for each direction splits
		// them into components joined up, down and sideways along that direction's wall, so each
		// block is evaluated four times under different groupings.
		Set<class_2338> windows = new HashSet<>();
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				for (int y = minY; y <= maxY; y++) {
					class_2338 pos = new class_2338(x, y, z);
					if (isRevealAperture(level.method_8320(pos))) {
						windows.add(pos);
					}
				}
			}
		}
		WindowAperture best = null;
		double bestScore = Double.MAX_VALUE;
		boolean bestIsFront = false;
		for (class_2350 outward : class_2350.class_2353.field_11062) {
			Set<class_2338> remaining = new HashSet<>(windows);
			while (!remaining.isEmpty()) {
				class_2338 seed = remaining.iterator().next();
				Set<class_2338> component = windowComponent(remaining, seed, outward);
				remaining.removeAll(component);
				// Components touching any already used block are skipped, so each reveal uses a
				// fresh window.
				if (!isUnusedRevealAperture(component, usedRevealWindowBlocks)) {
					continue;
				}
				class_243 center = componentCenter(component);
				class_243 outwardSample = center.method_1019(directionVector(outward));
				class_243 reference = interior == null ? target.method_19538() : interior.center();
				// The outward direction must lead away from the reference: a point one block
				// outward from the component center must be farther from it than the center.
				if (horizontalDistanceSqr(outwardSample, reference)
					<= horizontalDistanceSqr(center, reference)) {
					continue;
				}
				// The approach spot is 1.5 blocks outward at the target's feet height; without an
				// interior it must also pass isOutdoor.
				class_243 approach = eyeAlignedFeetPosition(
					level,
					center.method_10216() + outward.method_10148() * 1.5,
					target.method_23318(),
					center.method_10215() + outward.method_10165() * 1.5);
				if (approach == null) {
					continue;
				}
				if (interior == null && !isOutdoor(level, approach)) {
					continue;
				}
				// Needs at least one block within 0.85 of the target's eye height and a clear line
				// from just outside it to the approach spot's head height.
				Set<class_2338> eyeLevelBlocks = eyeLevelBlocks(component, target.method_23320());
				if (eyeLevelBlocks.isEmpty() || !canSeeRevealPositionFromWindow(
					level, eyeLevelBlocks, outward, approach, target)) {
					continue;
				}
				// Score is squared distance to the target minus 16 × width, lower being better.
				// Example: a center 4 blocks away with width 1 scores 0, while one 5 blocks away
				// with width 2 scores -7, so the wider window wins.
				double width = windowComponentWidth(component, outward);
				double score = horizontalDistanceSqr(center, target.method_19538())
					- width * 16.0;
				boolean isFront = front != null && outward == front;
				if (isBetterRevealAperture(isFront, score, bestIsFront, bestScore)) {
					bestScore = score;
					bestIsFront = isFront;
					best = new WindowAperture(approach, outward, width, eyeLevelBlocks);
				}
			}
		}
		return best;
	}

	static Set<class_2338> windowComponent(Set<class_2338> windows, class_2338 seed, class_2350 outward) {
		// Flood fill from seed over members of the set reached up, down or along the two lateral
		// directions for the outward axis; blocks that touch only in the outward direction stay in
		// separate components.
		Set<class_2338> component = new HashSet<>();
		ArrayDeque<class_2338> queue = new ArrayDeque<>();
		queue.add(seed);
		component.add(seed);
		class_2350 sideA = outward.method_10166() == class_2350.class_2351.field_11048
			? class_2350.field_11043
			: class_2350.field_11039;
		class_2350 sideB = sideA.method_10153();
		while (!queue.isEmpty()) {
			class_2338 current = queue.removeFirst();
			for (class_2350 direction : List.of(class_2350.field_11036, class_2350.field_11033, sideA, sideB)) {
				class_2338 next = current.method_10093(direction);
				if (windows.contains(next) && component.add(next)) {
					queue.addLast(next);
				}
			}
		}
		return component;
	}

	static double windowComponentWidth(Set<class_2338> component, class_2350 outward) {
		// Width is the lateral span inclusive of gaps. Example: lateral coordinates 10, 11 and 13
		// give 13 − 10 + 1 = 4; an empty set gives 0.
		if (component.isEmpty()) {
			return 0.0;
		}
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (class_2338 pos : component) {
			int lateral = outward.method_10166() == class_2350.class_2351.field_11048
				? pos.method_10260()
				: pos.method_10263();
			min = Math.min(min, lateral);
			max = Math.max(max, lateral);
		}
		return max - min + 1.0;
	}

	private static class_243 componentCenter(Set<class_2338> component) {
		// Mean of block centers; the divisor is at least 1, so an empty set yields the origin
		// instead of dividing by zero.
		double x = 0.0;
		double y = 0.0;
		double z = 0.0;
		for (class_2338 pos : component) {
			x += pos.method_10263() + 0.5;
			y += pos.method_10264() + 0.5;
			z += pos.method_10260() + 0.5;
		}
		double divisor = Math.max(1, component.size());
		return new class_243(x / divisor, y / divisor, z / divisor);
	}

	static boolean isRevealAperture(class_2680 state) {
		// Apertures are instances of class_4262 or class_2389 and their subclasses, excluding any
		// class_2323 and the specific block class_2246.field_10576.
		return !(state.method_26204() instanceof class_2323)
			&& state.method_26204() != class_2246.field_10576
			&& isRevealApertureBlockClass(state.method_26204().getClass());
	}

	static boolean isRevealApertureBlockClass(Class<? extends class_2248> blockClass) {
		return class_4262.class.isAssignableFrom(blockClass)
			|| class_2389.class.isAssignableFrom(blockClass);
	}

	static Set<class_2338> eyeLevelBlocks(Set<class_2338> component, double playerEyeY) {
		// Example with eye height 65.62: block 65 (center 65.5, 0.12 away) counts, while 64 (1.12
		// away) and 66 (0.88 away) do not. The result is an immutable copy.
		Set<class_2338> result = new HashSet<>();
		for (class_2338 pos : component) {
			if (Math.abs(pos.method_10264() + 0.5 - playerEyeY) <= MAX_REVEAL_EYE_DELTA) {
				result.add(pos);
			}
		}
		return Set.copyOf(result);
	}

	static boolean isUnusedRevealAperture(
		Set<class_2338> candidate, Set<class_2338> used) {
		// A single shared block disqualifies the candidate.
		return candidate.stream().noneMatch(used::contains);
	}

	static boolean isBetterRevealAperture(
		boolean candidateIsFront,
		double candidateScore,
		boolean currentIsFront,
		double currentScore
	) {
		// A front candidate beats any non-front one regardless of score; with equal frontness the
		// lower score wins, a tie keeps the current best, and a non-front candidate never replaces
		// a front one.
		return candidateIsFront && !currentIsFront
			|| candidateIsFront == currentIsFront && candidateScore < currentScore;
	}

	/**
	 * Checks for a clear line from just outside the eye-level window block nearest
	 * the approach position to the observer's head there.
	 */
	private static boolean canSeeRevealPositionFromWindow(
		class_3218 level,
		Set<class_2338> windows,
		class_2350 outward,
		class_243 observerFeet,
		class_3222 player
	) {
		// The ray starts 0.51 blocks outward from the center of the eye-level block nearest the
		// approach spot, just past that block's outer face, and ends 1.45 above the observer's
		// feet.
		class_2338 window = windows.stream()
			.min(Comparator.comparingDouble(pos ->
				class_243.method_24953(pos).method_1025(observerFeet)))
			.orElse(null);
		if (window == null) {
			return false;
		}
		class_243 outsideGlass = class_243.method_24953(window)
			.method_1031(outward.method_10148() * 0.51, 0.0, outward.method_10165() * 0.51);
		class_3965 hit = level.method_17742(new class_3959(
			outsideGlass,
			observerFeet.method_1031(0.0, 1.45, 0.0),
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348,
			player));
		return hit.method_17783() == class_239.class_240.field_1333;
	}

	private static boolean isVisibleThroughAperture(
		class_3218 level,
		class_3222 player,
		class_243 observerFeet,
		WindowAperture aperture
	) {
		// Without aperture blocks every spot counts as visible; otherwise the ray from the
		// player's eye passes if clear or if its first hit is one of the aperture's blocks.
		if (aperture == null || aperture.blocks().isEmpty()) {
			return true;
		}
		class_3965 hit = level.method_17742(new class_3959(
			player.method_33571(),
			observerFeet.method_1031(0.0, 1.45, 0.0),
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348,
			player));
		return hit.method_17783() == class_239.class_240.field_1333
			|| aperture.blocks().contains(hit.method_17777());
	}

	private static boolean isOutdoor(class_3218 level, class_243 position) {
		// Tests method_8311 on the block above the one containing position.
		return level.method_8311(class_2338.method_49638(position).method_10084());
	}

	private static class_243 choosePatrolTarget(ObserverGroup group, class_243 previous) {
		// Null only without a site or points; with one point it is returned even if it equals
		// previous.
		if (group.site == null || group.site.patrolPoints().isEmpty()) {
			return null;
		}
		List<class_243> points = group.site.patrolPoints();
		if (points.size() == 1) {
			return points.get(0);
		}
		// A random pick equal to previous is replaced by the next point in list order, wrapping at
		// the end.
		class_243 selected = points.get(group.random.nextInt(points.size()));
		if (selected.equals(previous)) {
			selected = points.get((points.indexOf(selected) + 1) % points.size());
		}
		return selected;
	}

	private static class_243 chooseClearPatrolTarget(
		class_3218 level, ObserverGroup group, class_243 current, class_243 previous
	) {
		if (group.site == null || group.site.patrolPoints().isEmpty()) {
			return null;
		}
		// Points are tried in shuffled order; the first that differs from previous and has a clear
		// route from current wins, otherwise null.
		List<class_243> candidates = new ArrayList<>(group.site.patrolPoints());
		Collections.shuffle(candidates, group.random);
		for (class_243 candidate : candidates) {
			if (!candidate.equals(previous) && hasClearWalkingRoute(level, current, candidate)) {
				return candidate;
			}
		}
		return null;
	}

	/** Verifies a continuous outdoor route, not merely a valid destination cell. */
	private static boolean hasClearWalkingRoute(class_3218 level, class_243 start, class_243 end) {
		class_243 delta = horizontal(end.method_1020(start));
		double distance = delta.method_1033();
		if (distance < 0.001) {
			return true;
		}
		// Samples every half block or less, ceil(distance × 2) samples. Example: a distance of 3.2
		// gives 7 samples. Each must find ground near the start height, pass isOutdoor and stay
		// within 1.25 of the start height, so a long slope fails even in small steps.
		int samples = Math.max(1, (int) Math.ceil(distance * 2.0));
		for (int index = 1; index <= samples; index++) {
			double progress = index / (double) samples;
			class_243 sample = start.method_1019(delta.method_1021(progress));
			class_243 safe = safeFeetPosition(level, sample.method_10216(), start.method_10214(), sample.method_10215());
			if (safe == null
				|| !canUseAmbientPosition(isOutdoor(level, safe), safe.method_10214() - start.method_10214())) {
				return false;
			}
		}
		return true;
	}

	private static DoorInspection findDoorInspection(
		class_3218 level, class_243 near, double searchRadius) {
		// Scans a square of radius ceil(searchRadius) from two below to three above near,
		// normalising each class_2323 hit to its lower half so it is handled once. Stand spots are
		// the four side neighbours with ground within 1.25 of the door's y that pass isOutdoor;
		// the one nearest near wins.
		int radius = (int) Math.ceil(searchRadius);
		class_2338 origin = class_2338.method_49638(near);
		Set<class_2338> seen = new HashSet<>();
		DoorInspection best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int x = origin.method_10263() - radius; x <= origin.method_10263() + radius; x++) {
			for (int z = origin.method_10260() - radius; z <= origin.method_10260() + radius; z++) {
				for (int y = origin.method_10264() - 2; y <= origin.method_10264() + 3; y++) {
					class_2338 door = new class_2338(x, y, z);
					class_2680 state = level.method_8320(door);
					if (!(state.method_26204() instanceof class_2323)) {
						continue;
					}
					door = finaleDoorLowerHalf(door, state);
					if (!seen.add(door)) {
						continue;
					}
					for (class_2350 direction : class_2350.class_2353.field_11062) {
						class_2338 adjacent = door.method_10093(direction);
						class_243 stand = safeFeetPosition(level, adjacent.method_10263() + 0.5,
							door.method_10264(), adjacent.method_10260() + 0.5);
						if (stand == null || Math.abs(stand.method_10214() - door.method_10264()) > 1.25
							|| !isOutdoor(level, stand)) {
							continue;
						}
						double distance = horizontalDistanceSqr(stand, near);
						if (distance < bestDistance) {
							bestDistance = distance;
							best = new DoorInspection(door, stand);
						}
					}
				}
			}
		}
		return best;
	}

	private static class_243 directionVector(class_2350 direction) {
		return new class_243(direction.method_10148(), 0.0, direction.method_10165());
	}

	private static class_2350 nearestHorizontalDirection(class_243 vector) {
		// Picks the dominant horizontal axis, ties going to x. Example: (3, 0, -1) gives
		// field_11034 and (-1, 0, -4) gives field_11043.
		if (Math.abs(vector.method_10216()) >= Math.abs(vector.method_10215())) {
			return vector.method_10216() >= 0.0 ? class_2350.field_11034 : class_2350.field_11039;
		}
		return vector.method_10215() >= 0.0 ? class_2350.field_11035 : class_2350.field_11043;
	}

	private static class_243 findAgentSpawn(
		class_3218 level,
		DreamspaceEncounter.InstantLnEncounter config,
		List<class_3222> members,
		HouseSite site,
		List<class_243> occupied,
		Random random
	) {
		// Candidates are shuffled patrol points at least 8 blocks from every member. Score: +8 if
		// outside all view cones else -8, plus 8 × the worst member's offscreen score, plus
		// squared distance to the nearest occupied spot capped at 16 (16 when none). Example:
		// hidden, worst score -0.3, nearest 3 blocks: 8 − 2.4 + 9 = 14.6. Shuffling decides ties.
		if (site != null && !site.patrolPoints().isEmpty()) {
			List<class_243> candidates = new ArrayList<>(site.patrolPoints());
			Collections.shuffle(candidates, random);
			class_243 best = null;
			double bestScore = Double.NEGATIVE_INFINITY;
			List<class_243> memberPositions = members.stream().map(class_1297::method_19538).toList();
			for (class_243 candidate : candidates) {
				if (!isSpawnFarEnough(memberPositions, candidate, SPAWN_MIN_DISTANCE)) {
					continue;
				}
				double separation = occupied.stream()
					.mapToDouble(other -> horizontalDistanceSqr(candidate, other))
					.min()
					.orElse(16.0);
				double offscreen = members.stream()
					.mapToDouble(member -> offscreenScore(member, candidate))
					.min()
					.orElse(-1.0);
				double naturalVisibilityBonus =
					outsideAllViewCones(members, candidate) ? 8.0 : -8.0;
				double score = naturalVisibilityBonus + offscreen * 8.0
					+ Math.min(separation, 16.0);
				if (score > bestScore) {
					bestScore = score;
					best = candidate;
				}
			}
			if (best != null) {
				return best;
			}
		}
		// Without a site, without points, or with no point far enough from every member, the ring
		// search is used.
		return findOffscreenSpawn(level, members);
	}

	private static DreamspaceObserverEntity spawnObserver(
		class_3218 level,
		class_243 pos,
		float yaw,
		float pitch,
		DreamspaceObserverEntity.Appearance appearance
	) {
		// Loads the chunk at the spawn position before the observer is added.
		level.method_8500(class_2338.method_49638(pos));
		// The entity gets its position, yaw and pitch and the three flag setters before it is
		// added; null when method_8649 rejects it.
		DreamspaceObserverEntity observer = new DreamspaceObserverEntity(
			ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
		observer.method_5808(pos.method_10216(), pos.method_10214(), pos.method_10215(), yaw, pitch);
		observer.method_5847(yaw);
		observer.method_5636(yaw);
		observer.method_36457(pitch);
		observer.method_5875(true);
		observer.method_5803(true);
		observer.method_5684(true);
		observer.setAppearance(appearance);
		return level.method_8649(observer) ? observer : null;
	}

	/**
	 * Picks an outdoor spot at least 8 blocks from every member, scored by how far
	 * it lies outside their view; falls back to a point behind the first member's
	 * look direction.
	 */
	private static class_243 findOffscreenSpawn(class_3218 level, List<class_3222> members) {
		// Rings at 10, 12, 14 and max(14, spread + 10) blocks around the member centroid, 16
		// points each at 22.5 degree steps. Example: a spread of 7 gives an outer ring of 17.
		// Ground is sought near the first member's height.
		class_3222 anchor = members.get(0);
		class_243 groupCenter = groupCentroid(members);
		class_243 best = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		List<class_243> memberPositions = members.stream().map(class_1297::method_19538).toList();
		double groupSpread = Math.sqrt(memberPositions.stream()
			.mapToDouble(position -> horizontalDistanceSqr(position, groupCenter))
			.max()
			.orElse(0.0));
		double outerRadius = Math.max(14.0, groupSpread + 10.0);
		double[] radii = {10.0, 12.0, 14.0, outerRadius};
		for (double radius : radii) {
			for (int index = 0; index < 16; index++) {
				double angle = Math.PI * 2.0 * index / 16.0;
				double x = groupCenter.method_10216() + Math.cos(angle) * radius;
				double z = groupCenter.method_10215() + Math.sin(angle) * radius;
				class_243 candidate = safeFeetPosition(level, x, anchor.method_23318(), z);
				if (candidate == null
					|| !canUseAmbientPosition(isOutdoor(level, candidate),
						candidate.method_10214() - anchor.method_23318())
					|| !isSpawnFarEnough(memberPositions, candidate, SPAWN_MIN_DISTANCE)) {
					continue;
				}
				// The worst member's score counts, so one player facing a spot ranks it below
				// spots that no member faces.
				double score = members.stream()
					.mapToDouble(member -> offscreenScore(member, candidate))
					.min()
					.orElse(-1.0);
				if (score > bestScore) {
					bestScore = score;
					best = candidate;
				}
			}
		}
		if (best != null) {
			return best;
		}
		class_243 look = horizontal(anchor.method_5720());
		if (look.method_1027() < 0.001) {
			look = new class_243(0.0, 0.0, 1.0);
		}
		// The fallback sits outerRadius from the centroid opposite the first member's flattened
		// look direction; if its ground checks fail, the raw point is still returned.
		class_243 fallback = groupCenter.method_1020(look.method_1029().method_1021(outerRadius));
		class_243 safe = safeFeetPosition(level, fallback.method_10216(), anchor.method_23318(),
			fallback.method_10215());
		return safe != null
			&& canUseAmbientPosition(isOutdoor(level, safe), safe.method_10214() - anchor.method_23318())
			&& isSpawnFarEnough(memberPositions, safe, SPAWN_MIN_DISTANCE)
				? safe : fallback;
	}

	private static double offscreenScore(class_3222 player, class_243 candidate) {
		// Negated dot of the flattened directions: 1 directly behind the player, 0 to the side and
		// -1 straight ahead; degenerate vectors score -1, the worst value.
		class_243 toCandidate = horizontal(candidate.method_1020(player.method_33571()));
		class_243 look = horizontal(player.method_5720());
		if (toCandidate.method_1027() < 0.001 || look.method_1027() < 0.001) {
			return -1.0;
		}
		return -look.method_1029().method_1026(toCandidate.method_1029());
	}

	private static boolean outsideAllViewCones(List<class_3222> players, class_243 candidate) {
		// Players with a degenerate look or offset are ignored; an empty list returns true.
		for (class_3222 player : players) {
			class_243 toCandidate = horizontal(candidate.method_1020(player.method_33571()));
			class_243 look = horizontal(player.method_5720());
			if (toCandidate.method_1027() < 0.001 || look.method_1027() < 0.001) {
				continue;
			}
			if (look.method_1029().method_1026(toCandidate.method_1029()) >= VIEW_CONE_DOT) {
				return false;
			}
		}
		return true;
	}

	private static class_243 safeFeetPosition(class_3218 level, double x, double nearY, double z) {
		// Scans from four blocks above floor(nearY) down through eleven levels for a floor block
		// passing method_26234 with passable feet and head; returns the block center at that
		// height, or null. Example: nearY 64.3 scans y 68 down to 58.
		int blockX = (int) Math.floor(x);
		int blockZ = (int) Math.floor(z);
		int startY = (int) Math.floor(nearY) + 4;
		for (int y = startY; y >= startY - 10; y--) {
			class_2338 floor = new class_2338(blockX, y - 1, blockZ);
			class_2338 feet = new class_2338(blockX, y, blockZ);
			if (level.method_8320(floor).method_26234(level, floor)
				&& level.method_8320(feet).method_26220(level, feet).method_1110()
				&& level.method_8320(feet.method_10084()).method_26220(level, feet.method_10084())
					.method_1110()) {
				return new class_243(blockX + 0.5, y, blockZ + 0.5);
			}
		}
		return null;
	}

	private static class_243 eyeAlignedFeetPosition(
		class_3218 level, double x, double playerFeetY, double z
	) {
		// Checks only the cell at floor(playerFeetY), without a floor test, and keeps the exact
		// playerFeetY so the observer's eyes match the player's.
		int blockX = (int) Math.floor(x);
		int blockZ = (int) Math.floor(z);
		class_2338 feet = new class_2338(blockX, (int) Math.floor(playerFeetY), blockZ);
		return level.method_8320(feet).method_26220(level, feet).method_1110()
			&& level.method_8320(feet.method_10084()).method_26220(level, feet.method_10084()).method_1110()
				? new class_243(blockX + 0.5, playerFeetY, blockZ + 0.5)
				: null;
	}

	private static void setObserverRotation(
		DreamspaceObserverEntity observer, float yaw, float pitch) {
		// Gives method_5847 the same yaw as the body, whereas setObserverHeadRotation passes a
		// separate head yaw to it.
		observer.method_36456(yaw);
		observer.method_5847(yaw);
		observer.method_5636(yaw);
		observer.method_36457(pitch);
	}

	private static void setObserverHeadRotation(
		DreamspaceObserverEntity observer, float bodyYaw, float headYaw, float pitch) {
		observer.method_36456(bodyYaw);
		observer.method_5636(bodyYaw);
		observer.method_5847(headYaw);
		observer.method_36457(pitch);
	}

	private static void face(DreamspaceObserverEntity observer, class_243 target) {
		if (observer == null) {
			return;
		}
		LookRotation rotation = lookRotation(observer, target);
		setObserverRotation(observer, rotation.yaw(), rotation.pitch());
	}

	private static LookRotation lookRotation(DreamspaceObserverEntity observer, class_243 target) {
		// Yaw uses atan2(-dx, dz) like movementYaw, and pitch is the negated angle from dy and
		// delta.method_37267(). Example: a delta of (-1, 0, 0) gives yaw 90.
		class_243 delta = target.method_1020(observer.method_33571());
		float yaw = (float) Math.toDegrees(Math.atan2(-delta.method_10216(), delta.method_10215()));
		float pitch = (float) -Math.toDegrees(Math.atan2(delta.method_10214(), delta.method_37267()));
		return new LookRotation(yaw, pitch);
	}

	private static ObserverAgent leaderAgent(ObserverGroup group) {
		// createObserverGroup adds exactly one SCRIPTED_LEADER, at index 0, so the first match is
		// that agent.
		return group.agents.stream()
			.filter(agent -> agent.role == AgentRole.SCRIPTED_LEADER)
			.findFirst()
			.orElse(null);
	}

	private static DreamspaceObserverEntity leaderEntity(ObserverGroup group) {
		ObserverAgent leader = leaderAgent(group);
		return leader == null ? null : leader.observer;
	}

	private static class_3222 playerById(UUID playerId, List<class_3222> players) {
		if (playerId == null) {
			return null;
		}
		return players.stream()
			.filter(player -> player.method_5667().equals(playerId))
			.findFirst()
			.orElse(null);
	}

	private static void playEffect(class_3222 player, class_2960 soundId) {
		// Sound ids missing from class_7923.field_41172 are skipped silently; others play in
		// class_3419.field_15251 at volume and pitch 1.
		class_3414 sound = class_7923.field_41172.method_17966(soundId).orElse(null);
		if (sound != null) {
			player.method_17356(sound, class_3419.field_15251, 1.0f, 1.0f);
		}
	}

	private static int elapsedTicks(Session session, long gameTime) {
		// Clamped to 0..Integer.MAX_VALUE, so game time before the start gives 0 and a very long
		// session cannot overflow the int.
		return (int) Math.max(0L,
			Math.min((long) Integer.MAX_VALUE, gameTime - session.timelineStartGameTime));
	}

	private static List<class_3222> activePlayers(
		MinecraftServer server, class_5321<class_1937> dimension) {
		// Players in the given dimension that pass method_5805 and fail method_7325.
		return server.method_3760().method_14571().stream()
			.filter(player -> player.method_51469().method_27983().equals(dimension))
			.filter(class_1309::method_5805)
			.filter(player -> !player.method_7325())
			.toList();
	}

	private static List<class_3222> playersFor(Set<UUID> ids, List<class_3222> players) {
		return players.stream().filter(player -> ids.contains(player.method_5667())).toList();
	}

	private static boolean hasActivePlayer(
		MinecraftServer server, class_5321<class_1937> dimension) {
		// Same filter as activePlayers, stopping at the first match.
		return server.method_3760().method_14571().stream()
			.anyMatch(player -> player.method_51469().method_27983().equals(dimension)
				&& player.method_5805() && !player.method_7325());
	}

	private static boolean containsEncounter(DreamspaceWorld world, class_2960 encounterId) {
		return world.encounters().stream()
			.anyMatch(encounter -> encounter.id().equals(encounterId));
	}

	private static int overlap(Set<UUID> first, Set<UUID> second) {
		int overlap = 0;
		for (UUID id : first) {
			if (second.contains(id)) {
				overlap++;
			}
		}
		return overlap;
	}

	private static long crowdSeed(UUID sessionId, int phase, Set<UUID> members) {
		// The phase is multiplied by a constant before mixing, and members are sorted first, so
		// the set's iteration order never changes the seed; each member's two halves are XORed in
		// with rotations.
		long seed = sessionId.getMostSignificantBits()
			^ Long.rotateLeft(sessionId.getLeastSignificantBits(), 17);
		seed ^= 0x9E3779B97F4A7C15L * phase;
		List<UUID> ordered = members.stream().sorted().toList();
		for (UUID member : ordered) {
			seed = Long.rotateLeft(seed ^ member.getMostSignificantBits(), 13);
			seed = Long.rotateLeft(seed ^ member.getLeastSignificantBits(), 29);
		}
		return seed;
	}

	private static class_243 componentCentroid(
		Set<UUID> component, Map<UUID, class_243> positions) {
		double x = 0.0;
		double y = 0.0;
		double z = 0.0;
		// Every id in component needs an entry in positions, or reading its coordinates throws.
		for (UUID id : component) {
			class_243 position = positions.get(id);
			x += position.method_10216();
			y += position.method_10214();
			z += position.method_10215();
		}
		double divisor = Math.max(1, component.size());
		return new class_243(x / divisor, y / divisor, z / divisor);
	}

	private static class_243 groupCentroid(List<class_3222> members) {
		double x = 0.0;
		double y = 0.0;
		double z = 0.0;
		for (class_3222 member : members) {
			x += member.method_23317();
			y += member.method_23318();
			z += member.method_23321();
		}
		// An empty list yields the origin, since the divisor is at least 1.
		double divisor = Math.max(1, members.size());
		return new class_243(x / divisor, y / divisor, z / divisor);
	}

	private static double horizontalDistanceSqr(class_243 first, class_243 second) {
		double dx = first.method_10216() - second.method_10216();
		double dz = first.method_10215() - second.method_10215();
		return dx * dx + dz * dz;
	}

	private static class_243 horizontal(class_243 value) {
		return new class_243(value.method_10216(), 0.0, value.method_10215());
	}

	private static void removePlayerFromGroups(Session session, UUID playerId) {
		// Only active groups are pruned, not retiring ones; groups left with no members are
		// discarded with their observers and removed.
		for (ObserverGroup group : session.groups) {
			group.members.remove(playerId);
			group.enclosedTicks.remove(playerId);
			group.exposureAlerted.remove(playerId);
		}
		session.groups.removeIf(group -> {
			if (!group.members.isEmpty()) {
				return false;
			}
			group.discardAll();
			return true;
		});
	}

	private static void stopSoundtrackAndMusic(class_3222 player, Session session) {
		// Stops both the soundtrack and the jumpscare for this session and lifts the scripted
		// music suppression.
		DreamshiftNetwork.sendScriptedSoundtrackStop(player, session.sessionId);
		DreamshiftNetwork.sendInstantLnJumpscareStop(player, session.sessionId);
		DreamspaceMusicManager.setScriptedMusicSuppressed(player, false);
	}

	private static void cleanupSession(MinecraftServer server, SessionKey key, Session session) {
		// Online participants get stop messages, the dimension's runtime time override is cleared,
		// and then every entity and set of the session is released.
		for (UUID playerId : session.participants) {
			class_3222 player = server.method_3760().method_14602(playerId);
			if (player != null) {
				stopSoundtrackAndMusic(player, session);
			}
		}
		DreamspaceEnvironmentManager.clearRuntimeTimeOverride(server, key.dimension());
		session.discardAll();
	}

	private static void discard(DreamspaceObserverEntity observer) {
		// Null or already removed observers, as told by method_31481, are skipped.
		if (observer != null && !observer.method_31481()) {
			observer.method_31472();
		}
	}

	/**
	 * total counts every observer of the crowd and smileys those with the INSTANT_LN appearance;
	 * whites is the remainder.
	 */
	record CrowdPopulation(int total, int smileys) {
		int whites() {
			return total - smileys;
		}
	}

	record GroupSnapshot(Set<UUID> members, UUID targetPlayerId, class_243 leaderPosition) {
		GroupSnapshot {
			// Set.copyOf also rejects null members.
			members = Set.copyOf(members);
		}
	}

	/**
	 * A session is identified by dimension and encounter id together, so one encounter in two
	 * dimensions runs two independent sessions.
	 */
	private record SessionKey(class_5321<class_1937> dimension, class_2960 encounterId) {
	}

	/**
	 * One candidate pairing of an old group with a new component, holding the three sort keys used
	 * by matchComponents.
	 */
	private record GroupMatch(
		int groupIndex,
		int componentIndex,
		boolean retainsTarget,
		int overlap,
		double distanceSqr
	) {
	}

	/**
	 * enclosed is true only for sites built around a found interior; intrusionEntry is null
	 * otherwise.
	 */
	private record HouseSite(
		WindowAperture windowAperture,
		List<class_243> patrolPoints,
		class_243 center,
		UUID targetPlayerId,
		boolean enclosed,
		IntrusionEntry intrusionEntry
	) {
	}

	/**
	 * approach is the leader's standing spot, outward the side facing away from the interior or
	 * target, width the lateral span, and blocks the eye-level blocks used for sight checks,
	 * breaking and used-window tracking.
	 */
	record WindowAperture(
		class_243 approach,
		class_2350 outward,
		double width,
		Set<class_2338> blocks
	) {
		WindowAperture {
			// The compact constructor stores an immutable copy, so later changes to the caller's
			// set do not reach the aperture.
			blocks = Set.copyOf(blocks);
		}
	}

	/**
	 * doorPos is the door's lower half and standPos the outdoor spot beside it where the searcher
	 * stares.
	 */
	private record DoorInspection(class_2338 doorPos, class_243 standPos) {
	}

	/**
	 * entryFeetPos is the wall cell to break, exteriorPos the spot outside it, interiorPos the
	 * edge cell inside; priority and distanceSqr order candidates.
	 */
	private record IntrusionEntry(
		class_2338 entryFeetPos,
		class_243 exteriorPos,
		class_243 interiorPos,
		int priority,
		double distanceSqr
	) {
	}

	private record LookRotation(float yaw, float pitch) {
	}

	private record InteriorBounds(int minX, int maxX, int minZ, int maxZ, int feetY) {
		boolean contains(class_2338 pos) {
			// The y range feetY−1..feetY+2 covers players whose passable feet were found one block
			// below or above their own block.
			return pos.method_10264() >= feetY - 1
				&& pos.method_10264() <= feetY + 2
				&& pos.method_10263() >= minX
				&& pos.method_10263() <= maxX
				&& pos.method_10260() >= minZ
				&& pos.method_10260() <= maxZ;
		}

		int area() {
			// Example: x 10..14 and z 20..22 give 5 × 3 = 15.
			return (maxX - minX + 1) * (maxZ - minZ + 1);
		}

		class_243 center() {
			// Center of the block span at feet height. Example: minX 10 and maxX 14 give x 12.5.
			return new class_243((minX + maxX + 1.0) * 0.5, feetY, (minZ + maxZ + 1.0) * 0.5);
		}
	}

	/**
	 * Leader and crowd are driven by the scripted reveal and attack code, searchers by the ambient
	 * state machine.
	 */
	private enum AgentRole {
		SCRIPTED_LEADER,
		REVEAL_CROWD,
		AMBIENT_SEARCHER
	}

	/**
	 * PATROL is the starting and fallback state; the other states return to it through
	 * resumeAmbientPatrol.
	 */
	private enum AmbientState {
		PATROL,
		INSPECT_DOOR,
		CHASE,
		LAST_SEEN
	}

	private static final class ObserverAgent {
		private final DreamspaceObserverEntity.Appearance appearance;
		private final AgentRole role;
		/**
		 * Set to 0 by every constructor call in this class and compared with the group's
		 * spawnTicks in ensureAgents.
		 */
		private final int spawnDelayTicks;
		private DreamspaceObserverEntity observer;
		private class_243 target;
		/**
		 * Consecutive ticks without progress; zeroed on arrival, on real movement, on respawn and
		 * on re-planning.
		 */
		private int stuckTicks;
		private AmbientState ambientState = AmbientState.PATROL;
		private UUID chaseTargetId;
		private class_243 lastSeenPosition;
		private int lastSeenTicks;
		private int attackCooldownTicks;
		private int pauseTicks;
		/**
		 * -1 marks a door inspection not yet started; after arrival it holds the remaining stare
		 * ticks.
		 */
		private int stateTicks;
		private DoorInspection doorInspection;

		private ObserverAgent(
			DreamspaceObserverEntity.Appearance appearance,
			AgentRole role,
			DreamspaceObserverEntity observer,
			int spawnDelayTicks
		) {
			this.appearance = appearance;
			this.role = role;
			this.observer = observer;
			this.spawnDelayTicks = spawnDelayTicks;
		}
	}

	/**
	 * Owns one cluster's agents and entities; members is insertion-ordered so the first member is
	 * a stable fallback target.
	 */
	private static final class ObserverGroup {
		private final Set<UUID> members = new LinkedHashSet<>();
		private final List<ObserverAgent> agents = new ArrayList<>();
		private final Random random;
		private UUID targetPlayerId;
		private HouseSite site;
		private class_243 retireTarget;
		private int houseRefreshTicks;
		private int spawnTicks;
		private boolean spawnReady;
		private WindowAperture latchedAperture;
		private ObserverAgent doorInspector;
		/**
		 * enclosedTicks counts consecutive enclosed ticks per member, and exposureAlerted holds
		 * members whose reveal sound already played.
		 */
		private final Map<UUID, Integer> enclosedTicks = new HashMap<>();
		private final Set<UUID> exposureAlerted = new HashSet<>();
		private IntrusionEntry intrusionEntry;
		private boolean entryCleared;
		private boolean enteredInterior;
		private boolean firstRevealDelivered;
		private boolean secondRevealDelivered;
		/**
		 * -1 means the reveal has not started yet; set to the elapsed tick when it does.
		 */
		private int firstRevealStartElapsed = -1;
		private float firstRevealBodyYaw;
		private int secondRevealStartElapsed = -1;

		private ObserverGroup(Set<UUID> members, long seed) {
			this.members.addAll(members);
			// The seed is XORed with a constant so this Random differs from the one
			// ambientPopulation builds from the same seed.
			this.random = new Random(seed ^ 0xD1B54A32D192ED03L);
		}

		private void discardAll() {
			// Agents are cleared along with their entities, so a discarded group can never spawn
			// again.
			agents.forEach(agent -> InstantLnEncounterFlow.discard(agent.observer));
			agents.clear();
			doorInspector = null;
			enclosedTicks.clear();
			exposureAlerted.clear();
		}
	}

	private static final class Session {
		/**
		 * sessionId is random per session and tags every soundtrack and jumpscare message, and it
		 * seeds the crowds.
		 */
		private final UUID sessionId = UUID.randomUUID();
		private final Set<UUID> participants = new LinkedHashSet<>();
		private final Set<UUID> pendingReturns = new LinkedHashSet<>();
		/**
		 * Not cleared between phases, so the second reveal cannot reuse the first reveal's window.
		 */
		private final Set<class_2338> usedRevealWindowBlocks = new HashSet<>();
		private final List<ObserverGroup> groups = new ArrayList<>();
		private final List<ObserverGroup> retiringGroups = new ArrayList<>();
		private final List<DreamspaceObserverEntity> streetlightObservers = new ArrayList<>();
		/**
		 * Long.MIN_VALUE marks a clock that has not started yet.
		 */
		private long gatherStartGameTime = Long.MIN_VALUE;
		private long timelineStartGameTime = Long.MIN_VALUE;
		private long lastTick = Long.MIN_VALUE;
		private int appliedTimeCueCount;
		private int nightPhase = PHASE_DAYLIGHT;
		private boolean gatheringDayApplied;
		private boolean finaleStarted;
		private boolean impactPlayed;

		/** Discards the generated observers while keeping participants and pending returns. */
		private void discardNightEntities() {
			// Groups and retiring groups are discarded before their lists are cleared, so no
			// entity is left without an owner.
			groups.forEach(ObserverGroup::discardAll);
			groups.clear();
			retiringGroups.forEach(ObserverGroup::discardAll);
			retiringGroups.clear();
			streetlightObservers.forEach(InstantLnEncounterFlow::discard);
			streetlightObservers.clear();
		}

		private void discardAll() {
			// Also forgets participants, pending returns and used windows; cleanupSession sends
			// its stop messages before calling this.
			discardNightEntities();
			participants.clear();
			pendingReturns.clear();
			usedRevealWindowBlocks.clear();
		}
	}
}

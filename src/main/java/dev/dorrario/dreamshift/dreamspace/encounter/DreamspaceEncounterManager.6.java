package dev.dorrario.dreamshift.dreamspace.encounter;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

public final class DreamspaceEncounterManager {
	/**
	 * Sessions are keyed per dimension and encounter id, not per player, so every player ticking
	 * the same encounter in the same dimension shares one session and its entities.
	 */
	private static final Map<DystopicEncounterKey, EncounterSession> UNAUTHORIZED_SESSIONS = new HashMap<>();

	private record DystopicEncounterKey(class_5321<class_1937> dimension, class_2960 encounterId) {
	}

	/**
	 * Per-tick driver for the church encounter; returns at once when the encounter has no church
	 * data, and always refreshes guidance on the way out unless it returned early.
	 */
	private static void tickUnauthorizedChurchEncounter(class_3222 player, DreamspaceEncounter encounter) {
		Optional<DreamspaceEncounter.UnauthorizedChurchEncounter> unauthorizedChurch = encounter.unauthorizedChurch();
		if (unauthorizedChurch.isEmpty()) {
			return;
		}
		DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
		EncounterSession session = UNAUTHORIZED_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
		// IDLE and COMPLETE sessions do nothing beyond guidance; only a session already moved into
		// an unauthorized phase advances here.
		if (session.phase == EncounterPhase.IDLE || session.phase == EncounterPhase.COMPLETE) {
			updateUnauthorizedChurchGuidance(player, session);
			return;
		}
		// A shared session advances only on the tick of its current target player, so other
		// players in the same dimension cannot drive or double-step it.
		if (!isCurrentTarget(player, session)) {
			updateUnauthorizedChurchGuidance(player, session);
			return;
		}

		switch (session.phase) {
			case UNAUTHORIZED_OBSERVERS_VISIBLE -> tickUnauthorizedObserversVisible(player, unauthorizedChurch.get(), session);
			case UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK -> tickUnauthorizedDreamcatcherWaiting(player, unauthorizedChurch.get(), session);
			case UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY -> tickUnauthorizedDreamcatcherLookDelay(player, unauthorizedChurch.get(), session);
			case UNAUTHORIZED_DREAMCATCHER_ATTACKING -> tickUnauthorizedDreamcatcherAttacking(player, unauthorizedChurch.get(), session);
			case UNAUTHORIZED_ALTERNATE_BOUND -> tickUnauthorizedAlternateBound(player, unauthorizedChurch.get(), session);
			// Phases owned by other encounter kinds are invalid for this session and end it rather
			// than being left stuck.
			case QUEUED_REVEAL, REVEALED_WAITING_FOR_LOOK, ATTACKING, STEPPING_FORWARD,
				TIMEZONES_OBSERVER_IDLE, TIMEZONES_OBSERVER_WAITING, TIMEZONES_COUNTDOWN_STARTED,
				TIMEZONES_BREAKING_END_RODS,
				TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK, TIMEZONES_DREAMCATCHER_ATTACKING,
				TIMEZONES_RETURNING_PLAYER,
				DYSTOPIC_OBSERVER_IDLE, DYSTOPIC_HOLDING_REBIRTH, DYSTOPIC_POTION_THROWN,
				OFFICES_IDLE, OFFICES_PAPER_SPAWNED, OFFICES_OBSERVER_WAITING_FOR_LOOK,
				OFFICES_PRE_ATTACK_DELAY, OFFICES_LEGS_EXTENDING, OFFICES_LEG_RETRACTING,
				HITCHHIKER_ACTIVE, HITCHHIKER_COUNTDOWN, HITCHHIKER_CHASE -> session.phase = EncounterPhase.COMPLETE;
			default -> {
			}
		}
		updateUnauthorizedChurchGuidance(player, session);
	}

	/**
	 * Holds the dreamcatcher back while the player is inside the hold region or can see any
	 * observer; the dreamcatcher appears only once the player looks away outside the region.
	 */
	private static void tickUnauthorizedObserversVisible(class_3222 player,
														 DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
														 EncounterSession session) {
		// If any observer fails to spawn the encounter ends, since the look-away check would
		// otherwise have nothing to test.
		if (!ensureUnauthorizedObservers(player.method_51469(), unauthorizedChurch, session)) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		if (isInsideUnauthorizedObserverHoldRegion(player, unauthorizedChurch)) {
			return;
		}

		if (anyUnauthorizedObserverInSight(player, unauthorizedChurch, session)) {
			return;
		}

		// Observers are discarded before the dreamcatcher spawns, so the two groups never exist
		// together in this phase.
		session.discardUnauthorizedObservers();
		DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(player.method_51469(),
			unauthorizedChurch.dreamcatcherPos(),
			unauthorizedChurch.dreamcatcherYaw(),
			unauthorizedChurch.dreamcatcherPitch(),
			DreamspaceObserverEntity.Appearance.UNAUTHORIZED_CHURCH_DREAMCATCHER,
			"Dreamcatcher");
		if (dreamcatcher == null) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		session.dreamcatcher = dreamcatcher;
		session.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK;
	}

	private static boolean isInsideUnauthorizedObserverHoldRegion(class_3222 player,
																  DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch) {
		class_243 min = unauthorizedChurch.observerHoldRegionMin();
		class_243 max = unauthorizedChurch.observerHoldRegionMax();
		class_243 pos = player.method_19538();
		// Inclusive bounds on all three axes; min must be no greater than max on each axis or the
		// region matches nothing.
		return pos.method_10216() >= min.method_10216()
			&& pos.method_10216() <= max.method_10216()
			&& pos.method_10214() >= min.method_10214()
			&& pos.method_10214() <= max.method_10214()
			&& pos.method_10215() >= min.method_10215()
			&& pos.method_10215() <= max.method_10215();
	}

	private static void tickUnauthorizedDreamcatcherWaiting(class_3222 player,
															DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
															EncounterSession session) {
		DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
		if (dreamcatcher == null || dreamcatcher.method_31481()) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}
		if (!isInPlayerSight(player, dreamcatcher, unauthorizedChurch.dreamcatcherSightDotThreshold())) {
			return;
		}
		facePlayer(dreamcatcher, player);
		// The look delay starts only on the first tick the dreamcatcher is within the sight
		// threshold; until then the phase waits indefinitely.
		session.startUnauthorizedDreamcatcherLookDelay(unauthorizedChurch.dreamcatcherLookDelayTicks());
	}

	private static void tickUnauthorizedDreamcatcherLookDelay(class_3222 player,
															  DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
															  EncounterSession session) {
		DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
		if (dreamcatcher == null || dreamcatcher.method_31481()) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		facePlayer(dreamcatcher, player);

		// The countdown is decremented and then re-checked, so a delay of N ticks attacks on the
		// Nth tick, and a delay of 0 or less attacks on the very next tick.
		if (session.countdownTicksRemaining > 0) {
			session.countdownTicksRemaining--;
		}
		if (session.countdownTicksRemaining > 0) {
			return;
		}

		session.startUnauthorizedDreamcatcherAttack();
	}

	private static void tickUnauthorizedDreamcatcherAttacking(class_3222 player,
															  DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
															  EncounterSession session) {
		DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
		if (dreamcatcher == null || dreamcatcher.method_31481()) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		// hitApplied keeps the hit to one per target; later ticks in this phase do nothing until
		// the session is retargeted.
		if (session.hitApplied) {
			return;
		}

		facePlayer(dreamcatcher, player);
		moveDreamcatcherTowardPlayer(dreamcatcher, player, unauthorizedChurch.dreamcatcherChargeSpeed());
		if (!isWithinAttackRange(dreamcatcher, player, unauthorizedChurch.dreamcatcherAttackRange())) {
			return;
		}

		// The swing is played first so it is shown on the same tick the hit is applied.
		dreamcatcher.method_23667(class_1268.field_5808, true);
		performUnauthorizedDreamcatcherHit(player, dreamcatcher, unauthorizedChurch, session);
	}

	private static boolean ensureUnauthorizedObservers(class_3218 level,
													   DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
													   EncounterSession session) {
		// Spawns are filled in list order using the current count as index, so a partial failure
		// resumes at the first missing spawn on a later call instead of duplicating earlier ones.
		while (session.unauthorizedObservers.size() < unauthorizedChurch.observerSpawns().size()) {
			DreamspaceEncounter.ObserverSpawn spawn =
				unauthorizedChurch.observerSpawns().get(session.unauthorizedObservers.size());
			DreamspaceObserverEntity observer = spawnScriptedEntity(
				level,
				spawn.pos(),
				spawn.yaw(),
				spawn.pitch(),
				DreamspaceObserverEntity.Appearance.WHITE,
				null
			);
			if (observer == null) {
				return false;
			}
			session.unauthorizedObservers.add(observer);
		}
		return true;
	}

	private static boolean anyUnauthorizedObserverInSight(class_3222 player,
														  DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
														  EncounterSession session) {
		for (DreamspaceObserverEntity observer : session.unauthorizedObservers) {
			if (observer == null || observer.method_31481()) {
				continue;
			}
			if (isInPlayerSight(player, observer, unauthorizedChurch.observerSightDotThreshold())) {
				return true;
			}
		}
		return false;
	}

	private static void performUnauthorizedDreamcatcherHit(class_3222 player,
															DreamspaceObserverEntity dreamcatcher,
															DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
															EncounterSession session) {
		// Zero or negative damage skips the damage call, but the hit is still recorded and the
		// return roll still happens.
		if (unauthorizedChurch.dreamcatcherDamage() > 0.0F) {
			player.method_5643(player.method_48923().method_48812(dreamcatcher), unauthorizedChurch.dreamcatcherDamage());
		}
		player.field_6037 = true;
		session.hitApplied = true;

		// A uniform roll below returnChance sends the player back; for example 0.25 returns about
		// one hit in four, and 0 never returns.
		if (player.method_6051().method_43058() < unauthorizedChurch.returnChance()) {
			session.phase = EncounterPhase.TIMEZONES_RETURNING_PLAYER;
			// The level is captured before the return call because afterward the player may be in
			// another level, and the chase continues in the level that held the encounter.
			class_3218 originalLevel = player.method_51469();
			RealitySlipManager.returnFromDreamspace(player);
			continueUnauthorizedForRemainingPlayers(player, originalLevel, unauthorizedChurch, session);
			return;
		}

		beginUnauthorizedAlternate(player, dreamcatcher, unauthorizedChurch, session);
	}

	private static void beginUnauthorizedAlternate(class_3222 player,
												   DreamspaceObserverEntity dreamcatcher,
												   DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
												   EncounterSession session) {
		session.discardUnauthorizedObservers();
		// Spectators and the prior no-gravity flag must be captured before binding, so the values
		// restored later are the ones from before the alternate scene.
		captureUnauthorizedSpectators(player, unauthorizedChurch, session);
		session.startUnauthorizedAlternate(player.method_5740(), unauthorizedChurch.alternateDurationTicks());
		bindUnauthorizedPlayer(player, unauthorizedChurch, unauthorizedChurch.alternatePlayerYaw(), unauthorizedChurch.alternatePlayerPitch());
		dreamcatcher.method_5808(
			unauthorizedChurch.alternateDreamcatcherPos().method_10216(),
			unauthorizedChurch.alternateDreamcatcherPos().method_10214(),
			unauthorizedChurch.alternateDreamcatcherPos().method_10215(),
			unauthorizedChurch.alternateDreamcatcherYaw(),
			unauthorizedChurch.alternateDreamcatcherPitch()
		);
		// Head and body yaw are set separately from the teleport so the model does not turn toward
		// its old facing.
		dreamcatcher.method_5847(unauthorizedChurch.alternateDreamcatcherYaw());
		dreamcatcher.method_5636(unauthorizedChurch.alternateDreamcatcherYaw());
		dreamcatcher.method_36457(unauthorizedChurch.alternateDreamcatcherPitch());
		dreamcatcher.method_18799(class_243.field_1353);
		facePlayer(dreamcatcher, player);
		ensureUnauthorizedAudienceObservers(player.method_51469(), unauthorizedChurch, session);
		bindUnauthorizedSpectators(player, unauthorizedChurch, session);
	}

	private static void tickUnauthorizedAlternateBound(class_3222 player,
													   DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
													   EncounterSession session) {
		DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
		if (dreamcatcher == null || dreamcatcher.method_31481()) {
			restoreUnauthorizedPlayerMovement(player, session);
			session.discardUnauthorizedAudienceObservers();
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		// The player's own current rotation is passed in, so each tick they are pinned in place
		// but can still look around.
		bindUnauthorizedPlayer(player, unauthorizedChurch, player.method_36454(), player.method_36455());
		bindUnauthorizedSpectators(player, unauthorizedChurch, session);
		facePlayer(dreamcatcher, player);
		ensureUnauthorizedAudienceObservers(player.method_51469(), unauthorizedChurch, session);
		animateUnauthorizedAudience(player, dreamcatcher, unauthorizedChurch, session);

		if (session.alternateTicksRemaining > 0) {
			session.alternateTicksRemaining--;
		}
		if (session.alternateTicksRemaining > 0) {
			return;
		}

		// Teardown order: movement and spectators are restored, entities removed and the target
		// cleared before the return, so nothing is left bound once the player leaves.
		restoreUnauthorizedPlayerMovement(player, session);
		restoreAndReturnUnauthorizedSpectators(player, session);
		session.discardUnauthorizedAudienceObservers();
		session.discardDreamcatcher();
		session.currentTargetPlayerId = null;
		session.phase = EncounterPhase.COMPLETE;
		RealitySlipManager.returnFromDreamspace(player);
	}

	private static void continueUnauthorizedForRemainingPlayers(class_3222 caughtPlayer,
																class_3218 originalLevel,
																DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
																EncounterSession session) {
		// Only another player still in the original dimension is chosen; the caught player is
		// excluded by UUID.
		class_3222 nextPlayer = firstOtherPlayerInDimension(
			caughtPlayer.method_5682(),
			originalLevel.method_27983(),
			caughtPlayer.method_5667()
		);
		if (nextPlayer == null) {
			session.currentTargetPlayerId = null;
			session.discardDreamcatcher();
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		// The old dreamcatcher is discarded and a fresh one spawned at the start position, and the
		// session skips straight to attacking the next player with hitApplied reset.
		session.discardDreamcatcher();
		DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
			originalLevel,
			unauthorizedChurch.dreamcatcherPos(),
			unauthorizedChurch.dreamcatcherYaw(),
			unauthorizedChurch.dreamcatcherPitch(),
			DreamspaceObserverEntity.Appearance.UNAUTHORIZED_CHURCH_DREAMCATCHER,
			"Dreamcatcher"
		);
		if (dreamcatcher == null) {
			session.currentTargetPlayerId = null;
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		session.dreamcatcher = dreamcatcher;
		session.currentTargetPlayerId = nextPlayer.method_5667();
		session.hitApplied = false;
		session.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_ATTACKING;
	}

	private static void bindUnauthorizedPlayer(class_3222 player,
											   DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
											   float yaw,
											   float pitch) {
		// Teleported every bound tick while no-gravity is on and velocity is zeroed, so the player
		// cannot drift from the alternate position.
		player.method_14251(
			player.method_51469(),
			unauthorizedChurch.alternatePlayerPos().method_10216(),
			unauthorizedChurch.alternatePlayerPos().method_10214(),
			unauthorizedChurch.alternatePlayerPos().method_10215(),
			yaw,
			pitch
		);
		player.method_5875(true);
		player.method_18799(class_243.field_1353);
		player.method_38785();
		player.field_6037 = true;
	}

	private static void restoreUnauthorizedPlayerMovement(class_3222 player, EncounterSession session) {
		player.method_5875(session.originalPlayerNoGravity);
		player.method_18799(class_243.field_1353);
		player.method_38785();
		player.field_6037 = true;
	}

	private static void captureUnauthorizedSpectators(class_3222 trappedPlayer,
													  DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
													  EncounterSession session) {
		// Clearing first drops spectators left over from an earlier capture; only players in the
		// trapped player's level at this moment are recorded.
		session.spectatorOriginalNoGravity.clear();
		for (class_3222 spectator : trappedPlayer.method_51469().method_18456()) {
			if (spectator.method_5667().equals(trappedPlayer.method_5667())) {
				continue;
			}
			session.spectatorOriginalNoGravity.put(spectator.method_5667(), spectator.method_5740());
		}
		bindUnauthorizedSpectators(trappedPlayer, unauthorizedChurch, session);
	}

	private static void bindUnauthorizedSpectators(class_3222 trappedPlayer,
												   DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
												   EncounterSession session) {
		int index = 0;
		// Iterates over a copy because entries for players who have left or changed dimension are
		// removed during the loop.
		for (UUID spectatorId : List.copyOf(session.spectatorOriginalNoGravity.keySet())) {
			class_3222 spectator = trappedPlayer.method_5682().method_3760().method_14602(spectatorId);
			// Removing a spectator here also means their gravity is never restored by this
			// session.
			if (spectator == null || !spectator.method_51469().method_27983().equals(trappedPlayer.method_51469().method_27983())) {
				session.spectatorOriginalNoGravity.remove(spectatorId);
				continue;
			}
			// The index counts only spectators still present, so the remaining ones fill seats
			// from the first onward.
			class_243 pos = unauthorizedSpectatorPos(unauthorizedChurch, index);
			float yaw = yawToward(pos, trappedPlayer.method_19538());
			spectator.method_14251(spectator.method_51469(), pos.method_10216(), pos.method_10214(), pos.method_10215(), yaw, 0.0F);
			spectator.method_5875(true);
			spectator.method_18799(class_243.field_1353);
			spectator.method_38785();
			spectator.field_6037 = true;
			index++;
		}
	}

	private static class_243 unauthorizedSpectatorPos(DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch, int index) {
		if (!unauthorizedChurch.audienceObserverSpawns().isEmpty()) {
			DreamspaceEncounter.ObserverSpawn spawn = unauthorizedChurch.audienceObserverSpawns()
				.get(Math.floorMod(index, unauthorizedChurch.audienceObserverSpawns().size()));
			return spawn.pos();
		}
		// With no audience seats, every spectator is placed at the dreamcatcher's alternate
		// position.
		return unauthorizedChurch.alternateDreamcatcherPos();
	}

	private static void restoreAndReturnUnauthorizedSpectators(class_3222 trappedPlayer, EncounterSession session) {
		for (Map.Entry<UUID, Boolean> entry : List.copyOf(session.spectatorOriginalNoGravity.entrySet())) {
			class_3222 spectator = trappedPlayer.method_5682().method_3760().method_14602(entry.getKey());
			if (spectator == null) {
				continue;
			}
			spectator.method_5875(entry.getValue());
			spectator.method_18799(class_243.field_1353);
			spectator.method_38785();
			spectator.field_6037 = true;
			// Only spectators still in dreamspace are sent back; a spectator who is missing is
			// skipped, and the map is cleared either way.
			if (RealitySlipManager.isInDreamspace(spectator)) {
				RealitySlipManager.returnFromDreamspace(spectator);
			}
		}
		session.spectatorOriginalNoGravity.clear();
	}

	private static void ensureUnauthorizedAudienceObservers(class_3218 level,
															DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
															EncounterSession session) {
		while (session.unauthorizedAudienceObservers.size() < unauthorizedChurch.audienceObserverSpawns().size()) {
			DreamspaceEncounter.ObserverSpawn spawn =
				unauthorizedChurch.audienceObserverSpawns().get(session.unauthorizedAudienceObservers.size());
			DreamspaceObserverEntity observer = spawnScriptedEntity(
				level,
				spawn.pos(),
				spawn.yaw(),
				spawn.pitch(),
				DreamspaceObserverEntity.Appearance.WHITE,
				null
			);
			// A spawn failure stops filling without ending the encounter; later calls retry from
			// the same index.
			if (observer == null) {
				return;
			}
			observer.setSittingPose(true);
			session.unauthorizedAudienceObservers.add(observer);
		}
	}

	private static void animateUnauthorizedAudience(class_3222 player,
													DreamspaceObserverEntity dreamcatcher,
													DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
													EncounterSession session) {
		session.encounterTicksElapsed++;
		for (int index = 0; index < session.unauthorizedAudienceObservers.size(); index++) {
			DreamspaceObserverEntity observer = session.unauthorizedAudienceObservers.get(index);
			if (observer == null || observer.method_31481()) {
				continue;
			}
			class_243 target = unauthorizedAudienceLookTarget(player, dreamcatcher, unauthorizedChurch, session, index);
			facePosition(observer, target);
		}
	}

}

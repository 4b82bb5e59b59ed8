package dev.dorrario.dreamshift.dreamspace.encounter;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_1313;
import net.minecraft.class_1937;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceEncounterManager {
	private static final Map<DystopicEncounterKey, EncounterSession> WHIRL_GAP_SESSIONS = new HashMap<>();
	private static final Map<DystopicEncounterKey, EncounterSession> LOST_HOMES_SESSIONS = new HashMap<>();

	private enum LostHomesPhase {
		OPENING_THOUGHT,
		FINDING_SAFETY,
		SAFETY_FOUND,
		INSPECTING_LIGHT,
		BALCONY_PULL,
		COMPLETE
	}

	private record DystopicEncounterKey(class_5321<class_1937> dimension, class_2960 encounterId) {
	}

	private static final class LostHomesPlayerState {
		private LostHomesPhase phase = LostHomesPhase.OPENING_THOUGHT;
		private int ticksRemaining;
		private boolean introMusicSuppressed;
		private boolean reachedTopFloor;
		private int stillLifeSoundStep;
		private StillLifeEntity stillLife;
		private int balconyTicks;
		private class_243 balconyPullStart;
		private class_243 balconyPullTarget;
		private class_243 balconyReturnPos;
		private float balconyReturnYaw;
		private float balconyReturnPitch;
		private Boolean balconyOriginalNoGravity;
		private int balconyPullTicksElapsed;

		private LostHomesPlayerState(int openingTooltipTicks) {
			this.ticksRemaining = Math.max(0, openingTooltipTicks);
		}

		private void discardStillLife() {
			if (this.stillLife != null && !this.stillLife.method_31481()) {
				this.stillLife.method_31472();
			}
			this.stillLife = null;
		}
	}

	private static void beginHitchhikerChase(
		class_3222 player,
		DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
		EncounterSession session
	) {
		class_3218 level = player.method_51469();
		class_243 look = horizontal(player.method_5720());
		// A zero-length look vector, when the player looks straight up or down, cannot be
		// normalized, so the chase falls back to a fixed +Z direction to keep the spawn point
		// defined.
		if (look.method_1027() <= 0.0001) {
			look = new class_243(0.0, 0.0, 1.0);
		}

		// Spawn the hitchhiker behind the player, at the road's height.
		class_243 behind = look.method_1029().method_1021(-hitchhikerEncounter.chaseStartDistance());
		class_243 spawnPos = player.method_19538().method_1019(behind);
		// Only X and Z come from the player; Y is taken from pointA so the hitchhiker stands at
		// the road's height even if the player is jumping or on a slope.
		spawnPos = new class_243(spawnPos.method_10216(), hitchhikerEncounter.pointA().method_10214(), spawnPos.method_10215());
		// Yaw from atan2(dx, dz) of the player relative to the spawn point, so the hitchhiker
		// starts out facing the player.
		float yaw = (float) Math.toDegrees(Math.atan2(player.method_23317() - spawnPos.field_1352, player.method_23321() - spawnPos.field_1350));

		session.observer = spawnHitchhiker(level, spawnPos, yaw, 0.0F);
		// If spawning fails the session is marked COMPLETE rather than left in a chase phase with
		// no entity to move.
		if (session.observer == null) {
			session.phase = EncounterPhase.COMPLETE;
			return;
		}

		session.phase = EncounterPhase.HITCHHIKER_CHASE;
		session.chaseTicksElapsed = 0;
		// Rounded up so the first overlay never understates the gap; a start distance of 12.3
		// shows "13 blocks away".
		session.hitchhikerChaseStartDistance = (int) Math.ceil(hitchhikerEncounter.chaseStartDistance());
		session.hitchhikerDisplayedDistance = session.hitchhikerChaseStartDistance;
		sendHitchhikerDistanceOverlay(player, session.hitchhikerDisplayedDistance);
	}

	private static void moveHitchhikerTowardPlayer(
		DreamspaceObserverEntity hitchhiker,
		class_3222 player,
		double chaseSpeed
	) {
		class_243 delta = player.method_19538().method_1020(hitchhiker.method_19538());
		class_243 horizontalDelta = horizontal(delta);
		double distance = horizontalDelta.method_1033();
		// Within 0.001 blocks horizontally the direction cannot be normalized, so the hitchhiker
		// is just stopped.
		if (distance <= 0.001) {
			hitchhiker.method_18799(class_243.field_1353);
			return;
		}

		// Always a little faster than the player, but stop just short of them.
		double playerSpeed = horizontal(player.method_18798()).method_1033();
		// The 0.06 margin means a running player cannot outpace the hitchhiker: at a player speed
		// of 0.28 the hitchhiker moves at least 0.34 per tick.
		double speed = Math.max(chaseSpeed, playerSpeed + 0.06);
		// Steps are clamped so the hitchhiker halts 0.75 blocks away; at a distance of 1.0 and a
		// speed of 0.4 the step is only 0.25.
		double stepDistance = Math.min(speed, Math.max(0.0, distance - 0.75));
		if (stepDistance <= 0.0) {
			hitchhiker.method_18799(class_243.field_1353);
			return;
		}
		class_243 step = horizontalDelta.method_1029().method_1021(stepDistance);
		// Vertical velocity is kept so gravity still applies while the horizontal motion is
		// replaced.
		hitchhiker.method_18799(new class_243(step.method_10216(), hitchhiker.method_18798().method_10214(), step.method_10215()));
		hitchhiker.method_5784(class_1313.field_6308, step);
		// Minecraft yaw is atan2(-x, z), so body, head and yaw all turn to the direction of
		// travel.
		float yaw = (float) Math.toDegrees(Math.atan2(-step.field_1352, step.field_1350));
		hitchhiker.method_36456(yaw);
		hitchhiker.method_5847(yaw);
		hitchhiker.method_5636(yaw);
	}

	private static void sendHitchhikerDistanceOverlay(class_3222 player, int distance) {
		String text = distance == 1 ? "1 block away" : distance + " blocks away";
		sendActionBar(player, text);
	}

	private static void tickWhirlGapEncounter(class_3222 player, DreamspaceEncounter encounter) {
		Optional<DreamspaceEncounter.WhirlGapEncounter> whirlGapOpt = encounter.whirlGap();
		if (whirlGapOpt.isEmpty()) {
			clearTaskGuidance(player);
			return;
		}
		DreamspaceEncounter.WhirlGapEncounter whirlGap = whirlGapOpt.get();
		DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
		// One session per dimension and encounter id, shared by every player in that encounter.
		EncounterSession session = WHIRL_GAP_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());

		DreamspaceObserverEntity neighbor = ensureWhirlGapNeighbor(player.method_51469(), whirlGap, session);
		if (neighbor == null) {
			clearTaskGuidance(player);
			return;
		}

		tickWhirlGapGuidance(player, whirlGap, session);
		noticeWhirlGapPlayer(player, neighbor, whirlGap, session);

		// The neighbor patrols once per game tick, however many players are present.
		long gameTime = player.method_51469().method_8510();
		// This method runs for each player, so the tick guard keeps the patrol from advancing
		// several steps in one game tick.
		if (session.lastWhirlGapPatrolTick == gameTime) return;
		session.lastWhirlGapPatrolTick = gameTime;
		tickWhirlGapNeighborPatrol(player.method_5682(), player.method_51469().method_27983(), neighbor, whirlGap, session);
	}

	private static DreamspaceObserverEntity ensureWhirlGapNeighbor(
		class_3218 level,
		DreamspaceEncounter.WhirlGapEncounter whirlGap,
		EncounterSession session
	) {
		if (session.observer != null && !session.observer.method_31481()) return session.observer;
		List<class_243> patrolPoints = whirlGap.patrolPoints();
		// Assumes at least two patrol points; fewer would throw here.
		class_243 spawnPos = patrolPoints.get(0);
		class_243 nextPos = patrolPoints.get(1);
		float yaw = yawToward(spawnPos, nextPos);
		session.observer = spawnScriptedEntity(
			level,
			spawnPos,
			yaw,
			0.0F,
			DreamspaceObserverEntity.Appearance.WHIRL_GAP,
			"Neighbor"
		);
		// Starts at 1 because the neighbor spawns on point 0 and should walk toward the next one.
		session.whirlGapPatrolIndex = 1;
		return session.observer;
	}

	private static void tickWhirlGapGuidance(
		class_3222 player,
		DreamspaceEncounter.WhirlGapEncounter whirlGap,
		EncounterSession session
	) {
		// Counters are per player: a positive value counts down with the hint shown, 0 clears it
		// once, and -1 marks it done so the guidance is never cleared again.
		int ticksRemaining = session.whirlGapTooltipRemaining.computeIfAbsent(player.method_5667(), ignored -> whirlGap.tooltipTicks());
		if (ticksRemaining > 0) {
			showTaskGuidance(player, "Is that water at the bottom?");
			session.whirlGapTooltipRemaining.put(player.method_5667(), ticksRemaining - 1);
		} else if (ticksRemaining == 0) {
			clearTaskGuidance(player);
			session.whirlGapTooltipRemaining.put(player.method_5667(), -1);
		}
	}

	private static void noticeWhirlGapPlayer(
		class_3222 player,
		DreamspaceObserverEntity neighbor,
		DreamspaceEncounter.WhirlGapEncounter whirlGap,
		EncounterSession session
	) {
		// Each player gets the greeting only once per session.
		if (session.whirlGapMessagedPlayers.contains(player.method_5667())) return;
		double messageRadiusSqr = whirlGap.messageRadius() * whirlGap.messageRadius();
		if (player.method_19538().method_1025(neighbor.method_19538()) > messageRadiusSqr) return;

		session.whirlGapMessagedPlayers.add(player.method_5667());
		session.whirlGapFocusPlayerId = player.method_5667();
		// Max keeps a pause that is already longer from being cut short when a second player is
		// noticed.
		session.whirlGapPauseTicksRemaining = Math.max(session.whirlGapPauseTicksRemaining, whirlGap.noticePauseTicks());
		neighbor.method_18799(class_243.field_1353);
		facePlayer(neighbor, player);
		player.method_43496(class_2561.method_43470("We don’t ever get visitors here."));
	}

	private static void tickWhirlGapNeighborPatrol(
		MinecraftServer server,
		class_5321<class_1937> dimension,
		DreamspaceObserverEntity neighbor,
		DreamspaceEncounter.WhirlGapEncounter whirlGap,
		EncounterSession session
	) {
		if (session.whirlGapPauseTicksRemaining > 0) {
			session.whirlGapPauseTicksRemaining--;
			neighbor.method_18799(class_243.field_1353);
			if (session.whirlGapFocusPlayerId != null) {
				class_3222 focus = server.method_3760().method_14602(session.whirlGapFocusPlayerId);
				// The focus player is only faced while they are still online and in this
				// dimension.
				if (focus != null && focus.method_51469().method_27983().equals(dimension)) {
					facePlayer(neighbor, focus);
				}
			}
			if (session.whirlGapPauseTicksRemaining == 0) {
				session.whirlGapFocusPlayerId = null;
			}
			return;
		}

		List<class_243> patrolPoints = whirlGap.patrolPoints();
		// floorMod guards against an index out of range if the list length differs from when the
		// index was set.
		int pointIndex = Math.floorMod(session.whirlGapPatrolIndex, patrolPoints.size());
		class_243 target = patrolPoints.get(pointIndex);
		class_243 delta = target.method_1020(neighbor.method_19538());
		double distance = delta.method_1033();
		// Within 0.1 blocks the point counts as reached, and the index wraps so the patrol loops.
		if (distance <= 0.1) {
			session.whirlGapPatrolIndex = (pointIndex + 1) % patrolPoints.size();
			neighbor.method_18799(class_243.field_1353);
			return;
		}

		// The step is capped at the remaining distance so the neighbor never overshoots its
		// target.
		class_243 step = delta.method_1029().method_1021(Math.min(whirlGap.walkSpeed(), distance));
		neighbor.method_18799(step);
		neighbor.method_5784(class_1313.field_6308, step);
		float yaw = (float) Math.toDegrees(Math.atan2(-step.field_1352, step.field_1350));
		neighbor.method_36456(yaw);
		neighbor.method_5847(yaw);
		neighbor.method_5636(yaw);
	}

	private static void tickLostHomesEncounter(class_3222 player, DreamspaceEncounter encounter) {
		Optional<DreamspaceEncounter.LostHomesEncounter> lostHomesOpt = encounter.lostHomes();
		if (lostHomesOpt.isEmpty()) {
			clearTaskGuidance(player);
			return;
		}
		DreamspaceEncounter.LostHomesEncounter lostHomes = lostHomesOpt.get();
		DystopicEncounterKey key = new DystopicEncounterKey(player.method_51469().method_27983(), encounter.id());
		EncounterSession session = LOST_HOMES_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
		LostHomesPlayerState state = session.lostHomesPlayers.computeIfAbsent(
			player.method_5667(),
			ignored -> new LostHomesPlayerState(lostHomes.openingTooltipTicks())
		);

		// Reaching the top floor happens once per player; it drops that player's still life and
		// spawns the shared observer group.
		if (!state.reachedTopFloor && isInsideBounds(player.method_24515(), lostHomes.topFloorBounds())) {
			state.reachedTopFloor = true;
			state.discardStillLife();
			ensureLostHomesObservers(player.method_51469(), lostHomes, session);
		}
		tickLostHomesObservers(player.method_51469(), session);

		switch (state.phase) {
			case OPENING_THOUGHT -> tickLostHomesOpeningThought(player, lostHomes, state);
			case FINDING_SAFETY -> tickLostHomesFindSafety(player, lostHomes, state);
			case SAFETY_FOUND -> tickLostHomesSafetyFound(player, lostHomes, state);
			case INSPECTING_LIGHT -> tickLostHomesInspectLight(player, lostHomes, state);
			case BALCONY_PULL -> tickLostHomesBalconyPull(player, lostHomes, state);
			case COMPLETE -> tickLostHomesComplete(player, state);
		}

		// The still life only runs after safety is found and before the top floor is reached.
		if (state.phase != LostHomesPhase.OPENING_THOUGHT && state.phase != LostHomesPhase.FINDING_SAFETY && !state.reachedTopFloor) {
			tickLostHomesStillLife(player, lostHomes, state);
		}
	}

	private static void tickLostHomesOpeningThought(
		class_3222 player,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		LostHomesPlayerState state
	) {
		if (!state.introMusicSuppressed) {
			// Suppression is applied on the first tick only, guarded by the flag.
			DreamspaceMusicManager.setScriptedMusicSuppressed(player, true);
			state.introMusicSuppressed = true;
		}
		if (state.ticksRemaining > 0) {
			showTaskGuidance(player, "What’s that light coming from.");
			state.ticksRemaining--;
			return;
		}
		state.phase = LostHomesPhase.FINDING_SAFETY;
		showTaskGuidance(player, "0/1 Find safety.");
		DreamspaceMusicManager.playScriptedTrack(player, lostHomes.suspenseSound());
	}

	private static void tickLostHomesFindSafety(
		class_3222 player,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		LostHomesPlayerState state
	) {
		showTaskGuidance(player, "0/1 Find safety.");
		if (!isLostHomesSheltered(player, lostHomes)) return;

		state.phase = LostHomesPhase.SAFETY_FOUND;
		state.ticksRemaining = lostHomes.safetyCompletionTicks();
		showTaskGuidance(player, "1/1 Find safety.");
		DreamspaceMusicManager.setScriptedMusicSuppressed(player, true);
		playLostHomesStillLifeSound(player.method_51469(), lostHomes, 0);
		state.stillLifeSoundStep = 1;
	}

	private static void tickLostHomesSafetyFound(
		class_3222 player,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		LostHomesPlayerState state
	) {
		showTaskGuidance(player, "1/1 Find safety.");
		// Second still-life sound follows the first after ten ticks.
		if (state.stillLifeSoundStep == 1
			&& state.ticksRemaining <= Math.max(0, lostHomes.safetyCompletionTicks() - 10)) {
			playLostHomesStillLifeSound(player.method_51469(), lostHomes, 1);
			state.stillLifeSoundStep = 2;
		}
		if (state.ticksRemaining > 0) {
			state.ticksRemaining--;
			return;
		}
		state.phase = LostHomesPhase.INSPECTING_LIGHT;
		showTaskGuidance(player, "0/1 Inspect light source");
	}

	private static void tickLostHomesInspectLight(
		class_3222 player,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		LostHomesPlayerState state
	) {
		showTaskGuidance(player, "0/1 Inspect light source");
		boolean insideBalcony = isInsideBounds(player.method_24515(), lostHomes.balconyBounds());
		if (!insideBalcony) {
			state.balconyTicks = 0;
			return;
		}

		state.balconyTicks++;
		// A short stay within the grace period does not count; leaving the balcony resets it.
		if (state.balconyTicks <= lostHomes.balconyGraceTicks()) return;

		// Looking away from the safe direction on the balcony starts the drag.
		float yaw = class_3532.method_15393(player.method_36454());
		if (yaw >= lostHomes.balconySafeYawMin() && yaw <= lostHomes.balconySafeYawMax()) return;

		state.phase = LostHomesPhase.BALCONY_PULL;
		state.balconyPullStart = player.method_19538();
		state.balconyPullTarget = state.balconyPullStart.method_1019(lostHomes.balconyPullOffset());
		state.balconyReturnPos = player.method_19538();
		state.balconyReturnYaw = player.method_36454();
		state.balconyReturnPitch = player.method_36455();
		// Gravity and the pose are saved before the drag so they can be restored if the return
		// fails.
		state.balconyOriginalNoGravity = player.method_5740();
		state.balconyPullTicksElapsed = 0;

		// The server flag and the client packet both start the drag; the client gets the path and
		// duration.
		DreamshiftPhasingState.setServerScriptedDrag(player.method_5667(), true);
		DreamshiftNetwork.sendLostHomesDragStart(
			player,
			state.balconyPullStart,
			state.balconyPullTarget,
			lostHomes.balconyPullTicks()
		);
		player.method_5875(true);
		player.method_18799(class_243.field_1353);
		// Velocity is zeroed each tick and marked dirty so the server does not fight the
		// client-side drag.
		player.method_38785();
		player.field_6037 = true;
	}

	private static void tickLostHomesBalconyPull(
		class_3222 player,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		LostHomesPlayerState state
	) {
		showTaskGuidance(player, "0/1 Inspect light source");
		state.balconyPullTicksElapsed++;
		player.method_18799(class_243.field_1353);
		player.method_38785();
		player.field_6037 = true;
		if (state.balconyPullTicksElapsed < lostHomes.balconyPullTicks()) return;

		stopLostHomesBalconyDrag(player, state);
		// If the player cannot be returned to the origin, they are put back where the drag started
		// and the inspect step restarts.
		if (!returnLostHomesPlayerToOrigin(player, "balcony drag")) {
			state.phase = LostHomesPhase.INSPECTING_LIGHT;
			state.balconyTicks = 0;
			restoreLostHomesBalconyPosition(player, state);
		}
	}

	private static void tickLostHomesComplete(class_3222 player, LostHomesPlayerState state) {
		if (state.ticksRemaining > 0) {
			showTaskGuidance(player, "1/1 Inspect light source");
			state.ticksRemaining--;
		} else {
			clearTaskGuidance(player);
		}
	}

	// Sheltered means inside the apartment with every exterior door present and closed.
	private static boolean isLostHomesSheltered(class_3222 player, DreamspaceEncounter.LostHomesEncounter lostHomes) {
		if (!isInsideBounds(player.method_24515(), lostHomes.apartmentBounds())) return false;
		for (class_2338 doorPos : lostHomes.exteriorDoorPositions()) {
			class_2680 state = player.method_51469().method_8320(doorPos);
			// A missing or replaced door, or a block without the open property, counts as not
			// sheltered.
			if (!(state.method_26204() instanceof class_2323) || !state.method_28498(class_2323.field_10945)) return false;
			if (state.method_11654(class_2323.field_10945)) return false;
		}
		return true;
	}

	private static boolean isInsideBounds(class_2338 pos, DreamspaceEncounter.BlockBounds bounds) {
		// Bounds are inclusive on both ends on every axis and assume min is at most max.
		return pos.method_10263() >= bounds.min().method_10263()
			&& pos.method_10263() <= bounds.max().method_10263()
			&& pos.method_10264() >= bounds.min().method_10264()
			&& pos.method_10264() <= bounds.max().method_10264()
			&& pos.method_10260() >= bounds.min().method_10260()
			&& pos.method_10260() <= bounds.max().method_10260();
	}

	private static void ensureLostHomesObservers(
		class_3218 level,
		DreamspaceEncounter.LostHomesEncounter lostHomes,
		EncounterSession session
	) {
		// The flag is set before spawning, so a failed spawn is not retried on later ticks.
		if (session.lostHomesObserversSpawned) return;
		session.lostHomesObserversSpawned = true;
		for (DreamspaceEncounter.ObserverSpawn spawn : lostHomes.observerSpawns()) {
			DreamspaceObserverEntity observer = spawnScriptedEntity(
				level,
				spawn.pos(),
				spawn.yaw(),
				spawn.pitch(),
				DreamspaceObserverEntity.Appearance.LOST_HOMES,
				null
			);
			if (observer != null) session.lostHomesObservers.add(observer);
		}
		if (session.lostHomesObservers.isEmpty()) {
			Dreamshift.LOGGER.warn("Lost Homes observer group could not be spawned in {}.", level.method_27983().method_29177());
		}
	}

	private static void tickLostHomesObservers(class_3218 level, EncounterSession session) {
		if (!session.lostHomesObserversSpawned) return;
		Iterator<DreamspaceObserverEntity> iterator = session.lostHomesObservers.iterator();
		while (iterator.hasNext()) {
			DreamspaceObserverEntity observer = iterator.next();
			// Removed or null observers are pruned from the group so they are not ticked again.
			if (observer == null || observer.method_31481()) {
				iterator.remove();
				continue;
			}
			// Observers stay frozen in place, watching the nearest player.
			class_3222 target = nearestPlayer(level, observer.method_19538());
			if (target != null) {
				facePosition(observer, target.method_33571());
			}
			observer.method_18799(class_243.field_1353);
			// No gravity keeps the frozen observers in place at their spawn height.
			observer.method_5875(true);
			observer.field_6037 = true;
		}
	}

	/**
	 * Returns null when the level has no players; ties keep the first player found.
	 */
	private static class_3222 nearestPlayer(class_3218 level, class_243 pos) {
		class_3222 nearest = null;
		double nearestDistanceSqr = Double.MAX_VALUE;
		for (class_3222 player : level.method_18456()) {
			double distanceSqr = player.method_19538().method_1025(pos);
			if (distanceSqr < nearestDistanceSqr) {
				nearest = player;
				nearestDistanceSqr = distanceSqr;
			}
		}
		return nearest;
	}
}

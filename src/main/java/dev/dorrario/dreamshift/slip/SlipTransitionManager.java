/*
 * Moves players through a staged reality slip on the server. A slip may first wait out a tick
 * countdown, then wait while a generated Familiar Backrooms instance is prepared, then phase the
 * player downward, and finally hand them to DreamspaceSessionManager for entry. Three static maps
 * keyed by the player's UUID hold these stages. Each server tick the handler advances queued
 * slips, then scheduled slips, then pending ones. The hooks registered in init cancel or clean up
 * stages on quit, death, dimension change and damage, restoring the player's saved field_5960
 * value and the client phasing flag; init must run before any slip can progress.
 */
package dev.dorrario.dreamshift.slip;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.DystopicRuinsAccess;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.trigger.NaturalSlipCooldowns;
import dev.dorrario.dreamshift.world.DreamspaceGenerationType;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_8103;
import net.minecraft.class_8111;
import net.minecraft.server.MinecraftServer;

/**
 * Phases slipping players downward before transferring them into a Dreamspace.
 */
public final class SlipTransitionManager {
	/**
	 * Distance below the world's method_31607 value at which a phasing player is sent on
	 * regardless of fall distance or ticks; if method_31607 returns -64, the transfer triggers
	 * once y is at or below -80.
	 */
	private static final double VOID_DANGER_MARGIN = 16.0;
	/**
	 * Countdown used by the scheduleSlip overloads that take no delay.
	 */
	private static final int SCHEDULED_SLIP_DELAY_TICKS = 200;
	/**
	 * Slips in the phasing stage. An entry here makes isCollisionBypassActive true, and tick
	 * advances it once per server tick.
	 */
	private static final Map<UUID, PendingSlip> PENDING_SLIPS = new HashMap<>();
	/**
	 * Slips waiting for a generated instance to become ready; tickQueuedSlips moves them into
	 * PENDING_SLIPS through beginPhasing.
	 */
	private static final Map<UUID, QueuedSlip> QUEUED_SLIPS = new HashMap<>();
	/**
	 * Countdown slips not yet started. They turn into a startSlip call when the countdown runs
	 * out, and isShifting does not count them.
	 */
	private static final Map<UUID, ScheduledSlip> SCHEDULED_SLIPS = new HashMap<>();

	private SlipTransitionManager() {
	}

	public static void init() {
		TickEvent.SERVER_POST.register(SlipTransitionManager::tick);
		// Resends the phasing flag to a joining player who still has a pending entry, so the
		// client matches the server's state.
		PlayerEvent.PLAYER_JOIN.register(player -> {
			if (PENDING_SLIPS.containsKey(player.method_5667())) {
				DreamshiftNetwork.sendPhasing(player, true);
			}
		});
		// Quitting drops every stage; a scheduled entry needs no cleanup beyond removal.
		PlayerEvent.PLAYER_QUIT.register(player -> {
			SCHEDULED_SLIPS.remove(player.method_5667());
			removeSlipAndRestorePhysics(player);
		});
		PlayerEvent.CHANGE_DIMENSION.register((player, origin, destination) -> {
			PendingSlip pending = PENDING_SLIPS.get(player.method_5667());
			// Only a move to a dimension other than the origin cancels the slip. Natural reasons
			// also start a cooldown here.
			if (pending != null && !pending.originDimension().equals(destination)) {
				startCooldownAfterFailedNaturalSlip(player, pending);
				removeSlipAndRestorePhysics(player);
			}

			QueuedSlip queued = QUEUED_SLIPS.get(player.method_5667());
			// Unlike the pending case above, a queued slip is cancelled without any cooldown.
			if (queued != null && !queued.originDimension().equals(destination)) {
				removeSlipAndRestorePhysics(player);
			}
		});
		// Death clears all stages and any pending entry, then returns pass so the death itself
		// goes ahead.
		EntityEvent.LIVING_DEATH.register((entity, source) -> {
			if (entity instanceof class_3222 player) {
				SCHEDULED_SLIPS.remove(player.method_5667());
				DreamspaceSessionManager.cancelPendingEntry(player);
				removeSlipAndRestorePhysics(player);
			}
			return EventResult.pass();
		});
		EntityEvent.LIVING_HURT.register((entity, source, amount) -> {
			// Damage is only altered while the collision bypass is active, meaning a pending slip
			// or a pending transfer.
			if (!(entity instanceof class_3222 player) || !isCollisionBypassActive(player)) {
				return EventResult.pass();
			}
			// The two damage checks passed to isPhaseDamage are cancelled outright, so the phasing
			// fall does not hurt the player.
			if (isPhaseDamage(source.method_49708(class_8111.field_42340), source.method_48789(class_8103.field_42250))) {
				return EventResult.interruptFalse();
			}
			// Other damage still lands, because pass is returned, but it ends the shift when
			// slipCancelOnDamage is set.
			if (isShifting(player) && DreamshiftConfig.get().slipCancelOnDamage) {
				cancelSlip(player);
			}
			return EventResult.pass();
		});
		LifecycleEvent.SERVER_STOPPING.register(SlipTransitionManager::clear);
	}

	/**
	 * Shorthand overloads default to not quiet, no explicit target and not immediate. A null
	 * target lets prepareTarget choose a world.
	 */
	public static boolean startSlip(class_3222 player, SlipReason reason) {
		return startSlip(player, reason, false);
	}

	public static boolean startSlip(class_3222 player, SlipReason reason, boolean quiet) {
		return startSlip(player, reason, null, quiet);
	}

	public static boolean startSlip(class_3222 player, SlipReason reason, class_2960 targetWorldId) {
		return startSlip(player, reason, targetWorldId, false);
	}

	public static boolean startSlip(class_3222 player, SlipReason reason, class_2960 targetWorldId, boolean quiet) {
		return startSlip(player, reason, targetWorldId, quiet, false);
	}

	/**
	 * Checks run in order: already pending or queued, method_7325, validateCanEnterDreamspace,
	 * then another player slipping. Each failure returns false and messages the player unless
	 * quiet.
	 */
	private static boolean startSlip(class_3222 player, SlipReason reason, class_2960 targetWorldId, boolean quiet, boolean immediate) {
		UUID playerId = player.method_5667();
		if (PENDING_SLIPS.containsKey(playerId) || QUEUED_SLIPS.containsKey(playerId)) {
			if (!quiet) {
				player.method_43496(class_2561.method_43471("command.dreamshift.slip.already_shifting"));
			}
			return false;
		}
		if (player.method_7325()) {
			if (!quiet) {
				player.method_43496(class_2561.method_43471("command.dreamshift.slip.spectator"));
			}
			return false;
		}
		if (!RealitySlipManager.validateCanEnterDreamspace(player, quiet)) {
			return false;
		}
		if (DreamspaceSessionManager.isAnotherPlayerSlipping(playerId)) {
			if (!quiet) {
				player.method_43496(class_2561.method_43470("Another player is already slipping nearby. Wait a moment."));
			}
			return false;
		}
		// prepareTarget can replace the requested id. A success with a null id means no world was
		// chosen, and phasing then starts with a null target.
		PreparedTarget target = prepareTarget(player, reason, targetWorldId, quiet);
		if (!target.success()) {
			return false;
		}
		targetWorldId = target.worldId();

		// The return point is captured before any movement, so cancellation and failed entry send
		// the player back to where the slip began.
		RealitySlipManager.ReturnTarget returnTarget = RealitySlipManager.captureReturnTarget(player);
		// The generated path needs three things: the world registered, a generation context left
		// by prepareTarget, and session preparation. If any one is missing, the generator work for
		// this player is cancelled.
		if (target.prepareGenerated()) {
			Optional<DreamspaceWorld> generated = DreamspaceWorldManager.getWorld(player.method_5682(), targetWorldId);
			Optional<FamiliarBackroomsGenerator.GenerationContext> context =
				FamiliarBackroomsGenerator.contextForPlayer(playerId);
			if (generated.isEmpty() || context.isEmpty()
				|| !DreamspaceSessionManager.prepareGeneratedSlip(player, generated.get(), context.get())) {
				FamiliarBackroomsGenerator.cancelForPlayer(playerId);
				if (!quiet) {
					player.method_43496(class_2561.method_43470("Could not prepare the Familiar Backrooms instance."));
				}
				return false;
			}

			// The slip is queued instead of phasing, and the immediate flag is carried along until
			// beginPhasing runs.
			QUEUED_SLIPS.put(
				playerId,
				new QueuedSlip(player.method_51469().method_27983(), reason, returnTarget, targetWorldId, quiet, immediate)
			);
			Dreamshift.LOGGER.info("Queued reality slip for {} until generated Dreamspace {} is ready.", player.method_7334().getName(), targetWorldId);
			return true;
		}

		// Worlds that need no generation start phasing in the same call.
		beginPhasing(player, reason, returnTarget, targetWorldId, quiet, immediate);
		return true;
	}

	/**
	 * Records a PendingSlip with the current method_23318 as startY and zero ticks. It saves
	 * field_5960 as originalNoPhysics so restorePhysics can put it back. It then notifies the
	 * session manager, applies phasing on the server and syncs the client.
	 */
	private static void beginPhasing(
		class_3222 player,
		SlipReason reason,
		RealitySlipManager.ReturnTarget returnTarget,
		class_2960 targetWorldId,
		boolean quiet,
		boolean immediate
	) {
		// Dismount before phasing starts.
		player.method_5848();
		PENDING_SLIPS.put(
			player.method_5667(),
			new PendingSlip(
				player.method_51469().method_27983(),
				reason,
				returnTarget,
				player.method_23318(),
				0,
				player.field_5960,
				targetWorldId,
				quiet,
				immediate
			)
		);
		DreamspaceSessionManager.onSlipStarted(player, returnTarget, targetWorldId, reason);
		applyPhasing(player);
		DreamshiftNetwork.sendPhasing(player, true);
		Dreamshift.LOGGER.debug(
			"Reality slip transition started for {}. Reason={}, targetWorld={}, origin dimension={}, startY={}",
			player.method_7334().getName(),
			reason,
			targetWorldId,
			player.method_51469().method_27983().method_29177(),
			player.method_23318()
		);
	}

	/**
	 * Same as the four-argument startSlip except that immediate is true; the flag is stored on the
	 * queued or pending record.
	 */
	public static boolean startImmediateSlip(class_3222 player, SlipReason reason, class_2960 targetWorldId) {
		return startSlip(player, reason, targetWorldId, false, true);
	}

	/**
	 * Shorthand overloads default to quiet and the 200-tick delay.
	 */
	public static boolean scheduleSlip(class_3222 player, SlipReason reason) {
		return scheduleSlip(player, reason, SCHEDULED_SLIP_DELAY_TICKS, true);
	}

	public static boolean scheduleSlip(class_3222 player, SlipReason reason, int delayTicks, boolean quiet) {
		return scheduleSlip(player, reason, null, delayTicks, quiet);
	}

	public static boolean scheduleSlip(class_3222 player, SlipReason reason, class_2960 targetWorldId) {
		return scheduleSlip(player, reason, targetWorldId, SCHEDULED_SLIP_DELAY_TICKS, true);
	}

	/**
	 * Rejects the request silently if any stage already exists for the player, if method_7325 is
	 * true, or if validation fails; quiet only reaches the validation call. A negative delay is
	 * clamped to 0.
	 */
	public static boolean scheduleSlip(class_3222 player, SlipReason reason, class_2960 targetWorldId, int delayTicks, boolean quiet) {
		UUID playerId = player.method_5667();
		if (SCHEDULED_SLIPS.containsKey(playerId)
			|| PENDING_SLIPS.containsKey(playerId)
			|| QUEUED_SLIPS.containsKey(playerId)
			|| player.method_7325()
			|| !RealitySlipManager.validateCanEnterDreamspace(player, quiet)) {
			return false;
		}

		// tickScheduledSlips decrements before testing, so delays of 0 and 1 both start on the
		// next tick. A delay of 3 stores 2, then 1, then starts on the third tick.
		SCHEDULED_SLIPS.put(playerId, new ScheduledSlip(reason, targetWorldId, Math.max(0, delayTicks), quiet));
		Dreamshift.LOGGER.debug(
			"Reality slip scheduled for {}. Reason={}, targetWorld={}, delayTicks={}",
			player.method_7334().getName(),
			reason,
			targetWorldId,
			Math.max(0, delayTicks)
		);
		return true;
	}

	/**
	 * Clients are expected to sync phasing exactly while the collision bypass is active.
	 */
	public static boolean expectsClientPhasingSync(class_3222 player) {
		return isCollisionBypassActive(player);
	}

	/**
	 * Uses the stored tick count without the increment tick adds, so it reports whether the
	 * thresholds are already met right now.
	 */
	public static boolean wouldTransferNow(class_3222 player) {
		PendingSlip pending = PENDING_SLIPS.get(player.method_5667());
		return pending != null && shouldEnterDreamspace(player, pending);
	}

	/**
	 * Scheduled slips do not count as shifting; only queued and pending ones do.
	 */
	public static boolean isShifting(class_3222 player) {
		return PENDING_SLIPS.containsKey(player.method_5667()) || QUEUED_SLIPS.containsKey(player.method_5667());
	}

	/**
	 * A pending slip takes precedence over a queued one; returns null when neither exists.
	 */
	public static SlipReason getSlipReason(class_3222 player) {
		PendingSlip pending = PENDING_SLIPS.get(player.method_5667());
		if (pending != null) {
			return pending.reason();
		}
		QueuedSlip queued = QUEUED_SLIPS.get(player.method_5667());
		return queued == null ? null : queued.reason();
	}

	public static int getPhaseTicksElapsed(class_3222 player) {
		PendingSlip pending = PENDING_SLIPS.get(player.method_5667());
		return pending == null ? 0 : pending.ticksElapsed();
	}

	/**
	 * Outside a slip this returns the current Y, so a caller computing fall distance from it gets
	 * 0.
	 */
	public static double getPhaseStartY(class_3222 player) {
		PendingSlip pending = PENDING_SLIPS.get(player.method_5667());
		return pending == null ? player.method_23318() : pending.startY();
	}

	public static double getPhaseFallDistance(class_3222 player) {
		PendingSlip pending = PENDING_SLIPS.get(player.method_5667());
		return pending == null ? 0.0 : getFallDistance(player, pending);
	}

	/**
	 * Collision bypass stays active during a slip phase <em>or</em> while a transfer is pending.
	 */
	public static boolean isCollisionBypassActive(class_3222 player) {
		return PENDING_SLIPS.containsKey(player.method_5667())
			|| DreamshiftTransitionMaskManager.isTransferPending(player);
	}

	/**
	 * A queued slip only has its session entry and generator work cancelled. A pending slip also
	 * gets its item restored, physics restored and mask ended. No cooldown starts, and scheduled
	 * entries are left alone.
	 */
	public static boolean cancelSlip(class_3222 player) {
		PendingSlip pending = PENDING_SLIPS.remove(player.method_5667());
		if (pending == null) {
			QueuedSlip queued = QUEUED_SLIPS.remove(player.method_5667());
			if (queued == null) {
				return false;
			}
			DreamspaceSessionManager.cancelPendingEntry(player);
			FamiliarBackroomsGenerator.cancelForPlayer(player.method_5667());
			return true;
		}
		DreamspaceSessionManager.cancelPendingEntry(player);
		FamiliarBackroomsGenerator.cancelForPlayer(player.method_5667());
		DystopicRuinsAccess.restorePendingTransferItem(player);
		restorePhysics(player, pending);
		DreamshiftTransitionMaskManager.endNow(player);
		// The return target is applied in the player's current world, so the teleport only happens
		// while that world is still the origin dimension.
		if (pending.originDimension().equals(player.method_51469().method_27983())) {
			RealitySlipManager.teleportToExactPosition(player, player.method_51469(), pending.returnTarget());
		}
		return true;
	}

	/**
	 * Runs on server stop. Queued players are cancelled by id, since they may be offline. Pending
	 * players get player-side cleanup only if they are online, while generator work is cancelled
	 * either way. All three maps are cleared after the loops, so no map is changed while it is
	 * being iterated.
	 */
	public static void clear(MinecraftServer server) {
		for (UUID playerId : QUEUED_SLIPS.keySet()) {
			DreamspaceSessionManager.cancelPendingEntry(server, playerId);
			FamiliarBackroomsGenerator.cancelForPlayer(playerId);
		}
		for (UUID playerId : PENDING_SLIPS.keySet()) {
			class_3222 player = server.method_3760().method_14602(playerId);
			if (player != null) {
				DreamspaceSessionManager.cancelPendingEntry(player);
				DystopicRuinsAccess.restorePendingTransferItem(player);
				restorePhysics(player, PENDING_SLIPS.get(playerId));
				DreamshiftTransitionMaskManager.endNow(player);
			}
			FamiliarBackroomsGenerator.cancelForPlayer(playerId);
		}
		QUEUED_SLIPS.clear();
		PENDING_SLIPS.clear();
		SCHEDULED_SLIPS.clear();
	}

	/**
	 * Queued and scheduled slips are handled before the pending loop creates its iterator. A slip
	 * that reaches phasing in either step therefore gets its first phase tick in the same server
	 * tick.
	 */
	private static void tick(MinecraftServer server) {
		tickQueuedSlips(server);
		tickScheduledSlips(server);

		if (PENDING_SLIPS.isEmpty()) {
			return;
		}

		var iterator = PENDING_SLIPS.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			class_3222 player = server.method_3760().method_14602(entry.getKey());
			// An offline player, or one whose method_5805 is false, has the entry dropped.
			// Player-side cleanup runs only when the player object exists.
			if (player == null || !player.method_5805()) {
				if (player != null) {
					DreamshiftTransitionMaskManager.endNow(player);
					DystopicRuinsAccess.clearGroupAuthorization(player);
					FamiliarBackroomsGenerator.cancelForPlayer(player.method_5667());
				}
				FamiliarBackroomsGenerator.cancelForPlayer(entry.getKey());
				iterator.remove();
				continue;
			}

			PendingSlip pending = entry.getValue();
			// Leaving the origin dimension ends the slip: the cooldown starts for natural reasons
			// and the item and physics are restored.
			if (!pending.originDimension().equals(player.method_51469().method_27983())) {
				startCooldownAfterFailedNaturalSlip(player, pending);
				DystopicRuinsAccess.restorePendingTransferItem(player);
				restorePhysics(player, pending);
				FamiliarBackroomsGenerator.cancelForPlayer(player.method_5667());
				iterator.remove();
				continue;
			}

			// Phasing is reapplied every tick. While awaiting install the player is frozen;
			// otherwise the fall is steered.
			applyPhasing(player);
			if (pending.awaitingInstall()) {
				holdPhaseMovement(player);
			} else {
				controlPhaseMovement(player);
			}
			// The incremented record is written back only when the slip keeps phasing or starts
			// waiting on an install.
			int ticksElapsed = pending.ticksElapsed() + 1;
			PendingSlip updated = pending.withTicksElapsed(ticksElapsed);

			// While awaitingInstall is set, the thresholds are skipped and entry is retried every
			// tick.
			if (!updated.awaitingInstall() && !shouldEnterDreamspace(player, updated)) {
				entry.setValue(updated);
				logPhaseDebug(player, updated);
				// After 5 ticks, a fall distance below 0.05 suggests the client is not applying
				// the phasing state, so a warning is logged once.
				if (ticksElapsed == 5 && getFallDistance(player, updated) < 0.05) {
					Dreamshift.LOGGER.warn(
						"Dreamshift phasing may not be active on the client for {} (little vertical movement after 5 ticks). "
							+ "Ensure Fabric/Forge client entrypoints register {}.",
						player.method_7334().getName(),
						DreamshiftNetwork.PHASING_SYNC
					);
				}
				continue;
			}

			DreamshiftConfig config = DreamshiftConfig.get();
			// Entry is quiet if either the global slipQuietMode or the slip's own quiet flag is
			// set.
			DreamspaceSessionManager.EntryAttempt attempt = DreamspaceSessionManager.attemptEnterViaSlip(
				player,
				pending.reason(),
				pending.returnTarget(),
				config.slipQuietMode || pending.quiet(),
				pending.targetWorldId()
			);
			// The entry is kept, switched to the world id reported by the attempt, and frozen.
			// Checking the old record's flag logs the hold only on the first tick it happens.
			if (attempt.status() == DreamspaceSessionManager.EntryStatus.INSTALLING) {
				PendingSlip waiting = updated
					.withTargetWorldId(attempt.targetWorldId())
					.withAwaitingInstall(true);
				entry.setValue(waiting);
				if (!pending.awaitingInstall()) {
					Dreamshift.LOGGER.info(
						"Reality slip for {} is holding phasing while Dreamspace {} finishes installing.",
						player.method_7334().getName(),
						attempt.targetWorldId()
					);
				}
				continue;
			}

			// Any status other than INSTALLING finishes the slip, so the entry is removed and
			// physics restored before the outcome is examined.
			iterator.remove();
			restorePhysics(player, pending);
			FamiliarBackroomsGenerator.cancelForPlayer(player.method_5667());

			// A failed entry ends the mask and restores the item. It also starts the natural-slip
			// cooldown and puts the player back at the captured return point.
			if (attempt.status() == DreamspaceSessionManager.EntryStatus.ENTERED) {
				Dreamshift.LOGGER.debug(
					"Reality slip phase completed for {}. ticks={}, fallDistance={}, targetWorld={}",
					player.method_7334().getName(),
					updated.ticksElapsed(),
					getFallDistance(player, updated),
					attempt.targetWorldId()
				);
			} else {
				DreamshiftTransitionMaskManager.endNow(player);
				DystopicRuinsAccess.restorePendingTransferItem(player);
				startCooldownAfterFailedNaturalSlip(player, pending);
				RealitySlipManager.teleportToExactPosition(player, player.method_51469(), pending.returnTarget());
			}
		}
	}

	/**
	 * Offline players are cancelled by id. Those with method_5805 false, with method_7325 true, or
	 * who left the origin dimension are cancelled without cooldown. WAITING keeps the entry,
	 * FAILED cools down and reports, and any other status starts phasing.
	 */
	private static void tickQueuedSlips(MinecraftServer server) {
		var iterator = QUEUED_SLIPS.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			UUID playerId = entry.getKey();
			QueuedSlip queued = entry.getValue();
			class_3222 player = server.method_3760().method_14602(playerId);
			if (player == null || !player.method_5805()) {
				DreamspaceSessionManager.cancelPendingEntry(server, playerId);
				FamiliarBackroomsGenerator.cancelForPlayer(playerId);
				iterator.remove();
				continue;
			}
			if (player.method_7325() || !queued.originDimension().equals(player.method_51469().method_27983())) {
				DreamspaceSessionManager.cancelPendingEntry(player);
				FamiliarBackroomsGenerator.cancelForPlayer(playerId);
				iterator.remove();
				continue;
			}

			DreamspaceSessionManager.PreparationStatus status =
				DreamspaceSessionManager.pollGeneratedSlipPreparation(player, queued.targetWorldId());
			if (status == DreamspaceSessionManager.PreparationStatus.WAITING) {
				continue;
			}
			iterator.remove();
			if (status == DreamspaceSessionManager.PreparationStatus.FAILED) {
				FamiliarBackroomsGenerator.cancelForPlayer(playerId);
				startCooldownAfterFailedNaturalSlip(player, queued.reason());
				if (!queued.quiet()) {
					player.method_43496(class_2561.method_43470("The Familiar Backrooms failed to finish generating."));
				}
				continue;
			}

			beginPhasing(
				player,
				queued.reason(),
				queued.returnTarget(),
				queued.targetWorldId(),
				queued.quiet(),
				queued.immediate()
			);
			Dreamshift.LOGGER.info(
				"Generated Dreamspace {} is ready; beginning reality slip for {}.",
				queued.targetWorldId(),
				player.method_7334().getName()
			);
		}
	}

	/**
	 * Counts each scheduled slip down and starts it at zero. Players who are offline, or whose
	 * method_5805 is false, simply lose the entry.
	 */
	private static void tickScheduledSlips(MinecraftServer server) {
		if (SCHEDULED_SLIPS.isEmpty()) {
			return;
		}

		var iterator = SCHEDULED_SLIPS.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			class_3222 player = server.method_3760().method_14602(entry.getKey());
			if (player == null || !player.method_5805()) {
				iterator.remove();
				continue;
			}

			ScheduledSlip scheduled = entry.getValue();
			int ticksRemaining = scheduled.ticksRemaining() - 1;
			if (ticksRemaining > 0) {
				entry.setValue(scheduled.withTicksRemaining(ticksRemaining));
				continue;
			}

			// The entry is removed before startSlip, so a start that fails, for example because a
			// slip is already running, is not retried; its result is ignored.
			iterator.remove();
			startSlip(player, scheduled.reason(), scheduled.targetWorldId(), scheduled.quiet());
		}
	}

	/**
	 * An explicit id that is unknown fails the request. Without an id, a world is chosen for an
	 * ordinary slip, and if none is found the result is a success with a null id. Any generation
	 * type other than Familiar Backrooms is returned as is; Familiar Backrooms needs the extra
	 * handling below.
	 */
	private static PreparedTarget prepareTarget(
		class_3222 player,
		SlipReason reason,
		class_2960 requestedWorldId,
		boolean quiet
	) {
		boolean explicitTarget = requestedWorldId != null;
		Optional<DreamspaceWorld> selected;
		if (explicitTarget) {
			selected = DreamspaceWorldManager.getWorld(player.method_5682(), requestedWorldId);
			if (selected.isEmpty()) {
				if (!quiet) {
					player.method_43496(class_2561.method_43469("command.dreamshift.slip.unknown_world", requestedWorldId));
				}
				return new PreparedTarget(false, requestedWorldId, false);
			}
		} else {
			selected = DreamspaceWorldManager.selectForOrdinarySlip(player, reason, null);
		}
		if (selected.isEmpty()) {
			return new PreparedTarget(true, null, false);
		}
		DreamspaceWorld world = selected.get();
		if (world.generationType() != DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
			return new PreparedTarget(true, world.id(), false);
		}
		// A SLIPPAGE slip with a pending follow invite joins the existing world instead of
		// generating a new one.
		boolean followed = reason == SlipReason.SLIPPAGE
			&& DreamspaceSessionManager.hasPendingFollowInvite(player.method_5667());
		if (followed) {
			return new PreparedTarget(true, world.id(), false);
		}
		// A non-empty result from prepare counts as generation started; only this branch sets
		// prepareGenerated.
		if (FamiliarBackroomsGenerator.isEligible(player, reason)
			&& !FamiliarBackroomsGenerator.prepare(player).isEmpty()) {
			return new PreparedTarget(true, world.id(), true);
		}
		// An explicit Familiar Backrooms target cannot fall back and fails here. An implicit one
		// falls back to a packaged world and succeeds only if one is present.
		if (explicitTarget) {
			if (!quiet) {
				player.method_43496(class_2561.method_43470("Familiar Backrooms requires a solid floor within 16 blocks."));
			}
			return new PreparedTarget(false, world.id(), false);
		}

		Optional<DreamspaceWorld> fallback = DreamspaceWorldManager.selectPackaged(player, null);
		return new PreparedTarget(
			fallback.isPresent(),
			fallback.map(DreamspaceWorld::id).orElse(null),
			false
		);
	}

	/**
	 * Called at slip start and again on every pending tick, so these three calls are reasserted
	 * each tick rather than set once.
	 */
	private static void applyPhasing(class_3222 player) {
		player.method_24830(false);
		player.method_38785();
		player.method_5855(player.method_5748());
	}

	/**
	 * Tells the client first, then restores field_5960 from the value saved when phasing began,
	 * and repeats the method_38785 call that applyPhasing also makes.
	 */
	private static void restorePhysics(class_3222 player, PendingSlip pending) {
		DreamshiftNetwork.sendPhasing(player, false);
		player.field_5960 = pending.originalNoPhysics();
		player.method_38785();
	}

	/**
	 * Cleans up the queued and pending stages only; callers that must also drop a scheduled slip
	 * remove it themselves. Pending cleanup clears group authorization instead of restoring the
	 * item, and starts no cooldown.
	 */
	private static void removeSlipAndRestorePhysics(class_3222 player) {
		QueuedSlip queued = QUEUED_SLIPS.remove(player.method_5667());
		if (queued != null) {
			DreamspaceSessionManager.cancelPendingEntry(player);
			FamiliarBackroomsGenerator.cancelForPlayer(player.method_5667());
		}
		PendingSlip pending = PENDING_SLIPS.remove(player.method_5667());
		if (pending != null) {
			DreamspaceSessionManager.cancelPendingEntry(player);
			FamiliarBackroomsGenerator.cancelForPlayer(player.method_5667());
			DystopicRuinsAccess.clearGroupAuthorization(player);
			restorePhysics(player, pending);
			DreamshiftTransitionMaskManager.endNow(player);
		}
	}

	/**
	 * Horizontal motion is either zeroed or scaled down to slipMaxHorizontalSpeed while keeping
	 * its direction. With a limit of 0.2, motion (0.3, 0.4) has speed 0.5, scale 0.4, and becomes
	 * (0.12, 0.16).
	 */
	private static void controlPhaseMovement(class_3222 player) {
		DreamshiftConfig config = DreamshiftConfig.get();
		class_243 motion = player.method_18798();
		double horizontalX = motion.field_1352;
		double horizontalZ = motion.field_1350;
		if (config.slipDisableHorizontalControl) {
			horizontalX = 0.0;
			horizontalZ = 0.0;
		} else {
			double horizontalSpeed = Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
			// The second test keeps the division from running with a zero speed.
			if (horizontalSpeed > config.slipMaxHorizontalSpeed && horizontalSpeed > 0.0) {
				double scale = config.slipMaxHorizontalSpeed / horizontalSpeed;
				horizontalX *= scale;
				horizontalZ *= scale;
			}
		}

		// Vertical speed is at least 0.18 downward: an upward 0.1 becomes -0.18, while -0.5 is
		// kept as is.
		double fallSpeed = Math.min(motion.field_1351, -0.18);
		player.method_18800(horizontalX, fallSpeed, horizontalZ);
		player.field_6037 = true;
	}

	/**
	 * Holds the player in place while the Dreamspace finishes installing.
	 */
	private static void holdPhaseMovement(class_3222 player) {
		player.method_18799(class_243.field_1353);
		player.field_6037 = true;
	}

	/**
	 * Any one condition is enough: enough fall distance, enough phase ticks, or being
	 * VOID_DANGER_MARGIN below the world's method_31607 value.
	 */
	private static boolean shouldEnterDreamspace(class_3222 player, PendingSlip pending) {
		DreamshiftConfig config = DreamshiftConfig.get();
		return getFallDistance(player, pending) >= config.slipMinimumFallDistance
			|| pending.ticksElapsed() >= config.slipPhaseDurationTicks
			|| player.method_23318() <= player.method_51469().method_31607() - VOID_DANGER_MARGIN;
	}

	/**
	 * Clamped at zero, so rising never counts. A start of 70 and a current Y of 64.5 give 5.5.
	 */
	private static double getFallDistance(class_3222 player, PendingSlip pending) {
		return Math.max(0.0, pending.startY() - player.method_23318());
	}

	private static boolean isPhaseDamage(boolean inWall, boolean fall) {
		return inWall || fall;
	}

	private static void startCooldownAfterFailedNaturalSlip(class_3222 player, PendingSlip pending) {
		startCooldownAfterFailedNaturalSlip(player, pending.reason());
	}

	/**
	 * Only VOID_FALL and RANDOM slips start a cooldown on failure; the other reasons can be
	 * retried at once.
	 */
	private static void startCooldownAfterFailedNaturalSlip(class_3222 player, SlipReason reason) {
		if (reason == SlipReason.VOID_FALL || reason == SlipReason.RANDOM) {
			NaturalSlipCooldowns.start(player);
		}
	}

	/**
	 * Logs tick 1 and then every tenth tick, and only when debug logging is enabled.
	 */
	private static void logPhaseDebug(class_3222 player, PendingSlip pending) {
		if (!Dreamshift.LOGGER.isDebugEnabled()) {
			return;
		}
		int ticks = pending.ticksElapsed();
		if (ticks == 1 || ticks % 10 == 0) {
			Dreamshift.LOGGER.debug(
				"Dreamshift phase tick {} for {}: y={}, startY={}, fallDistance={}, shifting={}",
				ticks,
				player.method_7334().getName(),
				player.method_23318(),
				pending.startY(),
				getFallDistance(player, pending),
				true
			);
		}
	}

	/**
	 * An immutable snapshot of a phasing slip. The with methods copy it with one field changed,
	 * and tick stores the copy through setValue.
	 */
	private record PendingSlip(
		class_5321<class_1937> originDimension,
		SlipReason reason,
		RealitySlipManager.ReturnTarget returnTarget,
		double startY,
		int ticksElapsed,
		boolean originalNoPhysics,
		class_2960 targetWorldId,
		boolean quiet,
		boolean awaitingInstall
	) {
		private PendingSlip withTicksElapsed(int ticksElapsed) {
			return new PendingSlip(originDimension, reason, returnTarget, startY, ticksElapsed, originalNoPhysics, targetWorldId, quiet, awaitingInstall);
		}

		private PendingSlip withTargetWorldId(class_2960 targetWorldId) {
			return new PendingSlip(originDimension, reason, returnTarget, startY, ticksElapsed, originalNoPhysics, targetWorldId, quiet, awaitingInstall);
		}

		private PendingSlip withAwaitingInstall(boolean awaitingInstall) {
			return new PendingSlip(originDimension, reason, returnTarget, startY, ticksElapsed, originalNoPhysics, targetWorldId, quiet, awaitingInstall);
		}
	}

	/**
	 * Holds a countdown slip; the map entry is replaced with a new copy on each decrement.
	 */
	private record ScheduledSlip(SlipReason reason, class_2960 targetWorldId, int ticksRemaining, boolean quiet) {
		private ScheduledSlip withTicksRemaining(int ticksRemaining) {
			return new ScheduledSlip(reason, targetWorldId, ticksRemaining, quiet);
		}
	}

	/**
	 * Has no startY or saved field_5960, because those are only captured when beginPhasing turns
	 * this into a PendingSlip.
	 */
	private record QueuedSlip(
		class_5321<class_1937> originDimension,
		SlipReason reason,
		RealitySlipManager.ReturnTarget returnTarget,
		class_2960 targetWorldId,
		boolean quiet,
		boolean immediate
	) {
	}

	/**
	 * When success is true, a null worldId means no target was chosen. prepareGenerated routes
	 * startSlip to the queued path.
	 */
	private record PreparedTarget(boolean success, class_2960 worldId, boolean prepareGenerated) {
	}
}

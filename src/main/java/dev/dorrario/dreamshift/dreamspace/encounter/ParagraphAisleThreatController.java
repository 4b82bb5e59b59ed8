/*
 * Drives one observer entity per encounter session, which appears and disappears around the
 * contributing players. Each tick it receives the session's runtime state. While nothing is shown,
 * pending requests from the Book Five and Book Three hooks are consumed first; otherwise, from
 * progress 3 on, a roll every 20 ticks weighted by the loudest player's alert may spawn it at an
 * anchor no one is looking at. Once present, it faces its target and may vanish when watched, step
 * closer, catch the target or time out. All outcomes pass through hide, which clears presence,
 * target, state and the tick counter together.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;

final class ParagraphAisleThreatController {
	private enum ThreatState {
		HIDDEN,
		INVESTIGATING,
		MANIFESTED,
		MANIFESTED_BOOK_FIVE,
		AISLE_ADVANCE,
		LOST,
		HUNTING
	}

	private final class_3218 level;
	private final List<class_243> anchors;
	private final Random random;
	private DreamspaceObserverEntity presence;
	private UUID targetId;
	private ThreatState threatState = ThreatState.HIDDEN;
	private int stateTicks;
	private int locateCooldown = 20;
	private int retargetGrace;
	/** UUID of the player who opened Book Five; the next tick forces a manifestation in their line of sight. */
	private UUID forcedBookFiveTarget;
	/** UUID of the player who read Book Three; the next tick forces one investigating manifestation near them. */
	private UUID forcedInvestigationTarget;

	ParagraphAisleThreatController(class_3218 level, List<class_243> anchors, long seed) {
		this.level = level;
		// Copied so that later changes to the caller's list do not alter the anchor set.
		this.anchors = List.copyOf(anchors);
		// The seed is mixed with a fixed constant, so a given session seed always yields the same
		// sequence of spawn rolls and anchor picks.
		this.random = new Random(seed ^ 0x5a17c0deL);
	}

	void tick(ParagraphAisleEncounterFlow.RuntimeState session) {
		List<class_3222> contributors = session.liveContributorPlayers();
		// Pending forced targets survive this early return and apply once a contributor is live
		// again.
		if (contributors.isEmpty()) {
			hide();
			return;
		}
		if (this.retargetGrace > 0) {
			this.retargetGrace--;
		}
		// The request is cleared even when the player is offline or in another level, so it is
		// tried only once.
		if (this.forcedBookFiveTarget != null && this.presence == null) {
			class_3222 onBookFive = this.level.method_8503().method_3760().method_14602(this.forcedBookFiveTarget);
			this.forcedBookFiveTarget = null;
			if (onBookFive != null && onBookFive.method_51469() == this.level) {
				manifestBookFive(session, onBookFive);
			}
		}
		// After Book Three, manifest once out of sight of the reader and mark it as investigating.
		if (this.forcedInvestigationTarget != null && this.presence == null) {
			class_3222 investigator = this.level.method_8503().method_3760().method_14602(this.forcedInvestigationTarget);
			this.forcedInvestigationTarget = null;
			if (investigator != null && investigator.method_51469() == this.level) {
				// The Book Five block runs first, so if it spawned a presence, this request stays
				// pending until that presence is gone.
				manifestUnseen(session, investigator, false);
				if (this.presence != null) {
					this.threatState = ThreatState.INVESTIGATING;
				}
			}
		}
		boolean hunting = session.phase == ParagraphAisleEncounterFlow.Phase.FINALE;
		// This branch returns on every tick it handles, spawn or not, so a new presence is first
		// updated on the next tick.
		if (this.presence == null && session.progress >= 3 && this.retargetGrace <= 0) {
			this.locateCooldown--;
			if (this.locateCooldown <= 0) {
				this.locateCooldown = 20;
				class_3222 loudest = contributors.stream()
					.max(Comparator.comparingDouble(player -> session.alert(player.method_5667())))
					.orElse(null);
				if (loudest != null) {
					// Alert is scaled from 0..100 to 0..1. For example, alert 50 at progress 5
					// gives 0.5 × 0.42 = 0.21 chance per 20-tick attempt.
					double alert = class_3532.method_15350(session.alert(loudest.method_5667()) / 100.0, 0.0, 1.0);
					double stageChance = switch (session.progress) {
						case 3 -> 0.18;
						case 4 -> 0.28;
						case 5 -> 0.42;
						case 6 -> 0.58;
						// Progress 7 and above always passes the roll, provided alert is at least
						// 100.
						default -> 1.0;
					};
					if (hunting || this.random.nextDouble() < alert * stageChance) {
						manifestUnseen(session, loudest, hunting);
					}
				}
			}
			return;
		}
		if (this.presence == null) {
			return;
		}

		this.stateTicks++;
		class_3222 target = this.targetId == null ? null : this.level.method_8503().method_3760().method_14602(this.targetId);
		// A missing target, a target no longer among contributors, or a target in another level
		// ends the manifestation and blocks re-locating for 30 ticks.
		if (target == null || !session.contributors.contains(target.method_5667()) || target.method_51469() != this.level) {
			hide();
			this.retargetGrace = 30;
			return;
		}

		face(target);
		// The 0.72 cone is narrower than the 0.58 cone used to choose spawn anchors, so a glance
		// slightly to one side does not dispel it.
		boolean observed = isObservedByAny(session, this.presence.method_19538(), 0.72);
		// The first 12 ticks are exempt, and Book Five and hunting manifestations never vanish
		// from being seen; being seen lowers the target's alert by 10.
		if (!hunting && this.threatState != ThreatState.MANIFESTED_BOOK_FIVE && observed && this.stateTicks > 12) {
			this.threatState = ThreatState.LOST;
			hide();
			session.reduceAlert(target.method_5667(), 10.0);
			return;
		}

		if (hunting || (session.progress >= 5 && this.stateTicks > 28) || session.alert(target.method_5667()) >= 82.0) {
			this.threatState = hunting ? ThreatState.HUNTING : ThreatState.AISLE_ADVANCE;
			advanceToward(target, ParagraphAisleRules.threatAdvanceSpeed(hunting));
		}

		// 2.4025 is 1.55 squared, so a catch needs the target within 1.55 blocks.
		if (this.presence.method_5858(target) <= 2.4025000000000003 && session.canCatch(target)) {
			hide();
			this.retargetGrace = 30;
			ParagraphAisleEncounterFlow.catchParticipant(session, target);
			return;
		}

		// These are lifetimes in ticks: 50 for the Book Five appearance, 100 when hunting, 85
		// otherwise.
		int maximumManifest = this.threatState == ThreatState.MANIFESTED_BOOK_FIVE ? 50 : (hunting ? 100 : 85);
		if (this.stateTicks >= maximumManifest) {
			if (hunting) {
				// If no unseen anchor is found, presence stays null and the hunting branch above
				// retries every 20 ticks without a roll.
				relocateUnseen(session, target);
			} else {
				hide();
			}
		}
	}

	void forceBookFive(class_3222 reader) {
		this.forcedBookFiveTarget = reader.method_5667();
		// The current presence is removed because the forced spawn in tick only runs while
		// presence is null.
		hide();
	}

	void noticeAfterBookThree(class_3222 reader) {
		// The current presence is not hidden, so the request waits until presence is null.
		this.forcedInvestigationTarget = reader.method_5667();
	}

	void onParticipantLost(UUID playerId) {
		if (playerId.equals(this.targetId)) {
			hide();
			this.retargetGrace = 30;
		}
	}

	void stop() {
		this.forcedBookFiveTarget = null;
		this.forcedInvestigationTarget = null;
		hide();
	}

	private void manifestUnseen(ParagraphAisleEncounterFlow.RuntimeState session, class_3222 target, boolean hunting) {
		// Anchors are taken 10 to 30 blocks from the target, or 10 to 25 when hunting, and dropped
		// if any live contributor sees them within the 0.58 cone.
		List<class_243> candidates = validAnchors(target, 10.0, hunting ? 25.0 : 30.0)
			.stream()
			.filter(anchor -> !isObservedByAny(session, anchor, 0.58))
			.toList();
		if (candidates.isEmpty()) {
			return;
		}
		spawnAt(candidates.get(this.random.nextInt(candidates.size())), target, hunting ? ThreatState.HUNTING : ThreatState.MANIFESTED);
	}

	private void manifestBookFive(ParagraphAisleEncounterFlow.RuntimeState session, class_3222 target) {
		class_243 eyes = target.method_33571();
		class_243 look = target.method_5720();
		// Among anchors 12 to 30 blocks away that have a clear line from the reader's eyes, the
		// one whose direction is closest to the look vector wins.
		class_243 anchor = validAnchors(target, 12.0, 30.0)
			.stream()
			.filter(candidate -> clearLine(eyes, candidate.method_1031(0.0, 1.4, 0.0), target))
			.max(Comparator.comparingDouble(candidate -> look.method_1026(candidate.method_1031(0.0, 1.2, 0.0).method_1020(eyes).method_1029())))
			.orElse(null);
		if (anchor != null) {
			spawnAt(anchor, target, ThreatState.MANIFESTED_BOOK_FIVE);
		}
	}

	private void relocateUnseen(ParagraphAisleEncounterFlow.RuntimeState session, class_3222 target) {
		hide();
		manifestUnseen(session, target, true);
	}

	private void spawnAt(class_243 position, class_3222 target, ThreatState newState) {
		DreamspaceObserverEntity entity = new DreamspaceObserverEntity((class_1299) ModEntityTypes.DREAMSPACE_OBSERVER.get(), this.level);
		entity.setAppearance(DreamspaceObserverEntity.Appearance.PARAGRAPH_AISLE);
		entity.method_5684(true);
		entity.method_5808(position.method_10216(), position.method_10214(), position.method_10215(), yawTo(position, target.method_19538()), 0.0F);
		// If the level refuses the entity, all state stays as before and presence remains null.
		if (!this.level.method_8649(entity)) {
			return;
		}
		this.presence = entity;
		this.targetId = target.method_5667();
		this.threatState = newState;
		this.stateTicks = 0;
	}

	private void advanceToward(class_3222 target, double speed) {
		class_243 current = this.presence.method_19538();
		class_243 delta = target.method_19538().method_1020(current);
		// Only step in when the target is within 2.25 blocks on at least one horizontal axis.
		if (Math.abs(delta.method_10216()) > 2.25 && Math.abs(delta.method_10215()) > 2.25) {
			return;
		}
		// Only horizontal movement is used, so the entity keeps its height.
		class_243 horizontal = new class_243(delta.method_10216(), 0.0, delta.method_10215());
		// Below about 0.1 blocks of horizontal gap the direction cannot be normalized reliably.
		if (horizontal.method_1027() < 0.01) {
			return;
		}
		// The step is capped at the remaining horizontal distance, so it never overshoots the
		// target.
		class_243 step = horizontal.method_1029().method_1021(Math.min(speed, horizontal.method_1033()));
		class_243 next = current.method_1019(step);
		// The step is skipped unless the new spot is standable and the path at one block height is
		// open.
		if (safeFeet(next) && clearLine(current.method_1031(0.0, 1.0, 0.0), next.method_1031(0.0, 1.0, 0.0), target)) {
			this.presence.method_33574(next);
		}
	}

	private List<class_243> validAnchors(class_3222 target, double minimum, double maximum) {
		List<class_243> result = new ArrayList<>();
		double minSqr = minimum * minimum;
		double maxSqr = maximum * maximum;
		for (class_243 anchor : this.anchors) {
			double distance = anchor.method_1025(target.method_19538());
			// Squared distances are compared, so the bounds are squared once above; anchor order
			// is preserved.
			if (distance >= minSqr && distance <= maxSqr && safeFeet(anchor)) {
				result.add(anchor);
			}
		}
		return result;
	}

	private boolean safeFeet(class_243 position) {
		class_2338 feet = class_2338.method_49638(position);
		// Feet and head blocks must have empty collision, and the block below must not.
		return this.level.method_8320(feet).method_26220(this.level, feet).method_1110()
			&& this.level.method_8320(feet.method_10084()).method_26220(this.level, feet.method_10084()).method_1110()
			&& !this.level.method_8320(feet.method_10074()).method_26220(this.level, feet.method_10074()).method_1110();
	}

	private boolean isObservedByAny(ParagraphAisleEncounterFlow.RuntimeState session, class_243 position, double threshold) {
		for (class_3222 player : session.liveContributorPlayers()) {
			class_243 direction = position.method_1031(0.0, 1.4, 0.0).method_1020(player.method_33571());
			// Players almost exactly at the point are skipped; the dot product with the normalized
			// direction is the cosine of the angle off the look vector.
			if (direction.method_1027() > 0.01
				&& player.method_5720().method_1026(direction.method_1029()) >= threshold
				&& clearLine(player.method_33571(), position.method_1031(0.0, 1.4, 0.0), player)) {
				return true;
			}
		}
		return false;
	}

	private boolean clearLine(class_243 from, class_243 to, class_3222 context) {
		// True only when the ray trace reports a miss, meaning no block lies between the two
		// points.
		return this.level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, context))
			.method_17783() == class_239.class_240.field_1333;
	}

	private void face(class_3222 target) {
		float yaw = yawTo(this.presence.method_19538(), target.method_19538());
		this.presence.method_36456(yaw);
		this.presence.method_5847(yaw);
		this.presence.method_5636(yaw);
	}

	private static float yawTo(class_243 from, class_243 to) {
		class_243 delta = to.method_1020(from);
		// For example, a target due +z gives atan2(1, 0) = 90°, minus 90 = yaw 0.
		return (float) (class_3532.method_15349(delta.method_10215(), delta.method_10216()) * (180.0 / Math.PI)) - 90.0F;
	}

	private void hide() {
		// The removal check avoids discarding an entity twice.
		if (this.presence != null && !this.presence.method_31481()) {
			this.presence.method_31472();
		}
		this.presence = null;
		this.targetId = null;
		this.stateTicks = 0;
		this.threatState = ThreatState.HIDDEN;
	}
}

package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.registry.ModEntityTypes;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

public final class DreamspaceEncounterManager {

    // Audience observers periodically look at the player, the dreamcatcher, or a neighbour in their row.
    private static class_243 unauthorizedAudienceLookTarget(
            class_3222 player,
            DreamspaceObserverEntity dreamcatcher,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session,
            int observerIndex) {
        // Observers are grouped into 45-tick steps, and each observer is staggered by 11 ticks so
        // the audience does not turn in unison. Example: at 90 ticks elapsed, observer 3 is in
        // step floorDiv(90 + 33, 45) = 2.
        int step = Math.floorDiv(session.encounterTicksElapsed + observerIndex * 11, 45);
        // The player check comes before the dreamcatcher check, so a step divisible by both 7 and
        // 5 (for example 35) looks at the player.
        if (step % 7 == 0) {
            return player.method_33571();
        }
        if (step % 5 == 0) {
            return dreamcatcher.method_33571();
        }

        // Rows are fixed at 16 observers. Index 0-15 is the first row and every index from 16 up
        // counts as the second row.
        int rowStart = observerIndex < 16 ? 0 : 16;
        int rowEnd = Math.min(rowStart + 16, unauthorizedChurch.audienceObserverSpawns().size());
        // Even positions within a row pair with the next observer and odd positions with the
        // previous one, so observers 0/1, 2/3 and so on look at each other.
        int offset = (observerIndex - rowStart) % 2 == 0 ? 1 : -1;
        // Clamping keeps the partner inside the row. A last even observer in an odd-sized row
        // would clamp back onto itself.
        int partnerIndex = class_3532.method_15340(observerIndex + offset, rowStart, rowEnd - 1);
        // A self-match is redirected to the row's first observer. This only happens when the row
        // has someone else to look at; a single-observer row keeps looking at itself.
        if (partnerIndex == observerIndex && rowEnd - rowStart > 1) {
            partnerIndex = rowStart;
        }

        // The partner is targeted 1.2 above its spawn position, roughly head height, rather than
        // at its feet.
        return unauthorizedChurch.audienceObserverSpawns().get(partnerIndex).pos().method_1031(0.0, 1.2, 0.0);
    }

    private static void facePosition(DreamspaceObserverEntity observer, class_243 target) {
        class_243 delta = target.method_1020(observer.method_19538());
        // atan2(z, x) gives the angle from the +X axis. Subtracting 90 degrees converts it to the
        // game's yaw convention, where 0 faces +Z.
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.method_10215(), delta.method_10216())) - 90.0);
        double horizontalDistance = Math.sqrt(delta.method_10216() * delta.method_10216()
                + delta.method_10215() * delta.method_10215());
        // Pitch is negated because positive pitch looks downward. A target above the observer
        // therefore gives a negative pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.method_10214(), horizontalDistance));
        // Entity yaw, head yaw and body yaw are all set so the whole model turns at once, not just
        // the head.
        observer.method_36456(yaw);
        observer.method_5847(yaw);
        observer.method_5636(yaw);
        // Pitch is clamped to ±45 degrees so observers never tilt their heads straight up or down.
        observer.method_36457(class_3532.method_15363(pitch, -45.0F, 45.0F));
    }

    private static float yawToward(class_243 from, class_243 to) {
        class_243 delta = to.method_1020(from);
        // Uses the same yaw formula as facePosition, but only returns the value and applies
        // nothing.
        return (float) (Math.toDegrees(Math.atan2(delta.method_10215(), delta.method_10216())) - 90.0);
    }

    private static void tickIdle(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        tickInitialObserver(player, encounter, session);
        if (!hasReachedTrigger(player, encounter)) {
            return;
        }

        // Once the trigger is reached, the initial observer is removed before the reveal is
        // queued, so the two observers never appear together.
        session.discardInitialObserver();
        session.queueReveal(encounter.revealDelayTicks());
    }

    private static void tickQueuedReveal(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        // The counter is decremented before it is tested, so a delay of N reveals on the N-th
        // tick. A delay of 0 or less reveals on the first tick.
        if (session.revealTicksRemaining > 0) {
            session.revealTicksRemaining--;
        }
        if (session.revealTicksRemaining > 0) {
            return;
        }

        revealObserver(player.method_51469(), encounter, session);
    }

    private static void tickRevealedWaitingForLook(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        // If the observer is missing or has been removed, the encounter ends instead of waiting
        // forever for a look.
        if (observer == null || observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        facePlayer(observer, player);
        if (!isInPlayerSight(player, observer, encounter.sightDotThreshold())) {
            return;
        }

        // The attack windup is a fixed 4 ticks, separate from the configured reveal delay.
        session.startAttack(4);
        // Swinging the main hand here starts the visible attack animation at the moment the player
        // looks.
        observer.method_23667(class_1268.field_5808, true);
    }

    private static void tickAttacking(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        facePlayer(observer, player);
        if (session.attackTicksRemaining > 0) {
            session.attackTicksRemaining--;
        }
        if (session.attackTicksRemaining > 0) {
            return;
        }
        // hitApplied stops the scripted attack from repeating while the phase stays on attacking
        // after the countdown.
        if (session.hitApplied) {
            return;
        }

        // The step target is captured before damage and knockback are applied, so it uses the
        // player's position before the hit moves them.
        class_243 stepTarget = resolveStepTarget(player, encounter);
        performScriptedAttack(player, observer, encounter);
        session.hitApplied = true;
        // The step phase begins only after the hit has been flagged, so one attack always results
        // in exactly one step.
        session.startStep(encounter.stepTicks(), stepTarget);
    }

    private static void tickInitialObserver(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        if (session.initialObserverDespawned || encounter.initialObserver().isEmpty()) {
            return;
        }

        DreamspaceEncounter.InitialObserver initial = encounter.initialObserver().get();
        // The initial observer is respawned if something removed it, until the player gets close
        // enough to despawn it.
        if (session.initialObserver == null || session.initialObserver.method_31481()) {
            session.initialObserver = spawnObserver(player.method_51469(), initial.pos(), initial.yaw(), initial.pitch());
            // If spawning fails, the observer is marked as despawned so spawning is not retried
            // every tick.
            if (session.initialObserver == null) {
                session.initialObserverDespawned = true;
                return;
            }
        }

        double maxDistanceSqr = initial.despawnRadius() * initial.despawnRadius();
        // The test uses <=, so a player exactly on the despawn radius counts as close.
        if (player.method_19538().method_1025(initial.pos()) <= maxDistanceSqr) {
            session.discardInitialObserver();
            session.initialObserverDespawned = true;
        }
    }

    private static boolean hasReachedTrigger(class_3222 player, DreamspaceEncounter encounter) {
        double maxDistanceSqr = encounter.triggerRadius() * encounter.triggerRadius();
        if (player.method_19538().method_1025(encounter.triggerPos()) > maxDistanceSqr) {
            return false;
        }

        class_243 look = horizontal(player.method_5720());
        class_243 required = horizontal(encounter.facingRequirement().direction());
        // Both vectors must have horizontal length before normalizing. A player looking straight
        // up or down, or a purely vertical requirement, never triggers.
        return look.method_1027() > 0.0
                && required.method_1027() > 0.0
                && look.method_1029().method_1026(required.method_1029()) >= encounter.facingRequirement().minDot();
    }

    private static void revealObserver(class_3218 level, DreamspaceEncounter encounter, EncounterSession session) {
        class_243 revealPos = encounter.revealPos();
        DreamspaceObserverEntity observer = spawnObserver(level, revealPos, encounter.revealYaw(), 0.0F);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.observer = observer;
        session.phase = EncounterPhase.REVEALED_WAITING_FOR_LOOK;
    }

    private static DreamspaceObserverEntity spawnObserver(class_3218 level, class_243 pos, float yaw, float pitch) {
        return spawnScriptedEntity(level, pos, yaw, pitch, DreamspaceObserverEntity.Appearance.WHITE, null);
    }

    private static DreamspaceObserverEntity spawnScriptedEntity(
            class_3218 level,
            class_243 pos,
            float yaw,
            float pitch,
            DreamspaceObserverEntity.Appearance appearance,
            String customName) {
        DreamspaceObserverEntity scriptedEntity = new DreamspaceObserverEntity((class_1299) ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        scriptedEntity.method_5808(pos.method_10216(), pos.method_10214(), pos.method_10215(), yaw, pitch);
        scriptedEntity.method_5847(yaw);
        scriptedEntity.method_5636(yaw);
        scriptedEntity.method_36457(pitch);
        scriptedEntity.method_5875(true);
        scriptedEntity.method_5803(true);
        scriptedEntity.setAppearance(appearance);
        if (customName != null) {
            scriptedEntity.method_5665(class_2561.method_43470(customName));
        }

        // The entity is returned only if the level accepted it. Callers treat null as a failed
        // spawn.
        return level.method_8649(scriptedEntity) ? scriptedEntity : null;
    }

    private static boolean isInPlayerSight(class_3222 player, DreamspaceObserverEntity observer, double sightDotThreshold) {
        class_243 toObserver = observer.method_5829().method_1005().method_1020(player.method_33571());
        // When the observer's centre is practically at the player's eyes, there is no usable
        // direction, so it counts as seen.
        if (toObserver.method_1027() <= 0.0001) {
            return true;
        }

        // The player must be facing the observer and also have a clear line of sight to it.
        return player.method_5720().method_1029().method_1026(toObserver.method_1029()) >= sightDotThreshold
                && player.method_6057(observer);
    }

    private static void performScriptedAttack(
            class_3222 player,
            DreamspaceObserverEntity observer,
            DreamspaceEncounter encounter) {
        // Damage is applied only when it is positive. Knockback is still applied when the damage
        // is zero.
        if (encounter.damage() > 0.0F) {
            player.method_5643(player.method_48923().method_48812(observer), encounter.damage());
        }

        player.method_18799(encounter.knockback());
        // Setting this flag sends the new velocity to the client. Without it, the player would not
        // see the knockback.
        player.field_6037 = true;
    }

    private static class_243 resolveStepTarget(class_3222 player, DreamspaceEncounter encounter) {
        class_243 playerPosition = player.method_19538();
        // A non-finite player position falls back to the configured step destination.
        if (!Double.isFinite(playerPosition.method_10216())
                || !Double.isFinite(playerPosition.method_10214())
                || !Double.isFinite(playerPosition.method_10215())) {
            return encounter.stepToPos();
        }

        return playerPosition;
    }

    private static void tickTimezonesObserverIdle(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        if (ensureTimezonesObserver(player.method_51469(), timezones, session) == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        // The phase is set on every tick so that a session entering through another phase settles
        // into the idle phase.
        session.phase = EncounterPhase.TIMEZONES_OBSERVER_IDLE;
        if (!hasClockInPaper(player, timezones.clockInItemName())) {
            return;
        }

        // The player who clocked in becomes the current target before the music stops and the
        // clock-in sound plays.
        session.currentTargetPlayerId = player.method_5667();
        DreamspaceMusicManager.stopDreamspaceMusic(player);
        playClockInSound(player, timezones);
        session.phase = EncounterPhase.TIMEZONES_OBSERVER_WAITING;
    }

    private static void tickTimezonesObserverWaiting(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        DreamspaceObserverEntity observer = ensureTimezonesObserver(player.method_51469(), timezones, session);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        // An extra 0.125 of slack is added to the look radius.
        double maxDistance = timezones.observerLookRadius() + 0.125;
        double maxDistanceSqr = maxDistance * maxDistance;
        if (player.method_19538().method_1025(observer.method_19538()) > maxDistanceSqr) {
            return;
        }
        if (!isInPlayerSight(player, observer, timezones.observerSightDotThreshold())) {
            return;
        }

        session.startTimezonesCountdown(timezones.countdownTicks());
    }

    private static void tickTimezonesCountdown(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        if (ensureTimezonesObserver(player.method_51469(), timezones, session) == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
        }
        if (session.countdownTicksRemaining > 0) {
            return;
        }

        // The phase changes before the transition runs, so a failed dreamcatcher spawn inside the
        // transition can overwrite it with COMPLETE.
        session.phase = EncounterPhase.TIMEZONES_BREAKING_END_RODS;
        runTimezonesTransition(player, timezones, session);
    }

    private static void runTimezonesTransition(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        class_3218 level = player.method_51469();
        breakEndRods(level, timezones.endRodBounds());
        playTimezonesShatterSound(player, timezones);
        session.discardMainObserver();
        // Guidance flashes for 20 ticks, measured from the level's game time.
        session.guidanceFlashUntilTick = level.method_8510() + 20L;

        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
                level,
                timezones.dreamcatcherPos(),
                timezones.dreamcatcherYaw(),
                timezones.dreamcatcherPitch(),
                DreamspaceObserverEntity.Appearance.DREAMCATCHER,
                "Dreamcatcher");
        if (dreamcatcher == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        session.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK;
    }

    private static void tickTimezonesDreamcatcherWaiting(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (!isInPlayerSight(player, dreamcatcher, timezones.dreamcatcherSightDotThreshold())) {
            return;
        }

        facePlayer(dreamcatcher, player);
        dreamcatcher.method_23667(class_1268.field_5808, true);
        session.startDreamcatcherAttack(timezones.dreamcatcherHitDelayTicks());
    }

    private static void tickTimezonesDreamcatcherAttacking(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones, EncounterSession session) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }
        // After the hit, this phase does nothing until another phase takes over.
        if (session.hitApplied) {
            return;
        }

        facePlayer(dreamcatcher, player);
        moveDreamcatcherTowardPlayer(dreamcatcher, player, timezones.dreamcatcherChargeSpeed());
        // The dreamcatcher charges toward the player for the whole delay. It can only hit once the
        // delay has passed and the player is within attack range.
        if (session.dreamcatcherAttackTicksElapsed < session.dreamcatcherHitDelayTicks) {
            session.dreamcatcherAttackTicksElapsed++;
            return;
        }
        if (!isWithinAttackRange(dreamcatcher, player, timezones.dreamcatcherAttackRange())) {
            session.dreamcatcherAttackTicksElapsed++;
            return;
        }

        session.hitApplied = true;
        session.phase = EncounterPhase.TIMEZONES_RETURNING_PLAYER;
        // The level is captured before the hit, because the hit may move the player to a different
        // level.
        class_3218 originalLevel = player.method_51469();
        performDreamcatcherHit(player, dreamcatcher, timezones);
        // Every other player still in that dimension gets a fresh dreamcatcher, one at a time,
        // until none are left.
        continueTimezonesForRemainingPlayers(player, originalLevel, timezones, session);
    }

    private static void continueTimezonesForRemainingPlayers(
            class_3222 caughtPlayer,
            class_3218 level,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        class_3222 nextPlayer = firstOtherPlayerInDimension(
                caughtPlayer.method_5682(),
                level.method_27983(),
                caughtPlayer.method_5667());
        if (nextPlayer == null) {
            session.currentTargetPlayerId = null;
            session.discardObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.discardDreamcatcher();
        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
                level,
                timezones.dreamcatcherPos(),
                timezones.dreamcatcherYaw(),
                timezones.dreamcatcherPitch(),
                DreamspaceObserverEntity.Appearance.DREAMCATCHER,
                "Dreamcatcher");
        if (dreamcatcher == null) {
            session.currentTargetPlayerId = null;
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        session.currentTargetPlayerId = nextPlayer.method_5667();
        // hitApplied is reset so the next target can be hit.
        session.hitApplied = false;
        session.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK;
    }

    private static void tickDystopicObserverIdle(class_3222 player, DreamspaceEncounter.DystopicRuinsEncounter dystopicRuins, EncounterSession session) {
        DreamspaceObserverEntity observer = ensureDystopicObserver(player.method_51469(), dystopicRuins, session);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.phase = EncounterPhase.DYSTOPIC_OBSERVER_IDLE;
        class_1542 droppedRebirth = findDroppedIndustrialRebirth(
                player.method_51469(),
                observer.method_19538(),
                dystopicRuins.dropPickupRadius());
        if (droppedRebirth == null) {
            return;
        }

        // The observer holds a single item taken from the stack; the rest stays on the ground.
        observer.method_5673(class_1304.field_6173, consumeOneIndustrialRebirth(droppedRebirth));
        observer.method_23667(class_1268.field_5808, true);
        // Swinging the hand here lets players see the observer take the item.
        session.startDystopicPotionDelay(dystopicRuins.potionThrowDelayTicks());
    }

    private static void tickDystopicHoldingRebirth(class_3222 player, DreamspaceEncounter.DystopicRuinsEncounter dystopicRuins, EncounterSession session) {
        if (session.observer == null || session.observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        // This countdown decrements before testing, like the other countdowns, so a delay of 0
        // throws on the first tick.
        if (session.potionThrowTicksRemaining > 0) {
            session.potionThrowTicksRemaining--;
        }
        if (session.potionThrowTicksRemaining > 0) {
            return;
        }

        session.observer.method_23667(class_1268.field_5808, true);
        spawnStaleLightPotion(player.method_51469(), dystopicRuins.potionLandingPos());
        session.phase = EncounterPhase.DYSTOPIC_POTION_THROWN;
    }

    private static DreamspaceObserverEntity ensureDystopicObserver(
            class_3218 level,
            DreamspaceEncounter.DystopicRuinsEncounter dystopicRuins,
            EncounterSession session) {
        if (session.observer != null && !session.observer.method_31481()) {
            return session.observer;
        }

        session.observer = spawnScriptedEntity(
                level,
                dystopicRuins.observerPos(),
                dystopicRuins.observerYaw(),
                dystopicRuins.observerPitch(),
                DreamspaceObserverEntity.Appearance.DREAMCATCHER,
                "Dystopic Observer");
        return session.observer;
    }

    private static class_1542 findDroppedIndustrialRebirth(class_3218 level, class_243 center, double radius) {
        class_238 searchBox = new class_238(center, center).method_1014(radius);
        class_1542 closest = null;
        double closestDistanceSqr = Double.MAX_VALUE;
        for (class_1542 itemEntity : level.method_18467(class_1542.class, searchBox)) {
            // Dead item entities and items of any other kind are skipped. If several match, the
            // one nearest the centre wins.
            if (!itemEntity.method_5805() || !DreamspaceSpecialItems.isIndustrialRebirth(itemEntity.method_6983())) {
                continue;
            }

            double distanceSqr = itemEntity.method_19538().method_1025(center);
            if (distanceSqr < closestDistanceSqr) {
                closest = itemEntity;
                closestDistanceSqr = distanceSqr;
            }
        }

        return closest;
    }

    private static class_1799 consumeOneIndustrialRebirth(class_1542 itemEntity) {
        class_1799 droppedStack = itemEntity.method_6983();
        // The held copy is made before the dropped stack shrinks, so it still carries the original
        // item's data.
        class_1799 heldStack = droppedStack.method_7972();
        heldStack.method_7939(1);
        droppedStack.method_7934(1);

        // When the last item is taken, the entity is removed instead of being left holding an
        // empty stack.
        if (droppedStack.method_7960()) {
            itemEntity.method_31472();
        } else {
            itemEntity.method_6979(droppedStack);
        }

        return heldStack;
    }

    private static void spawnStaleLightPotion(class_3218 level, class_243 landingPos) {
        class_1542 potion = new class_1542(
                level,
                landingPos.method_10216(),
                landingPos.method_10214(),
                landingPos.method_10215(),
                DreamspaceSpecialItems.staleLightPotion());
        // Zero velocity makes the potion appear resting at the landing spot rather than
        // scattering.
        potion.method_18799(class_243.field_1353);
        level.method_8649(potion);
    }

    private static void tickOfficesIdle(class_3222 player, DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground, EncounterSession session) {
        session.phase = EncounterPhase.OFFICES_IDLE;
        // The paper spawns only while the player has this container screen open.
        if (!(player.field_7512 instanceof class_1707)) {
            return;
        }

        spawnNamedPaper(player.method_51469(), officesUnderground.paperPos(), officesUnderground.paperName());
        session.phase = EncounterPhase.OFFICES_PAPER_SPAWNED;
    }

    private static void tickOfficesPaperSpawned(class_3222 player, DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground, EncounterSession session) {
        // The offices observer appears only after the player holds the named paper.
        if (!hasNamedPaper(player, officesUnderground.paperName())) {
            return;
        }

        DreamspaceObserverEntity observer = ensureOfficesObserver(player.method_51469(), officesUnderground, session);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.phase = EncounterPhase.OFFICES_OBSERVER_WAITING_FOR_LOOK;
    }

}

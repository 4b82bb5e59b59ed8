package dev.dorrario.dreamshift.dreamspace.encounter;
import dev.dorrario.dreamshift.entity.DreamspaceCeilingLegEntity;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1313;
import net.minecraft.class_1540;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

/**
 * Drives scripted dreamspace encounters one tick at a time: each tick method reads and advances an
 * EncounterSession, and every branch that cannot continue sets the phase to COMPLETE instead of
 * throwing.
 */
public final class DreamspaceEncounterManager {
    private static final class_2960 PINK_LONE_HOUSE_ENCOUNTER_ID =
            new class_2960("dreamshift", "pink_lone_house_observer_reveal");

    private static void tickOfficesObserverWaiting(class_3222 player,
                                                   DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                   EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        // The 0.125 margin stops the exact radius edge from failing the squared-distance check
        // because of rounding.
        double maxDistance = officesUnderground.observerLookRadius() + 0.125D;
        if (player.method_19538().method_1025(observer.method_19538()) > maxDistance * maxDistance) {
            return;
        }
        if (!isInPlayerSight(player, observer, officesUnderground.observerSightDotThreshold())) {
            return;
        }

        // The player must be both within range and looking at the observer before the delay
        // starts; otherwise this repeats every tick.
        session.startOfficesPreAttackDelay(officesUnderground.preAttackDelayTicks());
    }

    private static void tickOfficesPreAttackDelay(class_3222 player,
                                                  DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                  EncounterSession session) {
        if (session.observer == null || session.observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        // The decrement and the check are separate, so a delay of 0 or less spawns the legs on the
        // first tick.
        if (session.preAttackDelayTicksRemaining > 0) {
            session.preAttackDelayTicksRemaining--;
        }
        if (session.preAttackDelayTicksRemaining > 0) {
            return;
        }

        spawnOfficesLegs(player, officesUnderground, session);
        session.startOfficesLegExtension(officesUnderground.legGrowTicks());
    }

    private static void tickOfficesLegsExtending(class_3222 player,
                                                 DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                 EncounterSession session) {
        if (session.legChains.isEmpty()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.legGrowTicksElapsed++;
        // Progress is clamped to 1, so extra ticks beyond legGrowTicksTotal cannot overshoot the
        // target.
        float progress = Math.min(1.0F, (float) session.legGrowTicksElapsed / (float) session.legGrowTicksTotal);
        float easedProgress = easeOutCubic(progress);
        class_243 target = player.method_33571();
        // The tip follows the player's current eye position every tick, so the legs track a moving
        // player.
        updateOfficesLegChains(player.method_51469(), session, target, easedProgress);

        if (progress < 1.0F) {
            return;
        }

        startOfficesLegRetraction(player, officesUnderground, session);
    }

    private static void tickOfficesLegRetracting(class_3222 player,
                                                 DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                 EncounterSession session) {
        // Any missing piece ends the encounter and also discards whatever observer is left.
        if (session.observer == null
                || session.observer.method_31481()
                || session.legChains.isEmpty()) {
            session.discardObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.legRetractTicksElapsed++;
        float progress = Math.min(1.0F, (float) session.legRetractTicksElapsed / (float) session.legRetractTicksTotal);
        double easedProgress = smoothStep(progress);
        class_243 nextFeetPos = session.playerPullStart.method_35590(session.playerPullTarget, easedProgress);
        // The player is teleported along the eased path each tick, velocity is cleared, fall
        // distance is reset and the motion flag is set so the client updates.
        player.method_14251(player.method_51469(), nextFeetPos.method_10216(), nextFeetPos.method_10214(), nextFeetPos.method_10215(), player.method_36454(), player.method_36455());
        player.method_18799(class_243.field_1353);
        player.method_38785();
        player.field_6037 = true;

        class_243 target = player.method_33571();
        updateOfficesLegChains(player.method_51469(), session, target, 1.0F);

        // The pull ends early once the player's box centre is within 1.35 blocks of the
        // observer's, so the return can fire before the 6-tick retraction finishes.
        if (progress < 1.0F && player.method_5829().method_1005().method_1022(session.observer.method_5829().method_1005()) > 1.35D) {
            return;
        }

        performOfficesLegReturn(player, officesUnderground);
        session.discardObserver();
        session.phase = EncounterPhase.COMPLETE;
    }

    private static DreamspaceObserverEntity ensureOfficesObserver(class_3218 level,
                                                                  DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                                  EncounterSession session) {
        // Reuses a live observer so that repeated calls never spawn duplicates.
        if (session.observer != null && !session.observer.method_31481()) {
            return session.observer;
        }
        session.observer = spawnOfficesObserver(level, officesUnderground);
        return session.observer;
    }

    private static DreamspaceObserverEntity spawnOfficesObserver(class_3218 level,
                                                                 DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground) {
        DreamspaceObserverEntity observer = spawnScriptedEntity(
                level,
                officesUnderground.observerPos(),
                officesUnderground.observerYaw(),
                officesUnderground.observerPitch(),
                DreamspaceObserverEntity.Appearance.BLACK,
                null);
        // The spawn can return null; the ceiling pose is set only on a real entity.
        if (observer != null) {
            observer.setCeilingPose(true);
        }
        return observer;
    }

    private static void spawnNamedPaper(class_3218 level, class_243 pos, String paperName) {
        class_1799 paper = new class_1799(class_1802.field_8407);
        // Italics are turned off so the custom name looks like plain text; hasNamedPaper compares
        // the plain string only.
        paper.method_7977(class_2561.method_43470(paperName).method_27694(style -> style.method_10978(false)));
        class_1542 itemEntity = new class_1542(level, pos.method_10216(), pos.method_10214(), pos.method_10215(), paper);
        itemEntity.method_18799(class_243.field_1353);
        level.method_8649(itemEntity);
    }

    private static void spawnOfficesLegs(class_3222 player,
                                         DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                         EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            return;
        }
        class_3218 level = player.method_51469();
        class_243 anchor = observer.method_5829().method_1005();
        class_243 target = player.method_33571();
        int legCount = officesUnderground.legCount();
        // Old legs are cleared before new chains are built, so legAnchors and legChains stay the
        // same length and keep matching indices.
        session.discardLegs();
        for (int index = 0; index < legCount; index++) {
            session.legChains.add(new ArrayList<>());
            session.legAnchors.add(anchor.method_1019(legAnchorOffset(index, legCount)));
        }
        // Progress 0 gives zero active length, so the chains start empty.
        updateOfficesLegChains(level, session, target, 0.0F);
    }

    private static class_243 legAnchorOffset(int index, int legCount) {
        // With one leg or fewer there is no ring and the single anchor sits at the observer's
        // centre.
        if (legCount <= 1) {
            return class_243.field_1353;
        }
        // Anchors are spread evenly on a 0.35-block circle; 4 legs sit at 0, 90, 180 and 270
        // degrees.
        double angle = (Math.PI * 2.0D * index) / legCount;
        double radius = 0.35D;
        return new class_243(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }

    private static void updateOfficesLegChains(class_3218 level, EncounterSession session, class_243 target, float progress) {
        for (int index = 0; index < session.legChains.size(); index++) {
            class_243 startAnchor = session.legAnchors.get(index);
            double fullPathLength = target.method_1022(startAnchor);
            // Stopping 0.85 blocks short keeps the tip off the player's eyes; paths shorter than
            // 0.85 give length 0, so no segments appear.
            double maxLength = Math.max(0.0D, fullPathLength - 0.85D);
            double activeLength = progress * maxLength;
            updateLegChain(
                    session.legChains.get(index),
                    level,
                    startAnchor,
                    target,
                    activeLength,
                    0.125F,
                    0.03125F);
        }
    }

    private static void updateLegChain(List<DreamspaceCeilingLegEntity> chain,
                                       class_3218 level,
                                       class_243 startAnchor,
                                       class_243 target,
                                       double activeLength,
                                       float baseWidth,
                                       float tipWidth) {
        class_243 toTarget = target.method_1020(startAnchor);
        double fullPathLength = toTarget.method_1033();
        // A degenerate direction or a near-zero length removes every segment instead of dividing
        // by zero.
        if (fullPathLength <= 0.0001D || activeLength <= 0.01D) {
            discardSurplusLegSegments(chain, 0);
            return;
        }

        class_243 direction = toTarget.method_1021(1.0D / fullPathLength);
        activeLength = Math.min(activeLength, fullPathLength);
        // The leg is split into segments of at most 14 blocks each.
        int segmentCount = (int) Math.ceil(activeLength / 14.0D);
        int placedIndex = 0;
        for (int index = 0; index < segmentCount; index++) {
            double segmentStartDist = index * 14.0D;
            double segmentEndDist = Math.min((index + 1) * 14.0D, activeLength);
            double segmentLength = segmentEndDist - segmentStartDist;
            // Guards against sub-0.01 tails, which would otherwise make near-zero-length entities.
            if (segmentLength <= 0.01D) {
                continue;
            }

            class_243 segmentOrigin = startAnchor.method_1019(direction.method_1021(segmentStartDist));
            class_243 segmentEndOffset = direction.method_1021(segmentLength);
            // Widths taper by fraction of the full path, not the active length, so a half-grown
            // leg has the same width at a given point as a fully grown one.
            float startFraction = (float) (segmentStartDist / fullPathLength);
            float endFraction = (float) (segmentEndDist / fullPathLength);
            float startWidth = class_3532.method_16439(startFraction, baseWidth, tipWidth);
            float endWidth = class_3532.method_16439(endFraction, baseWidth, tipWidth);

            DreamspaceCeilingLegEntity segment;
            // Segments already in the chain are moved and reused in order; new ones are spawned
            // only when the chain is too short, and extras are discarded afterwards.
            if (placedIndex < chain.size()) {
                segment = chain.get(placedIndex);
            } else {
                segment = new DreamspaceCeilingLegEntity(ModEntityTypes.DREAMSPACE_CEILING_LEG.get(), level);
                chain.add(segment);
                level.method_8649(segment);
            }

            segment.method_5808(segmentOrigin.field_1352, segmentOrigin.field_1351, segmentOrigin.field_1350, 0.0F, 0.0F);
            segment.setEndOffset(segmentEndOffset);
            segment.setStartWidth(startWidth);
            segment.setEndWidth(endWidth);
            placedIndex++;
        }

        discardSurplusLegSegments(chain, placedIndex);
    }

    private static void discardSurplusLegSegments(List<DreamspaceCeilingLegEntity> chain, int keepCount) {
        while (chain.size() > keepCount) {
            DreamspaceCeilingLegEntity segment = chain.remove(chain.size() - 1);
            // Segments already removed elsewhere are dropped from the list without being discarded
            // again.
            if (segment != null && !segment.method_31481()) {
                segment.method_31472();
            }
        }
    }

    private static void startOfficesLegRetraction(class_3222 player,
                                                  DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
                                                  EncounterSession session) {
        // Rare outcome: an anvil drops in place of the observer and the encounter ends.
        if (session.observer != null && player.method_6051().method_43048(1000) == 0) {
            dropOfficesAnvil(player.method_51469(), session.observer.method_19538());
            player.field_6037 = true;
            session.discardObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        // Damage is applied only when it is positive, and the observer is the source.
        if (officesUnderground.damage() > 0.0F && session.observer != null) {
            player.method_5643(player.method_48923().method_48812(session.observer), officesUnderground.damage());
        }

        // Reached only when session.observer is non-null, because the retracting phase also needs
        // the observer; a null observer here would throw.
        class_243 observerCenter = session.observer.method_5829().method_1005();
        // The pull target is the observer's box centre lowered by the player's height plus 0.1, so
        // the player's head ends just under the observer rather than inside it.
        class_243 pullTarget = observerCenter.method_1023(0.0D, player.method_17682() + 0.1D, 0.0D);
        session.startOfficesLegRetraction(6, player.method_19538(), pullTarget);
    }

    private static float easeOutCubic(float progress) {
        // Input is clamped to 0..1; the result rises fast early and eases in near 1, so 0.5 gives
        // 0.875.
        float remaining = 1.0F - class_3532.method_15363(progress, 0.0F, 1.0F);
        return 1.0F - (remaining * remaining * remaining);
    }

    private static double smoothStep(double progress) {
        progress = class_3532.method_15350(progress, 0.0D, 1.0D);
        // Hermite smoothstep: 0 and 1 map to themselves, 0.5 gives 0.5, and the slope is zero at
        // both ends.
        return progress * progress * (3.0D - 2.0D * progress);
    }

    private static void performOfficesLegReturn(class_3222 player,
                                                DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground) {
        class_3218 originalLevel = player.method_51469();
        class_5321<class_1937> originalDimension = originalLevel.method_27983();
        class_243 paperDropPos = player.method_19538();
        player.field_6037 = true;
        // The paper drops at the player's dreamspace feet position in the dreamspace level, and
        // only if the return succeeded and some player is still in that dimension.
        if (RealitySlipManager.returnFromDreamspace(player)
                && hasPlayerInDimension(player.method_5682(), originalDimension)) {
            spawnNamedPaper(originalLevel, paperDropPos, officesUnderground.paperName());
        }
    }

    private static void dropOfficesAnvil(class_3218 level, class_243 dropPos) {
        class_2338 anvilPos = class_2338.method_49638(dropPos);
        // The anvil is placed at the rounded block position and then moved to the exact drop
        // point.
        class_1540 anvil = class_1540.method_40005(level, anvilPos, class_2246.field_10535.method_9564());
        anvil.method_5808(dropPos.method_10216(), dropPos.method_10214(), dropPos.method_10215(), 0.0F, 0.0F);
        // Each hit deals 10 damage per block fallen, capped at 200.
        anvil.method_6965(10.0F, 200);
        anvil.method_49181();
    }

    private static boolean hasNamedPaper(class_3222 player, String paperName) {
        // Only the main inventory and the armour list are searched; the offhand is not.
        for (class_1799 stack : player.method_31548().field_7547) {
            if (isNamedPaper(stack, paperName)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (isNamedPaper(stack, paperName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNamedPaper(class_1799 stack, String paperName) {
        return stack.method_31574(class_1802.field_8407)
                && stack.method_7938()
                && stack.method_7964().getString().equals(paperName);
    }

    private static DreamspaceObserverEntity ensureTimezonesObserver(class_3218 level,
                                                                    DreamspaceEncounter.TimezonesEncounter timezones,
                                                                    EncounterSession session) {
        if (session.observer != null && !session.observer.method_31481()) {
            return session.observer;
        }
        session.observer = spawnScriptedEntity(
                level,
                timezones.observerPos(),
                timezones.observerYaw(),
                timezones.observerPitch(),
                DreamspaceObserverEntity.Appearance.TIMEZONES_OBSERVER,
                "TIMEZONES Observer");
        return session.observer;
    }

    private static boolean hasClockInPaper(class_3222 player, String clockInItemName) {
        for (class_1799 stack : player.method_31548().field_7547) {
            if (isClockInPaper(stack, clockInItemName)) {
                return true;
            }
        }
        for (class_1799 stack : player.method_31548().field_7544) {
            if (isClockInPaper(stack, clockInItemName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClockInPaper(class_1799 stack, String clockInItemName) {
        return stack.method_31574(class_1802.field_8407)
                && stack.method_7938()
                && stack.method_7964().getString().equals(clockInItemName);
    }

    private static void playClockInSound(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones) {
        class_7923.field_41172.method_17966(timezones.clockInSound()).ifPresent(sound ->
                player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), sound, class_3419.field_15256, 1.0F, 1.0F));
    }

    private static void playTimezonesShatterSound(class_3222 player, DreamspaceEncounter.TimezonesEncounter timezones) {
        class_7923.field_41172.method_17966(timezones.endRodBreakSound()).ifPresent(sound ->
                player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), sound, class_3419.field_15256, 1.0F, 1.0F));
    }

    private static void breakEndRods(class_3218 level, DreamspaceEncounter.BlockBounds bounds) {
        for (class_2338 pos : class_2338.method_10097(bounds.min(), bounds.max())) {
            // Copied to an immutable position because the iterator reuses one mutable position.
            class_2338 immutablePos = pos.method_10062();
            if (level.method_8320(immutablePos).method_27852(class_2246.field_10455)) {
                level.method_22352(immutablePos, false);
            }
        }
    }

    private static void moveDreamcatcherTowardPlayer(DreamspaceObserverEntity dreamcatcher,
                                                     class_3222 player,
                                                     double speed) {
        class_243 delta = player.method_19538().method_1020(dreamcatcher.method_19538());
        class_243 horizontalDelta = horizontal(delta);
        double distance = horizontalDelta.method_1033();
        if (distance <= 0.001D) {
            dreamcatcher.method_18799(class_243.field_1353);
            return;
        }

        // The mover stops 0.9 blocks short horizontally and moves at most speed blocks per tick,
        // so it never overlaps the player.
        double stepDistance = Math.min(speed, Math.max(0.0D, distance - 0.9D));
        if (stepDistance <= 0.0D) {
            dreamcatcher.method_18799(class_243.field_1353);
            return;
        }

        class_243 movement = horizontalDelta.method_1029().method_1021(stepDistance);
        dreamcatcher.method_18799(movement);
        // Velocity is set for client smoothing, then move applies it with collisions.
        dreamcatcher.method_5784(class_1313.field_6308, movement);
    }

    private static boolean isWithinAttackRange(DreamspaceObserverEntity dreamcatcher, class_3222 player, double attackRange) {
        return dreamcatcher.method_19538().method_1025(player.method_19538()) <= attackRange * attackRange;
    }

    private static void performDreamcatcherHit(class_3222 player,
                                               DreamspaceObserverEntity dreamcatcher,
                                               DreamspaceEncounter.TimezonesEncounter timezones) {
        // Damage is capped at current health minus 1, so this hit never kills; at 1 health or less
        // nothing is dealt, but the return still happens.
        float nonLethalDamage = Math.min(timezones.dreamcatcherDamage(), Math.max(0.0F, player.method_6032() - 1.0F));
        if (nonLethalDamage > 0.0F) {
            player.method_5643(player.method_48923().method_48812(dreamcatcher), nonLethalDamage);
        }
        player.field_6037 = true;
        RealitySlipManager.returnFromDreamspace(player);
    }

    private static void stepObserver(class_3222 player, DreamspaceEncounter encounter, EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.stepTicksElapsed++;
        // Uses the same smoothstep curve as smoothStep, computed inline; the observer's step ends
        // exactly at stepTarget.
        double progress = Math.min(1.0D, (double) session.stepTicksElapsed / (double) session.stepTicksTotal);
        double easedProgress = progress * progress * (3.0D - 2.0D * progress);
        class_243 nextPos = session.stepStart.method_35590(session.stepTarget, easedProgress);
        class_243 delta = nextPos.method_1020(observer.method_19538());
        observer.method_18799(delta);
        observer.method_5784(class_1313.field_6308, delta);

        if (progress >= 1.0D) {
            observer.method_18799(class_243.field_1353);
            // After the final step the observer's gravity is turned off, so it stays where it
            // landed.
            observer.method_5875(true);
            // Only the pink lone house encounter continues into the fall-grace phase and the
            // attack.
            if (PINK_LONE_HOUSE_ENCOUNTER_ID.equals(encounter.id())) {
                session.startPinkLoneHouseFallGrace();
            } else {
                session.phase = EncounterPhase.COMPLETE;
            }
        }
    }

    private static void tickPinkLoneHouseFallGrace(class_3222 player,
                                                   DreamspaceEncounter encounter,
                                                   EncounterSession session) {
        // Dropping more than one block below the trigger height ends the encounter without an
        // attack.
        if (player.method_23318() < encounter.triggerPos().method_10214() - 1.0D) {
            session.discardMainObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
            return;
        }

        // If the observer has vanished, the dreamcatcher appears at the step target instead.
        class_243 fallbackPos = session.observer == null || session.observer.method_31481()
                ? encounter.stepToPos()
                : session.observer.method_19538();
        session.discardMainObserver();
        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
                player.method_51469(),
                fallbackPos,
                encounter.revealYaw(),
                0.0F,
                DreamspaceObserverEntity.Appearance.DREAMCATCHER,
                "Dreamcatcher");
        if (dreamcatcher == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        // Swings the main hand as a visual wind-up when the attack starts.
        dreamcatcher.method_23667(class_1268.field_5808, true);
        session.phase = EncounterPhase.PINK_LONE_HOUSE_DREAMCATCHER_ATTACKING;
    }

    private static void tickPinkLoneHouseDreamcatcher(class_3222 player,
                                                      DreamspaceEncounter encounter,
                                                      EncounterSession session) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.method_31481()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        facePlayer(dreamcatcher, player);
        moveDreamcatcherTowardPlayer(dreamcatcher, player, 0.35D);

        // The hit lands within 1.8 blocks, measured as full 3D distance between feet.
        if (!isWithinAttackRange(dreamcatcher, player, 1.8D)) {
            return;
        }

        // Same non-lethal cap as the Timezones hit: at 6 health and 10 damage, 5 is dealt.
        float nonLethalDamage = Math.min(encounter.damage(), Math.max(0.0F, player.method_6032() - 1.0F));
        if (nonLethalDamage > 0.0F) {
            player.method_5643(player.method_48923().method_48812(dreamcatcher), nonLethalDamage);
        }
        player.field_6037 = true;
        session.hitApplied = true;
        session.phase = EncounterPhase.COMPLETE;
        RealitySlipManager.returnFromDreamspace(player);
    }

    private static void facePlayer(DreamspaceObserverEntity observer, class_3222 player) {
        class_243 delta = player.method_19538().method_1020(observer.method_19538());
        // The minus 90 converts atan2 on z and x into the game's yaw, where 0 faces +z.
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.method_10215(), delta.method_10216())) - 90.0D);
        observer.method_36456(yaw);
        observer.method_5847(yaw);
        observer.method_5636(yaw);
    }
}

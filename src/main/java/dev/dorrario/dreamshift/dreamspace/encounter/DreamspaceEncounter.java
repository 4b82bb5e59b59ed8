/*
 * Describes one dreamspace encounter as an immutable record. A type string selects the behaviour,
 * fourteen shared components hold trigger, reveal and step settings, and thirteen Optional blocks
 * hold per-variant settings. The static factories are the intended entry points: observerStalker
 * fills the shared components and leaves every block empty, while each scripted factory writes
 * fixed filler into the shared components and sets exactly one block. The isX predicates compare
 * type against the same literals the factories write, so callers can test type first and then read
 * the matching Optional. Nested records carry the variant settings; some copy their lists, and
 * BlockBounds reorders its corners.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;

/**
 * Components are positional: id through sightDotThreshold are shared, and the variant blocks
 * follow in a fixed order ending with paragraphAisle. The canonical constructor accepts any mix,
 * including an unrecognized type or several present blocks. The pairing of type to block therefore
 * holds only for instances built by the factories below.
 */
public record DreamspaceEncounter(
	class_2960 id,
	String type,
	Optional<InitialObserver> initialObserver,
	class_243 triggerPos,
	double triggerRadius,
	FacingRequirement facingRequirement,
	class_243 revealPos,
	float revealYaw,
	int revealDelayTicks,
	class_243 stepToPos,
	int stepTicks,
	class_243 knockback,
	float damage,
	double sightDotThreshold,
	Optional<TimezonesEncounter> timezones,
	Optional<DystopicRuinsEncounter> dystopicRuins,
	Optional<OfficesUndergroundEncounter> officesUnderground,
	Optional<Route66HitchhikerEncounter> route66Hitchhiker,
	Optional<UnauthorizedChurchEncounter> unauthorizedChurch,
	Optional<WhirlGapEncounter> whirlGap,
	Optional<LostHomesEncounter> lostHomes,
	Optional<DystopianStudioEncounter> dystopianStudio,
	Optional<StillLifeEscapeEncounter> stillLifeEscape,
	Optional<InstantLnEncounter> instantLn,
	Optional<DystopicUpbringEncounter> dystopicUpbring,
	Optional<UnifiedOblivionEncounter> unifiedOblivion,
	Optional<ParagraphAisleEncounterConfig> paragraphAisle
) {
	/**
	 * Takes every component except paragraphAisle and fills that one with Optional.empty(). Every
	 * factory except paragraphAisleScripted goes through here, so their results never carry a
	 * paragraph aisle block.
	 */
	public DreamspaceEncounter(
		class_2960 id,
		String type,
		Optional<InitialObserver> initialObserver,
		class_243 triggerPos,
		double triggerRadius,
		FacingRequirement facingRequirement,
		class_243 revealPos,
		float revealYaw,
		int revealDelayTicks,
		class_243 stepToPos,
		int stepTicks,
		class_243 knockback,
		float damage,
		double sightDotThreshold,
		Optional<TimezonesEncounter> timezones,
		Optional<DystopicRuinsEncounter> dystopicRuins,
		Optional<OfficesUndergroundEncounter> officesUnderground,
		Optional<Route66HitchhikerEncounter> route66Hitchhiker,
		Optional<UnauthorizedChurchEncounter> unauthorizedChurch,
		Optional<WhirlGapEncounter> whirlGap,
		Optional<LostHomesEncounter> lostHomes,
		Optional<DystopianStudioEncounter> dystopianStudio,
		Optional<StillLifeEscapeEncounter> stillLifeEscape,
		Optional<InstantLnEncounter> instantLn,
		Optional<DystopicUpbringEncounter> dystopicUpbring,
		Optional<UnifiedOblivionEncounter> unifiedOblivion
	) {
		this(
			id,
			type,
			initialObserver,
			triggerPos,
			triggerRadius,
			facingRequirement,
			revealPos,
			revealYaw,
			revealDelayTicks,
			stepToPos,
			stepTicks,
			knockback,
			damage,
			sightDotThreshold,
			timezones,
			dystopicRuins,
			officesUnderground,
			route66Hitchhiker,
			unauthorizedChurch,
			whirlGap,
			lostHomes,
			dystopianStudio,
			stillLifeEscape,
			instantLn,
			dystopicUpbring,
			unifiedOblivion,
			Optional.empty()
		);
	}

	/**
	 * Each predicate puts its literal first in the equals call, so a null type yields false
	 * instead of throwing. The literals all differ, so at most one predicate is true for any
	 * instance. This one matches observerStalker, the only factory that forwards caller values for
	 * the shared components.
	 */
	public boolean isObserverStalker() {
		return "observer_stalker".equals(this.type);
	}

	public boolean isTimezonesScripted() {
		return "timezones_scripted".equals(this.type);
	}

	public boolean isDystopicRuinsScripted() {
		return "dystopic_ruins_scripted".equals(this.type);
	}

	public boolean isOfficesUndergroundScripted() {
		return "offices_underground_scripted".equals(this.type);
	}

	public boolean isRoute66HitchhikerScripted() {
		return "route_66_hitchhiker_scripted".equals(this.type);
	}

	public boolean isUnauthorizedChurchScripted() {
		return "unauthorized_church_scripted".equals(this.type);
	}

	public boolean isWhirlGapScripted() {
		return "whirl_gap_scripted".equals(this.type);
	}

	public boolean isLostHomesScripted() {
		return "lost_homes_scripted".equals(this.type);
	}

	public boolean isDystopianStudioScripted() {
		return "dystopian_studio_scripted".equals(this.type);
	}

	/**
	 * Unlike its neighbours, this literal has no _scripted suffix, and it matches what
	 * stillLifeEscape writes. Renaming only one side would make the predicate false for every
	 * factory-built instance.
	 */
	public boolean isStillLifeEscape() {
		return "still_life_escape".equals(this.type);
	}

	public boolean isInstantLnScripted() {
		return "instant_ln_scripted".equals(this.type);
	}

	public boolean isDystopicUpbringScripted() {
		return "dystopic_upbring_scripted".equals(this.type);
	}

	public boolean isUnifiedOblivionScripted() {
		return "unified_oblivion_scripted".equals(this.type);
	}

	/**
	 * A true result comes with a present block only for instances from paragraphAisleScripted or
	 * the canonical constructor. The shorter constructor always leaves paragraphAisle empty.
	 */
	public boolean isParagraphAisleScripted() {
		return "paragraph_aisle_scripted".equals(this.type);
	}

	/**
	 * Caller values for the shared components pass straight into the record with no range checks,
	 * so a zero stepTicks or a negative radius is stored as given.
	 */
	public static DreamspaceEncounter observerStalker(
		class_2960 id,
		Optional<InitialObserver> initialObserver,
		class_243 triggerPos,
		double triggerRadius,
		FacingRequirement facingRequirement,
		class_243 revealPos,
		float revealYaw,
		int revealDelayTicks,
		class_243 stepToPos,
		int stepTicks,
		class_243 knockback,
		float damage,
		double sightDotThreshold
	) {
		// The twelve Optional.empty() arguments cover the variant slots of the shorter
		// constructor, which then adds the thirteenth, for paragraphAisle.
		return new DreamspaceEncounter(
			id,
			"observer_stalker",
			initialObserver,
			triggerPos,
			triggerRadius,
			facingRequirement,
			revealPos,
			revealYaw,
			revealDelayTicks,
			stepToPos,
			stepTicks,
			knockback,
			damage,
			sightDotThreshold,
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty()
		);
	}

	/**
	 * All scripted factories write the same filler into the shared components. Every vector is
	 * field_1353, the radius is 1.0, the FacingRequirement is (0, 0, 1) with 0.0, yaw, delay,
	 * damage and sight threshold are zero, and stepTicks is 1. The encounter's own settings arrive
	 * only through its Optional block, so any change to the filler should be made in every
	 * factory.
	 */
	public static DreamspaceEncounter timezonesScripted(class_2960 id, TimezonesEncounter timezones) {
		// Optional.of throws NullPointerException for a null block, so each scripted factory
		// rejects null input. A misplaced Optional.of fails to compile, because inference cannot
		// fit one block type into another block's Optional slot.
		return new DreamspaceEncounter(
			id,
			"timezones_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.of(timezones),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty()
		);
	}

	/**
	 * dystopicRuins takes the second variant slot, following the order of the record header.
	 */
	public static DreamspaceEncounter dystopicRuinsScripted(class_2960 id, DystopicRuinsEncounter dystopicRuins) {
		return new DreamspaceEncounter(
			id,
			"dystopic_ruins_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.of(dystopicRuins),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty()
		);
	}

	/**
	 * officesUnderground takes the third variant slot.
	 */
	public static DreamspaceEncounter officesUndergroundScripted(class_2960 id, OfficesUndergroundEncounter officesUnderground) {
		return new DreamspaceEncounter(
			id,
			"offices_underground_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.empty(),
			Optional.of(officesUnderground),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty()
		);
	}

	/**
	 * route66Hitchhiker takes the fourth variant slot.
	 */
	public static DreamspaceEncounter route66HitchhikerScripted(class_2960 id, Route66HitchhikerEncounter route66Hitchhiker) {
		return new DreamspaceEncounter(
			id,
			"route_66_hitchhiker_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.of(route66Hitchhiker),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty()
		);
	}

	/**
	 * unauthorizedChurch takes the fifth variant slot.
	 */
	public static DreamspaceEncounter unauthorizedChurchScripted(class_2960 id, UnauthorizedChurchEncounter unauthorizedChurch) {
		return new DreamspaceEncounter(
			id,
			"unauthorized_church_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.of(unauthorizedChurch),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty()
		);
	}

	/**
	 * whirlGap takes the sixth variant slot.
	 */
	public static DreamspaceEncounter whirlGapScripted(class_2960 id, WhirlGapEncounter whirlGap) {
		return new DreamspaceEncounter(
			id,
			"whirl_gap_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.of(whirlGap),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty()
		);
	}

	/**
	 * lostHomes takes the seventh variant slot.
	 */
	public static DreamspaceEncounter lostHomesScripted(class_2960 id, LostHomesEncounter lostHomes) {
		return new DreamspaceEncounter(
			id,
			"lost_homes_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.of(lostHomes),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty()
		);
	}

	/**
	 * dystopianStudio takes the eighth variant slot.
	 */
	public static DreamspaceEncounter dystopianStudioScripted(class_2960 id, DystopianStudioEncounter dystopianStudio) {
		return new DreamspaceEncounter(
			id,
			"dystopian_studio_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.of(dystopianStudio),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty()
		);
	}

	/**
	 * stillLifeEscape takes the ninth variant slot.
	 */
	public static DreamspaceEncounter stillLifeEscape(class_2960 id, StillLifeEscapeEncounter stillLifeEscape) {
		return new DreamspaceEncounter(
			id,
			"still_life_escape",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.of(stillLifeEscape),
			Optional.empty(),
			Optional.empty(),
			Optional.empty()
		);
	}

	/**
	 * instantLn takes the tenth variant slot.
	 */
	public static DreamspaceEncounter instantLnScripted(class_2960 id, InstantLnEncounter instantLn) {
		return new DreamspaceEncounter(
			id,
			"instant_ln_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.of(instantLn),
			Optional.empty(),
			Optional.empty()
		);
	}

	/**
	 * dystopicUpbring takes the eleventh variant slot.
	 */
	public static DreamspaceEncounter dystopicUpbringScripted(class_2960 id, DystopicUpbringEncounter dystopicUpbring) {
		return new DreamspaceEncounter(
			id,
			"dystopic_upbring_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.of(dystopicUpbring),
			Optional.empty()
		);
	}

	/**
	 * unifiedOblivion takes the twelfth slot, which is the last one the shorter constructor
	 * accepts.
	 */
	public static DreamspaceEncounter unifiedOblivionScripted(class_2960 id, UnifiedOblivionEncounter unifiedOblivion) {
		return new DreamspaceEncounter(
			id,
			"unified_oblivion_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.of(unifiedOblivion)
		);
	}

	/**
	 * Calls the canonical constructor directly, because the shorter one has no paragraphAisle
	 * parameter. Twelve empties come first and the block goes in the thirteenth variant slot.
	 */
	public static DreamspaceEncounter paragraphAisleScripted(
		class_2960 id,
		ParagraphAisleEncounterConfig paragraphAisle
	) {
		return new DreamspaceEncounter(
			id,
			"paragraph_aisle_scripted",
			Optional.empty(),
			class_243.field_1353,
			1.0D,
			new FacingRequirement(new class_243(0.0D, 0.0D, 1.0D), 0.0D),
			class_243.field_1353,
			0.0F,
			0,
			class_243.field_1353,
			1,
			class_243.field_1353,
			0.0F,
			0.0D,
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.empty(),
			Optional.of(paragraphAisle)
		);
	}

	/**
	 * Pairs a direction vector with a minimum value; neither is normalized here. The scripted
	 * factories all pass (0, 0, 1) and 0.0.
	 */
	public record FacingRequirement(class_243 direction, double minDot) {
	}

	/**
	 * Only observerStalker can supply this block; the scripted factories always leave it empty.
	 */
	public record InitialObserver(
		class_243 pos,
		float yaw,
		float pitch,
		double despawnRadius
	) {
	}

	/**
	 * Stored as given, with no checks on ticks, radii or thresholds. endRodBounds arrives with its
	 * corners already ordered by BlockBounds.
	 */
	public record TimezonesEncounter(
		class_243 observerPos,
		float observerYaw,
		float observerPitch,
		String clockInItemName,
		class_2960 clockInSound,
		double observerLookRadius,
		double observerSightDotThreshold,
		int countdownTicks,
		BlockBounds endRodBounds,
		class_2960 endRodBreakSound,
		class_243 dreamcatcherPos,
		float dreamcatcherYaw,
		float dreamcatcherPitch,
		double dreamcatcherSightDotThreshold,
		double dreamcatcherChargeSpeed,
		double dreamcatcherAttackRange,
		int dreamcatcherHitDelayTicks,
		float dreamcatcherDamage
	) {
	}

	public record DystopicRuinsEncounter(
		class_243 observerPos,
		float observerYaw,
		float observerPitch,
		double dropPickupRadius,
		int potionThrowDelayTicks,
		class_243 potionLandingPos
	) {
	}

	public record OfficesUndergroundEncounter(
		class_243 paperPos,
		String paperName,
		class_243 observerPos,
		float observerYaw,
		float observerPitch,
		double observerLookRadius,
		double observerSightDotThreshold,
		int preAttackDelayTicks,
		int legCount,
		int legGrowTicks,
		double legReach,
		float damage
	) {
	}

	/**
	 * captureRerouteWorld and captureRerouteChance are separate components. Nothing here ties them
	 * together or limits the chance to a range.
	 */
	public record Route66HitchhikerEncounter(
		class_243 pointA,
		float pointAYaw,
		float pointAPitch,
		class_243 pointB,
		float pointBYaw,
		float pointBPitch,
		double walkSpeed,
		int escalationTicks,
		int messageIntervalTicks,
		int countdownTicks,
		double chaseStartDistance,
		double chaseSpeed,
		Optional<class_2960> captureRerouteWorld,
		double captureRerouteChance
	) {
	}

	/**
	 * patrolPoints keeps the caller's list reference instead of a List.copyOf copy, so later
	 * changes to that list show through this record.
	 */
	public record WhirlGapEncounter(
		List<class_243> patrolPoints,
		double walkSpeed,
		double messageRadius,
		int noticePauseTicks,
		class_2338 doorPos,
		int tooltipTicks
	) {
	}

	/**
	 * The three lists are stored by reference. balconySafeYawMin and balconySafeYawMax are kept as
	 * given, with no ordering applied.
	 */
	public record LostHomesEncounter(
		int openingTooltipTicks,
		int safetyCompletionTicks,
		class_2960 suspenseSound,
		BlockBounds apartmentBounds,
		List<class_2338> exteriorDoorPositions,
		BlockBounds topFloorBounds,
		List<ObserverSpawn> observerSpawns,
		class_243 stillLifeSpawnPos,
		double stillLifeChaseSpeed,
		double stillLifeContactRange,
		List<class_243> stillLifeSoundPositions,
		BlockBounds balconyBounds,
		int balconyGraceTicks,
		float balconySafeYawMin,
		float balconySafeYawMax,
		class_243 balconyPullOffset,
		int balconyPullTicks
	) {
	}

	/**
	 * Each min/max tick pair is kept as given, unlike BlockBounds, which reorders its corners.
	 * finaleObserverIndex is a plain int and is not checked against the size of either spawn list.
	 */
	public record DystopianStudioEncounter(
		BlockBounds partyBounds,
		int partyCount,
		double walkSpeed,
		int roamMinTicks,
		int roamMaxTicks,
		int sitMinTicks,
		int sitMaxTicks,
		int poolMinTicks,
		int poolMaxTicks,
		int stuckTicks,
		List<ObserverSpawn> poolAnchors,
		List<ObserverSpawn> counterSpawns,
		class_243 counterGlanceTarget,
		double counterGlanceRadius,
		int counterGlanceTurnTicks,
		int counterGlanceHoldTicks,
		int counterGlanceReturnTicks,
		int finaleObserverIndex,
		BlockBounds treeBounds,
		String presenceMessage,
		class_243 revealPos,
		float revealYaw,
		float revealPitch,
		double sightDotThreshold,
		int windupTicks,
		int nauseaTicks,
		int retryTicks
	) {
	}

	public record DystopicUpbringEncounter(
		ObserverSpawn observerSpawn,
		float glanceYaw,
		float glancePitch,
		double glanceRange,
		double sightDotThreshold,
		int glanceTurnTicks,
		int glanceHoldTicks,
		int glanceReturnTicks,
		BlockBounds finaleBounds,
		class_2338 rosePos,
		int finaleHoldTicks
	) {
	}

	/**
	 * regionTooltips is the only list here, and the compact constructor below copies it.
	 */
	public record UnifiedOblivionEncounter(
		class_2338 noteChestPos,
		String noteItemName,
		double notePickupRadius,
		class_243 observerSpawnPos,
		double observerRiseY,
		double observerRiseSpeed,
		double observerChaseSpeed,
		double observerContactRange,
		String summonTooltip,
		int summonTooltipTicks,
		String chaseTooltip,
		List<RegionTooltip> regionTooltips
	) {
		/**
		 * In a compact constructor the reassignment happens before the field is set, so the record
		 * stores the copy.
		 */
		public UnifiedOblivionEncounter {
			// List.copyOf returns an unmodifiable list and throws NullPointerException for a null
			// list or a null element. An empty list is accepted and stays empty.
			regionTooltips = List.copyOf(regionTooltips);
		}
	}

	public record RegionTooltip(
		String id,
		BlockBounds bounds,
		String text,
		int durationTicks
	) {
	}

	/**
	 * Every list component is copied below, so this block cannot change as long as its elements
	 * cannot.
	 */
	public record ParagraphAisleEncounterConfig(
		class_2960 bookPool,
		class_2338 returnLectern,
		List<class_2338> centralShelves,
		List<class_2338> westShelves,
		List<class_2338> eastShelves,
		List<class_243> threatAnchors,
		List<ParagraphAisleSeam> seams,
		List<BlockBounds> lightZones
	) {
		/**
		 * Same rule as UnifiedOblivionEncounter: each list becomes an unmodifiable copy, and a
		 * null list or element throws before the record exists. bookPool and returnLectern are
		 * stored without checks.
		 */
		public ParagraphAisleEncounterConfig {
			centralShelves = List.copyOf(centralShelves);
			westShelves = List.copyOf(westShelves);
			eastShelves = List.copyOf(eastShelves);
			threatAnchors = List.copyOf(threatAnchors);
			seams = List.copyOf(seams);
			lightZones = List.copyOf(lightZones);
		}
	}

	/**
	 * minProgress is stored alongside the two positions; this record never compares it to
	 * anything.
	 */
	public record ParagraphAisleSeam(class_243 first, class_243 second, int minProgress) {
	}

	/**
	 * requireLineOfSight is the only boolean among the variant blocks. escapeLadderBounds arrives
	 * with its corners ordered by BlockBounds.
	 */
	public record StillLifeEscapeEncounter(
		String stillLifeId,
		double rumbleRadius,
		double transformationRadius,
		boolean requireLineOfSight,
		class_2960 eyesTexture,
		class_2960 rumbleSound,
		class_2960 transformationSound,
		double chaseSpeed,
		double contactRange,
		String taskText,
		BlockBounds escapeLadderBounds,
		int gripTicks,
		int yankTicks,
		class_243 initialYankVector,
		class_243 snatchVector,
		int snatchTicks
	) {
	}

	/**
	 * Nothing here orders the tick values or checks that each min does not exceed its max.
	 */
	public record InstantLnEncounter(
		class_2960 soundtrack,
		class_2960 revealSound,
		class_2960 jumpscareSound,
		class_2960 impactSound,
		int gatherTicks,
		int soundtrackTicks,
		List<InstantLnTimeCue> timeCues,
		int firstNightTick,
		int firstRevealTick,
		int firstDawnTick,
		int secondNightTick,
		int secondRevealTick,
		int secondDawnTick,
		int attackTick,
		int intrusionTick,
		int finaleTick,
		int impactTick,
		int returnTick,
		List<ObserverSpawn> streetlightObservers,
		int clusterMinSize,
		int clusterMaxSize,
		int ambientMinSize,
		int ambientMaxSize,
		double smileyMinFraction,
		double smileyMaxFraction,
		double clusterRadius,
		double roamSpeed,
		double patrolMinRadius,
		double patrolMaxRadius,
		double windowSearchRadius,
		double chaseSpeed,
		double contactRange,
		float hitDamage
	) {
		/**
		 * Copies the two list components, so the null and immutability rules of the other copying
		 * records apply here too.
		 */
		public InstantLnEncounter {
			timeCues = List.copyOf(timeCues);
			streetlightObservers = List.copyOf(streetlightObservers);
		}
	}

	/**
	 * dayTime is a long, so it can hold values beyond int range, while tick stays an int.
	 */
	public record InstantLnTimeCue(int tick, long dayTime) {
	}

	/**
	 * Both spawn lists are stored by reference. The hold region is given as two loose vectors
	 * rather than a BlockBounds, so its corners are not reordered.
	 */
	public record UnauthorizedChurchEncounter(
		class_243 lecternPos,
		double lecternCloseRadius,
		List<ObserverSpawn> observerSpawns,
		double observerSightDotThreshold,
		class_243 observerHoldRegionMin,
		class_243 observerHoldRegionMax,
		class_243 dreamcatcherPos,
		float dreamcatcherYaw,
		float dreamcatcherPitch,
		double dreamcatcherSightDotThreshold,
		int dreamcatcherLookDelayTicks,
		double dreamcatcherChargeSpeed,
		double dreamcatcherAttackRange,
		float dreamcatcherDamage,
		double returnChance,
		class_243 alternatePlayerPos,
		float alternatePlayerYaw,
		float alternatePlayerPitch,
		class_243 alternateDreamcatcherPos,
		float alternateDreamcatcherYaw,
		float alternateDreamcatcherPitch,
		List<ObserverSpawn> audienceObserverSpawns,
		int alternateDurationTicks
	) {
	}

	/**
	 * Position with yaw and pitch, reused by several variant blocks for their observer placements.
	 */
	public record ObserverSpawn(class_243 pos, float yaw, float pitch) {
	}

	/**
	 * Region between two block positions, normalized so that min holds the smaller value and max
	 * the larger on each of the three components.
	 */
	public record BlockBounds(class_2338 min, class_2338 max) {
		public BlockBounds {
			// The values read through method_10263, method_10264 and method_10260 are compared per
			// component, so corners in any order give the same bounds. For example, min (5, 2, 9)
			// and max (1, 7, 3) become min (1, 2, 3) and max (5, 7, 9). A null corner throws
			// NullPointerException here.
			int minX = Math.min(min.method_10263(), max.method_10263());
			int minY = Math.min(min.method_10264(), max.method_10264());
			int minZ = Math.min(min.method_10260(), max.method_10260());
			int maxX = Math.max(min.method_10263(), max.method_10263());
			int maxY = Math.max(min.method_10264(), max.method_10264());
			int maxZ = Math.max(min.method_10260(), max.method_10260());
			// Both corners are rebuilt, so the record never keeps the caller's position objects.
			min = new class_2338(minX, minY, minZ);
			max = new class_2338(maxX, maxY, maxZ);
		}
	}
}

/*
 * Picks and runs seed-driven behaviour routines for a StillLifeEntity. choose turns an intent, a
 * seed with a sequence number, a fidelity level and an aggression flag into one Kind, and wraps it
 * in a ReconstructedRoutine whose own seed also depends on the sequence; load rebuilds such a
 * routine from the tag keys that save writes. On the first tick a routine sets itself up in begin,
 * and each tick then sends it by kind to a helper that returns RUNNING, COMPLETE or FAILED.
 * Helpers coordinate only through the routine's own fields (age, step, direction, targets), and
 * the world-editing helpers first pass the fidelity and dreamspace check in mayChangeWorld.
 */
package dev.dorrario.dreamshift.complex.stilllife.routine;

import dev.dorrario.dreamshift.complex.stilllife.StillLifePersonality;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class StillLifeRoutines {
	private StillLifeRoutines() {}

	/**
	 * Order of checks matters: fidelity below 0.15 allows only IDLE (roll 0..71) or WANDER. A
	 * non-aggressive roll under 12 gives a filler kind. Otherwise the intent decides, and
	 * aggression fixes one kind per intent. For example, EXPLORE, not aggressive, roll 57: pick
	 * takes 57 mod 4 = 1, so INTERSECTION_INSPECT.
	 */
	public static StillLifeRoutine choose(StillLifePersonality.Intent intent, long seed, int sequence, double fidelity, boolean aggressive) {
		// floorMod keeps the roll in 0..99 even when mix returns a negative int.
		int roll = Math.floorMod(mix(seed, sequence), 100);
		Kind kind;
		if (fidelity < 0.15) {
			kind = roll < 72 ? Kind.IDLE : Kind.WANDER;
		} else if (!aggressive && roll < 12) {
			// Here roll is 0..11, so each filler kind gets four of the twelve rolls; for example,
			// roll 5 gives 5 mod 3 = 2, so INSPECT.
			kind = switch (Math.floorMod(roll, 3)) {
				case 0 -> Kind.IDLE;
				case 1 -> Kind.WANDER;
				default -> Kind.INSPECT;
			};
		} else {
			kind = switch (intent) {
				case BUILD -> aggressive ? Kind.SEAL_SELF : pick(roll, Kind.WALL_FRAGMENT, Kind.DOOR_ATTEMPT, Kind.REARRANGE, Kind.SEAL_SELF);
				case EXPLORE -> aggressive ? Kind.RELENTLESS_FOLLOW : pick(roll, Kind.HALLWAY_WALK, Kind.INTERSECTION_INSPECT, Kind.DEAD_END, Kind.BACKTRACK);
				case MINE -> aggressive ? Kind.MINE_NEAR_TARGET : pick(roll, Kind.SHORT_TUNNEL, Kind.ABANDONED_SHAFT, Kind.USELESS_MINE);
				case HUNT -> aggressive ? Kind.LATE_SWING : pick(roll, Kind.STALK, Kind.WATCH, Kind.LATE_SWING, Kind.LOSE_INTEREST);
				case PASSIVE -> aggressive ? Kind.UNCOMFORTABLY_CLOSE : pick(roll, Kind.MIMIC_POSITION, Kind.LONG_WATCH, Kind.WITHDRAW, Kind.OCCUPY_SPACE);
			};
		}
		// Mixing the sequence into the routine seed gives consecutive routines from one entity
		// seed different directions, distances and timings.
		return new ReconstructedRoutine(kind, seed ^ ((long)sequence * 0x9E3779B97F4A7C15L));
	}

	/**
	 * type is matched case-insensitively against Kind, so it round-trips with type(); an unknown
	 * name returns null, and callers must handle that. Counters are clamped to zero or more so a
	 * bad tag cannot start a routine with negative progress.
	 */
	public static StillLifeRoutine load(String type, class_2487 tag) {
		Kind kind;
		try { kind = Kind.valueOf(type.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException e) { return null; }
		ReconstructedRoutine r = new ReconstructedRoutine(kind, tag.method_10537("RoutineSeed"));
		r.age = Math.max(0, tag.method_10550("Age"));
		r.step = Math.max(0, tag.method_10550("Step"));
		r.waitTicks = Math.max(0, tag.method_10550("WaitTicks"));
		r.pathFailures = Math.max(0, tag.method_10550("PathFailures"));
		// Reads back the index that save stores through method_10161.
		r.direction = class_2350.method_10139(tag.method_10550("Direction"));
		// TargetY and TargetZ are read only when TargetX exists, because save writes all three
		// together or none.
		if (tag.method_10545("TargetX")) r.targetPos = new class_2338(tag.method_10550("TargetX"), tag.method_10550("TargetY"), tag.method_10550("TargetZ"));
		r.targetEntity = tag.method_25928("TargetEntity") ? tag.method_25926("TargetEntity") : null;
		r.rememberedBlock = tag.method_10558("RememberedBlock");
		// Restoring Started stops begin from re-rolling direction and target after a reload.
		r.started = tag.method_10577("Started");
		return r;
	}

	/**
	 * Indexes the choices by roll modulo their count; for example, roll 50 with three choices
	 * takes the third.
	 */
	private static Kind pick(int roll, Kind... choices) { return choices[Math.floorMod(roll, choices.length)]; }
	/**
	 * Scrambles seed and sequence by xor-shifts and a multiply, then keeps only the low 32 bits,
	 * which may be negative.
	 */
	private static int mix(long seed, int sequence) { long z = seed ^ ((long)sequence * 0xC2B2AE3D27D4EB4FL); z ^= z >>> 33; z *= 0xFF51AFD7ED558CCDL; z ^= z >>> 29; return (int)z; }

	/**
	 * Constant names, lower-cased, are the strings type() returns and load parses back, so
	 * renaming a constant makes saved routines of that kind fail to load.
	 */
	private enum Kind {
		IDLE, WANDER, INSPECT,
		WALL_FRAGMENT, DOOR_ATTEMPT, REARRANGE, SEAL_SELF,
		HALLWAY_WALK, INTERSECTION_INSPECT, DEAD_END, BACKTRACK,
		SHORT_TUNNEL, ABANDONED_SHAFT, USELESS_MINE,
		STALK, WATCH, LATE_SWING, LOSE_INTEREST,
		MIMIC_POSITION, LONG_WATCH, WITHDRAW, OCCUPY_SPACE,
		RELENTLESS_FOLLOW, MINE_NEAR_TARGET, UNCOMFORTABLY_CLOSE
	}

	/**
	 * One mutable implementation serves every Kind; tick dispatches on kind, and all progress is
	 * kept in the fields below so save and load can resume it.
	 */
	private static final class ReconstructedRoutine implements StillLifeRoutine {
		private final Kind kind;
		private final long seed;
		/**
		 * Ticks counted by tick, including waiting ticks; inspect, intersection and deadEnd reset
		 * it to 0 when they arrive, so their later thresholds count from arrival.
		 */
		private int age;
		/**
		 * Phase or progress counter whose meaning depends on the helper, such as arrival flag,
		 * build slot or mining depth.
		 */
		private int step;
		private int waitTicks;
		/**
		 * Counts failed path requests across the whole routine and is never reset; the third
		 * failure makes walkTo return FAILED.
		 */
		private int pathFailures;
		private class_2350 direction = class_2350.field_11043;
		private class_2338 targetPos;
		private UUID targetEntity;
		/**
		 * Registry id of the block REARRANGE removed; empty means rememberedState falls back to
		 * the context's preferred item.
		 */
		private String rememberedBlock = "";
		private boolean started;

		private ReconstructedRoutine(Kind kind, long seed) { this.kind = kind; this.seed = seed; }

		@Override public String type() { return kind.name().toLowerCase(Locale.ROOT); }
		/**
		 * Runs its body once per routine because of the started flag, so tick can call it on every
		 * tick. The direction comes from the seed's low bits modulo 4.
		 */
		@Override public void begin(StillLifeRoutine.Context context) {
			if (started) return;
			started = true;
			direction = class_2350.method_10139(Math.floorMod((int)seed, 4));
			StillLifeEntity entity = context.entity();
			switch (kind) {
				// WANDER walks 4..10 blocks ahead and the other kinds here 6; for example, (seed
				// >>> 8) mod 7 = 3 gives a WANDER target 7 blocks away.
				case WANDER, INSPECT, OCCUPY_SPACE, INTERSECTION_INSPECT, DEAD_END -> targetPos = offset(entity.method_24515(), direction, kind == Kind.WANDER ? 4 + Math.floorMod((int)(seed >>> 8), 7) : 6);
				// Hallway and backtrack targets lie 8..20 blocks ahead.
				case HALLWAY_WALK, BACKTRACK -> targetPos = offset(entity.method_24515(), direction, 8 + Math.floorMod((int)(seed >>> 8), 13));
				case MIMIC_POSITION, LONG_WATCH, WITHDRAW, STALK, WATCH, LATE_SWING, LOSE_INTEREST, RELENTLESS_FOLLOW, MINE_NEAR_TARGET, UNCOMFORTABLY_CLOSE -> acquireLivingTarget(context);
				// Build, mine and IDLE kinds anchor targetPos at the current block; build's
				// fallback walk measures from it.
				default -> targetPos = entity.method_24515();
			}
		}
		/**
		 * Order: set up, age the routine, serve any pause, maybe start a pause, then run the
		 * kind's helper. Paused ticks still raise age, so age-limited routines can end during or
		 * soon after a pause.
		 */
		@Override public StillLifeRoutine.Result tick(StillLifeRoutine.Context context) {
			begin(context); age++;
			if (waitTicks > 0) { waitTicks--; context.entity().method_5942().method_6340(); return StillLifeRoutine.Result.RUNNING; }
			// Starts a pause of 3..11 ticks.
			if (shouldHesitate()) { waitTicks = 3 + Math.floorMod((int)(seed ^ age), 9); context.entity().method_5942().method_6340(); return StillLifeRoutine.Result.RUNNING; }
			return switch (kind) {
				case IDLE -> idle(context, 80 + Math.floorMod((int)seed, 180));
				case WANDER -> walkTo(context, targetPos, 2.0);
				case INSPECT -> inspect(context);
				case WALL_FRAGMENT -> build(context, BuildMode.WALL);
				case DOOR_ATTEMPT -> build(context, BuildMode.DOOR);
				case REARRANGE -> build(context, BuildMode.REARRANGE);
				case SEAL_SELF -> build(context, BuildMode.SEAL);
				case HALLWAY_WALK -> walkTo(context, targetPos, 2.0);
				case INTERSECTION_INSPECT -> intersection(context);
				case DEAD_END -> deadEnd(context);
				case BACKTRACK -> backtrack(context);
				case SHORT_TUNNEL -> mine(context, MineMode.FORWARD);
				case ABANDONED_SHAFT -> mine(context, MineMode.DOWN);
				case USELESS_MINE -> mine(context, MineMode.USELESS);
				case STALK -> hunt(context, HuntMode.STALK);
				case WATCH -> hunt(context, HuntMode.WATCH);
				case LATE_SWING -> hunt(context, HuntMode.LATE_SWING);
				case LOSE_INTEREST -> hunt(context, HuntMode.LOSE_INTEREST);
				case MIMIC_POSITION -> mimicPosition(context);
				case LONG_WATCH -> longWatch(context);
				case WITHDRAW -> withdraw(context);
				case OCCUPY_SPACE -> occupy(context);
				case RELENTLESS_FOLLOW -> hunt(context, HuntMode.FOLLOW);
				case MINE_NEAR_TARGET -> mineNearTarget(context);
				case UNCOMFORTABLY_CLOSE -> hunt(context, HuntMode.CLOSE);
			};
		}

		/**
		 * The interval is 43..79 ticks from seed bits, and no pause starts before age 11. Because
		 * some helpers reset age, their pause schedule restarts too.
		 */
		private boolean shouldHesitate() { int interval = 43 + Math.floorMod((int)(seed >>> 16), 37); return age > 10 && age % interval == 0; }
		/**
		 * Every 40 ticks the head yaw turns by +32 or -47, depending on the parity of seed plus
		 * age; IDLE runs 80..259 ticks.
		 */
		private StillLifeRoutine.Result idle(StillLifeRoutine.Context context, int duration) { context.entity().method_5942().method_6340(); if (age % 40 == 0) context.entity().method_5847(context.entity().method_5791() + (Math.floorMod((int)(seed + age), 2) == 0 ? 32f : -47f)); return age >= duration ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; }
		/**
		 * Walks to within 2.25 of the target and passes on any RUNNING or FAILED result. On
		 * arrival it resets age and watches the block above the target for just over 60 ticks.
		 */
		private StillLifeRoutine.Result inspect(StillLifeRoutine.Context context) { if (targetPos == null) return StillLifeRoutine.Result.FAILED; if (step == 0) { StillLifeRoutine.Result result = walkTo(context, targetPos, 2.25); if (result != StillLifeRoutine.Result.COMPLETE) return result; step = 1; age = 0; } lookAt(context.entity(), class_243.method_24953(targetPos).method_1031(0, 1, 0)); return age > 60 ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; }
		/**
		 * After arriving it turns direction with method_10170 every 22 ticks and looks 4 blocks
		 * that way. After 85 ticks it reverses, sets a target 7 blocks away and walks there, and
		 * that walk's result ends the routine.
		 */
		private StillLifeRoutine.Result intersection(StillLifeRoutine.Context context) { if (step == 0) { StillLifeRoutine.Result result = walkTo(context, targetPos, 2.0); if (result != StillLifeRoutine.Result.COMPLETE) return result; step = 1; age = 0; } if (age % 22 == 0) { direction = direction.method_10170(); lookAt(context.entity(), class_243.method_24953(context.entity().method_24515().method_10079(direction, 4))); } if (age > 85 && step == 1) { direction = direction.method_10153(); targetPos = offset(context.entity().method_24515(), direction, 7); step = 2; } return step == 2 ? walkTo(context, targetPos, 2.0) : StillLifeRoutine.Result.RUNNING; }
		/**
		 * After arriving it looks 2 blocks along direction until 140 ticks have passed since
		 * arrival.
		 */
		private StillLifeRoutine.Result deadEnd(StillLifeRoutine.Context context) { if (step == 0) { StillLifeRoutine.Result result = walkTo(context, targetPos, 2.0); if (result != StillLifeRoutine.Result.COMPLETE) return result; step = 1; age = 0; } lookAt(context.entity(), class_243.method_24953(context.entity().method_24515().method_10079(direction, 2))); return age > 140 ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; }
		/**
		 * For the first 45 ticks it heads for the target set in begin. It then reverses once (step
		 * becomes 1) and walks to a point 6 blocks back from where it stands.
		 */
		private StillLifeRoutine.Result backtrack(StillLifeRoutine.Context context) { if (step == 0 && age > 45) { context.entity().method_5942().method_6340(); direction = direction.method_10153(); targetPos = offset(context.entity().method_24515(), direction, 6); step = 1; } return walkTo(context, targetPos, 2.0); }

		/**
		 * Without the 0.30 fidelity gate it only walks toward a point 3 blocks past targetPos.
		 * Otherwise it acts every 18th tick, and step selects the next cell.
		 */
		private StillLifeRoutine.Result build(StillLifeRoutine.Context context, BuildMode mode) {
			if (!mayChangeWorld(context, 0.30)) return walkTo(context, offset(targetPos, direction, 3), 2.0);
			if (age % 18 != 0) return StillLifeRoutine.Result.RUNNING;
			StillLifeEntity entity = context.entity();
			class_3218 world = context.level();
			class_2338 base = entity.method_24515();
			class_2338 pos = switch (mode) {
				// The cell is two blocks ahead, shifted sideways by step - 2, so steps 0..3 cover
				// offsets -2..1; step 4 is at +2 and one block higher, and the limit of 5 ends
				// there.
				case WALL -> base.method_10079(direction, 2).method_10079(direction.method_10170(), step - 2).method_10086(step == 4 ? 1 : 0);
				// Picks the neighbour in the direction with index step mod 4; with a limit of 3,
				// only indices 0..2 are used.
				case SEAL -> base.method_10093(class_2350.method_10139(step % 4));
				case DOOR -> base.method_10079(direction, 2).method_10093(direction.method_10170());
				// Step 0 removes from one block ahead; the later placement goes two blocks ahead.
				case REARRANGE -> base.method_10079(direction, step == 0 ? 1 : 2);
			};
			// Removing first records the block id, so rememberedState can place the same block
			// elsewhere. step advances even when canRemove refuses, and the routine then places
			// its fallback block.
			if (mode == BuildMode.REARRANGE && step == 0) {
				class_2680 old = world.method_8320(pos);
				if (canRemove(old, world, pos)) { rememberedBlock = class_7923.field_41175.method_10221(old.method_26204()).toString(); world.method_8652(pos, class_2246.field_10124.method_9564(), 3); entity.method_6104(class_1268.field_5808); }
				step++;
				return StillLifeRoutine.Result.RUNNING;
			}
			// A door attempt completes after one try, whether or not placeWrongDoor placed
			// anything.
			if (mode == BuildMode.DOOR) { placeWrongDoor(context, pos); return StillLifeRoutine.Result.COMPLETE; }
			class_2680 state = rememberedState(context);
			placeBlock(context, pos, state);
			step++;
			// step advances even when placeBlock skips the cell, so the limit counts attempts, not
			// blocks placed.
			int limit = mode == BuildMode.SEAL ? 3 : mode == BuildMode.WALL ? 5 : 2;
			return step >= limit ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING;
		}

		/**
		 * Places nothing unless both cells pass method_45474, the block below passes method_26206
		 * on its upward face, and no player stands in either cell. The door faces method_10170 of
		 * the walking direction, and the lower half is set before the upper.
		 */
		private void placeWrongDoor(StillLifeRoutine.Context context, class_2338 lower) {
			class_3218 world = context.level();
			if (!world.method_8320(lower).method_45474() || !world.method_8320(lower.method_10084()).method_45474() || !world.method_8320(lower.method_10074()).method_26206(world, lower.method_10074(), class_2350.field_11036) || occupiedByPlayer(world, lower) || occupiedByPlayer(world, lower.method_10084())) return;
			class_2350 wrong = direction.method_10170();
			class_2680 bottom = class_2246.field_10149.method_9564().method_11657(class_2323.field_10938, wrong).method_11657(class_2323.field_10946, class_2756.field_12607);
			class_2680 top = bottom.method_11657(class_2323.field_10946, class_2756.field_12609);
			world.method_8652(lower, bottom, 3);
			world.method_8652(lower.method_10084(), top, 3);
			context.entity().method_6104(class_1268.field_5808);
		}

		/**
		 * Tries the remembered id, or else the preferred item, first as an item that has a block
		 * and then as a block id; both lookups are skipped when id is null. The last fallback
		 * copies the floor below, or uses field_10161 when the floor is empty or passes
		 * method_31709.
		 */
		private class_2680 rememberedState(StillLifeRoutine.Context context) {
			class_2960 id = class_2960.method_12829(rememberedBlock.isEmpty() ? context.preferredItem() : rememberedBlock);
			if (id != null && class_7923.field_41178.method_10223(id) instanceof class_1747 item) return item.method_7711().method_9564();
			if (id != null && class_7923.field_41175.method_10250(id)) return ((class_2248) class_7923.field_41175.method_10223(id)).method_9564();
			class_2680 floor = context.level().method_8320(context.entity().method_24515().method_10074());
			return floor.method_26215() || floor.method_31709() ? class_2246.field_10161.method_9564() : floor;
		}
		private void placeBlock(StillLifeRoutine.Context context, class_2338 pos, class_2680 state) {
			class_3218 world = context.level();
			// Skips silently unless the position passes the world's method_11952 check and is
			// replaceable, no player is there, and the state lacks method_31709 and passes
			// method_26184 at the position.
			if (!world.method_8621().method_11952(pos) || !world.method_8320(pos).method_45474() || occupiedByPlayer(world, pos) || state.method_31709() || !state.method_26184(world, pos)) return;
			world.method_8652(pos, state, 3);
			context.entity().method_6104(class_1268.field_5808);
		}

		/**
		 * Below 0.35 fidelity or outside a dreamspace it idles for 60 ticks of age. Otherwise it
		 * digs every 22nd tick: FORWARD 1+step ahead, DOWN 1+step below, USELESS beside it,
		 * dropping 0 or 1 by seed parity. Limits are 3..6, 2..3 and 1 attempts, counted even when
		 * canRemove refuses.
		 */
		private StillLifeRoutine.Result mine(StillLifeRoutine.Context context, MineMode mode) { if (!mayChangeWorld(context, 0.35)) return idle(context, 60); if (age % 22 != 0) return StillLifeRoutine.Result.RUNNING; class_2338 base = context.entity().method_24515(); class_2338 pos = switch (mode) { case FORWARD -> base.method_10079(direction, 1 + step); case DOWN -> base.method_10087(1 + step); case USELESS -> base.method_10093(direction).method_10087(Math.floorMod((int)seed, 2)); }; class_2680 state = context.level().method_8320(pos); if (canRemove(state, context.level(), pos)) { context.level().method_8652(pos, class_2246.field_10124.method_9564(), 3); context.entity().method_6104(class_1268.field_5808); } step++; int limit = mode == MineMode.FORWARD ? 3 + Math.floorMod((int)seed, 4) : mode == MineMode.DOWN ? 2 + Math.floorMod((int)seed, 2) : 1; return step >= limit ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; }
		/**
		 * Fails without a live target and looks at it every tick. STALK keeps 7..12 blocks away,
		 * closing in or backing off 5. LATE_SWING approaches for 75 ticks, then swings at tick 90,
		 * and hits only if aggressive, within 3 blocks and seed mod 3 == 0. LOSE_INTEREST chases
		 * for 50 ticks, then stares 3 blocks along direction. Other modes just set a speed factor,
		 * stop distance and age limit.
		 */
		private StillLifeRoutine.Result hunt(StillLifeRoutine.Context context, HuntMode mode) { class_1309 target = resolveTarget(context); if (target == null) return StillLifeRoutine.Result.FAILED; StillLifeEntity entity = context.entity(); entity.method_5988().method_6226(target, 8f, 6f); double distance = entity.method_5739(target); switch (mode) { case STALK -> { if (distance > 12) entity.method_5942().method_6335(target, context.movementSpeed() * 0.78); else if (distance < 7) moveAway(context, target.method_19538(), 5); else entity.method_5942().method_6340(); return age > 260 ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; } case WATCH -> { entity.method_5942().method_6340(); return age > 160 ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; } case LATE_SWING -> { if (age < 75 && distance > 2.8) entity.method_5942().method_6335(target, context.movementSpeed() * 0.82); else if (age >= 90) { entity.method_5942().method_6340(); entity.method_6104(class_1268.field_5808); if (context.aggressive() && distance <= 3 && Math.floorMod((int)seed, 3) == 0) entity.method_6121(target); return StillLifeRoutine.Result.COMPLETE; } return StillLifeRoutine.Result.RUNNING; } case LOSE_INTEREST -> { if (age < 50 && distance > 4) entity.method_5942().method_6335(target, context.movementSpeed() * 0.70); else { entity.method_5942().method_6340(); lookAt(entity, class_243.method_24953(entity.method_24515().method_10079(direction, 3))); } return age > 90 ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; } case FOLLOW -> { if (distance > 2.5) entity.method_5942().method_6335(target, context.movementSpeed() * 1.08); return age > 320 ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; } case CLOSE -> { if (distance > 1.8) entity.method_5942().method_6335(target, context.movementSpeed() * 0.62); else entity.method_5942().method_6340(); return age > 240 ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; } } return StillLifeRoutine.Result.RUNNING; }
		/**
		 * Chooses the spot once (step 1): the target's current block offset by -2..2 on x and z
		 * from seed bits. Later target movement is ignored, and the walk's result ends the
		 * routine.
		 */
		private StillLifeRoutine.Result mimicPosition(StillLifeRoutine.Context context) { class_1309 target = resolveTarget(context); if (target == null) return StillLifeRoutine.Result.FAILED; if (targetPos == null || step == 0) { int ox = Math.floorMod((int)seed, 5) - 2; int oz = Math.floorMod((int)(seed >>> 8), 5) - 2; targetPos = class_2338.method_49638(target.method_19538()).method_10069(ox, 0, oz); step = 1; } return walkTo(context, targetPos, 1.8); }
		/**
		 * Does not need a target to run; it stands still for 600..1199 ticks and looks at the
		 * target only when one resolves.
		 */
		private StillLifeRoutine.Result longWatch(StillLifeRoutine.Context context) { class_1309 target = resolveTarget(context); context.entity().method_5942().method_6340(); if (target != null) context.entity().method_5988().method_6226(target, 3f, 2f); return age > 600 + Math.floorMod((int)seed, 600) ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; }
		/**
		 * Re-plans an escape 8 blocks from the target at ages 1, 81 and 161, or whenever targetPos
		 * is null, and ends after age 180.
		 */
		private StillLifeRoutine.Result withdraw(StillLifeRoutine.Context context) { class_1309 target = resolveTarget(context); if (target == null) return StillLifeRoutine.Result.FAILED; if (targetPos == null || age % 80 == 1) moveAway(context, target.method_19538(), 8); return age > 180 ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; }
		/**
		 * Age is not reset on arrival, so the 420-tick limit includes the walk.
		 */
		private StillLifeRoutine.Result occupy(StillLifeRoutine.Context context) { StillLifeRoutine.Result result = walkTo(context, targetPos, 1.8); if (result != StillLifeRoutine.Result.COMPLETE) return result; context.entity().method_5942().method_6340(); return age > 420 ? StillLifeRoutine.Result.COMPLETE : StillLifeRoutine.Result.RUNNING; }
		/**
		 * Closes to within 5 blocks, then points direction from the entity's current yaw and digs
		 * forward with mine, which keeps its own step limit and world gate.
		 */
		private StillLifeRoutine.Result mineNearTarget(StillLifeRoutine.Context context) { class_1309 target = resolveTarget(context); if (target == null) return StillLifeRoutine.Result.FAILED; if (context.entity().method_5739(target) > 5) { context.entity().method_5942().method_6335(target, context.movementSpeed() * 0.85); return StillLifeRoutine.Result.RUNNING; } direction = class_2350.method_10150(context.entity().method_36454()); return mine(context, MineMode.FORWARD); }

		/**
		 * Compares squared distance to the block centre with the squared threshold (2.0 gives
		 * 4.0). A path is requested on ticks where age mod 20 is 1, or when method_6357 holds, and
		 * only refused requests are counted.
		 */
		private StillLifeRoutine.Result walkTo(StillLifeRoutine.Context context, class_2338 pos, double completionDistance) { if (pos == null) return StillLifeRoutine.Result.FAILED; StillLifeEntity entity = context.entity(); if (entity.method_19538().method_1025(class_243.method_24953(pos)) <= completionDistance * completionDistance) { entity.method_5942().method_6340(); return StillLifeRoutine.Result.COMPLETE; } if (age % 20 == 1 || entity.method_5942().method_6357()) { boolean ok = entity.method_5942().method_6337(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, context.movementSpeed()); if (!ok) { pathFailures++; if (pathFailures >= 3) return StillLifeRoutine.Result.FAILED; } } return StillLifeRoutine.Result.RUNNING; }
		/**
		 * Order of preference: the awareness focus if alive and not method_7325; then, for kinds
		 * that prefer players, the nearest player within 24; otherwise the nearest other living
		 * entity in the box grown by 24. Both targets stay unchanged if nothing qualifies.
		 */
		private void acquireLivingTarget(StillLifeRoutine.Context context) { class_3222 focusedPlayer = context.awareness().focus(context.level()).orElse(null); if (focusedPlayer != null && focusedPlayer.method_5805() && !focusedPlayer.method_7325()) { targetEntity = focusedPlayer.method_5667(); targetPos = focusedPlayer.method_24515(); return; } boolean prefersPlayer = switch (kind) { case MIMIC_POSITION, LONG_WATCH, WITHDRAW, RELENTLESS_FOLLOW, MINE_NEAR_TARGET, UNCOMFORTABLY_CLOSE -> true; default -> false; }; if (prefersPlayer) { class_1657 player = context.level().method_18460(context.entity(), 24); if (player != null && player.method_5805() && !player.method_7325()) { targetEntity = player.method_5667(); targetPos = player.method_24515(); } return; } class_1309 target = context.level().method_8390(class_1309.class, context.entity().method_5829().method_1014(24), living -> living != context.entity() && living.method_5805()).stream().min(Comparator.comparingDouble(context.entity()::method_5858)).orElse(null); if (target != null) { targetEntity = target.method_5667(); targetPos = target.method_24515(); } }
		/**
		 * A live focus player replaces the stored target on each call, and acquisition runs only
		 * while no UUID is stored. The UUID is then looked up in the level and returned only when
		 * it resolves to a living, alive entity.
		 */
		private class_1309 resolveTarget(StillLifeRoutine.Context context) { class_3222 focusedPlayer = context.awareness().focus(context.level()).orElse(null); if (focusedPlayer != null && focusedPlayer.method_5805() && !focusedPlayer.method_7325()) { targetEntity = focusedPlayer.method_5667(); targetPos = focusedPlayer.method_24515(); } if (targetEntity == null) acquireLivingTarget(context); return targetEntity != null && context.level().method_14190(targetEntity) instanceof class_1309 living && living.method_5805() ? living : null; }
		/**
		 * Runs from the entity's own position, away from `from`, scaled to distance blocks. When
		 * the two positions nearly coincide (method_37268 under 0.01) it moves along direction
		 * instead, and it stores the destination in targetPos.
		 */
		private void moveAway(StillLifeRoutine.Context context, class_243 from, int distance) { class_243 away = context.entity().method_19538().method_1020(from); if (away.method_37268() < 0.01) away = new class_243(direction.method_10148(), 0, direction.method_10165()); class_243 target = context.entity().method_19538().method_1019(away.method_1029().method_1021(distance)); targetPos = class_2338.method_49638(target); context.entity().method_5942().method_6337(target.field_1352, target.field_1351, target.field_1350, context.movementSpeed() * 0.72); }
		private static boolean mayChangeWorld(StillLifeRoutine.Context context, double fidelity) { return context.fidelity() >= fidelity && DreamspaceRegistry.isDreamspaceDimension(context.level().method_27983()); }
		/**
		 * In dimensions with a FamiliarBackroomsGenerator context, only cells with x and z in
		 * -48..47 and y in 65..76 may be removed; for example, a block at y 64 stays. Empty
		 * blocks, blocks passing method_31709, negative method_26214 values and field_9987 are
		 * also refused.
		 */
		private static boolean canRemove(class_2680 state, class_3218 world, class_2338 pos) { if (!world.method_8621().method_11952(pos)) return false; if (FamiliarBackroomsGenerator.contextForDimension(world.method_27983()).isPresent() && (pos.method_10263() < -48 || pos.method_10263() > 47 || pos.method_10260() < -48 || pos.method_10260() > 47 || pos.method_10264() <= 64 || pos.method_10264() >= 77)) return false; return !state.method_26215() && !state.method_31709() && state.method_26214(world, pos) >= 0 && state.method_26204() != class_2246.field_9987; }
		/**
		 * True if any class_1657 overlaps the one-block box at pos.
		 */
		private static boolean occupiedByPlayer(class_3218 world, class_2338 pos) { return !world.method_18467(class_1657.class, new class_238(pos)).isEmpty(); }
		private static class_2338 offset(class_2338 start, class_2350 direction, int forward) { return start.method_10079(direction, forward); }
		private static void lookAt(StillLifeEntity entity, class_243 target) { entity.method_5988().method_6230(target.field_1352, target.field_1351, target.field_1350, 5f, 3f); }
		/**
		 * Keys match load. The target position and entity are written only when set, so a missing
		 * target reloads as null.
		 */
		@Override public class_2487 save() { class_2487 tag = new class_2487(); tag.method_10544("RoutineSeed", seed); tag.method_10569("Age", age); tag.method_10569("Step", step); tag.method_10569("WaitTicks", waitTicks); tag.method_10569("PathFailures", pathFailures); tag.method_10569("Direction", direction.method_10161()); if (targetPos != null) { tag.method_10569("TargetX", targetPos.method_10263()); tag.method_10569("TargetY", targetPos.method_10264()); tag.method_10569("TargetZ", targetPos.method_10260()); } if (targetEntity != null) tag.method_25927("TargetEntity", targetEntity); tag.method_10582("RememberedBlock", rememberedBlock); tag.method_10556("Started", started); return tag; }

		private enum BuildMode { WALL, DOOR, REARRANGE, SEAL }
		private enum MineMode { FORWARD, DOWN, USELESS }
		private enum HuntMode { STALK, WATCH, LATE_SWING, LOSE_INTEREST, FOLLOW, CLOSE }
	}
}

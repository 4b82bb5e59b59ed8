/*
 * Controls entry to the dystopic ruins dreamspace. A player outside dreamspace who holds an
 * Industrial Rebirth and closes a chest-backed class_1707 menu schedules a slip keyed by dimension
 * and chest position. tick counts that down and then starts a grouped slip for the opener and
 * eligible nearby players. The opener's access item is taken out of the inventory and held in
 * PENDING_TRANSFER_ITEMS. It is handed back on arrival in the ruins, or on death, failure or
 * landing outside any dreamspace. Other group members get a single-use pass instead. Drinking
 * Stale Light in dreamspace sends the player back, and drops a fresh potion for anyone left
 * behind. All state is static and is cleared when the server stops.
 */
package dev.dorrario.dreamshift.dreamspace;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.world.DreamspaceChainManager;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1258;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2595;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DystopicRuinsAccess {
  public static final class_2960 DYSTOPIC_RUINS_ID = Dreamshift.id("dystopic_ruins");

  /**
   * Countdown in server ticks. At the usual 20 ticks per second this is about two seconds.
   */
  private static final int CHEST_CLOSE_SLIP_DELAY_TICKS = 40;
  private static final double GROUP_SLIP_RADIUS = 4.0D;
  /**
   * Stored squared so it can be compared directly with squared distances: 4 blocks becomes 16.
   */
  private static final double GROUP_SLIP_RADIUS_SQR = GROUP_SLIP_RADIUS * GROUP_SLIP_RADIUS;
  /**
   * Compared against a random double in [0,1), so roughly 1 drink in 100 tries the deeper dive.
   */
  private static final double DEEP_DREAMSPACE_CHANCE = 0.01D;

  /**
   * Holds at most one pending slip per dimension and chest position. Closing the same chest again
   * replaces the opener and resets the countdown.
   */
  private static final Map<ChestSlipKey, PendingChestSlip> PENDING_CHEST_SLIPS = new HashMap<>();
  /**
   * Access items taken from openers, keyed by player UUID, with at most one per player.
   */
  private static final Map<UUID, class_1799> PENDING_TRANSFER_ITEMS = new HashMap<>();
  /**
   * Single-use passes for group members who take part without paying an item;
   * prepareAccessItemForTransfer consumes them.
   */
  private static final Set<UUID> GROUP_AUTHORIZED_PLAYERS = new HashSet<>();

  private DystopicRuinsAccess() {}

  public static void init() {
    PlayerEvent.CLOSE_MENU.register(DystopicRuinsAccess::onCloseMenu);
    PlayerEvent.PLAYER_JOIN.register(DystopicRuinsAccess::onPlayerJoin);
    PlayerEvent.CHANGE_DIMENSION.register(DystopicRuinsAccess::onChangeDimension);
    PlayerEvent.PLAYER_QUIT.register(
        player -> {
          // Quitting drops scheduled slips and the pass but keeps any held item; onPlayerJoin
          // later returns it.
          removePendingChestSlipsForPlayer(player.method_5667());
          GROUP_AUTHORIZED_PLAYERS.remove(player.method_5667());
        });
    EntityEvent.LIVING_DEATH.register(
        (entity, source) -> {
          if (entity instanceof class_3222 player) {
            removePendingChestSlipsForPlayer(player.method_5667());
            GROUP_AUTHORIZED_PLAYERS.remove(player.method_5667());
            // A player who dies mid-transfer gets the held item back through giveOrDrop.
            restorePendingTransferItem(player);
          }
          return EventResult.pass();
        });
    TickEvent.SERVER_POST.register(DystopicRuinsAccess::tick);
    // Clearing on stop keeps pending slips, held items and passes from carrying over into a later
    // server start in the same process.
    LifecycleEvent.SERVER_STOPPING.register(server -> clear());
  }

  public static boolean hasAccessItem(class_3222 player) {
    return DreamspaceSpecialItems.hasIndustrialRebirth(player.method_31548());
  }

  public static boolean hasAccessForTransfer(class_3222 player) {
    // Also true while an item is held or a pass exists, so the check still passes after the item
    // has left the inventory.
    return hasAccessItem(player)
        || GROUP_AUTHORIZED_PLAYERS.contains(player.method_5667())
        || PENDING_TRANSFER_ITEMS.containsKey(player.method_5667());
  }

  /**
   * Group members are let through once without an item; otherwise one access item is taken from
   * the player and held until the transfer finishes or fails.
   */
  public static boolean prepareAccessItemForTransfer(class_3222 player) {
    // remove returns true only if the pass was present, which makes each pass single-use.
    if (GROUP_AUTHORIZED_PLAYERS.remove(player.method_5667())) {
      return true;
    }

    // If an item is already held from an earlier call, a second one is not taken.
    if (PENDING_TRANSFER_ITEMS.containsKey(player.method_5667())) {
      return true;
    }

    class_1799 removed = DreamspaceSpecialItems.removeOneIndustrialRebirth(player.method_31548());
    if (removed.method_7960()) {
      return false;
    }

    PENDING_TRANSFER_ITEMS.put(player.method_5667(), removed);
    player.field_7498.method_7623();
    player.field_7512.method_7623();
    return true;
  }

  public static void restorePendingTransferItem(class_3222 player) {
    GROUP_AUTHORIZED_PLAYERS.remove(player.method_5667());
    // The entry is removed before the item is given, so the item comes back at most once even if
    // several events call this.
    class_1799 pending = PENDING_TRANSFER_ITEMS.remove(player.method_5667());
    if (pending == null || pending.method_7960()) {
      return;
    }

    giveOrDrop(player, pending);
  }

  public static void clearGroupAuthorization(class_3222 player) {
    GROUP_AUTHORIZED_PLAYERS.remove(player.method_5667());
  }

  public static void onStaleLightConsumed(class_3222 player, class_1799 stack) {
    if (!DreamspaceSpecialItems.isStaleLightPotion(stack)
        || !RealitySlipManager.isInDreamspace(player)) {
      return;
    }

    class_3218 originalLevel = player.method_51469();
    class_5321<class_1937> originalDimension = originalLevel.method_27983();
    // Level, dimension and position are captured before any transfer, because afterwards the
    // player belongs to the destination.
    class_243 handoffPos = player.method_19538();

    // The random roll runs first, so the dive is only attempted about 1 time in 100. If the dive
    // returns false, the code falls through to an ordinary return.
    if (player.method_6051().method_43058() < DEEP_DREAMSPACE_CHANCE
        && DreamspaceChainManager.diveIntoFreshDreamspace(player, SlipReason.STRUCTURE_TRIGGER)) {
      spawnStaleLightIfPlayersRemain(player, originalLevel, originalDimension, handoffPos);
      return;
    }

    if (RealitySlipManager.returnFromDreamspace(player)) {
      spawnStaleLightIfPlayersRemain(player, originalLevel, originalDimension, handoffPos);
    }
  }

  private static void onCloseMenu(class_1657 player, class_1703 menu) {
    if (!(player instanceof class_3222 serverPlayer) || !(menu instanceof class_1707)) {
      return;
    }

    // The player must be outside dreamspace and carry the item. Nothing is taken from the
    // inventory at this point.
    if (RealitySlipManager.isInDreamspace(serverPlayer)
        || !DreamspaceSpecialItems.hasIndustrialRebirth(serverPlayer.method_31548())) {
      return;
    }

    class_2338 chestPos = resolveChestPos(serverPlayer, (class_1707) menu);
    if (chestPos == null) {
      return;
    }

    ChestSlipKey key = new ChestSlipKey(serverPlayer.method_51469().method_27983(), chestPos);
    // The fracture effect is sent only when the key is new. Re-closing a chest that is already
    // scheduled just resets its timer to 40.
    boolean newlyScheduled = !PENDING_CHEST_SLIPS.containsKey(key);
    PENDING_CHEST_SLIPS.put(key, new PendingChestSlip(serverPlayer.method_5667(), CHEST_CLOSE_SLIP_DELAY_TICKS));
    if (newlyScheduled) {
      sendRealityFractureToNearbyPlayers(serverPlayer.method_51469(), chestPos);
    }
  }

  // Finds the nearest chest around the player whose container backs the closed menu.
  private static class_2338 resolveChestPos(class_3222 player, class_1707 menu) {
    class_1263 container = menu.method_7629();
    class_2338 center = player.method_24515();
    class_2338 bestPos = null;
    double bestDistance = Double.MAX_VALUE;

    // Scans an 11×9×11 box around the player's block. For a player at (0,64,0), x and z run from
    // -5 to 5 and y from 60 to 68.
    for (class_2338 pos : class_2338.method_10097(center.method_10069(-5, -4, -5), center.method_10069(5, 4, 5))) {
      if (!(player.method_51469().method_8321(pos) instanceof class_2595 chest)) {
        continue;
      }

      // A block entity matches if it is the menu's container itself, or if the container is a
      // class_1258 whose method_5405 returns true for it.
      boolean matchesContainer =
          container == chest
              || (container instanceof class_1258 compound && compound.method_5405(chest));
      if (!matchesContainer) {
        continue;
      }

      double distance = pos.method_10262(center);
      if (distance < bestDistance) {
        bestDistance = distance;
        bestPos = pos.method_10062();
      }
    }

    // Null when no matching chest is in range; onCloseMenu then schedules nothing.
    return bestPos;
  }

  private static void onPlayerJoin(class_3222 player) {
    // Arriving in the ruins hands back the held item. Joining in any other dreamspace leaves the
    // item held. Joining outside dreamspace restores it.
    if (isDystopicRuinsLoadedInSlot(player, player.method_51469().method_27983())) {
      GROUP_AUTHORIZED_PLAYERS.remove(player.method_5667());
      givePendingTransferItem(player);
      return;
    }

    if (!DreamspaceRegistry.isDreamspaceDimension(player.method_51469().method_27983())) {
      GROUP_AUTHORIZED_PLAYERS.remove(player.method_5667());
      restorePendingTransferItem(player);
    }
  }

  private static void onChangeDimension(
      class_3222 player,
      class_5321<class_1937> fromDimension,
      class_5321<class_1937> toDimension) {
    // Applies the same three cases as onPlayerJoin, based on the destination dimension.
    if (isDystopicRuinsLoadedInSlot(player, toDimension)) {
      GROUP_AUTHORIZED_PLAYERS.remove(player.method_5667());
      givePendingTransferItem(player);
      return;
    }

    if (!DreamspaceRegistry.isDreamspaceDimension(toDimension)) {
      GROUP_AUTHORIZED_PLAYERS.remove(player.method_5667());
      restorePendingTransferItem(player);
    }
  }

  // Matches either the dimension id itself or a dreamspace slot currently holding the ruins world.
  private static boolean isDystopicRuinsLoadedInSlot(
      class_3222 player,
      class_5321<class_1937> dimension) {
    // True if the dimension id is the ruins id itself, or if a dreamspace slot currently has a
    // loaded world whose id is the ruins id.
    return DYSTOPIC_RUINS_ID.equals(dimension.method_29177())
        || DreamspaceWorldManager.getLoadedWorld(player.method_5682(), dimension)
            .map(world -> DYSTOPIC_RUINS_ID.equals(world.id()))
            .orElse(false);
  }

  private static void tick(MinecraftServer server) {
    if (PENDING_CHEST_SLIPS.isEmpty()) {
      return;
    }

    Iterator<Map.Entry<ChestSlipKey, PendingChestSlip>> iterator =
        PENDING_CHEST_SLIPS.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<ChestSlipKey, PendingChestSlip> entry = iterator.next();
      ChestSlipKey key = entry.getKey();
      PendingChestSlip pending = entry.getValue();
      class_3222 opener = server.method_3760().method_14602(pending.openerId());
      class_3218 level = server.method_3847(key.originDimension());
      // The slip is dropped if the opener went offline, died or changed dimension, or if the
      // origin level is missing.
      if (opener == null
          || level == null
          || !opener.method_5805()
          || !key.originDimension().equals(opener.method_51469().method_27983())) {
        iterator.remove();
        continue;
      }

      // The slip is also dropped once the opener enters dreamspace or no longer carries an
      // Industrial Rebirth.
      if (RealitySlipManager.isInDreamspace(opener)
          || !DreamspaceSpecialItems.hasIndustrialRebirth(opener.method_31548())) {
        iterator.remove();
        continue;
      }

      // Example: a fresh entry holds 40. After 39 ticks it holds 1, and on the 40th tick the value
      // becomes 0 and the slip fires.
      int ticksRemaining = pending.ticksRemaining() - 1;
      if (ticksRemaining > 0) {
        entry.setValue(pending.withTicksRemaining(ticksRemaining));
        continue;
      }

      // The entry is removed through the iterator before the slip starts, so the map is never
      // changed outside the iteration.
      iterator.remove();
      startGroupSlip(level, key.chestPos(), opener);
    }
  }

  private static void startGroupSlip(class_3218 level, class_2338 chestPos, class_3222 opener) {
    // The opener is put first, without duplicates, even if the eligibility filter left them out.
    List<class_3222> players = collectEligibleGroupPlayers(level, chestPos, opener);
    players.removeIf(candidate -> candidate.method_5667().equals(opener.method_5667()));
    players.add(0, opener);

    // Only the opener pays. If no item can be taken, no session or slip starts for anyone.
    if (!prepareAccessItemForTransfer(opener)) {
      return;
    }

    List<UUID> playerIds = players.stream().map(class_1297::method_5667).toList();
    DreamspaceSessionManager.beginGroupedSlip(playerIds);

    // If the opener's slip fails, their item is returned and no other member is started.
    if (!SlipTransitionManager.startSlip(opener, SlipReason.STRUCTURE_TRIGGER, DYSTOPIC_RUINS_ID, true)) {
      restorePendingTransferItem(opener);
      return;
    }

    for (class_3222 player : players) {
      if (player.method_5667().equals(opener.method_5667())) {
        continue;
      }

      // The pass is added before startSlip so it already exists while the slip starts. It is
      // withdrawn if that member's slip fails.
      GROUP_AUTHORIZED_PLAYERS.add(player.method_5667());
      if (!SlipTransitionManager.startSlip(player, SlipReason.STRUCTURE_TRIGGER, DYSTOPIC_RUINS_ID, true)) {
        GROUP_AUTHORIZED_PLAYERS.remove(player.method_5667());
      }
    }
  }

  private static List<class_3222> collectEligibleGroupPlayers(
      class_3218 level,
      class_2338 chestPos,
      class_3222 opener) {
    class_243 center = class_243.method_24953(chestPos);
    List<class_3222> players = new ArrayList<>();

    for (class_3222 player : level.method_18456()) {
      // Members must be within 4 blocks of the chest's centre, alive, not method_7325, outside
      // dreamspace, not already shifting, and allowed by canSlip.
      if (player.method_5707(center) > GROUP_SLIP_RADIUS_SQR
          || !player.method_5805()
          || player.method_7325()
          || RealitySlipManager.isInDreamspace(player)
          || SlipTransitionManager.isShifting(player)
          || !RealitySlipManager.canSlip(player)) {
        continue;
      }

      players.add(player);
    }

    return players;
  }

  private static void sendRealityFractureToNearbyPlayers(class_3218 level, class_2338 chestPos) {
    class_243 center = class_243.method_24953(chestPos);
    for (class_3222 player : level.method_18456()) {
      // Uses the same inclusive radius as eligibility but no other filter, so ineligible players
      // nearby also get the effect.
      if (player.method_5707(center) <= GROUP_SLIP_RADIUS_SQR) {
        DreamshiftNetwork.sendRealityFractureStart(player, chestPos);
      }
    }
  }

  private static void spawnStaleLightIfPlayersRemain(
      class_3222 consumer,
      class_3218 originalLevel,
      class_5321<class_1937> originalDimension,
      class_243 handoffPos) {
    // The potion is dropped only when some other player is still in the original dimension.
    if (!hasOtherPlayerInDimension(consumer, originalDimension)) {
      return;
    }
    spawnStaleLightPotion(originalLevel, handoffPos);
  }

  private static boolean hasOtherPlayerInDimension(
      class_3222 consumer,
      class_5321<class_1937> dimension) {
    for (class_3222 player : consumer.method_5682().method_3760().method_14571()) {
      if (player.method_5667().equals(consumer.method_5667())) {
        continue;
      }
      if (player.method_51469().method_27983().equals(dimension)) {
        return true;
      }
    }
    return false;
  }

  private static void spawnStaleLightPotion(class_3218 level, class_243 pos) {
    class_1542 potion = new class_1542(
        level,
        pos.method_10216(),
        pos.method_10214(),
        pos.method_10215(),
        DreamspaceSpecialItems.staleLightPotion());
    // Zero velocity from field_1353 keeps the potion at the handoff position.
    potion.method_18799(class_243.field_1353);
    level.method_8649(potion);
  }

  private static void removePendingChestSlipsForPlayer(UUID playerId) {
    // Removes every scheduled slip this player opened, across all chests and dimensions.
    PENDING_CHEST_SLIPS.entrySet().removeIf(entry -> entry.getValue().openerId().equals(playerId));
  }

  private static void givePendingTransferItem(class_3222 player) {
    class_1799 pending = PENDING_TRANSFER_ITEMS.remove(player.method_5667());
    if (pending != null && !pending.method_7960()) {
      giveOrDrop(player, pending);
    }
  }

  private static void giveOrDrop(class_3222 player, class_1799 stack) {
    class_1661 inventory = player.method_31548();
    // When method_7394 returns false, the stack is passed to method_7328 instead.
    if (!inventory.method_7394(stack)) {
      player.method_7328(stack, false);
    }
    inventory.method_5431();
    player.field_7498.method_7623();
    player.field_7512.method_7623();
  }

  private static void clear() {
    PENDING_CHEST_SLIPS.clear();
    PENDING_TRANSFER_ITEMS.clear();
    GROUP_AUTHORIZED_PLAYERS.clear();
  }

  /**
   * Record equality on dimension plus position is what lets one chest own a single map entry.
   */
  private record ChestSlipKey(class_5321<class_1937> originDimension, class_2338 chestPos) {}

  private record PendingChestSlip(UUID openerId, int ticksRemaining) {
    /**
     * The record is immutable, so the countdown is stored by replacing the map value with a new
     * instance.
     */
    private PendingChestSlip withTicksRemaining(int ticksRemaining) {
      return new PendingChestSlip(this.openerId, ticksRemaining);
    }
  }
}

/*
 * Queues authored portal planes when a Dreamspace world is installed, then opens them on later
 * server ticks through PortalCompatManager and tracks which ones are still pending and which are
 * open. onWorldInstalled rolls each plane's chance, picks a target world and stores a
 * PendingPortal under a fresh UUID. The tick handler registered by init hands each pending entry
 * to tryOpen, which returns true once the entry should leave the queue (opened, abandoned or
 * dropped). recordFailedAttempt spaces retries by game time. onWorldCleared tears down pending and
 * open portals tied to an unloading dimension, and both static maps are emptied when the server
 * stops.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.slippage.SlippageDestination;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DreamspaceAuthoredPortalManager {
    /**
     * An entry is dropped on the failure that brings its count to this value: failures one to four
     * schedule a retry, and the fifth abandons the portal. Waits in tryOpen for levels that are
     * not ready do not count as failures.
     */
    private static final int MAX_OPEN_ATTEMPTS = 5;
    /**
     * Added to the current game time to get the earliest tick of the next attempt, so with 20
     * ticks per second a retry waits about one second.
     */
    private static final int RETRY_DELAY_TICKS = 20;
    /**
     * Keyed by the portal UUID. tick removes an entry when tryOpen returns true, and
     * onWorldCleared removes entries whose source or target dimension unloads.
     */
    private static final Map<UUID, PendingPortal> PENDING_PORTALS = new HashMap<>();
    /**
     * Filled only by tryOpen after a successful open. Inside this class it is read only by
     * onWorldCleared, which uses it to find open portals to remove.
     */
    private static final Map<UUID, ActivePortal> ACTIVE_PORTALS = new HashMap<>();
    private static boolean initialized;

    private DreamspaceAuthoredPortalManager() {
    }

    /**
     * The flag makes repeated calls harmless, so the tick and stop handlers are registered once.
     * The maps are static and can outlive a server instance, so the stop handler clears them and
     * no entry points at a previous server's dimensions.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        TickEvent.SERVER_POST.register(DreamspaceAuthoredPortalManager::tick);
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            PENDING_PORTALS.clear();
            ACTIVE_PORTALS.clear();
        });
    }

    /**
     * Only queues work and opens nothing itself, so the target world does not have to be installed
     * yet. Each plane gets its own roll and its own random id, so installing the same world again
     * queues new entries and leaves older ones in place.
     */
    public static void onWorldInstalled(MinecraftServer server, class_5321<class_1937> sourceDimension, DreamspaceWorld sourceWorld) {
        if (sourceWorld.authoredPortals().isEmpty()) {
            return;
        }

        for (DreamspacePortalPlane plane : sourceWorld.authoredPortals()) {
            double roll = server.method_30002().method_8409().method_43058();
            // A plane with chance 0.25 is skipped on a roll of 0.4312 and queued on a roll of 0.1.
            // A chance of 0 skips every non-negative roll.
            if (roll >= plane.chance()) {
                Dreamshift.LOGGER.info("Skipped authored Dreamspace portal {}:{} by chance roll {} >= {}.", sourceWorld.id(), plane.id(), String.format(Locale.ROOT, "%.4f", roll), String.format(Locale.ROOT, "%.4f", plane.chance()));
                continue;
            }

            // The plane's explicit target is used only if it resolves to a world that is not
            // marked generated. Otherwise the default world for the source is used, and the plane
            // is skipped if neither exists.
            Optional<DreamspaceWorld> targetWorld = plane.targetWorldId()
                .flatMap(id -> DreamspaceWorldManager.getWorld(server, id))
                .filter(world -> !world.isGenerated());
            if (targetWorld.isEmpty()) {
                targetWorld = DreamspaceWorldManager.getDefaultWorld(server, sourceWorld.id());
            }
            if (targetWorld.isEmpty()) {
                Dreamshift.LOGGER.warn("Skipping authored Dreamspace portal {} in {} because no target world is available.", plane.id(), sourceWorld.id());
                continue;
            }

            UUID portalId = UUID.randomUUID();
            PENDING_PORTALS.put(portalId, new PendingPortal(portalId, sourceDimension, sourceWorld.id(), plane, targetWorld.get(), 0, 0L));
            Dreamshift.LOGGER.info("Queued authored Dreamspace portal {}:{} -> {}.", sourceWorld.id(), plane.id(), targetWorld.get().id());
        }
    }

    /**
     * Pending entries match on the source dimension or the target world's dimension key, and
     * active ones match on either stored dimension. Compat removal is requested for both kinds. A
     * throw there is logged and the entry is still removed, so one bad portal cannot stop the rest
     * from being cleared. Removal goes through the iterator, which avoids a
     * ConcurrentModificationException during the loop.
     */
    public static void onWorldCleared(MinecraftServer server, class_5321<class_1937> dimension) {
        Iterator<Map.Entry<UUID, PendingPortal>> iterator = PENDING_PORTALS.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingPortal pending = iterator.next().getValue();
            if (!pending.sourceDimension().equals(dimension) && !pending.targetWorld().dimensionKey().equals(dimension)) {
                continue;
            }
            try {
                PortalCompatManager.get().removeSlippagePortal(server, pending.portalId());
            } catch (RuntimeException exception) {
                Dreamshift.LOGGER.warn("Portal compat cleanup threw while clearing authored Dreamspace portal {}:{}.", pending.sourceWorldId(), pending.plane().id(), exception);
            }
            iterator.remove();
            Dreamshift.LOGGER.info("Cleared pending authored Dreamspace portal {}:{} because {} unloaded.", pending.sourceWorldId(), pending.plane().id(), dimension.method_29177());
        }

        Iterator<Map.Entry<UUID, ActivePortal>> activeIterator = ACTIVE_PORTALS.entrySet().iterator();
        while (activeIterator.hasNext()) {
            ActivePortal active = activeIterator.next().getValue();
            if (!active.sourceDimension().equals(dimension) && !active.targetDimension().equals(dimension)) {
                continue;
            }
            try {
                PortalCompatManager.get().removeSlippagePortal(server, active.portalId());
            } catch (RuntimeException exception) {
                Dreamshift.LOGGER.warn("Portal compat cleanup threw while removing authored Dreamspace portal {}:{}.", active.sourceWorldId(), active.portalPlaneId(), exception);
            }
            activeIterator.remove();
            Dreamshift.LOGGER.info("Removed authored Dreamspace portal {}:{} because {} unloaded.", active.sourceWorldId(), active.portalPlaneId(), dimension.method_29177());
        }
    }

    /**
     * Skips building an iterator on ticks with nothing queued, which is the usual case once every
     * authored portal has opened.
     */
    private static void tick(MinecraftServer server) {
        if (PENDING_PORTALS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, PendingPortal>> iterator = PENDING_PORTALS.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingPortal pending = iterator.next().getValue();
            if (tryOpen(server, pending)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns true to remove the entry from the queue and false to keep it. An unavailable compat
     * layer or an unloaded source dimension drops the entry without retrying. Both levels not
     * ready and a failed target install leave the entry queued without using up an attempt.
     */
    private static boolean tryOpen(MinecraftServer server, PendingPortal pending) {
        if (!PortalCompatManager.get().isAvailable()) {
            return true;
        }

        // Read from the same clock that recordFailedAttempt uses to set nextAttemptGameTime, so
        // the comparison stays consistent. A new entry starts at 0, so its first attempt is never
        // delayed.
        long now = server.method_30002().method_8510();
        if (now < pending.nextAttemptGameTime()) {
            return false;
        }

        class_3218 sourceLevel = server.method_3847(pending.sourceDimension());
        if (sourceLevel == null) {
            Dreamshift.LOGGER.info("Dropping pending authored Dreamspace portal {}:{} because source dimension {} is unloaded.", pending.sourceWorldId(), pending.plane().id(), pending.sourceDimension().method_29177());
            return true;
        }
        if (!DreamspaceWorldManager.isReadyForPortalSync(server, pending.sourceDimension())) {
            return false;
        }
        // Installs the target world on demand, because the plane can point at a world that is not
        // loaded yet. Both dimensions must then pass the readiness check before the portal is
        // built.
        if (!DreamspaceWorldManager.ensureInstalled(server, pending.targetWorld())) {
            return false;
        }

        class_5321<class_1937> targetDimension = pending.targetWorld().dimensionKey();
        if (server.method_3847(targetDimension) == null || !DreamspaceWorldManager.isReadyForPortalSync(server, targetDimension)) {
            return false;
        }

        // Built again on each attempt from the current server state instead of being stored in the
        // pending entry.
        SlippageDestination destination = SlippageDestination.forAuthoredPortal(
            pending.portalId(),
            pending.plane().face(),
            pending.targetWorld(),
            targetDimension,
            server
        );

        try {
            boolean opened = PortalCompatManager.get().createDreamspacePortal(
                sourceLevel,
                pending.portalId(),
                pending.plane().center(),
                pending.plane().face(),
                pending.plane().width(),
                pending.plane().height(),
                destination
            );
            // A plain false from the compat layer counts as a failed attempt, just like a thrown
            // exception, but it passes no exception to the log.
            if (!opened) {
                return recordFailedAttempt(pending, server, null);
            }

            // Recorded so that onWorldCleared can remove the portal later when either end unloads.
            ACTIVE_PORTALS.put(pending.portalId(), new ActivePortal(
                pending.portalId(),
                pending.sourceDimension(),
                targetDimension,
                pending.sourceWorldId(),
                pending.plane().id()
            ));
            Dreamshift.LOGGER.info("Opened authored Dreamspace portal {}:{} -> {}.", pending.sourceWorldId(), pending.plane().id(), targetDimension.method_29177());
            return true;
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Authored Dreamspace portal {}:{} failed to open.", pending.sourceWorldId(), pending.plane().id(), exception);
            return recordFailedAttempt(pending, server, exception);
        }
    }

    /**
     * Returns the value that tryOpen hands back to tick. For example, a first failure at game time
     * 1000 stores attempts 1 and next time 1020 and returns false. The fifth failure instead asks
     * compat to remove anything left under the portal id and returns true. The exception may be
     * null, and it is passed as the last logger argument.
     */
    private static boolean recordFailedAttempt(PendingPortal pending, MinecraftServer server, RuntimeException exception) {
        int attempts = pending.attempts() + 1;
        if (attempts >= MAX_OPEN_ATTEMPTS) {
            try {
                PortalCompatManager.get().removeSlippagePortal(server, pending.portalId());
            } catch (RuntimeException cleanupException) {
                Dreamshift.LOGGER.warn("Portal compat cleanup threw after authored Dreamspace portal {}:{} failed.", pending.sourceWorldId(), pending.plane().id(), cleanupException);
            }
            Dreamshift.LOGGER.warn("Abandoning authored Dreamspace portal {}:{} after {} failed open attempts.", pending.sourceWorldId(), pending.plane().id(), attempts, exception);
            return true;
        }

        pending.scheduleRetry(attempts, server.method_30002().method_8510() + RETRY_DELAY_TICKS);
        Dreamshift.LOGGER.warn("Authored Dreamspace portal {}:{} open attempt {}/{} failed; retrying in {} ticks.", pending.sourceWorldId(), pending.plane().id(), attempts, MAX_OPEN_ATTEMPTS, RETRY_DELAY_TICKS, exception);
        return false;
    }

    /**
     * A mutable class rather than a record, because scheduleRetry updates the attempt count and
     * the retry time in place. The map entry therefore never has to be replaced while tick is
     * iterating over the map.
     */
    private static final class PendingPortal {
        private final UUID portalId;
        private final class_5321<class_1937> sourceDimension;
        private final class_2960 sourceWorldId;
        private final DreamspacePortalPlane plane;
        private final DreamspaceWorld targetWorld;
        private int attempts;
        private long nextAttemptGameTime;

        private PendingPortal(UUID portalId, class_5321<class_1937> sourceDimension, class_2960 sourceWorldId, DreamspacePortalPlane plane, DreamspaceWorld targetWorld, int attempts, long nextAttemptGameTime) {
            this.portalId = portalId;
            this.sourceDimension = sourceDimension;
            this.sourceWorldId = sourceWorldId;
            this.plane = plane;
            this.targetWorld = targetWorld;
            this.attempts = attempts;
            this.nextAttemptGameTime = nextAttemptGameTime;
        }

        UUID portalId() {
            return this.portalId;
        }

        class_5321<class_1937> sourceDimension() {
            return this.sourceDimension;
        }

        class_2960 sourceWorldId() {
            return this.sourceWorldId;
        }

        DreamspacePortalPlane plane() {
            return this.plane;
        }

        DreamspaceWorld targetWorld() {
            return this.targetWorld;
        }

        int attempts() {
            return this.attempts;
        }

        long nextAttemptGameTime() {
            return this.nextAttemptGameTime;
        }

        void scheduleRetry(int attempts, long nextAttemptGameTime) {
            this.attempts = attempts;
            this.nextAttemptGameTime = nextAttemptGameTime;
        }
    }

    /**
     * Keeps only the ids that onWorldCleared needs to match dimensions, call compat removal and
     * write its log line.
     */
    private record ActivePortal(
        UUID portalId,
        class_5321<class_1937> sourceDimension,
        class_5321<class_1937> targetDimension,
        class_2960 sourceWorldId,
        String portalPlaneId
    ) {
    }
}

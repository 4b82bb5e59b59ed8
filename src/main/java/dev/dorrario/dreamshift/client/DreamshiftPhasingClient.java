/*
 * Registers the client receivers for Dreamshift server packets, plus one pre-tick and one
 * post-tick listener that drive the client-side effects. Each receiver decodes its payload where
 * it is received. It then queues a task on the client that passes the decoded values to a state or
 * renderer class, so those classes only see fully read values. The pre-tick listener first
 * advances the transition mask, the renderers and the ambience clients. Once the client is ready,
 * it reads the phasing flag that PHASING_SYNC stored for the local player and, while that flag is
 * set, rewrites the player's velocity every tick.
 */
package dev.dorrario.dreamshift.client;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.client.music.DreamspaceMusicClient;
import dev.dorrario.dreamshift.client.music.ScriptedSoundtrackClient;
import dev.dorrario.dreamshift.client.render.DystopicUpbringEffectRenderer;
import dev.dorrario.dreamshift.client.render.FracturedWorkstationRenderer;
import dev.dorrario.dreamshift.client.render.RealityFractureRenderer;
import dev.dorrario.dreamshift.client.slippage.ClientSlippageRenderCompatibility;
import dev.dorrario.dreamshift.client.slippage.ClientSlippageState;
import dev.dorrario.dreamshift.client.slippage.SlippageAmbienceClient;
import dev.dorrario.dreamshift.client.slippage.SlippageRenderBackendStatus;
import dev.dorrario.dreamshift.client.stilllife.StillLifeEscapeAmbienceClient;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionVisual;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.world.DreamspaceWeather;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_746;
import net.minecraft.class_7924;

/**
 * Handles phasing state synchronization and client-side motion clamping.
 */
public final class DreamshiftPhasingClient {
    /**
     * Set on the first registerPacketHandlers call, so later calls skip adding the two tick
     * listeners at the end of that method; the receivers above that point are registered on every
     * call.
     */
    private static boolean tickRegistered;
    /**
     * Remembers the last phasing state that was logged, so logPhasingTransition writes one line
     * per change instead of one per tick; it only changes while debug logging is on.
     */
    private static boolean loggedPhasingActive;

    private DreamshiftPhasingClient() {
    }

    /**
     * Each handler reads its fields in payload order, so the read sequence for a channel has to
     * match the order in which the server writes that packet.
     */
    public static void registerPacketHandlers() {
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.PHASING_SYNC,
                (buf, context) -> {
                    boolean phasing = buf.readBoolean();
                    // The flag is read immediately and captured by the queued task; if no local
                    // player exists when the task runs, that packet's value is dropped.
                    context.queue(() -> {
                        class_310 minecraft = class_310.method_1551();
                        class_746 player = minecraft.field_1724;
                        if (player != null) {
                            DreamshiftPhasingState.setClientPhasing(player.method_5667(), phasing);
                            // Only a switch to not phasing calls method_38785; turning phasing on
                            // needs nothing here, because onClientTickPre applies the motion
                            // rewrite on every tick while the flag is set.
                            if (!phasing) {
                                player.method_38785();
                            }
                        }
                    });
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.TRANSITION_MASK_START,
                (buf, context) -> {
                    DreamshiftTransitionVisual visual = buf.method_10818(DreamshiftTransitionVisual.class);
                    // DreamshiftTransitionMaskState.start maps a null visual to MASK, so the
                    // decoded value is passed through unchecked.
                    context.queue(() -> DreamshiftTransitionMaskState.start(class_310.method_1551(), visual));
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.TRANSITION_MASK_END,
                (buf, context) -> context.queue(() -> DreamshiftTransitionMaskState.end(class_310.method_1551())));

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.REALITY_FRACTURE_START,
                (buf, context) -> {
                    class_2338 chestPos = buf.method_10811();
                    context.queue(() -> {
                        class_310 minecraft = class_310.method_1551();
                        RealityFractureRenderer.start(minecraft, chestPos);
                        // The chest sound plays only when a level is loaded, while the renderer
                        // start above runs either way.
                        if (minecraft.field_1687 != null) {
                            minecraft.field_1687.method_45446(chestPos,
                                    ModSoundEvents.INDUSTRIAL_REBIRTH_CHEST.get(),
                                    class_3419.field_15245,
                                    1.0F,
                                    1.0F,
                                    false);
                        }
                    });
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.FRACTURED_TOOL_START,
                (buf, context) -> {
                    var dimensionId = buf.method_10810();
                    class_2338 pos = buf.method_10811();
                    // Builds the dimension key from the received id under class_7924.field_41223,
                    // the same conversion used by every dimension-scoped packet in this method.
                    var dimensionKey = class_5321.method_29179(class_7924.field_41223, dimensionId);
                    context.queue(() -> FracturedWorkstationRenderer.start(dimensionKey, pos));
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.FRACTURED_TOOL_STOP,
                (buf, context) -> {
                    // Stop carries the same dimension and position pair as start, and nothing
                    // else.
                    var dimensionId = buf.method_10810();
                    class_2338 pos = buf.method_10811();
                    var dimensionKey = class_5321.method_29179(class_7924.field_41223, dimensionId);
                    context.queue(() -> FracturedWorkstationRenderer.stop(dimensionKey, pos));
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.DYSTOPIC_UPBRING_CHARGE_START,
                (buf, context) -> {
                    // Charges are keyed by the charging player's UUID; the matching stop packet
                    // carries only that UUID.
                    UUID chargingPlayerId = buf.method_10790();
                    var dimensionId = buf.method_10810();
                    class_2338 rosePos = buf.method_10811();
                    int durationTicks = buf.method_10816();
                    var dimensionKey = class_5321.method_29179(class_7924.field_41223, dimensionId);
                    context.queue(() -> DystopicUpbringEffectRenderer.startCharge(
                            chargingPlayerId,
                            dimensionKey,
                            rosePos,
                            durationTicks));
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.DYSTOPIC_UPBRING_CHARGE_STOP,
                (buf, context) -> {
                    UUID chargingPlayerId = buf.method_10790();
                    context.queue(() -> DystopicUpbringEffectRenderer.stopCharge(chargingPlayerId));
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.DYSTOPIC_UPBRING_ZAP,
                (buf, context) -> {
                    var dimensionId = buf.method_10810();
                    // The first three doubles form roseCenter and the next three form target; the
                    // seed and the duration follow, and the seed is handed to the renderer
                    // unchanged.
                    class_243 roseCenter = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                    class_243 target = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                    long seed = buf.readLong();
                    int durationTicks = buf.method_10816();
                    var dimensionKey = class_5321.method_29179(class_7924.field_41223, dimensionId);
                    context.queue(() -> DystopicUpbringEffectRenderer.startZap(
                            dimensionKey,
                            roseCenter,
                            target,
                            seed,
                            durationTicks));
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.DREAMSPACE_ENVIRONMENT_SYNC,
                (buf, context) -> {
                    var dimensionId = buf.method_10810();
                    long dayTime = buf.readLong();
                    DreamspaceWeather weather = buf.method_10818(DreamspaceWeather.class);
                    var dimensionKey = class_5321.method_29179(class_7924.field_41223, dimensionId);
                    context.queue(() -> DreamspaceEnvironmentClient.update(dimensionKey, dayTime, weather));
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.SLIPPAGE_SYNC,
                (buf, context) -> {
                    var dimensionId = buf.method_10810();
                    // The count is read first and then exactly that many faces; a count of zero
                    // still passes an empty list to replaceAll for that dimension.
                    int count = buf.method_10816();
                    List<SlippageFace> faces = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        faces.add(SlippageFace.read(buf));
                    }
                    var dimensionKey = class_5321.method_29179(class_7924.field_41223, dimensionId);
                    context.queue(() -> ClientSlippageState.replaceAll(dimensionKey, faces));
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.SLIPPAGE_ADD_OR_UPDATE,
                (buf, context) -> {
                    // Add-or-update and remove are the incremental counterparts of the full
                    // SLIPPAGE_SYNC list, carrying one face or one face UUID each.
                    SlippageFace face = SlippageFace.read(buf);
                    context.queue(() -> ClientSlippageState.addOrUpdate(face));
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.SLIPPAGE_REMOVE,
                (buf, context) -> {
                    UUID id = buf.method_10790();
                    context.queue(() -> ClientSlippageState.remove(id));
                });

        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.SLIPPAGE_RENDER_STATUS,
                (buf, context) -> {
                    // The three flags are read in this fixed order and passed unchanged to the
                    // chat report.
                    boolean seamless = buf.readBoolean();
                    boolean anyShaderSuppress = buf.readBoolean();
                    boolean executorShaderSuppress = buf.readBoolean();
                    context.queue(() -> SlippageRenderBackendStatus.showInChat(
                            class_310.method_1551(),
                            seamless,
                            anyShaderSuppress,
                            executorShaderSuppress));
                });

        // Calling this method also registers the receivers of these other client features.
        DreamspaceMusicClient.registerPacketHandlers();
        ScriptedSoundtrackClient.registerPacketHandlers();
        InstantLnJumpscareClient.registerPacketHandlers();
        LostHomesDragClient.registerPacketHandlers();
        BonzeLadderSnatchClient.registerPacketHandlers();

        if (!tickRegistered) {
            tickRegistered = true;
            // Pre-tick carries every per-tick effect update plus the phasing rewrite; post-tick
            // only drives the dreamspace environment.
            ClientTickEvent.CLIENT_PRE.register(DreamshiftPhasingClient::onClientTickPre);
            ClientTickEvent.CLIENT_POST.register(DreamspaceEnvironmentClient::tick);
        }
    }

    private static void onClientTickPre(class_310 minecraft) {
        // These effect ticks run before the readiness check, so they keep advancing even while the
        // client is not ready; for example, the transition mask timeout still counts down.
        DreamshiftTransitionMaskState.tick(minecraft);
        RealityFractureRenderer.tick(minecraft);
        FracturedWorkstationRenderer.tick(minecraft);
        DystopicUpbringEffectRenderer.tick(minecraft);
        DreamspaceMusicClient.tick(minecraft);
        ScriptedSoundtrackClient.tick(minecraft);
        InstantLnJumpscareClient.tick(minecraft);
        SlippageAmbienceClient.tick(minecraft);
        StillLifeEscapeAmbienceClient.tick(minecraft);

        // The player is read here but dereferenced only after the readiness check below passes.
        class_746 player = minecraft.field_1724;
        if (!DreamshiftClientReady.isMinecraftReady(minecraft)) {
            // While the client is not ready, slippage faces are dropped and the sent-capabilities
            // state is reset on every tick, so the next ready tick starts from an unsent state.
            ClientSlippageState.clear();
            ClientSlippageRenderCompatibility.resetSentCapabilities();
            return;
        }
        ClientSlippageRenderCompatibility.sendCapabilitiesWhenReady();

        DreamshiftMacShaderPortalNotice.maybeWarnOnce();

        if (minecraft.field_1687 != null) {
            // Called with the current dimension key on every ready tick, not only when the
            // dimension changes.
            ClientSlippageState.onDimensionChange(minecraft.field_1687.method_27983());
        }

        boolean phasing = DreamshiftPhasingState.isClientPhasing(player.method_5667());
        logPhasingTransition(player, phasing);
        if (!phasing) {
            return;
        }

        player.field_5960 = false;
        player.method_24830(false);

        DreamshiftConfig config = DreamshiftConfig.get();
        class_243 motion = player.method_18798();
        double x = motion.field_1352;
        double z = motion.field_1350;

        // With horizontal control disabled, all sideways motion is removed; otherwise the
        // horizontal vector is scaled uniformly, keeping its direction and capping its length at
        // slipMaxHorizontalSpeed.
        if (config.slipDisableHorizontalControl) {
            x = 0.0;
            z = 0.0;
        } else {
            double horiz = Math.sqrt((x * x) + (z * z));
            // The horiz > 0.0 check avoids a division by zero when the limit is negative and the
            // player is still. Example: limit 0.2 with x 0.3 and z 0.4 gives horiz 0.5 and scale
            // 0.4, so x becomes 0.12 and z becomes 0.16.
            if (horiz > config.slipMaxHorizontalSpeed && horiz > 0.0) {
                double scale = config.slipMaxHorizontalSpeed / horiz;
                x *= scale;
                z *= scale;
            }
        }

        // Forces at least 0.18 of downward speed: an upward 0.1 becomes -0.18, while -0.5 stays
        // -0.5, so a phasing player keeps sinking.
        double y = Math.min(motion.field_1351, -0.18);
        player.method_18800(x, y, z);
        player.field_6037 = true;
    }

    private static void logPhasingTransition(class_746 player, boolean phasing) {
        // Both the config switch and the logger's debug level must be on; while either is off,
        // loggedPhasingActive is left as it was.
        if (!DreamshiftConfig.get().enableDebugLogging || !Dreamshift.LOGGER.isDebugEnabled()) {
            return;
        }
        if (phasing && !loggedPhasingActive) {
            loggedPhasingActive = true;
            Dreamshift.LOGGER.debug("Client phasing collision bypass active for {} (PHASING_SYNC received).",
                    player.method_7334().getName());
        } else if (!phasing && loggedPhasingActive) {
            loggedPhasingActive = false;
            Dreamshift.LOGGER.debug("Client phasing collision bypass cleared for {}.",
                    player.method_7334().getName());
        }
    }
}

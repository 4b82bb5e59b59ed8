/*
 * Tracks a still-life entity's aggression as a pressure value. Pressure builds while a focused
 * player crowds the entity in a dreamspace dimension, or while the entity is provoked, and decays
 * otherwise. tick reads the focus and state from AwarenessSystem, provoke gives a timed boost, and
 * escalated reports a threshold crossing with hysteresis. save and load persist all three fields
 * under fixed tag keys.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;

import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

public final class AggressionEscalation {
    private double pressure;
    private int provokedTicks;
    private boolean escalated;

    public void tick(
        StillLifeEntity entity,
        class_3218 serverLevel,
        AwarenessSystem awareness,
        double memoryFidelity
    ) {
        DreamshiftConfig config = DreamshiftConfig.get();
        // With aggression disabled in config, pressure still decays and provocation still counts
        // down, but escalation is cleared at once.
        if (!config.stillLifeCanBecomeAggressive) {
            pressure = Math.max(0.0D, pressure - config.stillLifeAggressionDecayRate);
            escalated = false;
            provokedTicks = Math.max(0, provokedTicks - 1);
            return;
        }

        class_3222 focus = awareness.focus(serverLevel).orElse(null);
        boolean personalSpaceViolation = focus != null && entity.method_5858(focus) <= 64.0D;
        boolean inDreamspace = DreamspaceRegistry.isDreamspaceDimension(serverLevel.method_27983());
        // Once escalated, pressure keeps building whenever the focus player stays in range in a
        // dreamspace, whatever the awareness state.
        boolean contextualPressure = inDreamspace
            && personalSpaceViolation
            && (awareness.state() == AwarenessSystem.State.ATTENTIVE
                || awareness.state() == AwarenessSystem.State.FIXATED
                || escalated);
        if (contextualPressure || provokedTicks > 0) {
            double distortionScale = switch (entity.getDistortionLevel()) {
                case SUBTLE -> 0.80D;
                case PRONOUNCED -> 1.20D;
                case SEVERE -> 1.60D;
            };
            // For example, PRONOUNCED (1.20) at fidelity 0.5 (understanding 1.25 − 0.35 = 0.90)
            // while provoked (4.0) multiplies the configured build rate by 4.32. Higher fidelity
            // slows the build, down to a factor of 0.55 at fidelity 1.
            double understandingScale = 1.25D - memoryFidelity * 0.70D;
            double provocationScale = provokedTicks > 0 ? 4.0D : 1.0D;
            pressure += config.stillLifeAggressionBuildRate * distortionScale * understandingScale * provocationScale;
        } else {
            pressure -= config.stillLifeAggressionDecayRate;
        }
        // The ceiling depends on distortion, so if the configured threshold is above 0.82, a
        // SUBTLE entity can never escalate through tick.
        double pressureCeiling = switch (entity.getDistortionLevel()) {
            case SUBTLE -> 0.82D;
            case PRONOUNCED -> 0.92D;
            case SEVERE -> 1.0D;
        };
        pressure = class_3532.method_15350(pressure, 0.0D, pressureCeiling);
        // Hysteresis: the entity escalates at the threshold but calms only below 45% of it. With a
        // threshold of 0.6 it stays escalated until pressure falls under 0.27.
        if (!escalated && pressure >= config.stillLifeAggressionThreshold) {
            escalated = true;
        } else if (escalated && pressure < config.stillLifeAggressionThreshold * 0.45D) {
            escalated = false;
        }
        // The count drops once per call, so provoke's 400 lasts for 400 calls to tick.
        provokedTicks = Math.max(0, provokedTicks - 1);
    }

    public void provoke() {
        // The 0.30 jump is capped at 1.0 here and trimmed to the distortion ceiling on the next
        // tick. The provocation window can be extended but never shortened.
        pressure = Math.min(1.0D, pressure + 0.30D);
        provokedTicks = Math.max(provokedTicks, 400);
    }

    public boolean escalated() {
        return escalated;
    }

    public double pressure() {
        return pressure;
    }

    public void save(class_2487 tag) {
        tag.method_10548("AggressionPressure", (float) pressure);
        tag.method_10569("AggressionProvokedTicks", provokedTicks);
        tag.method_10556("AggressionEscalated", escalated);
    }

    public void load(class_2487 tag) {
        // Pressure is stored as a float and clamped to 0–1 on load, so the distortion ceiling
        // applies again only on the next tick.
        pressure = class_3532.method_15363(tag.method_10583("AggressionPressure"), 0.0F, 1.0F);
        provokedTicks = Math.max(0, tag.method_10550("AggressionProvokedTicks"));
        escalated = tag.method_10577("AggressionEscalated");
    }
}

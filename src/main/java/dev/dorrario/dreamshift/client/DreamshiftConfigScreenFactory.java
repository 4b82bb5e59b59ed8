/*
 * Builds the AutoConfig settings screen for DreamshiftConfig, with the given screen as its parent.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.config.DreamshiftConfig;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.class_437;

public final class DreamshiftConfigScreenFactory {
    private DreamshiftConfigScreenFactory() {
    }

    public static class_437 create(class_437 parent) {
        return AutoConfig.getConfigScreen(DreamshiftConfig.class, parent).get();
    }
}

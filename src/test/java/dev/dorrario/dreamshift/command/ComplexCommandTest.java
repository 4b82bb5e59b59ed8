/*
 * Checks the three complex report commands before and after the player places six blocks. With no
 * samples, the profile is refused, fidelity reads 0% with 100% error, and the heatmap is empty.
 * After the placements and 20 ticks, one sample exists. The fidelity line is then rebuilt from
 * MemoryFidelity.forPlayer with Locale.ROOT, so the decimal point matches the command output.
 */
package dev.dorrario.dreamshift.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.complex.MemoryFidelity;
import host.Launcher;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dreamshift complex profile|fidelity|heatmap report what Complex Memory recorded of a player's play. */
class ComplexCommandTest {
    @Test
    void reportsTheRecordedProfileFidelityAndHeat(@TempDir Path gameFolder) {
        Launcher host = Launcher.start(gameFolder);
        assertEquals(List.of("[chat] The Complex has no memory of Player."), host.run("/dreamshift complex profile"));
        // The error is 100% minus the fidelity; the 8.0% minimum stays the same in both fidelity
        // lines.
        assertEquals(List.of("[chat] Complex fidelity — Player: 0.0% (current error: 100.0%; minimum: 8.0%)"), host.run("/dreamshift complex fidelity"));
        assertEquals(List.of("[chat] Complex heatmap — minecraft:overworld chunk 0, 0", "[chat] No remembered heat."), host.run("/dreamshift complex heatmap"));

        // x from 2 to 7 gives six placements, all at y 64, z 3 in chunk 0, 0, matching
        // modifications=6 and construction=6 below.
        for (int x = 2; x < 8; x++) host.place(new class_2338(x, 64, 3), class_2246.field_10161);
        host.tick(20);
        assertEquals(List.of("[chat] Complex profile — Player (1 samples)", "[chat] - Builder: 100%", "[chat] - Explorer: 24%",
                "[chat] - Miner: 0%", "[chat] - Hunter: 0%", "[chat] - Passive: 35%", "[chat]   frequently builds or rearranges spaces",
                "[chat] Preferred tool: minecraft:oak_planks; weapon: none"), host.run("/dreamshift complex profile Player"));
        double fidelity = MemoryFidelity.forPlayer(host.server(), host.player().method_5667());
        assertTrue(fidelity > 0.0);
        // For example, a fidelity of 0.25 would print 25.0% with a current error of 75.0%.
        assertEquals(List.of(String.format(Locale.ROOT, "[chat] Complex fidelity — Player: %.1f%% (current error: %.1f%%; minimum: 8.0%%)",
                fidelity * 100.0, (1.0 - fidelity) * 100.0)), host.run("/dreamshift complex fidelity"));
        List<String> heat = host.run("/dreamshift complex heatmap");
        assertEquals(3, heat.size());
        assertEquals("[chat] Heat=133 visits=1 presence=20 modifications=6 construction=6", heat.get(1));
        // The id after r_, the strength and the confidence are matched only by form; the heat, the
        // contributor count and the player's UUID as dominant must match exactly.
        assertTrue(heat.get(2).matches("\\[chat] #1 r_\\w+ chunks \\(0,0\\)\\.\\.\\(0,0\\), strength [0-9.]+, confidence [0-9.]+, heat 220, dominant "
                + host.player().method_5667() + ", contributors 1"), heat.get(2));
        host.stop();
    }
}

package dev.dorrario.dreamshift.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.networking.NetworkManager;
import dev.architectury.registry.client.level.entity.EntityRendererRegistry;
import dev.architectury.registry.client.rendering.RenderTypeRegistry;
import dev.dorrario.dreamshift.client.render.StillLifeRenderer;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModBlocks;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import host.Launcher;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import me.shedaniel.autoconfig.AutoConfig;
import net.minecraft.class_1041;
import net.minecraft.class_1921;
import net.minecraft.class_5617;
import net.minecraft.class_759;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client entrypoint registers the renderers and their model layers, cutout layers, packet handlers and the config listener. */
class ClientStartTest {
    @Test
    void clientEntrypointRegistersItsParts(@TempDir Path dir) {
        Launcher host = Launcher.start(dir);
        class_5617.class_5618 context = new class_5617.class_5618(new class_759());
        // The Still Life renderer bakes both arm-variant model layers, so it builds only if they were registered.
        assertInstanceOf(StillLifeRenderer.class, EntityRendererRegistry.rendererFor(ModEntityTypes.STILL_LIFE.get()).create(context));
        assertNotNull(EntityRendererRegistry.rendererFor(ModEntityTypes.DREAMSPACE_OBSERVER.get()).create(context));
        assertNotNull(EntityRendererRegistry.rendererFor(ModEntityTypes.DREAMSPACE_CEILING_LEG.get()).create(context));
        assertEquals(class_1921.method_23581(), RenderTypeRegistry.renderTypeFor(ModBlocks.CUTOUT.get()));
        assertEquals(class_1921.method_23581(), RenderTypeRegistry.renderTypeFor(ModBlocks.PALE_OAK_DOOR.get()));

        // The client's tick hook reports its slippage capabilities once it is ready, and only once.
        List<Boolean> reports = new ArrayList<>();
        NetworkManager.registerReceiver(NetworkManager.c2s(), DreamshiftNetwork.SLIPPAGE_CLIENT_CAPABILITIES, (buf, ctx) -> reports.add(buf.readBoolean()));
        host.tick(3);
        assertEquals(List.of(false), reports);

        // Saving or loading the config queues a window title update for the next client tick.
        class_1041 window = host.client().method_22683();
        window.method_24286("stale");
        AutoConfig.getConfigHolder(DreamshiftConfig.class).save();
        // Saving does not change the title by itself; the update waits for the next tick.
        assertEquals("stale", window.getTitle());
        host.tick();
        assertNotEquals("stale", window.getTitle());
        window.method_24286("stale");
        // Loading queues the same update as saving.
        AutoConfig.getConfigHolder(DreamshiftConfig.class).load();
        host.tick();
        assertNotEquals("stale", window.getTitle());
        host.stop();
    }
}

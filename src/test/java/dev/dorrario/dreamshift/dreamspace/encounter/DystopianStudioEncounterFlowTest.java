package dev.dorrario.dreamshift.dreamspace.encounter;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;
import net.minecraft.class_1304;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2596;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7439;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DystopianStudioEncounterFlowTest {
    @TempDir Path dir;

    @Test
    void partyAndCounterSpawnAndTheTreeStartsAnUnseenFinale() {
        Platform.setGameFolder(dir);
        ModEntityTypes.init();
        MinecraftServer server = new MinecraftServer(dir, 1L);
        class_3218 level = server.method_30002();
        for (class_2338 pos : class_2338.method_10097(new class_2338(0, 63, 0), new class_2338(10, 63, 10)))
            level.method_8652(pos, class_2246.field_10360.method_9564(), 3);
        var party = new DreamspaceEncounter.BlockBounds(new class_2338(0, 63, 0), new class_2338(10, 66, 10));
        var home = new DreamspaceEncounter.ObserverSpawn(new class_243(40.5, 64, 0.5), 0, 0);
        var reveal = new class_243(40.5, 64, 40.5);
        var config = new DreamspaceEncounter.DystopianStudioEncounter(party, 2, 0.1, 20, 40, 20, 40, 20, 40, 40, List.of(),
                List.of(new DreamspaceEncounter.ObserverSpawn(new class_243(20.5, 64, 0.5), 0, 0), home),
                new class_243(20.5, 64, 5.5), 0.0, 2, 2, 2, 1,
                new DreamspaceEncounter.BlockBounds(new class_2338(60, 64, 60), new class_2338(62, 66, 62)), "Someone is here.",
                reveal, 180.0F, 0.0F, 0.9, 2, 20, 40);
        DreamspaceEncounter encounter = DreamspaceEncounter.dystopianStudioScripted(new class_2960("ds", "studio"), config);
        class_3222 player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "P"));
        server.method_3760().placeNewPlayer(player);
        player.method_5808(61.5, 64, 61.5, 0, 0);
        List<class_2596> packets = new ArrayList<>();
        player.field_13987.setClientReceiver(packets::add);
        Runnable tick = () -> {
            DystopianStudioEncounterFlow.tick(player, encounter);
            level.tick();
        };

        tick.run();
        List<DreamspaceObserverEntity> observers = StreamSupport.stream(level.method_27909().spliterator(), false)
                .filter(DreamspaceObserverEntity.class::isInstance).map(DreamspaceObserverEntity.class::cast).toList();
        assertEquals(4, observers.size());
        assertEquals(2, observers.stream().filter(o -> UnifiedOblivionEncounterFlow.contains(party, o.method_19538())).count());
        DreamspaceObserverEntity finale = observers.stream().filter(o -> o.method_23317() == 40.5).findFirst().orElseThrow();
        assertEquals(reveal, finale.method_19538());
        tick.run();
        assertEquals(List.of("Someone is here."), packets.stream().filter(class_7439.class::isInstance)
                .map(p -> ((class_7439) p).content().getString()).toList());
        assertTrue(finale.method_6118(class_1304.field_6173).method_7960());

        player.method_5808(61.5, 64, 61.5, 135.0F, 0.0F);
        tick.run();
        assertEquals(class_1802.field_8436, finale.method_6118(class_1304.field_6173).method_7909());
    }
}

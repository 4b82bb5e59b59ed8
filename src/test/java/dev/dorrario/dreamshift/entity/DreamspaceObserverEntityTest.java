/*
 * Round-trips a DreamspaceObserverEntity through save and load. It sets appearance, ceiling pose,
 * the authored flag and a field_8204 stack in slot field_6173, then checks that each comes back.
 * It then overwrites two tag entries to check the fallbacks.
 */
package dev.dorrario.dreamshift.entity;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity.Appearance;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import java.nio.file.Path;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DreamspaceObserverEntityTest {
    @Test
    void appearancePoseAndEquipmentSurviveSavingAndUnknownIdsFallBack(@TempDir Path dir) {
        Platform.setGameFolder(dir);
        ModEntityTypes.init();
        MinecraftServer server = new MinecraftServer(dir, 1);
        DreamspaceObserverEntity observer = ModEntityTypes.DREAMSPACE_OBSERVER.get().method_5883(server.method_30002());
        observer.setAppearance(Appearance.LOST_HOMES);
        observer.setCeilingPose(true);
        observer.setAuthored(true);
        observer.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8204));
        // setAuthored(true) shows up as method_31746 returning true.
        assertTrue(observer.method_31746());
        class_2487 tag = observer.save(new class_2487());
        DreamspaceObserverEntity loaded = ModEntityTypes.DREAMSPACE_OBSERVER.get().method_5883(server.method_30002());
        loaded.load(tag);
        assertEquals(Appearance.LOST_HOMES, loaded.getAppearance());
        assertTrue(loaded.isCeilingPose());
        // A ceiling pose does not also mark the entity as sitting.
        assertFalse(loaded.isSittingPose());
        assertTrue(loaded.method_6118(class_1304.field_6173).method_31574(class_1802.field_8204));
        // 99 is not a valid appearance id, so loading falls back to WHITE.
        tag.method_10569("DreamshiftAppearance", 99);
        // DreamshiftAuthored false, loaded into the same instance, turns method_31746 back to
        // false.
        tag.method_10556("DreamshiftAuthored", false);
        loaded.load(tag);
        assertEquals(Appearance.WHITE, loaded.getAppearance());
        assertFalse(loaded.method_31746());
    }
}

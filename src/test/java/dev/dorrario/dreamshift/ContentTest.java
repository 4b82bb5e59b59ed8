/*
 * Boots a game through the test Launcher and checks registration against the game's registries.
 * Each listed block id must also have an item of the expected class, and the mod's registry
 * holders must return the very objects the registries hold. The living entity types must carry
 * attribute sets, a data pack tag must be loaded, and the mod's sound ids must match sounds.json
 * one for one.
 */
package dev.dorrario.dreamshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import dev.architectury.registry.level.entity.EntityAttributeRegistry;
import dev.dorrario.dreamshift.registry.ModBlocks;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModItems;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;
import host.Launcher;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import net.minecraft.class_1747;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The blocks with their items, the Unwritten Index, the entity types with attributes and the sound events. */
class ContentTest {
    @Test
    void contentIsRegistered(@TempDir Path gameFolder) throws Exception {
        Launcher host = Launcher.start(gameFolder);
        // Each id is looked up once as a block and once as an item, and the assertion message
        // names the id that failed.
        for (String block : new String[] {"cutout", "pale_oak_door"}) {
            assertNotNull(class_7923.field_41175.method_10223(Dreamshift.id(block)), block);
            assertInstanceOf(class_1747.class, class_7923.field_41178.method_10223(Dreamshift.id(block)), block + " item");
        }
        // The comparison is against what the registry lookup returns, so a holder that yields a
        // different object than the one registered fails here.
        assertEquals(ModBlocks.PALE_OAK_DOOR.get(), class_7923.field_41175.method_10223(Dreamshift.id("pale_oak_door")));
        assertEquals(ModItems.UNWRITTEN_INDEX.get(), class_7923.field_41178.method_10223(Dreamshift.id("unwritten_index")));
        assertEquals(ModEntityTypes.DREAMSPACE_OBSERVER.get(), class_7923.ENTITY_TYPE.method_10223(Dreamshift.id("dreamspace_observer")));
        assertEquals(ModEntityTypes.DREAMSPACE_CEILING_LEG.get(), class_7923.ENTITY_TYPE.method_10223(Dreamshift.id("dreamspace_ceiling_leg")));
        assertEquals(ModEntityTypes.STILL_LIFE.get(), class_7923.ENTITY_TYPE.method_10223(Dreamshift.id("still_life")));
        assertNotNull(EntityAttributeRegistry.attributesFor(ModEntityTypes.DREAMSPACE_OBSERVER.get()));
        assertNotNull(EntityAttributeRegistry.attributesFor(ModEntityTypes.STILL_LIFE.get()));
        // The ceiling leg registers no attributes (ModEntityTypes.init says so).
        assertNull(EntityAttributeRegistry.attributesFor(ModEntityTypes.DREAMSPACE_CEILING_LEG.get()));
        // The data pack's block tag is loaded.
        assertTrue(class_2246.field_9987.method_9564().method_26164(FamiliarBackroomsGenerator.DISCARD_BLOCKS));
        // Every sound event is registered, and sounds.json names each one.
        Set<String> registered = StreamSupport.stream(class_7923.field_41172.spliterator(), false)
                .map(class_7923.field_41172::method_10221).filter(id -> id.method_12836().equals("dreamshift"))
                .map(class_2960::method_12832).collect(Collectors.toCollection(TreeSet::new));
        // The count is pinned, so adding or removing a sound event means changing this number as
        // well as sounds.json; only the dreamshift namespace is counted, so vanilla sounds do not
        // affect it.
        assertEquals(40, registered.size());
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/assets/dreamshift/sounds.json"), StandardCharsets.UTF_8)) {
            // Both sides are sorted sets of path names, so key order in the JSON does not matter,
            // but an entry on either side without its match fails; a missing resource makes the
            // reader constructor throw before this line.
            assertEquals(registered, new TreeSet<>(JsonParser.parseReader(in).getAsJsonObject().keySet()));
        }
        host.stop();
    }
}

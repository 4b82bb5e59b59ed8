/*
 * Tests the Still Life entity on a bare server with no client. Only the entity itself is ticked,
 * which shows how its behaviour state answers to a placed player. It also checks how a skin or
 * profile is copied within length limits, and how saved tags load back, with damaged values
 * falling back to defaults.
 */
package dev.dorrario.dreamshift.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.entity.StillLifeEntity.BehaviorState;
import dev.dorrario.dreamshift.entity.StillLifeEntity.EyeRevealState;
import dev.dorrario.dreamshift.entity.StillLifeEntity.SkinModel;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class StillLifeEntityTest {
    @TempDir Path dir;
    MinecraftServer server;
    class_3218 level;

    @BeforeEach
    void start() {
        // The game folder and both registries are set up before the server exists, and spawn later
        // depends on the STILL_LIFE type being ready.
        Platform.setGameFolder(dir);
        ModEntityTypes.init();
        ModSoundEvents.init();
        server = new MinecraftServer(dir, 1);
        level = server.method_30002();
        // The floor spans x -12..12 and z -4..24, so the player at z 0.5 and the entity at z 10.5
        // both stand on it.
        for (int x = -12; x <= 12; x++) for (int z = -4; z <= 24; z++) level.method_8652(new class_2338(x, 63, z), class_2246.field_10161.method_9564(), 3);
    }

    /**
     * Creates a copy 10 blocks along positive z from where join places the watcher, adds it to the
     * level and returns it.
     */
    StillLifeEntity spawn() {
        StillLifeEntity entity = ModEntityTypes.STILL_LIFE.get().method_5883(level);
        entity.method_5814(0.5, 64, 10.5);
        level.method_8649(entity);
        return entity;
    }

    /**
     * Ticks only this entity and never the server, so the player and the world stay exactly as the
     * test left them.
     */
    void tick(StillLifeEntity entity, int times) {
        for (int i = 0; i < times; i++) entity.method_5773();
    }

    @Test
    void watchedCopiesFreezeAndUnwatchedOnesRepositionAfterTheDelay() {
        StillLifeEntity entity = spawn();
        tick(entity, 10);
        // With no player on the server at all, the copy stays dormant.
        assertEquals(BehaviorState.DORMANT, entity.getBehaviorState());
        class_3222 player = new class_3222(server, level, new GameProfile(UUID.randomUUID(), "Watcher"));
        server.method_3760().placeNewPlayer(player);
        // At yaw 0 the player faces positive z, straight at the entity 10 blocks away.
        player.method_5808(0.5, 64, 0.5, 0, 0);
        tick(entity, 5);
        assertEquals(BehaviorState.OBSERVED, entity.getBehaviorState());
        class_243 start = entity.method_19538();
        player.method_36456(180);
        // 195 ticks after the turn the copy is unobserved but still in place; five more ticks (200
        // in all) and it has moved.
        tick(entity, 195);
        assertEquals(BehaviorState.UNOBSERVED, entity.getBehaviorState());
        assertEquals(start, entity.method_19538());
        tick(entity, 5);
        assertTrue(entity.method_19538().method_1022(start) >= 1.5, "moved to " + entity.method_19538());
        // The pose after a move is the seed plus one, wrapped into 0..3 by floorMod, which also
        // keeps negative seeds in range: seed 6 gives 3, and seed -2 gives 3.
        assertEquals(Math.floorMod(entity.getCorruptionSeed() + 1, 4), entity.getPoseVariant());
    }

    @Test
    void copiedProfileKeepsOneSkinSourceAndABoundedName() {
        StillLifeEntity entity = spawn();
        entity.configureBundledSkin("Sleeper", new class_2960("dreamshift", "skins/sleeper"), SkinModel.SLIM, 3);
        // A bundled skin gets a name-based UUID built from the prefixed name, so the same name
        // always yields the same id.
        assertEquals(UUID.nameUUIDFromBytes("DreamshiftStillLife:Sleeper".getBytes()), entity.getCopiedPlayerUuid().orElseThrow());
        assertTrue(entity.getBundledTexture().isPresent());
        GameProfile profile = new GameProfile(UUID.randomUUID(), "x".repeat(80));
        profile.getProperties().put("textures", new Property("textures", "skin-data", "sig"));
        // Copying a real profile drops the bundled texture, so only one skin source is ever held
        // at a time.
        entity.copyProfile(profile, SkinModel.CLASSIC, 4);
        assertTrue(entity.getBundledTexture().isEmpty());
        assertEquals("skin-data", entity.getTextureValue());
        assertEquals("sig", entity.getTextureSignature());
        // An 80-character name is cut to 64.
        assertEquals(64, entity.getCopiedPlayerName().length());
        // An over-long texture value is not truncated but stored as an empty string.
        entity.setTextureProperty("y".repeat(StillLifeEntity.MAX_PROFILE_PROPERTY_LENGTH + 1), null);
        assertEquals("", entity.getTextureValue());
    }

    @Test
    void savedCopiesLoadBackAndDamagedIdsFallBack() {
        // The round trip runs once for a plain copy and once for a complex one, since each may
        // save different fields.
        for (boolean complex : new boolean[] {false, true}) {
            StillLifeEntity entity = spawn();
            entity.copyProfile(new GameProfile(UUID.randomUUID(), "Alex"), SkinModel.SLIM, 77);
            entity.setComplexGenerated(complex);
            entity.setEyeRevealState(EyeRevealState.RUMBLING);
            entity.setEscapeRumbleSound(new class_2960("dreamshift", "rumble"));
            // Ticking before the save means any state the tick updates is part of the compared
            // tag.
            tick(entity, 30);
            class_2487 tag = entity.save(new class_2487());
            StillLifeEntity loaded = ModEntityTypes.STILL_LIFE.get().method_5883(level);
            loaded.load(tag);
            // Saving the loaded copy must give an identical tag, so no field is lost or changed by
            // load.
            assertEquals(tag, loaded.save(new class_2487()), complex ? "complex" : "plain");
            assertEquals(SkinModel.SLIM, loaded.getSkinModel());
        }
        class_2487 tag = spawn().save(new class_2487());
        // The tag is damaged with ordinals out of range, an unknown skin model name and a missing
        // strength key.
        tag.method_10569("BehaviorState", 99);
        tag.method_10569("EyeRevealState", 7);
        tag.method_10569("PoseVariant", 9);
        tag.method_10582("SkinModelType", "wide");
        tag.entries().remove("CorruptionStrength");
        StillLifeEntity loaded = ModEntityTypes.STILL_LIFE.get().method_5883(level);
        loaded.load(tag);
        assertEquals(BehaviorState.DORMANT, loaded.getBehaviorState());
        assertEquals(EyeRevealState.GLOWING, loaded.getEyeRevealState());
        // Pose 9 loads as 3 and not as 9 mod 4, which would be 1.
        assertEquals(3, loaded.getPoseVariant());
        assertEquals(SkinModel.CLASSIC, loaded.getSkinModel());
        assertEquals(0.65f, loaded.getCorruptionStrength());
    }
}

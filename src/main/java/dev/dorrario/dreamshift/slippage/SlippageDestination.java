package dev.dorrario.dreamshift.slippage;

import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

// where a slippage face leads: the destination dimension, portal center, facing, optional view yaw delta and the id
// used as the return key. default destinations use a hashed far-away column until a world supplies an arrival spot.
public record SlippageDestination(class_5321<class_1937> destinationDimension, class_243 destinationCenter, class_2350 destinationFacing, Optional<Integer> portalViewYawDegrees, UUID slippageId) {
    /**
     * Region files start with an 8192-byte header whose first 4096 bytes are one 4-byte location
     * entry per chunk of the 32x32 region; payloads are addressed in whole 4096-byte sectors.
     */
    private static final int REGION_HEADER_BYTES = 8192;
    private static final int SECTOR_BYTES = 4096;
    /**
     * A chunk heightmap holds one entry per column of a 16x16 chunk.
     */
    private static final int HEIGHTMAP_SIZE = 256;
    /**
     * Added to the level's bottom when a level is available; used as an absolute Y only when the
     * destination level is not loaded.
     */
    private static final int LAST_RESORT_FEET_Y = 64;
    private static final class_2960 LEVEL_7_FLOODED_ID = new class_2960("dreamshift", "level_7_flooded");
    private static final int LEVEL_7_FLOODED_SLIPPAGE_FEET_Y = 107;
    private static final class_2960 WHIRL_GAP_ID = new class_2960("dreamshift", "whirl_gap");
    private static final int WHIRL_GAP_SLIPPAGE_FEET_Y = 250;
    private static final class_2960 RETIRED_WISH_ID = new class_2960("dreamshift", "retired_wish");
    private static final int RETIRED_WISH_SLIPPAGE_FEET_Y = 201;
    private static final class_2960 JOURNEYS_STATION_ID = new class_2960("dreamshift", "journeys_station");
    private static final int JOURNEYS_STATION_SLIPPAGE_FEET_Y = 243;

    // registered-world destinations arrive at their DreamspaceWorld arrival point on a safe-surface feet Y near the
    // authored XZ, and reuse the slippage id as the return key.
    public static SlippageDestination forWorld(SlippageFace source, DreamspaceWorld worldEntry, MinecraftServer server) {
        // The world's own dimension key is the destination.
        return forWorld(source, worldEntry, worldEntry.dimensionKey(), server);
    }

    public static SlippageDestination forWorld(SlippageFace source, DreamspaceWorld worldEntry, class_5321<class_1937> destinationDim, MinecraftServer server) {
        // keep the authored XZ, but take the feet Y from an override or from a surface found in that column.
        class_243 authored = worldEntry.arrivalPos();
        // The lambda runs only when no override exists, so the region read and chunk load are
        // skipped for override worlds.
        int feetY = overrideFeetY(worldEntry).orElseGet(() -> findSurfaceFeetY(server, destinationDim, authored));
        // The center sits one block above the feet Y, so a feet Y of 70 gives a center Y of 71.0.
        class_243 center = new class_243(authored.field_1352, feetY + 1.0, authored.field_1350);
        // Yaw delta from the source face to the authored view facing; empty when the world authors
        // none.
        Optional<Integer> portalViewYawDegrees = worldEntry.portalViewFacing().map(face -> yawDeltaDegrees(source.face(), face));
        // The portal faces back toward the source, and the face id is the return key.
        return new SlippageDestination(destinationDim, center, source.face().method_10153(), portalViewYawDegrees, source.id());
    }

    // generated worlds place the destination portal by mapping the source portal center through the generation context.
    public static SlippageDestination forGeneratedWorld(SlippageFace source, class_5321<class_1937> destinationDim, class_3218 sourceLevel, FamiliarBackroomsGenerator.GenerationContext context) {
        class_243 destinationCenter = context.mapSourcePosition(SlippagePortalGeometry.sourcePortalCenter(sourceLevel, source));
        // The view facing here is always the opposite of the source face, so the delta is always
        // 180 for horizontal faces and 0 for up or down.
        return new SlippageDestination(destinationDim, destinationCenter, source.face().method_10153(), Optional.of(yawDeltaDegrees(source.face(), source.face().method_10153())), source.id());
    }

    // authored portal entries use the portal id as the return key and otherwise resolve arrival like registered worlds.
    public static SlippageDestination forAuthoredPortal(UUID portalId, class_2350 portalFacing, DreamspaceWorld worldEntry, class_5321<class_1937> destinationDim, MinecraftServer server) {
        class_243 authored = worldEntry.arrivalPos();
        // The same Y resolution as forWorld, so both entry kinds arrive at the same feet Y for one
        // world.
        int feetY = overrideFeetY(worldEntry).orElseGet(() -> findSurfaceFeetY(server, destinationDim, authored));
        class_243 center = new class_243(authored.field_1352, feetY + 1.0, authored.field_1350);
        Optional<Integer> portalViewYawDegrees = worldEntry.portalViewFacing().map(face -> yawDeltaDegrees(portalFacing, face));
        // The portal id, not a face id, is the return key here.
        return new SlippageDestination(destinationDim, center, portalFacing.method_10153(), portalViewYawDegrees, portalId);
    }

    // fixed arrival feet Y for worlds whose surface scan would not give a usable spot.
    private static Optional<Integer> overrideFeetY(DreamspaceWorld worldEntry) {
        // A matched id skips the surface scan entirely; these Y values are absolute, not offsets
        // from the level bottom.
        if (LEVEL_7_FLOODED_ID.equals(worldEntry.id())) return Optional.of(LEVEL_7_FLOODED_SLIPPAGE_FEET_Y);
        if (WHIRL_GAP_ID.equals(worldEntry.id())) return Optional.of(WHIRL_GAP_SLIPPAGE_FEET_Y);
        if (RETIRED_WISH_ID.equals(worldEntry.id())) return Optional.of(RETIRED_WISH_SLIPPAGE_FEET_Y);
        if (JOURNEYS_STATION_ID.equals(worldEntry.id())) return Optional.of(JOURNEYS_STATION_SLIPPAGE_FEET_Y);
        return Optional.empty();
    }

    // fallback destination at a deterministic column derived from the face id, at y=64.
    public static SlippageDestination defaultFor(SlippageFace source) {
        // With no world entry, the dimension comes from the face's target world or the default
        // Dreamspace level.
        return defaultFor(source, null);
    }

    private static SlippageDestination defaultFor(SlippageFace source, DreamspaceWorld worldEntry) {
        class_5321<class_1937> destinationDim;
        if (worldEntry != null) {
            destinationDim = worldEntry.dimensionKey();
        } else if (source.targetWorldId() != null) {
            destinationDim = DreamspaceRegistry.dimensionKeyFor(source.targetWorldId());
        } else {
            destinationDim = DreamspaceDimensions.DREAMSPACE_LEVEL;
        }
        // hashed column, so different slippage faces land in different places.
        long m = source.id().getMostSignificantBits();
        long l = source.id().getLeastSignificantBits();
        long hash = m ^ l;
        // Bits 16 to 31 give X and the low 16 bits give Z, so each axis lies in [-32768, 32767]; a
        // hash of 0x0000_0000_0001_8000 gives x = -32767, z = 0.
        double x = ((hash >>> 16) & 0xFFFF) - 32768.0;          // offset in [-32768, 32767]
        double z = (hash & 0xFFFF) - 32768.0;
        // This Y is fixed and is never checked against the destination's terrain.
        double surfaceY = 64.0;
        class_243 candidate = new class_243(x, surfaceY, z);
        class_2350 facing = source.face().method_10153();                    // face back toward the source face
        return new SlippageDestination(destinationDim, candidate, facing, Optional.empty(), source.id());
    }

    // builds the destination from a bare dimension id, without a view yaw.
    public static SlippageDestination fromDimensionId(class_2960 id, class_243 center, class_2350 facing, UUID sid) {
        return new SlippageDestination(class_5321.method_29179(class_7924.field_41223, id), center, facing, Optional.empty(), sid);
    }

    private static int yawDeltaDegrees(class_2350 fromFacing, class_2350 toFacing) {
        int delta = yawDegrees(toFacing) - yawDegrees(fromFacing);
        while (delta <= -180) delta += 360;
        while (delta > 180) delta -= 360;
        return delta;
    }

    // facing -> yaw: north=0, east=90, south=180, west=270; vertical facings map to 0.
    private static int yawDegrees(class_2350 facing) {
        return switch (facing) {
            case field_11043 -> 0;
            case field_11034 -> 90;
            case field_11035 -> 180;
            case field_11039 -> 270;
            // The switch covers all six facings, so it needs no default.
            case field_11036, field_11033 -> 0;
        };
    }

    // arrival feet Y for the authored column: first the saved heightmap on disk, then a downward scan of the loaded
    // level (loading the chunk if needed), then a fixed height above the level's bottom.
    private static int findSurfaceFeetY(MinecraftServer server, class_5321<class_1937> destinationDim, class_243 authored) {
        // The column is rounded down to whole block coordinates, so negative fractional X or Z
        // lands in the lower block.
        class_2338 column = class_2338.method_49637(authored.field_1352, authored.field_1351, authored.field_1350);
        int authoredFeetY = class_3532.method_15357(authored.field_1351);
        // The on-disk read comes first because it needs no chunk load; the authored Y caps the
        // accepted result.
        Integer preloadedSurfaceY = readHeightmapSurfaceY(server, destinationDim, column, authoredFeetY);
        if (preloadedSurfaceY != null) return preloadedSurfaceY;
        net.minecraft.class_3218 level = server.method_3847(destinationDim);
        if (level != null) {
            // The first scan works when the chunk is already loaded.
            Integer loadedSurfaceFeetY = scanSurfaceFeetY(level, column.method_10263(), column.method_10260(), authoredFeetY);
            if (loadedSurfaceFeetY != null) return loadedSurfaceFeetY;
            int chunkX = column.method_10263() >> 4;
            int chunkZ = column.method_10260() >> 4;
            // Forces generation to full status and loads the chunk, so the second scan sees real
            // blocks; this can stall the server thread.
            level.method_14178().method_12121(chunkX, chunkZ, class_2806.field_12803, true);
            loadedSurfaceFeetY = scanSurfaceFeetY(level, column.method_10263(), column.method_10260(), authoredFeetY);
            if (loadedSurfaceFeetY != null) return loadedSurfaceFeetY;
            // Used when the scan finds no floor even after loading, for example in an all-air
            // column.
            return lastResortFeetY(level);
        }
        // No level is available, so 64 is returned as an absolute Y.
        return LAST_RESORT_FEET_Y;
    }

    private static int lastResortFeetY(net.minecraft.class_3218 level) {
        return level.method_31607() + LAST_RESORT_FEET_Y;
    }

    // reads the WORLD_SURFACE (or MOTION_BLOCKING) heightmap of the column's chunk straight from the region file.
    // results above the authored feet Y are rejected; any read error yields null.
    private static Integer readHeightmapSurfaceY(MinecraftServer server, class_5321<class_1937> destinationDim, class_2338 column, int maxFeetY) {
        class_1923 chunkPos = new class_1923(column);
        Path regionFile = DreamspaceWorldManager.destinationRoot(server, destinationDim)
                .resolve("region")
                .resolve("r." + Math.floorDiv(chunkPos.field_9181, 32) + "." + Math.floorDiv(chunkPos.field_9180, 32) + ".mca");
        if (!Files.isRegularFile(regionFile)) return null;
        try {
            byte[] payload = readChunkPayload(regionFile, chunkPos);
            if (payload == null) return null;
            class_2487 chunk = readChunkTag(payload);
            long[] surface = chunk.method_10562("Heightmaps").method_10565("WORLD_SURFACE");
            // An empty result means the WORLD_SURFACE key is missing, so MOTION_BLOCKING is tried
            // next.
            if (surface.length == 0) surface = chunk.method_10562("Heightmaps").method_10565("MOTION_BLOCKING");
            if (surface.length == 0) return null;
            int localX = Math.floorMod(column.method_10263(), 16);
            int localZ = Math.floorMod(column.method_10260(), 16);
            int columnIndex = localZ * 16 + localX;
            // The bit width is derived from the array length, so a 37-long array gives 37 * 64 /
            // 256 = 9 bits per entry.
            int bits = Math.max(1, surface.length * 64 / HEIGHTMAP_SIZE);
            long encodedTopY = unpackHeightmapValue(surface, columnIndex, bits);
            // This raw heightmap value is the Y just above the top block, counted from the
            // level's bottom, so the bottom (the chunk's lowest section yPos) is added to get the
            // feet Y.
            int surfaceFeetY = (int) encodedTopY + chunk.method_10550("yPos") * 16;
            // A surface above the authored Y is refused, so arrival never lands higher than
            // authored.
            if (surfaceFeetY > maxFeetY) return null;
            return surfaceFeetY;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static byte[] readChunkPayload(Path regionFile, class_1923 chunkPos) throws IOException {
        byte[] region = Files.readAllBytes(regionFile);
        int localX = Math.floorMod(chunkPos.field_9181, 32);
        int localZ = Math.floorMod(chunkPos.field_9180, 32);
        // The location entry index is x + z * 32, four bytes each.
        int locationOffset = (localX + localZ * 32) * 4;
        if (region.length < REGION_HEADER_BYTES || locationOffset + 4 > region.length) return null;

        // A 3-byte big-endian sector offset, then a 1-byte sector count; 0 in either field means
        // the chunk was never saved.
        int sectorNumber = ((region[locationOffset] & 255) << 16) | ((region[locationOffset + 1] & 255) << 8) | (region[locationOffset + 2] & 255);
        int sectorCount = region[locationOffset + 3] & 255;
        if (sectorNumber == 0 || sectorCount == 0) return null;

        int offset = sectorNumber * SECTOR_BYTES;
        int maxPayloadLength = sectorCount * SECTOR_BYTES;
        if (offset + 5 > region.length) return null;

        int payloadLength = ((region[offset] & 255) << 24)
                | ((region[offset + 1] & 255) << 16)
                | ((region[offset + 2] & 255) << 8)
                | (region[offset + 3] & 255);
        // The length counts the compression byte, so a length of 1 or less leaves no data; the
        // length must also fit within its allotted sectors and the file.
        if (payloadLength <= 1 || payloadLength > maxPayloadLength - 4 || offset + 4 + payloadLength > region.length) return null;

        byte[] payload = new byte[payloadLength];
        System.arraycopy(region, offset + 4, payload, 0, payloadLength);
        return payload;
    }

    private static class_2487 readChunkTag(byte[] payload) throws IOException {
        // The first payload byte selects the compression: 1 gzip, 2 zlib, 3 none.
        int compression = payload[0] & 255;
        InputStream raw = new ByteArrayInputStream(payload, 1, payload.length - 1);
        InputStream decompressed = switch (compression) {
            case 1 -> new GZIPInputStream(raw);
            case 2 -> new InflaterInputStream(raw);
            case 3 -> raw;
            default -> throw new IOException("Unsupported MCA compression type " + compression);
        };
        // Closing the wrapper also closes the decompressor.
        try (DataInputStream input = new DataInputStream(decompressed)) {
            return class_2507.method_10627(input);
        }
    }

    private static long unpackHeightmapValue(long[] storage, int index, int bits) {
        int valuesPerLong = 64 / bits;
        int longIndex = index / valuesPerLong;
        int bitOffset = (index % valuesPerLong) * bits;
        long mask = (1L << bits) - 1L;
        // Each long holds whole entries only, with unused high bits as padding, so an entry
        // never reaches into the next long.
        return (storage[longIndex] >>> bitOffset) & mask;
    }

    // scans down from the reference Y for the first walkable floor and returns the feet Y above it, or null.
    static Integer scanSurfaceFeetY(net.minecraft.class_3218 level, int x, int z, int maxFeetY) {
        int minY = level.method_31607();
        int maxY = level.method_31600() - 1;
        // The start Y is clamped into the level's height range, so an authored Y above the top
        // still scans.
        int startY = class_3532.method_15340(maxFeetY, minY, maxY);
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int y = startY; y >= minY; y--) {
            pos.method_10103(x, y, z);
            // Returns the Y just above the first floor found while scanning down from the top.
            if (isWalkableSurface(level, pos)) return y + 1;
        }
        return null;
    }

    // a walkable surface: solid support plus two clear player rows above it.
    private static boolean isWalkableSurface(net.minecraft.class_3218 level, class_2338 floorPos) {
        net.minecraft.class_2680 floor = level.method_8320(floorPos);
        if (!isSolidFloorCandidate(level, floorPos, floor)) return false;
        // Both rows above the floor must be clear, to fit a player two blocks tall.
        return isClearForPlayer(level, floorPos.method_10084()) && isClearForPlayer(level, floorPos.method_10086(2));
    }

    // a clear row: no fluid and an empty collision shape.
    private static boolean isClearForPlayer(net.minecraft.class_3218 level, class_2338 pos) {
        net.minecraft.class_2680 state = level.method_8320(pos);
        // Any fluid, including water in a waterlogged block, fails the row even when its collision
        // shape is empty.
        if (!state.method_26227().method_15769()) return false;
        return state.method_26220(level, pos).method_1110();
    }

    // support: a non-air block without fluid that has a collision shape.
    private static boolean isSolidFloorCandidate(net.minecraft.class_3218 level, class_2338 pos, net.minecraft.class_2680 state) {
        if (state.method_26215() || !state.method_26227().method_15769()) return false;
        class_265 shape = state.method_26220(level, pos);
        return !shape.method_1110();
    }
}

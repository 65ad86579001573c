package de.fenmenex.megachest;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import org.joml.Vector3i;

/** World look-ups that the plugin needs, handed on to the world itself. */
final class WorldLookup {

    private WorldLookup() {}

    /** The chunk at that index when it is loaded, else null; a look-up never loads a chunk. */
    static WorldChunk getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkIfLoaded(chunkIndex);
    }

    /** The block type at that position, or null when there is no block. */
    static BlockType getBlockType(World world, Vector3i pos) {
        return world.getBlockType(pos.x, pos.y, pos.z);
    }
}

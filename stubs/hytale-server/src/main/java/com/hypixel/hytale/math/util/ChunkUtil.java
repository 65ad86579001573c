// Stand-in for the Hytale server: chunk coordinates (32 blocks a side) and the packed index of a chunk column.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {}

    public static int chunkCoordinate(int block) { return block >> 5; }

    public static long indexChunk(int chunkX, int chunkZ) { return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL); }
}

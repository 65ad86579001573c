// Stand-in for the Hytale server: a world with its own thread, its entities, its loaded chunks and its blocks.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.blocktype.component.BlockPhysics;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Blocks are kept only in a map keyed by their coordinates, so nothing is generated or saved: a
 * new world is empty and getBlockType gives null for any block never set, unlike a server world,
 * which generates its terrain.
 */
public class World {
    private final String name;
    private final ExecutorService thread;
    private final Store<EntityStore> entityStore = new Store<>(new EntityStore(this));
    private final Store<ChunkStore> chunkStore = new Store<>(new ChunkStore());
    private final Map<Long, WorldChunk> chunks = new ConcurrentHashMap<>();
    private final Map<String, BlockType> blocks = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "WorldThread - " + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() { return name; }

    /** Runs the task on this world's own thread, after the tasks queued before it. */
    public void execute(Runnable task) { thread.execute(task); }

    public void shutdown() { thread.shutdownNow(); }

    public Store<EntityStore> getEntityStore() { return entityStore; }

    /** A chunk is loaded once a block in it has been set. */
    public WorldChunk getChunkIfLoaded(long chunkIndex) { return chunks.get(chunkIndex); }

    public BlockType getBlockType(int x, int y, int z) { return blocks.get(x + "," + y + "," + z); }

    public void setBlock(int x, int y, int z, BlockType type) {
        long index = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z));
        chunks.computeIfAbsent(index, i -> new WorldChunk(chunkStore));
        blocks.put(x + "," + y + "," + z, type);
        BlockPhysics.clearDeco(chunkStore, section(x, y, z), x, y, z);
    }

    public void removeBlock(int x, int y, int z) {
        blocks.remove(x + "," + y + "," + z);
        Ref<ChunkStore> section = section(x, y, z);
        if (section != null) BlockPhysics.clearDeco(chunkStore, section, x, y, z);
    }

    public boolean isDeco(int x, int y, int z) {
        Ref<ChunkStore> section = section(x, y, z);
        return section != null && BlockPhysics.isDeco(chunkStore, section, x, y, z);
    }

    private Ref<ChunkStore> section(int x, int y, int z) {
        WorldChunk chunk = getChunkIfLoaded(ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
        if (chunk == null) return null;
        ChunkColumn column = chunkStore.getComponent(chunk.getReference(), ChunkColumn.getComponentType());
        return column.getSection(ChunkUtil.chunkCoordinate(y));
    }
}

// Stand-in for the Hytale server: a loaded chunk of a world, an entity of the world's chunk store.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class WorldChunk {
    private final Ref<ChunkStore> reference;

    public WorldChunk(Store<ChunkStore> store) {
        reference = store.addEntity();
        store.putComponent(reference, ChunkColumn.getComponentType(), new ChunkColumn(store));
    }

    public Ref<ChunkStore> getReference() { return reference; }
}

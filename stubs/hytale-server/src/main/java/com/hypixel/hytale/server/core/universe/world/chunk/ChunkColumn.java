// Stand-in for the Hytale server: the column component of a loaded chunk, holding one entity per section.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChunkColumn implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ChunkColumn> TYPE = new ComponentType<>();
    private final Store<ChunkStore> store;
    private final Map<Integer, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();

    public ChunkColumn(Store<ChunkStore> store) { this.store = store; }

    public static ComponentType<ChunkStore, ChunkColumn> getComponentType() { return TYPE; }

    public Ref<ChunkStore> getSection(int sectionY) {
        return sections.computeIfAbsent(sectionY, y -> store.addEntity());
    }
}

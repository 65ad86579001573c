// Stand-in for the Hytale server: the block physics data of a chunk section; here, which of its blocks are deco.
package com.hypixel.hytale.server.core.blocktype.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BlockPhysics implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockPhysics> TYPE = new ComponentType<>();
    private final Set<String> deco = ConcurrentHashMap.newKeySet();

    /** Deco blocks are left alone by block physics (no support checks, no falling). */
    public static void markDeco(Store<ChunkStore> store, Ref<ChunkStore> section, int x, int y, int z) {
        BlockPhysics physics = store.getComponent(section, TYPE);
        if (physics == null) {
            physics = new BlockPhysics();
            store.putComponent(section, TYPE, physics);
        }
        physics.deco.add(x + "," + y + "," + z);
    }

    public static boolean isDeco(Store<ChunkStore> store, Ref<ChunkStore> section, int x, int y, int z) {
        BlockPhysics physics = store.getComponent(section, TYPE);
        return physics != null && physics.deco.contains(x + "," + y + "," + z);
    }

    /** A block that is set or removed starts without the mark. */
    public static void clearDeco(Store<ChunkStore> store, Ref<ChunkStore> section, int x, int y, int z) {
        BlockPhysics physics = store.getComponent(section, TYPE);
        if (physics != null) physics.deco.remove(x + "," + y + "," + z);
    }
}

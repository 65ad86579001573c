// Stand-in for the Hytale server: the entity-store systems a plugin registers.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EntityStoreRegistry {
    private final List<EntityEventSystem<EntityStore, ?>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(EntityEventSystem<EntityStore, ?> system) { systems.add(system); }

    public List<EntityEventSystem<EntityStore, ?>> getSystems() { return systems; }
}

// Stand-in for the Hytale server: the worlds of the running server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static volatile Universe instance = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() { return instance; }

    /** A server start begins with a fresh universe. */
    public static Universe start() {
        instance = new Universe();
        return instance;
    }

    public World getWorld(String name) { return worlds.get(name); }

    public World addWorld(String name) { return worlds.computeIfAbsent(name, World::new); }
}

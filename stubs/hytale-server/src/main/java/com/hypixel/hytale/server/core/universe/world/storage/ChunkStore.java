// Stand-in for the Hytale server: the store that holds a world's chunk columns and sections.
package com.hypixel.hytale.server.core.universe.world.storage;

public class ChunkStore {
}

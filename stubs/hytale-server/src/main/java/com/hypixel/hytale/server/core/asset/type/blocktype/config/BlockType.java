// Stand-in for the Hytale server: a block type, known by the id of the item that places it.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public class BlockType {
    private final String id;

    public BlockType(String id) { this.id = id; }

    public String getId() { return id; }
}

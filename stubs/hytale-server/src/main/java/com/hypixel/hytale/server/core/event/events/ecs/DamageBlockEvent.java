// Stand-in for the Hytale server: a player hits a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import org.joml.Vector3i;

public class DamageBlockEvent extends CancellableEcsEvent {
    private final BlockType blockType;
    private final Vector3i targetBlock;

    public DamageBlockEvent(BlockType blockType, Vector3i targetBlock) {
        this.blockType = blockType;
        this.targetBlock = targetBlock;
    }

    public BlockType getBlockType() { return blockType; }

    public Vector3i getTargetBlock() { return targetBlock; }
}

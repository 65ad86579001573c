// Stand-in for the Hytale server: a player uses a block; Pre comes before its default interaction.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import org.joml.Vector3i;

public abstract class UseBlockEvent extends CancellableEcsEvent {
    private final Vector3i targetBlock;

    protected UseBlockEvent(Vector3i targetBlock) { this.targetBlock = targetBlock; }

    public Vector3i getTargetBlock() { return targetBlock; }

    public static class Pre extends UseBlockEvent {
        public Pre(Vector3i targetBlock) { super(targetBlock); }
    }
}

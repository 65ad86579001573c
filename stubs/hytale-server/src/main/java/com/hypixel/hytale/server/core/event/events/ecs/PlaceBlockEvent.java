// Stand-in for the Hytale server: a player places the block of the item in hand.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;

public class PlaceBlockEvent extends CancellableEcsEvent {
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;

    public PlaceBlockEvent(ItemStack itemInHand, Vector3i targetBlock) {
        this.itemInHand = itemInHand;
        this.targetBlock = targetBlock;
    }

    public ItemStack getItemInHand() { return itemInHand; }

    public Vector3i getTargetBlock() { return targetBlock; }
}

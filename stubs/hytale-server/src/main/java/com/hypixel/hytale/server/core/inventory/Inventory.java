// Stand-in for the Hytale server: a player's hotbar (9), storage (36) and backpack (none until given).
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

import java.util.List;

public class Inventory {
    private final ItemContainer hotbar = new ItemContainer(9);
    private final ItemContainer storage = new ItemContainer(36);
    private volatile ItemContainer backpack = new ItemContainer(0);

    public ItemContainer getHotbar() { return hotbar; }

    public ItemContainer getStorage() { return storage; }

    public ItemContainer getBackpack() { return backpack; }

    public void setBackpackCapacity(int slots) { backpack = backpack.resized(slots); }

    /** Tops up matching stacks, then fills empty slots (hotbar, storage, backpack); returns what did not fit, or null. */
    public ItemStack add(ItemStack stack) {
        List<ItemContainer> sections = List.of(hotbar, storage, backpack);
        int left = stack.getQuantity();
        for (ItemContainer c : sections) left = c.topUp(stack, left);
        for (ItemContainer c : sections) left = c.fill(stack, left);
        return left > 0 ? stack.withQuantity(left) : null;
    }

    public boolean holds(String itemId) { return find(itemId, false); }

    /** Uses one of the item, as a placement does; false when none is held. */
    public boolean removeOne(String itemId) { return find(itemId, true); }

    private boolean find(String itemId, boolean takeOne) {
        for (ItemContainer c : List.of(hotbar, storage, backpack)) {
            for (short i = 0; i < c.getCapacity(); i++) {
                ItemStack s = c.getItemStack(i);
                if (s != null && itemId.equals(s.getItemId())) return !takeOne || c.removeItemStackFromSlot(i, 1) != null;
            }
        }
        return false;
    }
}

// Stand-in for the Hytale server: a section of slots of a player's inventory; a slot holds up to 100 of one item.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemContainer {
    public static final int MAX_STACK = 100;
    private final ItemStack[] slots;

    public ItemContainer(int capacity) { this.slots = new ItemStack[capacity]; }

    public short getCapacity() { return (short) slots.length; }

    public synchronized ItemStack getItemStack(short slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    /** Takes that many from the slot; null, and nothing taken, when the slot holds fewer. */
    public synchronized ItemStack removeItemStackFromSlot(short slot, int quantity) {
        ItemStack stack = getItemStack(slot);
        if (stack == null || quantity <= 0 || stack.getQuantity() < quantity) return null;
        slots[slot] = stack.getQuantity() == quantity ? null : stack.withQuantity(stack.getQuantity() - quantity);
        return stack.withQuantity(quantity);
    }

    /** Tops up the stacks that this one stacks with; returns how many are left. */
    public synchronized int topUp(ItemStack stack, int left) {
        for (int i = 0; i < slots.length && left > 0; i++) {
            ItemStack s = slots[i];
            if (s == null || !s.isStackableWith(stack) || s.getQuantity() >= MAX_STACK) continue;
            int move = Math.min(MAX_STACK - s.getQuantity(), left);
            slots[i] = s.withQuantity(s.getQuantity() + move);
            left -= move;
        }
        return left;
    }

    /** Fills empty slots; returns how many are left. */
    public synchronized int fill(ItemStack stack, int left) {
        int cap = stack.getMaxDurability() > 0 ? 1 : MAX_STACK;
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] != null) continue;
            int move = Math.min(cap, left);
            slots[i] = stack.withQuantity(move);
            left -= move;
        }
        return left;
    }

    public synchronized ItemContainer resized(int capacity) {
        ItemContainer copy = new ItemContainer(capacity);
        System.arraycopy(slots, 0, copy.slots, 0, Math.min(capacity, slots.length));
        return copy;
    }
}

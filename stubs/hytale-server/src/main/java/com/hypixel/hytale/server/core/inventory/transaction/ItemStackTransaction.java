// Stand-in for the Hytale server: the outcome of giving a stack; the remainder is what did not fit.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemStackTransaction {
    private final ItemStack remainder;

    public ItemStackTransaction(ItemStack remainder) { this.remainder = remainder; }

    public ItemStack getRemainder() { return remainder; }
}

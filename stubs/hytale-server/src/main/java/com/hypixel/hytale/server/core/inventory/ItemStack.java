// Stand-in for the Hytale server: an immutable stack of one item.
package com.hypixel.hytale.server.core.inventory;

import org.bson.BsonDocument;

import java.util.Objects;

public class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;
    private final BsonDocument metadata;

    public ItemStack(String itemId, int quantity) { this(itemId, quantity, null); }

    public ItemStack(String itemId, int quantity, BsonDocument metadata) { this(itemId, quantity, 0, 0, metadata); }

    public ItemStack(String itemId, int quantity, double durability, double maxDurability, BsonDocument metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.metadata = metadata;
    }

    public String getItemId() { return itemId; }

    public int getQuantity() { return quantity; }

    public double getDurability() { return durability; }

    public double getMaxDurability() { return maxDurability; }

    public BsonDocument getMetadata() { return metadata; }

    public boolean isEmpty() { return itemId == null || quantity <= 0; }

    public ItemStack withQuantity(int newQuantity) {
        return new ItemStack(itemId, newQuantity, durability, maxDurability, metadata);
    }

    /** An item with durability never stacks; others stack with the same id and metadata. */
    public boolean isStackableWith(ItemStack other) {
        return maxDurability <= 0 && other.maxDurability <= 0
            && Objects.equals(itemId, other.itemId) && Objects.equals(metadata, other.metadata);
    }
}

// Stand-in for the Hytale server: an item of a recipe.
package com.hypixel.hytale.server.core.inventory;

public class MaterialQuantity {
    private final String itemId;

    public MaterialQuantity(String itemId) { this.itemId = itemId; }

    public String getItemId() { return itemId; }
}

// Stand-in for the Hytale server: a crafting recipe, known here by its primary output.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

public class CraftingRecipe {
    private final MaterialQuantity primaryOutput;

    public CraftingRecipe(MaterialQuantity primaryOutput) { this.primaryOutput = primaryOutput; }

    public MaterialQuantity getPrimaryOutput() { return primaryOutput; }
}

// Host stand-in for the item properties registered per item.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    private ItemProperties() {
    }

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, ignored -> new HashMap<>()).put(name, property);
    }

    /**
     * The game looks properties up one name at a time; this returns them all.
     */
    public static Map<ResourceLocation, ClampedItemPropertyFunction> of(Item item) {
        return PROPERTIES.getOrDefault(item, Map.of());
    }
}

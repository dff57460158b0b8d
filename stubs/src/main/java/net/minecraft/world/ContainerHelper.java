// Host stand-in: writes a slot list to a saved compound and reads it back.
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        CompoundTag saved = new CompoundTag();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) saved.put(Integer.toString(i), items.get(i).saveOptional(registries));
        }
        // Items are kept in a slot-keyed compound here; Minecraft writes a list whose entries
        // carry a Slot byte.
        tag.put("Items", saved);
        return tag;
    }

    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        CompoundTag saved = tag.getCompound("Items");
        for (int i = 0; i < items.size(); i++) {
            if (saved.contains(Integer.toString(i))) {
                items.set(i, ItemStack.parseOptional(registries, saved.getCompound(Integer.toString(i))));
            }
        }
    }
}

// Host stand-in for Minecraft's built-in registries, in the order the launcher fills them.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Holds only six registries, unlike Minecraft's class, which holds many more; ORDER is this stub's
 * own list and has no counterpart there.
 */
public final class BuiltInRegistries {
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>("data_component_type", null);
    public static final Registry<Block> BLOCK = new Registry<>("block", ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Item> ITEM = new Registry<>("item", ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>("block_entity_type", null);
    public static final Registry<MenuType<?>> MENU = new Registry<>("menu", null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>("creative_mode_tab", null);

    /** Components before the items that carry them, blocks before their items and block entities. */
    public static final List<Registry<?>> ORDER = List.of(DATA_COMPONENT_TYPE, BLOCK, ITEM, BLOCK_ENTITY_TYPE, MENU, CREATIVE_MODE_TAB);

    private BuiltInRegistries() {
    }
}

// Host stand-in for Minecraft's own blocks: air, a block of redstone to power neighbours, and
// the plain building blocks that the house whitelist and the 3D block table name. None has any
// behaviour here.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air");
    /**
     * In Minecraft the block of redstone is its own powered-block class that gives signal strength
     * 15; here it is a plain Block, and the signalSource flag is the only thing that sets it
     * apart.
     */
    public static final Block REDSTONE_BLOCK = BuiltInRegistries.BLOCK.register(
            ResourceLocation.withDefaultNamespace("redstone_block"), new Block(BlockBehaviour.Properties.of().signalSource()));
    public static final Block WHITE_CONCRETE = register("white_concrete");
    public static final Block ORANGE_CONCRETE = register("orange_concrete");
    public static final Block MAGENTA_CONCRETE = register("magenta_concrete");
    public static final Block LIGHT_BLUE_CONCRETE = register("light_blue_concrete");
    public static final Block YELLOW_CONCRETE = register("yellow_concrete");
    public static final Block LIME_CONCRETE = register("lime_concrete");
    public static final Block PINK_CONCRETE = register("pink_concrete");
    public static final Block GRAY_CONCRETE = register("gray_concrete");
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete");
    public static final Block CYAN_CONCRETE = register("cyan_concrete");
    public static final Block PURPLE_CONCRETE = register("purple_concrete");
    public static final Block BLUE_CONCRETE = register("blue_concrete");
    public static final Block BROWN_CONCRETE = register("brown_concrete");
    public static final Block GREEN_CONCRETE = register("green_concrete");
    public static final Block RED_CONCRETE = register("red_concrete");
    public static final Block BLACK_CONCRETE = register("black_concrete");
    public static final Block STONE = register("stone");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block SPRUCE_PLANKS = register("spruce_planks");
    public static final Block BIRCH_PLANKS = register("birch_planks");
    public static final Block SANDSTONE = register("sandstone");
    public static final Block BRICKS = register("bricks");

    static {
        // Unlike Minecraft, these blocks get no constant of their own, so code can reach them only
        // by name through the block registry.
        for (String name : List.of(
                "oak_log", "spruce_log", "stripped_oak_log", "cobblestone", "stone_bricks",
                "mossy_stone_bricks", "smooth_stone", "glass", "white_stained_glass",
                "light_blue_stained_glass", "glass_pane", "oak_door", "oak_fence", "oak_stairs",
                "stone_stairs", "stone_brick_stairs", "oak_slab", "stone_slab", "stone_brick_slab",
                "white_wool", "bookshelf", "crafting_table", "furnace", "torch", "lantern", "glowstone",
                "sea_lantern", "dark_oak_planks", "deepslate_bricks", "polished_andesite", "quartz_block",
                "terracotta", "white_terracotta", "polished_granite", "polished_diorite", "gold_block",
                "quartz_pillar", "copper_block", "purpur_block", "dark_oak_door", "ladder", "blue_carpet",
                "cyan_carpet", "light_blue_carpet", "lime_carpet")) {
            register(name);
        }
    }

    private Blocks() {
    }

    private static Block register(String name) {
        // Every block here gets empty properties, with no map colour, hardness or sound, unlike
        // Minecraft's own blocks.
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), new Block(BlockBehaviour.Properties.of()));
    }
}

/*
 * Registers the mod's eight items: block items for the four blocks, plus the camera, photo slide,
 * film roll and structure items, each limited to a stack of one. Holders resolve only after
 * register attaches ITEMS to the mod event bus.
 */
package com.garnevia.registry;

import com.garnevia.Garnevia;
import com.garnevia.item.CameraItem;
import com.garnevia.item.FilmRollItem;
import com.garnevia.item.PhotoSlideItem;
import com.garnevia.item.StructureItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    private ModItems() {
    }

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(Garnevia.MODID);

    /**
     * registerSimpleBlockItem builds a plain BlockItem for the given block holder; the item id
     * repeats the block id, so the block and its item share a name.
     */
    public static final DeferredItem<BlockItem> IMAGE_GENERATOR_ITEM =
            ITEMS.registerSimpleBlockItem("image_generator", ModBlocks.IMAGE_GENERATOR);

    public static final DeferredItem<BlockItem> GENERATION_ARCHIVE_ITEM =
            ITEMS.registerSimpleBlockItem("generation_archive", ModBlocks.GENERATION_ARCHIVE);

    public static final DeferredItem<BlockItem> VIDEO_SCREEN_ITEM =
            ITEMS.registerSimpleBlockItem("video_screen", ModBlocks.VIDEO_SCREEN);

    public static final DeferredItem<BlockItem> VIDEO_PROJECTOR_ITEM =
            ITEMS.registerSimpleBlockItem("video_projector", ModBlocks.VIDEO_PROJECTOR);

    /**
     * stacksTo(1) caps each stack at a single item, so every camera, slide, roll and structure
     * occupies its own slot.
     */
    public static final DeferredItem<CameraItem> CAMERA =
            ITEMS.register("camera",
                    () -> new CameraItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<PhotoSlideItem> PHOTO_SLIDE =
            ITEMS.register("photo_slide",
                    () -> new PhotoSlideItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<FilmRollItem> FILM_ROLL =
            ITEMS.register("film_roll",
                    () -> new FilmRollItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<StructureItem> STRUCTURE =
            ITEMS.register("structure",
                    () -> new StructureItem(new Item.Properties().stacksTo(1)));

    /**
     * Call once on the mod event bus, along with the other registers.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}

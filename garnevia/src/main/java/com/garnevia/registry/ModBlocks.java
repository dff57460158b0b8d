/*
 * Declares the mod's four blocks with their physical properties, each built by its block class
 * from the given properties. All sit in one deferred register that register attaches to the mod
 * event bus; until then the DeferredBlock holders have no value.
 */
package com.garnevia.registry;

import com.garnevia.Garnevia;
import com.garnevia.block.GenerationArchiveBlock;
import com.garnevia.block.ImageGeneratorBlock;
import com.garnevia.block.VideoProjectorBlock;
import com.garnevia.block.VideoScreenBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {

    private ModBlocks() {
    }

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(Garnevia.MODID);

    /**
     * registerBlock calls the block constructor with these properties at registration time.
     * noOcclusion makes the game treat the generator as not hiding neighbouring faces, and
     * requiresCorrectToolForDrops means it drops nothing when broken without the right tool.
     */
    public static final DeferredBlock<ImageGeneratorBlock> IMAGE_GENERATOR = BLOCKS.registerBlock(
            "image_generator",
            ImageGeneratorBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(3.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()
    );

    /**
     * Unlike the generator and projector, the archive keeps occlusion, so it culls adjacent faces
     * like a full solid block.
     */
    public static final DeferredBlock<GenerationArchiveBlock> GENERATION_ARCHIVE = BLOCKS.registerBlock(
            "generation_archive",
            GenerationArchiveBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(3.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
    );

    // A screen for video playback; breaks without needing the correct tool.
    public static final DeferredBlock<VideoScreenBlock> VIDEO_SCREEN = BLOCKS.registerBlock(
            "video_screen",
            VideoScreenBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0F)
                    .sound(SoundType.METAL)
    );

    // A projector for video playback. Emits light level 7 while POWERED.
    public static final DeferredBlock<VideoProjectorBlock> VIDEO_PROJECTOR = BLOCKS.registerBlock(
            "video_projector",
            VideoProjectorBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(3.0F)
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(VideoProjectorBlock.POWERED) ? 7 : 0)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()
    );

    /**
     * ModItems and ModBlockEntities resolve these holders inside their own suppliers, which depend
     * on this register being attached to the mod event bus.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}

/*
 * Registers the block entity types for the mod's four block-entity blocks, each tied to its block
 * from ModBlocks. Registration is deferred: register must hand BLOCK_ENTITIES to the mod event
 * bus, and only then do the suppliers run and the holders resolve.
 */
package com.garnevia.registry;

import com.garnevia.Garnevia;
import com.garnevia.block.entity.GenerationArchiveBlockEntity;
import com.garnevia.block.entity.ImageGeneratorBlockEntity;
import com.garnevia.block.entity.VideoProjectorBlockEntity;
import com.garnevia.block.entity.VideoScreenBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {

    private ModBlockEntities() {
    }

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Garnevia.MODID);

    /**
     * Each supplier runs during registry events, after blocks exist, so
     * ModBlocks.IMAGE_GENERATOR.get() resolves there; calling get() on a holder before
     * registration would fail. The type accepts only the listed block as a valid host.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ImageGeneratorBlockEntity>> IMAGE_GENERATOR =
            BLOCK_ENTITIES.register("image_generator",
                    () -> BlockEntityType.Builder.of(
                            ImageGeneratorBlockEntity::new,
                            ModBlocks.IMAGE_GENERATOR.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GenerationArchiveBlockEntity>> GENERATION_ARCHIVE =
            BLOCK_ENTITIES.register("generation_archive",
                    () -> BlockEntityType.Builder.of(
                            GenerationArchiveBlockEntity::new,
                            ModBlocks.GENERATION_ARCHIVE.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VideoScreenBlockEntity>> VIDEO_SCREEN =
            BLOCK_ENTITIES.register("video_screen",
                    () -> BlockEntityType.Builder.of(
                            VideoScreenBlockEntity::new,
                            ModBlocks.VIDEO_SCREEN.get()
                    ).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VideoProjectorBlockEntity>> VIDEO_PROJECTOR =
            BLOCK_ENTITIES.register("video_projector",
                    () -> BlockEntityType.Builder.of(
                            VideoProjectorBlockEntity::new,
                            ModBlocks.VIDEO_PROJECTOR.get()
                    ).build(null));

    /**
     * Must run once on the mod event bus during mod construction, before registry events fire;
     * otherwise none of these holders ever gets a value.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}

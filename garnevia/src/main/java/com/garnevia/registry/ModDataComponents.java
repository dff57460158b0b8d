/*
 * Registers the item data components that carry the mod's per-stack data: two plain strings, a
 * photo, a film roll and a structure. Each component names a persistent codec used when stacks are
 * saved and a stream codec used when they are synced to clients, so both must accept every value a
 * stack may hold.
 */
package com.garnevia.registry;

import com.garnevia.Garnevia;
import com.garnevia.image.PhotoImage;
import com.garnevia.video.FilmRollData;
import com.garnevia.voxel.StructureData;
import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {

    private ModDataComponents() {
    }

    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, Garnevia.MODID);

    /**
     * Source image and image size are stored as free-form strings; nothing here checks their
     * format.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> SOURCE_IMAGE =
            COMPONENTS.register("source_image",
                    () -> DataComponentType.<String>builder()
                            .persistent(Codec.STRING)
                            .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                            .build());

    /**
     * The PhotoImage value is saved with its CODEC and synced with its STREAM_CODEC; the film roll
     * and structure components below follow the same pattern.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<PhotoImage>> PHOTO =
            COMPONENTS.register("photo",
                    () -> DataComponentType.<PhotoImage>builder()
                            .persistent(PhotoImage.CODEC)
                            .networkSynchronized(PhotoImage.STREAM_CODEC)
                            .build());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> IMAGE_SIZE =
            COMPONENTS.register("image_size",
                    () -> DataComponentType.<String>builder()
                            .persistent(Codec.STRING)
                            .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                            .build());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<FilmRollData>> FILM_ROLL =
            COMPONENTS.register("film_roll",
                    () -> DataComponentType.<FilmRollData>builder()
                            .persistent(FilmRollData.CODEC)
                            .networkSynchronized(FilmRollData.STREAM_CODEC)
                            .build());

    /**
     * StructureData.STREAM_CODEC is also the wire format of StartStructurePlacementPayload, so
     * changing it affects both the item sync and that packet.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<StructureData>> STRUCTURE =
            COMPONENTS.register("structure",
                    () -> DataComponentType.<StructureData>builder()
                            .persistent(StructureData.CODEC)
                            .networkSynchronized(StructureData.STREAM_CODEC)
                            .build());

    /**
     * Must be attached once during mod construction; until then the holders cannot be resolved.
     */
    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}

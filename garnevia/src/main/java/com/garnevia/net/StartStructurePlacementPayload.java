/*
 * Carries a single StructureData value so the client can ask the server to begin placing it; the
 * payload adds no fields of its own.
 */
package com.garnevia.net;

import com.garnevia.Garnevia;
import com.garnevia.voxel.StructureData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks the server to start placing the structure held in a {@link StructureData} blob.
 */
public record StartStructurePlacementPayload(StructureData data) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StartStructurePlacementPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    Garnevia.MODID, "start_structure_placement"));

    /**
     * Reuses StructureData's own codec, so the payload's bytes are exactly the structure's
     * encoding; cast() widens it to RegistryFriendlyByteBuf, and map wraps the decoded value and
     * unwraps it on encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StartStructurePlacementPayload> STREAM_CODEC =
            StructureData.STREAM_CODEC.cast()
                    .map(StartStructurePlacementPayload::new, StartStructurePlacementPayload::data);

    public static StartStructurePlacementPayload of(StructureData data) {
        return new StartStructurePlacementPayload(data);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

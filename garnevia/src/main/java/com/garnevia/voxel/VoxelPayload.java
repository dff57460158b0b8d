package com.garnevia.voxel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * A downloaded voxel payload: a palette-indexed voxel grid where {@code voxels} is an
 * encoded byte array of length {@code width * height * depth}, each byte an index into
 * {@code palette}.
 */
public record VoxelPayload(
        int width,
        int height,
        int depth,
        List<String> palette,
        String voxelsBase64,
        String voxelEncoding
) {
    /** Total number of voxels in the grid. */
    public int totalVoxels() {
        return width * height * depth;
    }

    public static VoxelPayload fromJson(JsonObject json) {
        JsonArray size = json.getAsJsonArray("size");
        if (size == null || size.size() != 3) {
            throw new IllegalArgumentException("voxel payload 'size' must be [w, h, d]");
        }

        JsonArray paletteArr = json.getAsJsonArray("palette");
        if (paletteArr == null || paletteArr.isEmpty()) {
            throw new IllegalArgumentException("voxel payload 'palette' is empty");
        }
        List<String> palette = paletteArr.asList().stream()
                .map(e -> e.getAsString())
                .toList();

        if (!json.has("voxels") || json.get("voxels").isJsonNull()) {
            throw new IllegalArgumentException("voxel payload missing 'voxels'");
        }
        String voxels = json.get("voxels").getAsString();

        String encoding = json.has("voxel_encoding") && !json.get("voxel_encoding").isJsonNull()
                ? json.get("voxel_encoding").getAsString()
                : "gzip+base64+uint8";

        return new VoxelPayload(
                size.get(0).getAsInt(),
                size.get(1).getAsInt(),
                size.get(2).getAsInt(),
                palette,
                voxels,
                encoding
        );
    }
}

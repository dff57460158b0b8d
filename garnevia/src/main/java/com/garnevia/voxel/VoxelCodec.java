package com.garnevia.voxel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server-side decoding for voxel payloads. Handles the download,
 * gzip + base64 decompression of the voxel bytes, and translation of palette
 * id strings into {@link BlockState}s.
 */
public final class VoxelCodec {
    private static final String EXPECTED_ENCODING = "gzip+base64+uint8";
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    private VoxelCodec() {}

    /** Download and parse the JSON voxel payload from a URL. Blocking. */
    public static VoxelPayload download(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("voxel payload download failed: HTTP " + response.statusCode());
        }
        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
        return VoxelPayload.fromJson(json);
    }

    /**
     * Decode the voxel byte array (gzip+base64) into a palette-indexed grid of length
     * {@code width * height * depth}, in x-major / y / z-minor order.
     */
    public static byte[] decodeVoxels(VoxelPayload payload) throws IOException {
        if (!EXPECTED_ENCODING.equals(payload.voxelEncoding())) {
            throw new IOException("unsupported voxel encoding '" + payload.voxelEncoding()
                    + "'; expected '" + EXPECTED_ENCODING + "'");
        }
        byte[] gz = Base64.getDecoder().decode(payload.voxelsBase64());
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            byte[] data = in.readAllBytes();
            int expected = payload.totalVoxels();
            if (data.length != expected) {
                throw new IOException("voxel byte count mismatch: got " + data.length
                        + ", expected " + expected);
            }
            return data;
        }
    }

    /** Map a palette list of block id strings into {@link BlockState}s. Unparseable ids become AIR. */
    public static BlockState[] resolvePalette(List<String> palette) {
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            String id = palette.get(i);
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null) {
                states[i] = Blocks.AIR.defaultBlockState();
                continue;
            }
            Block block = BuiltInRegistries.BLOCK.get(rl);
            states[i] = block.defaultBlockState();
        }
        return states;
    }

    /** Convenience: convert (x, y, z) → byte-array index using the packed layout. */
    public static int index(int x, int y, int z, int width, int height, int depth) {
        // Packed as x-major, y next, z minor.
        return (x * height + y) * depth + z;
    }
}

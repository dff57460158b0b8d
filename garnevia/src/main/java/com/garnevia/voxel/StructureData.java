/*
 * Holds a prompt, grid dimensions, a list of block ids and one palette-index byte per voxel, and
 * round-trips all of it through a single JSON string used by both the persistent codec and the
 * network codec. serialize writes the fields and hands the voxel bytes to encode, which deflates
 * and base64-encodes them. parse reverses this, and decode never inflates more than
 * width*height*depth bytes. Blank, malformed or overflowing input makes parse return EMPTY instead
 * of throwing. resolveBlockStates turns the palette into default block states, in palette order,
 * for code that draws or places the grid.
 */
package com.garnevia.voxel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Structure data: a palette-indexed voxel grid plus the prompt it came from.
 * The voxel bytes are compressed when serialized.
 *
 * Supports two serialization strategies, both going through the same JSON string:
 *  - CODEC
 *  - STREAM_CODEC (network encode/decode)
 */
public record StructureData(
        String prompt,
        int width,
        int height,
        int depth,
        List<String> palette,
        byte[] data
) {
    /**
     * parse returns this for blank or malformed input, and isEmpty is true for it because its data
     * has length zero.
     */
    public static final StructureData EMPTY = new StructureData("", 0, 0, 0, List.of(), new byte[0]);

    /** Codec — serialized as a JSON string. */
    public static final Codec<StructureData> CODEC = Codec.STRING.xmap(
            StructureData::parse,
            StructureData::serialize
    );

    /**
     * Network codec — prompt + grid + palette + compressed byte[] in one UTF-8 string, allowed up
     * to 1M characters, since a full 64-block grid runs far past STRING_UTF8's 32767.
     */
    public static final StreamCodec<ByteBuf, StructureData> STREAM_CODEC = ByteBufCodecs.stringUtf8(1 << 20).map(
            StructureData::parse,
            StructureData::serialize
    );

    public boolean isEmpty() {
        // A record with valid dimensions but no decoded bytes also counts as empty, for example
        // when "data" was absent or failed to inflate.
        return data.length == 0 || width <= 0 || height <= 0 || depth <= 0;
    }

    /** Total voxels for this structure's grid, or 0 if dimensions are unset. */
    public int totalVoxels() {
        // For a 64x64x64 grid this is 262144, the same bound parse uses to cap decoded data.
        return width * height * depth;
    }

    /**
     * Resolve the palette into block states. Unparseable ids become AIR.
     *
     * @return an array parallel to {@link #palette()}.
     */
    public BlockState[] resolveBlockStates() {
        BlockState[] out = new BlockState[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            String id = palette.get(i);
            // tryParse gives null for strings that are not valid resource locations, and those
            // slots become AIR so palette indexes still line up.
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null) {
                out[i] = Blocks.AIR.defaultBlockState();
                continue;
            }
            Block block = BuiltInRegistries.BLOCK.get(rl);
            // Only the default state is used, since palette entries are block ids without state
            // properties.
            out[i] = block.defaultBlockState();
        }
        return out;
    }

    /**
     * Serialize to a compact JSON string with deflated, base64-encoded voxel bytes.
     * Format: { "prompt": "...", "width": 2, "height": 2, "depth": 2, "palette": ["namespace:path", ...], "data": "base64(deflate(raw))" }
     */
    public String serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("prompt", prompt);
        json.addProperty("width", width);
        json.addProperty("height", height);
        json.addProperty("depth", depth);
        JsonArray paletteArr = new JsonArray();
        for (String entry : palette) {
            paletteArr.add(entry);
        }
        json.add("palette", paletteArr);
        // encode returns an empty string for empty data, and parse's decode treats a blank string
        // as empty bytes, so EMPTY round-trips.
        json.addProperty("data", encode(data));
        return json.toString();
    }

    /**
     * Parse from a JSON string. Returns {@link #EMPTY} on blank or malformed input.
     */
    public static StructureData parse(String value) {
        if (value == null || value.isBlank()) {
            return EMPTY;
        }
        try {
            // Syntax errors and non-object JSON both throw runtime exceptions here, which the
            // catch below turns into EMPTY.
            JsonObject json = JsonParser.parseString(value).getAsJsonObject();
            int w = optInt(json, "width", 0);
            int h = optInt(json, "height", 0);
            int d = optInt(json, "depth", 0);
            List<String> paletteOut = new ArrayList<>();
            if (json.has("palette") && json.get("palette").isJsonArray()) {
                for (JsonElement el : json.getAsJsonArray("palette")) {
                    // A palette element that is not a primitive throws, so one bad entry rejects
                    // the whole payload.
                    paletteOut.add(el.getAsString());
                }
            }
            // multiplyExact throws ArithmeticException on overflow, which also ends in EMPTY. Any
            // non-positive dimension gives 0, and decode then returns no bytes.
            int expectedSize = (w > 0 && h > 0 && d > 0)
                    ? Math.multiplyExact(Math.multiplyExact(w, h), d)
                    : 0;
            // The decoded array is at most expectedSize long and can be shorter if the compressed
            // stream ends early.
            byte[] decoded = json.has("data") && !json.get("data").isJsonNull()
                    ? decode(json.get("data").getAsString(), expectedSize)
                    : new byte[0];
            return new StructureData(
                    optString(json, "prompt"),
                    w, h, d,
                    List.copyOf(paletteOut),
                    decoded
            );
        } catch (RuntimeException ignored) {
            // This also catches invalid base64, which the decoder reports as
            // IllegalArgumentException.
            return EMPTY;
        }
    }

    private static String encode(byte[] raw) {
        if (raw.length == 0) return "";
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        // The output buffer starts at the raw length, with a floor of 64, and doubles whenever
        // deflate fills it. For 1000 raw bytes it starts at 1000 and grows to 2000 only if the
        // compressed output exceeds that.
        byte[] buffer = new byte[Math.max(64, raw.length)];
        int total = 0;
        while (!deflater.finished()) {
            if (total == buffer.length) {
                byte[] grown = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, grown, 0, total);
                buffer = grown;
            }
            total += deflater.deflate(buffer, total, buffer.length - total);
        }
        // end releases the deflater's native memory; the trimmed copy below drops the unused tail
        // of the buffer.
        deflater.end();
        byte[] compressed = new byte[total];
        System.arraycopy(buffer, 0, compressed, 0, total);
        return Base64.getEncoder().encodeToString(compressed);
    }

    private static byte[] decode(String encoded, int expectedSize) {
        // Without a positive expected size there is no grid to fill, so any data string is
        // ignored.
        if (encoded == null || encoded.isBlank() || expectedSize <= 0) return new byte[0];
        byte[] compressed = Base64.getDecoder().decode(encoded);
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        // The first guess is three times the compressed length, with a floor of 64, capped at
        // expectedSize. 100 compressed bytes with a 262144 limit start at 300.
        int initialSize = (int) Math.min(expectedSize, Math.max(64L, compressed.length * 3L));
        byte[] buffer = new byte[initialSize];
        int total = 0;
        try {
            while (!inflater.finished()) {
                if (total == buffer.length) {
                    // A full buffer at expectedSize stops inflation, so extra output is dropped
                    // and a small payload cannot expand past the grid size.
                    if (total >= expectedSize) {
                        break;
                    }
                    byte[] grown = new byte[(int) Math.min(expectedSize, buffer.length * 2L)];
                    System.arraycopy(buffer, 0, grown, 0, total);
                    buffer = grown;
                }
                int written = inflater.inflate(buffer, total, buffer.length - total);
                // Zero output with finished, needsInput (a truncated stream) or needsDictionary
                // means no further progress is possible; without this check the loop would spin
                // forever.
                if (written == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                total += written;
            }
        } catch (DataFormatException e) {
            // Corrupt deflate data yields empty bytes, not EMPTY, so parse keeps the prompt and
            // dimensions while isEmpty becomes true.
            return new byte[0];
        } finally {
            // Runs on every path, including the early return, so the inflater's native memory is
            // always released.
            inflater.end();
        }
        byte[] out = new byte[total];
        System.arraycopy(buffer, 0, out, 0, total);
        return out;
    }

    private static String optString(JsonObject json, String key) {
        // A missing key or JSON null gives an empty string; a non-primitive value throws and is
        // caught in parse.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static int optInt(JsonObject json, String key, int fallback) {
        // A non-numeric value throws NumberFormatException, which parse turns into EMPTY.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : fallback;
    }
}

/*
 * Parses a binary glTF 2.0 byte array into one flat triangle mesh, and can separately pull out the
 * first embedded image. read checks the header and splits the chunks into a JSON object and an
 * optional BIN byte array. parse then walks the primitives of every mesh through a Builder, which
 * uses readAccessor to decode positions, optional texture coordinates, vertex colours and indices
 * into shared arrays that grow as needed. extractEmbeddedTexture uses the same read, element and
 * buffer helpers but not the mesh path, and each public call reads the whole file again. The
 * checks in this class report bad structure as IOException.
 */
package com.garnevia.voxel.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reader for binary glTF 2.0 ({@code .glb}) files: the triangles of every mesh primitive, plus the
 * bytes of the first embedded image.
 */
public final class GLBParser {
    /**
     * Compared against the first little-endian int of the file; the error message in read shows it
     * as the ASCII text 'glTF'.
     */
    private static final int MAGIC_GLTF = 0x46546C67;
    private static final int CHUNK_JSON = 0x4E4F534A;
    private static final int CHUNK_BIN = 0x004E4942;
    /**
     * A primitive with no "mode" defaults to this value in addMesh, so it is read as a triangle
     * list.
     */
    private static final int MODE_TRIANGLES = 4;

    private GLBParser() {}

    /**
     * Triangle soup. Per vertex: {@code positions} holds x, y, z; {@code texCoords} holds u, v
     * (NaN where a vertex has none), or is null when no vertex has any; {@code colors} holds an
     * ARGB colour, or is null when no primitive has vertex colours.
     * {@code indices} holds three vertex indices per triangle.
     */
    public record MeshData(float[] positions, float[] texCoords, int[] colors, int[] indices) {
        public int vertexCount() {
            return positions.length / 3;
        }

        public int triangleCount() {
            return indices.length / 3;
        }
    }

    /** The two chunks of a GLB file. {@code bin} is null when the file has no BIN chunk. */
    private record Glb(JsonObject json, byte[] bin) {}

    /**
     * Read every triangle primitive of every mesh. Texture coordinates are kept only when a
     * {@code sampler} is given, since nothing else reads them.
     *
     * @throws IOException if the bytes are not a valid binary glTF 2.0 file
     */
    public static MeshData parse(byte[] glb, TextureSampler sampler) throws IOException {
        // The sampler is only tested for null here, so texture coordinates are kept only when a
        // caller will sample a texture.
        Glb file = read(glb);
        Builder out = new Builder(file, sampler != null);
        for (JsonElement mesh : array(file.json, "meshes")) {
            out.addMesh(mesh.getAsJsonObject());
        }
        return out.build();
    }

    /**
     * Return the bytes of the first image in the file (a bufferView into the BIN chunk), or null
     * when the file holds no embedded image.
     *
     * @throws IOException if the bytes are not a valid binary glTF 2.0 file
     */
    public static byte[] extractEmbeddedTexture(byte[] glb) throws IOException {
        Glb file = read(glb);
        JsonArray images = array(file.json, "images");
        // Only images[0] is looked at. An image given by URI rather than bufferView also yields
        // null.
        if (images.isEmpty()) return null;
        JsonObject image = images.get(0).getAsJsonObject();
        if (!image.has("bufferView")) return null;
        JsonObject view = element(file.json, "bufferViews", image.get("bufferView").getAsInt());
        ByteBuffer buffer = buffer(file);
        int offset = intOr(view, "byteOffset", 0);
        int length = view.get("byteLength").getAsInt();
        // Checked against the BIN chunk's size, so a view pointing past the chunk fails rather
        // than reading out of bounds.
        if (offset < 0 || length < 0 || offset + length > buffer.capacity()) {
            throw new IOException("image bufferView lies outside its buffer");
        }
        byte[] bytes = new byte[length];
        buffer.get(offset, bytes);
        return bytes;
    }

    // --- file structure ---

    private static Glb read(byte[] glb) throws IOException {
        // Twenty bytes is the 12-byte file header plus the 8-byte header of the first chunk, which
        // is the least a valid file needs.
        if (glb == null || glb.length < 20) {
            throw new IOException("not a GLB file: " + (glb == null ? 0 : glb.length)
                    + " bytes is too short for a header and a JSON chunk");
        }
        ByteBuffer in = ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN);
        int magic = in.getInt(0);
        if (magic != MAGIC_GLTF) {
            throw new IOException(String.format("not a GLB file: magic is 0x%08X, expected 0x%08X ('glTF')",
                    magic, MAGIC_GLTF));
        }
        int version = in.getInt(4);
        if (version != 2) {
            throw new IOException("unsupported glTF version " + version + ", expected 2");
        }
        // Read as unsigned so a large value is not negative. A header length smaller than the
        // array is allowed, and chunks are then read only up to that length.
        long length = Integer.toUnsignedLong(in.getInt(8));
        if (length > glb.length) {
            throw new IOException("GLB header says " + length + " bytes, but the file has " + glb.length);
        }

        JsonObject json = null;
        byte[] bin = null;
        int pos = 12;
        // Eight bytes must remain for a chunk header. Trailing bytes shorter than that are
        // ignored.
        while (pos + 8 <= length) {
            long chunkLength = Integer.toUnsignedLong(in.getInt(pos));
            int chunkType = in.getInt(pos + 4);
            int start = pos + 8;
            if (start + chunkLength > length) {
                throw new IOException("GLB chunk at byte " + pos + " runs past the end of the file");
            }
            // The first chunk must be JSON. Any chunk after it is either the first BIN chunk or is
            // skipped.
            if (json == null) {
                if (chunkType != CHUNK_JSON) {
                    throw new IOException(String.format("GLB's first chunk is 0x%08X, expected JSON", chunkType));
                }
                String text = new String(glb, start, (int) chunkLength, StandardCharsets.UTF_8);
                try {
                    json = JsonParser.parseString(text).getAsJsonObject();
                } catch (JsonParseException | IllegalStateException e) {
                    throw new IOException("GLB's JSON chunk is not a JSON object: " + e.getMessage(), e);
                }
            } else if (chunkType == CHUNK_BIN && bin == null) {
                // Only the first BIN chunk is copied; later BIN chunks are ignored.
                bin = Arrays.copyOfRange(glb, start, (int) (start + chunkLength));
            }
            // Chunks are padded to 4 bytes; unknown chunk types are skipped.
            pos = (int) (start + ((chunkLength + 3) & ~3L));
        }
        if (json == null) {
            throw new IOException("GLB file has no JSON chunk");
        }
        return new Glb(json, bin);
    }

    /** A GLB's one buffer is its BIN chunk. */
    private static ByteBuffer buffer(Glb file) throws IOException {
        if (file.bin == null) throw new IOException("the file has no BIN chunk to read from");
        return ByteBuffer.wrap(file.bin).order(ByteOrder.LITTLE_ENDIAN);
    }

    // --- accessors ---

    /** Read an accessor as numbers, {@code count * components} of them, honouring {@code normalized}. */
    private static double[] readAccessor(Glb file, int index) throws IOException {
        // Every field but "normalized" and the byte offsets is required; a missing one makes the
        // get call fail.
        JsonObject accessor = element(file.json, "accessors", index);
        int componentType = accessor.get("componentType").getAsInt();
        int components = components(accessor.get("type").getAsString());
        int count = accessor.get("count").getAsInt();
        boolean normalized = accessor.has("normalized") && accessor.get("normalized").getAsBoolean();
        int componentSize = componentSize(componentType);
        double[] out = new double[count * components];
        // An accessor without a bufferView reads as zeros.
        if (!accessor.has("bufferView")) return out;

        JsonObject view = element(file.json, "bufferViews", accessor.get("bufferView").getAsInt());
        ByteBuffer buffer = buffer(file);
        // The accessor's offset is relative to its view, and the view's offset is relative to the
        // BIN chunk, so both are added.
        int start = intOr(view, "byteOffset", 0) + intOr(accessor, "byteOffset", 0);
        int elementSize = components * componentSize;
        // With no byteStride, elements are tightly packed. A float VEC3 has an element size and
        // stride of 3 * 4 = 12.
        int stride = intOr(view, "byteStride", elementSize);
        if (count > 0) {
            // The last element starts at (count - 1) strides and needs one full element after
            // that. With start 0, count 3 and stride 12, end is 24 + 12 = 36, which must not pass
            // the view's end.
            long end = start + (long) (count - 1) * stride + elementSize;
            long viewEnd = intOr(view, "byteOffset", 0) + (long) view.get("byteLength").getAsInt();
            if (start < 0 || end > viewEnd || viewEnd > buffer.capacity()) {
                throw new IOException("accessor " + index + " reads past the end of its buffer");
            }
        }
        for (int i = 0; i < count; i++) {
            int base = start + i * stride;
            for (int c = 0; c < components; c++) {
                out[i * components + c] = component(buffer, base + c * componentSize, componentType, normalized);
            }
        }
        return out;
    }

    private static double component(ByteBuffer b, int at, int componentType, boolean normalized) throws IOException {
        return switch (componentType) {
            // Normalized signed values are divided by the largest positive value and clamped, so
            // -128 gives -128 / 127 ≈ -1.008, which is clamped to -1.
            case 5120 -> normalized ? Math.max(b.get(at) / 127.0, -1) : b.get(at);
            case 5121 -> normalized ? (b.get(at) & 0xFF) / 255.0 : b.get(at) & 0xFF;
            case 5122 -> normalized ? Math.max(b.getShort(at) / 32767.0, -1) : b.getShort(at);
            case 5123 -> normalized ? (b.getShort(at) & 0xFFFF) / 65535.0 : b.getShort(at) & 0xFFFF;
            // Read as unsigned and never normalized, so large index values stay positive.
            case 5125 -> Integer.toUnsignedLong(b.getInt(at));
            case 5126 -> b.getFloat(at);
            default -> throw new IOException("unknown accessor componentType " + componentType);
        };
    }

    private static int componentSize(int componentType) throws IOException {
        return switch (componentType) {
            case 5120, 5121 -> 1;
            case 5122, 5123 -> 2;
            case 5125, 5126 -> 4;
            default -> throw new IOException("unknown accessor componentType " + componentType);
        };
    }

    private static int components(String type) throws IOException {
        return switch (type) {
            case "SCALAR" -> 1;
            case "VEC2" -> 2;
            case "VEC3" -> 3;
            case "VEC4" -> 4;
            default -> throw new IOException("unsupported accessor type " + type);
        };
    }

    // --- JSON helpers ---

    private static JsonArray array(JsonObject json, String key) {
        // A missing key, or a value that is not an array, is treated as an empty array, so a file
        // with no meshes parses to an empty mesh.
        return json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject element(JsonObject json, String key, int index) throws IOException {
        JsonArray a = array(json, key);
        if (index < 0 || index >= a.size()) throw new IOException(key + "[" + index + "] does not exist");
        return a.get(index).getAsJsonObject();
    }

    private static int intOr(JsonObject json, String key, int fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : fallback;
    }

    /** Collects the vertices and triangles of the primitives it is given. */
    private static final class Builder {
        private final Glb file;
        private final boolean readTexCoords;
        /**
         * The vertex arrays grow together. colors.length is their shared capacity in vertices, and
         * positions and texCoords hold 3 and 2 floats per vertex.
         */
        private float[] positions = new float[3 * 1024];
        private float[] texCoords = new float[2 * 1024];
        private int[] colors = new int[1024];
        private int[] indices = new int[3 * 1024];
        private int vertexCount;
        private int indexCount;
        private boolean anyTexCoords;
        private boolean anyColors;

        Builder(Glb file, boolean readTexCoords) {
            this.file = file;
            this.readTexCoords = readTexCoords;
        }

        /**
         * A primitive with no attributes object, or one without POSITION, is skipped rather than
         * rejected.
         */
        void addMesh(JsonObject mesh) throws IOException {
            for (JsonElement p : array(mesh, "primitives")) {
                JsonObject primitive = p.getAsJsonObject();
                // Points, lines, strips and fans are skipped: only plain triangle lists are read.
                if (intOr(primitive, "mode", MODE_TRIANGLES) != MODE_TRIANGLES) continue;
                JsonObject attributes = primitive.getAsJsonObject("attributes");
                if (attributes == null || !attributes.has("POSITION")) continue;
                addPrimitive(primitive, attributes);
            }
        }

        private void addPrimitive(JsonObject primitive, JsonObject attributes) throws IOException {
            double[] pos = readAccessor(file, attributes.get("POSITION").getAsInt());
            // Every attribute of the primitive is assumed to have this many entries. Indices are
            // range-checked against it.
            int count = pos.length / 3;
            double[] uv = readTexCoords && attributes.has("TEXCOORD_0")
                    ? readAccessor(file, attributes.get("TEXCOORD_0").getAsInt()) : null;
            double[] color = null;
            int colorComponents = 0;
            if (attributes.has("COLOR_0")) {
                color = readAccessor(file, attributes.get("COLOR_0").getAsInt());
                // The component count is derived from the colour array's size, so VEC3 and VEC4
                // colours both work. With 100 vertices, 400 numbers give 4 per colour.
                colorComponents = count == 0 ? 4 : color.length / count;
            }

            int[] tri;
            if (primitive.has("indices")) {
                double[] raw = readAccessor(file, primitive.get("indices").getAsInt());
                // A trailing partial triangle is dropped. For example, 10 indices keep only the
                // first 9.
                tri = new int[raw.length - raw.length % 3];
                for (int i = 0; i < tri.length; i++) {
                    // Indices are local to this primitive, from 0 to count - 1. They are offset
                    // into the shared arrays further down.
                    long index = (long) raw[i];
                    if (index < 0 || index >= count) {
                        throw new IOException("vertex index " + index + " is out of range (" + count + " vertices)");
                    }
                    tri[i] = (int) index;
                }
            } else {
                // Without indices, each run of three vertices is one triangle. With 7 vertices, 6
                // are used, and the 7th is still copied but no triangle refers to it.
                tri = new int[count - count % 3];
                for (int i = 0; i < tri.length; i++) tri[i] = i;
            }
            // A primitive with no whole triangle adds no vertices and does not set anyTexCoords or
            // anyColors.
            if (tri.length == 0) return;

            // Capacity is secured before either copy loop, so the writes below stay in bounds.
            ensureCapacity(vertexCount + count, indexCount + tri.length);
            for (int i = 0; i < count; i++) {
                int v = vertexCount + i;
                for (int c = 0; c < 3; c++) positions[v * 3 + c] = (float) pos[i * 3 + c];
                texCoords[v * 2] = uv == null ? Float.NaN : (float) uv[i * 2];
                texCoords[v * 2 + 1] = uv == null ? Float.NaN : (float) uv[i * 2 + 1];
                colors[v] = vertexColor(color, colorComponents, i);
            }
            // Shifting by the current vertexCount points the indices at this primitive's own
            // vertices. After 100 earlier vertices, local index 2 becomes 102.
            for (int i = 0; i < tri.length; i++) indices[indexCount + i] = vertexCount + tri[i];
            vertexCount += count;
            indexCount += tri.length;
            anyTexCoords |= uv != null;
            anyColors |= color != null;
        }

        private static int vertexColor(double[] color, int components, int i) {
            // Vertices without colours get the voxelizer's plain colour, so the colours array
            // stays aligned with positions.
            if (color == null) return Voxelizer.PLAIN_COLOR;
            int r = channel(color[i * components]);
            int g = channel(color[i * components + 1]);
            int b = channel(color[i * components + 2]);
            // Alpha is always opaque. A fourth colour component, when present, is ignored.
            return 0xFF000000 | r << 16 | g << 8 | b;
        }

        private static int channel(double c) {
            // Components are clamped to 0..1 and rounded, so 0.5 gives 128 and -0.2 gives 0.
            return (int) Math.round(Math.min(Math.max(c, 0), 1) * 255);
        }

        private void ensureCapacity(int vertices, int indexTotal) {
            // Growth at least doubles the capacity. Needing 1500 vertices with room for 1024 gives
            // max(1500, 2048) = 2048.
            if (vertices > colors.length) {
                int n = Math.max(vertices, colors.length * 2);
                positions = Arrays.copyOf(positions, n * 3);
                texCoords = Arrays.copyOf(texCoords, n * 2);
                colors = Arrays.copyOf(colors, n);
            }
            if (indexTotal > indices.length) {
                indices = Arrays.copyOf(indices, Math.max(indexTotal, indices.length * 2));
            }
        }

        /**
         * The arrays are trimmed to the counts used. texCoords and colors are null only when no
         * kept primitive supplied them.
         */
        MeshData build() {
            return new MeshData(
                    Arrays.copyOf(positions, vertexCount * 3),
                    anyTexCoords ? Arrays.copyOf(texCoords, vertexCount * 2) : null,
                    anyColors ? Arrays.copyOf(colors, vertexCount) : null,
                    Arrays.copyOf(indices, indexCount));
        }
    }
}

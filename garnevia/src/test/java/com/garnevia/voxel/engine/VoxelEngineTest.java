/*
 * Tests the path from a binary glTF model to blocks. GLBParser reads a GLB into MeshData,
 * TextureSampler gives the pixel colour at a texture coordinate, Voxelizer fills a grid from a
 * mesh and its colours, and BlockMapper maps colours to blocks. All inputs are built in memory:
 * png makes an image of coloured rows, quad writes one textured quad with a chosen index type, and
 * glb wraps JSON and binary data in the GLB container.
 */
package com.garnevia.voxel.engine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VoxelEngineTest {
    /**
     * These are fully opaque ARGB values, and png draws into a TYPE_INT_ARGB image, so sampled
     * pixels can be compared to them as plain ints.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    /** A PNG whose rows, top to bottom, are the given colours (two pixels wide). */
    private static byte[] png(int... rows) throws IOException {
        BufferedImage image = new BufferedImage(2, rows.length, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < rows.length; y++) for (int x = 0; x < 2; x++) image.setRGB(x, y, rows[y]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A GLB file: header, JSON chunk and BIN chunk, each chunk padded to 4 bytes. */
    private static byte[] glb(String json, byte[] bin) {
        // (n + 3) & ~3 rounds up to a multiple of four, so 13 becomes 16. The JSON is padded with
        // spaces, as GLB requires, while Arrays.copyOf pads the binary chunk with zeros.
        // json.length() counts chars, which equals the UTF-8 byte count only for ASCII JSON like
        // this.
        byte[] j = Arrays.copyOf(json.getBytes(StandardCharsets.UTF_8), (json.length() + 3) & ~3);
        for (int i = json.length(); i < j.length; i++) j[i] = ' ';
        byte[] b = Arrays.copyOf(bin, (bin.length + 3) & ~3);
        int length = 12 + 8 + j.length + 8 + b.length;
        // GLB is little-endian throughout. The 12-byte header is followed by each chunk as its
        // length, its type word and its bytes.
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x46546C67).putInt(2).putInt(length)
                .putInt(j.length).putInt(0x4E4F534A).put(j)
                .putInt(b.length).putInt(0x004E4942).put(b).array();
    }

    /** A 2x1 quad in the XZ plane, indexed with the given component type. */
    private static byte[] quad(int indexType, String extraJson, byte[] extraBin) {
        // glTF component codes: 5121 gives 1-byte indices, 5123 gives 2-byte indices, and anything
        // else gives 4-byte indices.
        int indexSize = indexType == 5121 ? 1 : indexType == 5123 ? 2 : 4;
        // The first 48 bytes hold four VEC3 float positions, the next 32 hold four VEC2 texture
        // coordinates, and the next 24 hold six indices at the widest 4-byte size. Any extra bytes
        // come after these.
        ByteBuffer bin = ByteBuffer.allocate(48 + 32 + 24 + extraBin.length).order(ByteOrder.LITTLE_ENDIAN);
        // Positions (0,0,0), (2,0,0), (2,0,1), (0,0,1), then texture coordinates (0,0), (1,0),
        // (1,1), (0,1).
        for (float v : new float[] {0, 0, 0, 2, 0, 0, 2, 0, 1, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1}) bin.putFloat(v);
        for (int i : new int[] {0, 1, 2, 0, 2, 3}) {
            if (indexSize == 1) bin.put((byte) i);
            else if (indexSize == 2) bin.putShort((short) i);
            else bin.putInt(i);
        }
        // Extra bytes always start at 80 + 24 = 104. With 1- or 2-byte indices the gap stays
        // unused, and view 2 covers only 6 × indexSize bytes.
        bin.position(104).put(extraBin);
        // Accessors 0 to 2 read views 0 to 2, and view 3 exposes the extra bytes. extraJson is
        // appended after the accessors array, so it must begin with a comma.
        String json = """
                {"asset":{"version":"2.0"},
                 "meshes":[{"primitives":[{"attributes":{"POSITION":0,"TEXCOORD_0":1},"indices":2}]}],
                 "buffers":[{"byteLength":%d}],
                 "bufferViews":[{"buffer":0,"byteOffset":0,"byteLength":48},{"buffer":0,"byteOffset":48,"byteLength":32},
                                {"buffer":0,"byteOffset":80,"byteLength":%d},{"buffer":0,"byteOffset":104,"byteLength":%d}],
                 "accessors":[{"bufferView":0,"componentType":5126,"count":4,"type":"VEC3"},
                              {"bufferView":1,"componentType":5126,"count":4,"type":"VEC2"},
                              {"bufferView":2,"componentType":%d,"count":6,"type":"SCALAR"}]%s}"""
                .formatted(bin.capacity(), 6 * indexSize, extraBin.length, indexType, extraJson);
        return glb(json, bin.array());
    }

    @Test
    void parsesTrianglesWithAnyIndexType() throws IOException {
        TextureSampler sampler = new TextureSampler(png(RED), false);
        for (int type : new int[] {5121, 5123, 5125}) {
            // Floats 6 to 8 are vertex 2, (2, 0, 1), and texture floats 4 to 5 are its (1, 1),
            // whatever the index width.
            GLBParser.MeshData mesh = GLBParser.parse(quad(type, "", new byte[0]), sampler);
            assertEquals(2, mesh.triangleCount(), "type " + type);
            assertArrayEquals(new int[] {0, 1, 2, 0, 2, 3}, mesh.indices(), "type " + type);
            assertArrayEquals(new float[] {2, 0, 1}, Arrays.copyOfRange(mesh.positions(), 6, 9));
            assertArrayEquals(new float[] {1, 1}, Arrays.copyOfRange(mesh.texCoords(), 4, 6));
        }
        // Without a sampler the texture coordinates are not kept.
        assertNull(GLBParser.parse(quad(5123, "", new byte[0]), null).texCoords());
    }

    @Test
    void notAGlbIsRefusedSayingWhy() {
        byte[] version1 = quad(5123, "", new byte[0]);
        // Byte 4 is the low byte of the little-endian version word, so only the version changes,
        // to 1. The eight zero bytes below are shorter than the 12-byte header.
        version1[4] = 1;
        for (Map.Entry<byte[], String> c : List.of(
                Map.entry("just some text, not a model".getBytes(StandardCharsets.UTF_8), "magic"),
                Map.entry(new byte[8], "too short"),
                Map.entry(version1, "version 1"))) {
            IOException e = assertThrows(IOException.class, () -> GLBParser.parse(c.getKey(), null));
            assertTrue(e.getMessage().contains(c.getValue()), e.getMessage());
            assertThrows(IOException.class, () -> GLBParser.extractEmbeddedTexture(c.getKey()));
        }
    }

    @Test
    void embeddedTextureComesFromTheBinChunk() throws IOException {
        byte[] image = png(RED, BLUE);
        // The PNG sits in view 3 at offset 104, and images[0] points there. The returned bytes
        // must equal it exactly, because the view's byteLength leaves out the chunk padding.
        byte[] inBin = quad(5123, ",\"images\":[{\"bufferView\":3,\"mimeType\":\"image/png\"}]", image);
        assertArrayEquals(image, GLBParser.extractEmbeddedTexture(inBin));
        assertNull(GLBParser.extractEmbeddedTexture(quad(5123, "", new byte[0])));
    }

    @Test
    void samplerReadsVFromTheTopUnlessFlipped() throws IOException {
        // Row 0 is red and row 1 is blue. Unflipped, v grows downward, so v = 0.1 falls in the top
        // row and 0.9 in the bottom row.
        TextureSampler gltf = new TextureSampler(png(RED, BLUE), false);
        assertEquals(RED, gltf.sample(0.5f, 0.1f));
        assertEquals(BLUE, gltf.sample(0.5f, 0.9f));
        assertEquals(RED, gltf.sample(1.5f, 1.1f)); // wraps around
        // Flipped, v is measured from the bottom, so 0.1 lands in the blue row.
        assertEquals(BLUE, new TextureSampler(png(RED, BLUE), true).sample(0.5f, 0.1f));
        assertThrows(IOException.class, () -> new TextureSampler("no image".getBytes(), false));
    }

    @Test
    void voxelizerSpansTheLongestSideAndColoursFromSamplerVertexColoursOrPlain() throws IOException {
        // A 4 x 2 quad in the y = 0 plane, with texture coordinates over the whole image and the
        // same colour on every vertex.
        float[] positions = {0, 0, 0, 4, 0, 0, 4, 0, 2, 0, 0, 2};
        float[] uv = {0, 0, 1, 0, 1, 1, 0, 1};
        int[] indices = {0, 1, 2, 0, 2, 3};
        int[] colors = {0xFF102030, 0xFF102030, 0xFF102030, 0xFF102030};

        // The texture colour wins over the vertex colours that are also given, so every voxel is
        // blue.
        Voxelizer.VoxelGrid textured = Voxelizer.voxelize(new GLBParser.MeshData(positions, uv, colors, indices), 8,
                new TextureSampler(png(BLUE), false));
        assertEquals(8, textured.size());
        // 4 x 2 scaled to 8 voxels along x gives 8 x 4 voxels on the y = 0 layer.
        assertEquals(32, textured.voxels().size());
        for (BlockPos p : textured.voxels().keySet()) {
            assertTrue(p.getX() >= 0 && p.getX() < 8 && p.getY() == 0 && p.getZ() >= 0 && p.getZ() < 4, p.toString());
        }
        assertEquals(Set.of(BLUE), Set.copyOf(textured.voxels().values()));

        // With no sampler the vertex colour is used. With neither texture coordinates nor vertex
        // colours, every voxel takes PLAIN_COLOR.
        Voxelizer.VoxelGrid coloured = Voxelizer.voxelize(new GLBParser.MeshData(positions, uv, colors, indices), 8, null);
        assertEquals(Set.of(0xFF102030), Set.copyOf(coloured.voxels().values()));
        Voxelizer.VoxelGrid plain = Voxelizer.voxelize(new GLBParser.MeshData(positions, null, null, indices), 8, null);
        assertEquals(Set.of(Voxelizer.PLAIN_COLOR), Set.copyOf(plain.voxels().values()));

        // An empty mesh gives an empty grid rather than an exception.
        assertTrue(Voxelizer.voxelize(new GLBParser.MeshData(new float[0], null, null, new int[0]), 8, null).voxels().isEmpty());
    }

    @Test
    void everyTableBlockColourMapsBackToItsBlock() {
        List<Block> table = List.of(Blocks.WHITE_CONCRETE, Blocks.ORANGE_CONCRETE, Blocks.MAGENTA_CONCRETE,
                Blocks.LIGHT_BLUE_CONCRETE, Blocks.YELLOW_CONCRETE, Blocks.LIME_CONCRETE, Blocks.PINK_CONCRETE,
                Blocks.GRAY_CONCRETE, Blocks.LIGHT_GRAY_CONCRETE, Blocks.CYAN_CONCRETE, Blocks.PURPLE_CONCRETE,
                Blocks.BLUE_CONCRETE, Blocks.BROWN_CONCRETE, Blocks.GREEN_CONCRETE, Blocks.RED_CONCRETE,
                Blocks.BLACK_CONCRETE, Blocks.STONE, Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.BIRCH_PLANKS,
                Blocks.SANDSTONE, Blocks.BRICKS);
        for (Block block : table) {
            assertSame(block, BlockMapper.getClosestBlock(BlockMapper.getBlockColor(block)).getBlock(), block.toString());
        }
        // Air, which is not in the list, gets the fixed 0xFF808080 rather than failing.
        assertEquals(0xFF808080, BlockMapper.getBlockColor(Blocks.AIR));
    }
}

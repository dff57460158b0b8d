/*
 * Draws each video screen block's own tile of the current video frame, so a wall of screen blocks
 * shows the whole frame together. render maps the block's tile position to a slice of the frame's
 * UV range and hands it to drawFace. drawFace draws on the block face opposite the projector's
 * facing. textureFor keeps one registered dynamic texture per frame file path in a static map,
 * loading and stylizing the file on first use.
 */
package com.garnevia.client;

import com.garnevia.block.entity.VideoScreenBlockEntity;
import com.garnevia.image.ImageToMap;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public class VideoScreenBlockRenderer implements BlockEntityRenderer<VideoScreenBlockEntity> {
    /**
     * One entry per distinct frame file, keyed by absolute path. Failed loads return null and are
     * not stored, so they are tried again.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();
    /**
     * Passed to ImageToMap.stylize as its size argument for every frame loaded.
     */
    private static final int RENDER_FRAME_MAX_DIMENSION = 128;
    /**
     * Faces are drawn this far outside the block so they do not share a plane with the block's own
     * faces.
     */
    private static final float EPS = 0.002f;

    public VideoScreenBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(VideoScreenBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        if (!blockEntity.hasFrame()) {
            return;
        }

        Path framePath = blockEntity.currentFramePath();
        ResourceLocation texture = textureFor(framePath);
        if (texture == null) {
            return;
        }

        // Each block takes 1/width of u and 1/height of v. With width 4 and tileX 1, u runs 0.25
        // to 0.5. v is 0 at the top of the image, so tileY 0 shows the top row.
        float u1 = blockEntity.getTileX() / (float) blockEntity.getScreenWidth();
        float u2 = (blockEntity.getTileX() + 1) / (float) blockEntity.getScreenWidth();
        float v1 = blockEntity.getTileY() / (float) blockEntity.getScreenHeight();
        float v2 = (blockEntity.getTileY() + 1) / (float) blockEntity.getScreenHeight();

        VertexConsumer vertices = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));
        Direction visibleFacing = blockEntity.getProjectorFacing().getOpposite();
        // FULL_BRIGHT replaces packedLight, so the frame shows at full brightness even in
        // darkness.
        drawFace(vertices, poseStack.last(), visibleFacing, u1, v1, u2, v2, LightTexture.FULL_BRIGHT);
    }

    private static ResourceLocation textureFor(Path framePath) {
        // File existence is checked on every render before the cache lookup, so a frame whose file
        // is gone stops drawing.
        String key = framePath.toAbsolutePath().toString();
        if (!Files.exists(framePath)) {
            return null;
        }
        return TEXTURES.computeIfAbsent(key, ignored -> loadTexture(framePath));
    }

    private static ResourceLocation loadTexture(Path framePath) {
        try {
            BufferedImage source = ImageIO.read(framePath.toFile());
            BufferedImage stylized = ImageToMap.stylize(source, RENDER_FRAME_MAX_DIMENSION);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(stylized, "png", output);
            NativeImage image = NativeImage.read(new ByteArrayInputStream(output.toByteArray()));
            DynamicTexture dynamicTexture = new DynamicTexture(image);
            // No blur and no mipmaps, so the frame is sampled nearest-neighbour.
            dynamicTexture.setFilter(false, false);
            // The location the texture manager returns is what gets cached and drawn.
            return Minecraft.getInstance().getTextureManager().register("higgsfield/video_frame", dynamicTexture);
        } catch (IOException ignored) {
            return null;
        }
    }

    private static void drawFace(VertexConsumer vertices, PoseStack.Pose pose, Direction facing,
                                 float u1, float v1, float u2, float v2, int light) {
        // Each case puts its quad EPS outside one side face. Its corners are ordered so the first
        // is top-left as seen from outside, which keeps the frame upright and unmirrored on every
        // side. UP and DOWN draw nothing.
        switch (facing) {
            case NORTH -> quad(vertices, pose,
                    1f, 1f, -EPS,
                    0f, 1f, -EPS,
                    0f, 0f, -EPS,
                    1f, 0f, -EPS,
                    u1, v1, u2, v2,
                    0f, 0f, -1f,
                    light);
            case SOUTH -> quad(vertices, pose,
                    0f, 1f, 1f + EPS,
                    1f, 1f, 1f + EPS,
                    1f, 0f, 1f + EPS,
                    0f, 0f, 1f + EPS,
                    u1, v1, u2, v2,
                    0f, 0f, 1f,
                    light);
            case EAST -> quad(vertices, pose,
                    1f + EPS, 1f, 1f,
                    1f + EPS, 1f, 0f,
                    1f + EPS, 0f, 0f,
                    1f + EPS, 0f, 1f,
                    u1, v1, u2, v2,
                    1f, 0f, 0f,
                    light);
            case WEST -> quad(vertices, pose,
                    -EPS, 1f, 0f,
                    -EPS, 1f, 1f,
                    -EPS, 0f, 1f,
                    -EPS, 0f, 0f,
                    u1, v1, u2, v2,
                    -1f, 0f, 0f,
                    light);
            default -> {
            }
        }
    }

    /**
     * Corners go top-left, top-right, bottom-right, bottom-left, with the UV rectangle's corners
     * in the same order.
     */
    private static void quad(VertexConsumer vertices, PoseStack.Pose pose,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float x4, float y4, float z4,
                             float u1, float v1, float u2, float v2,
                             float nx, float ny, float nz,
                             int light) {
        vertex(vertices, pose, x1, y1, z1, u1, v1, nx, ny, nz, light);
        vertex(vertices, pose, x2, y2, z2, u2, v1, nx, ny, nz, light);
        vertex(vertices, pose, x3, y3, z3, u2, v2, nx, ny, nz, light);
        vertex(vertices, pose, x4, y4, z4, u1, v2, nx, ny, nz, light);
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose,
                               float x, float y, float z,
                               float u, float v,
                               float nx, float ny, float nz,
                               int light) {
        // Opaque white colour and NO_OVERLAY leave the frame texture untinted; the normal is
        // transformed by the pose like the position.
        vertices.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}

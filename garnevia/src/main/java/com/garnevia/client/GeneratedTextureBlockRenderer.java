/*
 * Draws a block entity as a cube whose six faces all show one texture, made from the image file
 * named by the entity's source path. Each frame the path is looked up in a static cache. The first
 * lookup for a path reads the file, passes it to ImageToMap.stylize with a size limit of 128,
 * encodes the result as PNG and uploads that as a dynamic texture. Each face is then sent as four
 * vertices whose UVs span the whole texture.
 */
package com.garnevia.client;

import com.garnevia.block.entity.GeneratedTextureBlockEntity;
import com.garnevia.image.ImageToMap;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class GeneratedTextureBlockRenderer implements BlockEntityRenderer<GeneratedTextureBlockEntity> {
    /**
     * Keyed by source path. If the loader returns null, computeIfAbsent stores nothing, so a
     * failed load is tried again on the next frame.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();
    private static final int TEXTURE_MAX_DIMENSION = 128;
    /**
     * Pushes every face just outside the unit cube, for example the first face to z = -0.001
     * instead of 0, so it is not drawn in the same plane as surfaces on the block boundary.
     */
    private static final float EPS = 0.001F;

    public GeneratedTextureBlockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(GeneratedTextureBlockEntity blockEntity, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        ResourceLocation texture = textureFor(blockEntity.getSourcePath());
        // The path is null, blank or missing, or loading failed, so nothing is drawn.
        if (texture == null) return;
        // No culling means both sides of each quad are drawn, so vertex winding cannot hide a
        // face.
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));
        PoseStack.Pose pose = poseStack.last();
        // The faces, in order, are z=0 (normal -Z), z=1 (+Z), x=1 (+X), x=0 (-X), y=1 (+Y) and y=0
        // (-Y).
        quad(vertices, pose, 0, 1, -EPS, 1, 1, -EPS, 1, 0, -EPS, 0, 0, -EPS, 0, 0, -1, packedLight);
        quad(vertices, pose, 1, 1, 1 + EPS, 0, 1, 1 + EPS, 0, 0, 1 + EPS, 1, 0, 1 + EPS, 0, 0, 1, packedLight);
        quad(vertices, pose, 1 + EPS, 1, 0, 1 + EPS, 1, 1, 1 + EPS, 0, 1, 1 + EPS, 0, 0, 1, 0, 0, packedLight);
        quad(vertices, pose, -EPS, 1, 1, -EPS, 1, 0, -EPS, 0, 0, -EPS, 0, 1, -1, 0, 0, packedLight);
        quad(vertices, pose, 0, 1 + EPS, 1, 1, 1 + EPS, 1, 1, 1 + EPS, 0, 0, 1 + EPS, 0, 0, 1, 0, packedLight);
        quad(vertices, pose, 0, -EPS, 0, 1, -EPS, 0, 1, -EPS, 1, 0, -EPS, 1, 0, -1, 0, packedLight);
    }

    private static ResourceLocation textureFor(String sourcePath) {
        // The file check runs before the cache is consulted, so once the file is deleted, drawing
        // stops even if a texture was cached.
        if (sourcePath == null || sourcePath.isBlank() || !Files.exists(Path.of(sourcePath))) return null;
        return TEXTURES.computeIfAbsent(sourcePath, GeneratedTextureBlockRenderer::loadTexture);
    }

    // Stylizes the source image and uploads it as an unfiltered dynamic texture
    private static ResourceLocation loadTexture(String sourcePath) {
        try (InputStream input = Files.newInputStream(Path.of(sourcePath))) {
            BufferedImage source = ImageIO.read(input);
            BufferedImage stylized = ImageToMap.stylize(source, TEXTURE_MAX_DIMENSION);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(stylized, "png", output);
            // Encoding to PNG and decoding again converts the BufferedImage into a NativeImage.
            NativeImage image = NativeImage.read(new ByteArrayInputStream(output.toByteArray()));
            DynamicTexture dynamicTexture = new DynamicTexture(image);
            // Turns off blur and mipmapping, so pixels stay sharp when scaled up.
            dynamicTexture.setFilter(false, false);
            return Minecraft.getInstance().getTextureManager().register("garnevia/texture_block", dynamicTexture);
        } catch (IOException ignored) {
            return null;
        }
    }

    private static void quad(VertexConsumer vertices, PoseStack.Pose pose,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            float nx, float ny, float nz, int light) {
        // The UV corners follow (0,0), (1,0), (1,1), (0,1). On the first face, the image's
        // top-left lands at (0, 1, -EPS).
        vertex(vertices, pose, x1, y1, z1, 0, 0, nx, ny, nz, light);
        vertex(vertices, pose, x2, y2, z2, 1, 0, nx, ny, nz, light);
        vertex(vertices, pose, x3, y3, z3, 1, 1, nx, ny, nz, light);
        vertex(vertices, pose, x4, y4, z4, 0, 1, nx, ny, nz, light);
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, float nx, float ny, float nz, int light) {
        // A white color leaves the texture untinted. The normal goes through the pose, so lighting
        // follows any rotation.
        vertices.addVertex(pose, x, y, z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, nx, ny, nz);
    }
}

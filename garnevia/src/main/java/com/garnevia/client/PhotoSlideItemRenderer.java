/*
 * Draws a photo slide item as a flat two-sided card with the frame texture. When the stack's
 * SOURCE_IMAGE path names an existing, readable file, it also lays a square crop of that image
 * over the card's centre. renderByItem draws the frame first, then gets the photo texture from
 * textureFor, which keeps one registered dynamic texture per path in a shared static map filled by
 * loadTexture. drawPhoto uses PhotoUv.cover to pick the centred square of that texture. Both
 * drawing paths end in the same quad and vertex helpers.
 */
package com.garnevia.client;

import com.garnevia.Garnevia;
import com.garnevia.image.ImageToMap;
import com.garnevia.registry.ModDataComponents;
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
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class PhotoSlideItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation FRAME_TEXTURE = ResourceLocation.fromNamespaceAndPath(Garnevia.MODID,
            "textures/item/photo_slide_loaded.png");
    /**
     * Keyed by the raw path string and shared by every stack. A failed load returns null, which
     * HashMap.computeIfAbsent does not store, so that path is read again on the next render.
     */
    private static final Map<String, TextureInfo> TEXTURES = new HashMap<>();

    /**
     * The two card faces sit 0.004 apart around mid-depth 0.5, so the front and back textures
     * never share a plane.
     */
    private static final float FRONT_Z = 0.502f;
    private static final float BACK_Z = 0.498f;
    /**
     * Photo window in item units: 3/16 to 13/16 leaves a 3-pixel border of a 16-pixel frame on
     * each side, giving a 10/16 square.
     */
    private static final float PHOTO_MIN = 3f / 16f;
    private static final float PHOTO_MAX = 13f / 16f;
    /**
     * Passed to ImageToMap.stylize as its size argument when a photo is loaded.
     */
    private static final int PHOTO_MAX_DIMENSION = 64;

    public PhotoSlideItemRenderer(BlockEntityRenderDispatcher blockEntityRenderDispatcher,
                                  EntityModelSet entityModelSet) {
        super(blockEntityRenderDispatcher, entityModelSet);
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // The frame is drawn before any path check, so a stack with an empty or unreadable path
        // still shows the card.
        drawFrame(poseStack, buffer, packedLight);

        TextureInfo texture = textureFor(stack.get(ModDataComponents.SOURCE_IMAGE.get()));
        if (texture != null) {
            drawPhoto(texture, poseStack, buffer, packedLight);
        }
    }

    /**
     * The front quad starts at top-left (0,1) with uv (0,0), so the texture is upright from +z.
     * The back quad starts at (1,1) with the same uv order, so from -z the frame reads left to
     * right instead of mirrored. Each face's normal points out of that face.
     */
    private static void drawFrame(PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityCutoutNoCull(FRAME_TEXTURE));
        PoseStack.Pose pose = poseStack.last();

        quad(vertices, pose,
                0f, 1f, FRONT_Z,
                1f, 1f, FRONT_Z,
                1f, 0f, FRONT_Z,
                0f, 0f, FRONT_Z,
                0f, 0f, 1f,
                packedLight);

        quad(vertices, pose,
                1f, 1f, BACK_Z,
                0f, 1f, BACK_Z,
                0f, 0f, BACK_Z,
                1f, 0f, BACK_Z,
                0f, 0f, -1f,
                packedLight);
    }

    private static void drawPhoto(TextureInfo texture, PoseStack poseStack, MultiBufferSource buffer,
                                  int packedLight) {
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityCutoutNoCull(texture.location()));
        PoseStack.Pose pose = poseStack.last();
        // The quad's corners are fixed to the square window, so a non-square image is cropped
        // through its UV range rather than stretched.
        PhotoUv uv = PhotoUv.cover(texture.width(), texture.height());

        // just in front of the frame face
        quad(vertices, pose,
                PHOTO_MIN, PHOTO_MAX, FRONT_Z + 0.001f,
                PHOTO_MAX, PHOTO_MAX, FRONT_Z + 0.001f,
                PHOTO_MAX, PHOTO_MIN, FRONT_Z + 0.001f,
                PHOTO_MIN, PHOTO_MIN, FRONT_Z + 0.001f,
                uv.u1(), uv.v1(), uv.u2(), uv.v2(),
                0f, 0f, 1f,
                packedLight);
    }

    /**
     * File existence is checked on every call, before the cache, so a cached photo stops drawing
     * once its file is gone. A null or blank path returns null, and the caller then skips the
     * photo.
     */
    private static TextureInfo textureFor(String sourcePath) {
        if (sourcePath == null || sourcePath.isBlank() || !Files.exists(Path.of(sourcePath))) {
            return null;
        }
        return TEXTURES.computeIfAbsent(sourcePath, PhotoSlideItemRenderer::loadTexture);
    }

    /**
     * UV covers the whole texture, with corners in the order top-left, top-right, bottom-right,
     * bottom-left of the image.
     */
    private static void quad(VertexConsumer vertices, PoseStack.Pose pose,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float x4, float y4, float z4,
                             float nx, float ny, float nz,
                             int light) {
        vertex(vertices, pose, x1, y1, z1, 0f, 0f, nx, ny, nz, light);
        vertex(vertices, pose, x2, y2, z2, 1f, 0f, nx, ny, nz, light);
        vertex(vertices, pose, x3, y3, z3, 1f, 1f, nx, ny, nz, light);
        vertex(vertices, pose, x4, y4, z4, 0f, 1f, nx, ny, nz, light);
    }

    /**
     * Same corner order, but takes a UV rectangle so a sub-region of the texture can be mapped
     * onto the quad.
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
        // Opaque white colour leaves the texture untinted, and NO_OVERLAY adds no overlay tint.
        // The normal is transformed by the same pose as the position.
        vertices.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Decodes the file with ImageIO and runs it through ImageToMap.stylize. It then re-encodes the
     * result as PNG bytes, because NativeImage.read takes an encoded stream, not a BufferedImage.
     * Width and height are taken from the decoded NativeImage, so they describe the stylized size
     * that PhotoUv crops. Any IOException yields null, which keeps the path out of the cache.
     */
    private static TextureInfo loadTexture(String sourcePath) {
        try (InputStream input = Files.newInputStream(Path.of(sourcePath))) {
            BufferedImage source = ImageIO.read(input);
            BufferedImage stylized = ImageToMap.stylize(source, PHOTO_MAX_DIMENSION);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(stylized, "png", output);
            NativeImage image = NativeImage.read(new ByteArrayInputStream(output.toByteArray()));
            int width = image.getWidth();
            int height = image.getHeight();
            DynamicTexture dynamicTexture = new DynamicTexture(image);
            // No blur and no mipmaps, so the small image is sampled nearest-neighbour and stays
            // pixel-sharp.
            dynamicTexture.setFilter(false, false);
            // The cached location is the one the texture manager returns, not the name string
            // passed in.
            ResourceLocation location = Minecraft.getInstance().getTextureManager()
                    .register("higgsfield/photo_slide_preview", dynamicTexture);
            return new TextureInfo(location, width, height);
        } catch (IOException ignored) {
            return null;
        }
    }

    private record TextureInfo(ResourceLocation location, int width, int height) {
    }

    private record PhotoUv(float u1, float v1, float u2, float v2) {
        /**
         * Crops the longer axis to a centred span equal to the shorter one. A 64x32 texture gives
         * visible 0.5 and min 0.25, so u runs 0.25 to 0.75 with full v. A 32x64 texture does the
         * same on v, and a square texture keeps all of it.
         */
        static PhotoUv cover(int width, int height) {
            if (width > height) {
                float visible = height / (float) width;
                float min = (1f - visible) / 2f;
                return new PhotoUv(min, 0f, min + visible, 1f);
            }
            if (height > width) {
                float visible = width / (float) height;
                float min = (1f - visible) / 2f;
                return new PhotoUv(0f, min, 1f, min + visible);
            }
            return new PhotoUv(0f, 0f, 1f, 1f);
        }
    }
}

/*
 * Each frame, draws the active placement preview as translucent coloured quads, one unit box per
 * voxel, with any face that touches another filled voxel left out. render asks PlacementPreview
 * for the turned shape and rebuilds a flat face table only when that shape object changes. It then
 * places each voxel at the preview origin minus the camera position and emits its faces through
 * box and quad into the debug-quads buffer. It flushes that buffer before returning. The two cache
 * fields are static and are shared by every call.
 */
package com.garnevia.voxel.engine;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the active {@link PlacementPreview} as see-through coloured boxes, one per voxel.
 * Faces shared by two voxels are left out.
 */
public final class GhostBlockRenderer {
    /**
     * Alpha out of 255 given to every vertex, so 96 is about 38% opaque; the alpha byte stored
     * with each voxel colour is ignored.
     */
    private static final int ALPHA = 96;
    /** Boxes are drawn this much larger than a block so they do not flicker against blocks. */
    private static final float GROW = 0.002f;
    /**
     * Index f is also the bit 1 << f in a face mask: -X=1, +X=2, -Y=4, +Y=8, -Z=16, +Z=32, the
     * same bits box tests.
     */
    private static final int[][] NEIGHBOURS = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

    /** Shape the face list below was built for. */
    private static PlacementPreview.Oriented cachedShape;
    /** Five ints per voxel: x, y, z, ARGB colour, bit mask of faces to draw (NEIGHBOURS order). */
    private static int[] cachedFaces = new int[0];

    private GhostBlockRenderer() {}

    /**
     * Draw the preview relative to the camera, if a placement is active. {@code partialTick} is
     * not needed: the preview does not move between ticks.
     */
    public static void render(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, float partialTick) {
        // With no active placement the cache is emptied, so the next placement always rebuilds its
        // face table.
        PlacementPreview.Oriented shape = PlacementPreview.previewShape();
        if (shape == null) {
            cachedShape = null;
            cachedFaces = new int[0];
            return;
        }
        // Identity check: reorient stores a new Oriented on every turn, which forces a rebuild.
        // Moving up or down keeps the same object, so the table is reused and only the origin
        // changes.
        if (shape != cachedShape) {
            cachedFaces = exposedFaces(shape.voxels());
            cachedShape = shape;
        }

        BlockPos origin = PlacementPreview.previewOrigin();
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The camera is subtracted in double before the cast to float, so vertex coordinates stay
        // small and precise far from the world origin.
        double ox = origin.getX() - camera.x;
        double oy = origin.getY() - camera.y;
        double oz = origin.getZ() - camera.z;
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.debugQuads());
        for (int i = 0; i < cachedFaces.length; i += 5) {
            // GROW is taken off the low side and added twice to the size. A voxel at x = 3 with ox
            // = -10.5 spans -7.502 to -6.498.
            float x0 = (float) (ox + cachedFaces[i]) - GROW;
            float y0 = (float) (oy + cachedFaces[i + 1]) - GROW;
            float z0 = (float) (oz + cachedFaces[i + 2]) - GROW;
            int argb = cachedFaces[i + 3];
            int faces = cachedFaces[i + 4];
            box(buffer, pose, x0, y0, z0, x0 + 1 + 2 * GROW, y0 + 1 + 2 * GROW, z0 + 1 + 2 * GROW,
                    (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, faces);
        }
        bufferSource.endBatch(RenderType.debugQuads());
    }

    /**
     * Builds the five-int records in the map's iteration order, exactly five per voxel. Two voxels
     * at (0,0,0) and (1,0,0) get masks 61 (no +X face) and 62 (no -X face).
     */
    private static int[] exposedFaces(Map<BlockPos, Integer> voxels) {
        int[] out = new int[voxels.size() * 5];
        int i = 0;
        for (Map.Entry<BlockPos, Integer> e : voxels.entrySet()) {
            BlockPos p = e.getKey();
            int mask = 0;
            for (int f = 0; f < 6; f++) {
                int[] n = NEIGHBOURS[f];
                if (!voxels.containsKey(new BlockPos(p.getX() + n[0], p.getY() + n[1], p.getZ() + n[2]))) {
                    mask |= 1 << f;
                }
            }
            out[i++] = p.getX();
            out[i++] = p.getY();
            out[i++] = p.getZ();
            out[i++] = e.getValue();
            out[i++] = mask;
        }
        return out;
    }

    private static void box(VertexConsumer buffer, Matrix4f pose, float x0, float y0, float z0,
                            float x1, float y1, float z1, int r, int g, int b, int faces) {
        // Each face lies on the min or max plane of its axis, and its four corners are passed in a
        // fixed winding order.
        if ((faces & 1) != 0) quad(buffer, pose, r, g, b, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        if ((faces & 2) != 0) quad(buffer, pose, r, g, b, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        if ((faces & 4) != 0) quad(buffer, pose, r, g, b, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        if ((faces & 8) != 0) quad(buffer, pose, r, g, b, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        if ((faces & 16) != 0) quad(buffer, pose, r, g, b, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
        if ((faces & 32) != 0) quad(buffer, pose, r, g, b, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
    }

    private static void quad(VertexConsumer buffer, Matrix4f pose, int r, int g, int b,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        buffer.addVertex(pose, ax, ay, az).setColor(r, g, b, ALPHA);
        buffer.addVertex(pose, bx, by, bz).setColor(r, g, b, ALPHA);
        buffer.addVertex(pose, cx, cy, cz).setColor(r, g, b, ALPHA);
        buffer.addVertex(pose, dx, dy, dz).setColor(r, g, b, ALPHA);
    }
}

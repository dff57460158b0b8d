/*
 * While a projector is playing into a linked screen, tints that screen's front with one
 * translucent, warm-coloured quad. BeamBounds works out the quad's four corners from the
 * projector's facing, its screen origin and the screen's width and height. The corners are given
 * relative to the projector block. render passes them to quad, which writes position and colour
 * only.
 */
package com.garnevia.client;

import com.garnevia.block.entity.VideoProjectorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class VideoProjectorBlockRenderer implements BlockEntityRenderer<VideoProjectorBlockEntity> {
    /**
     * A warm near-white beam colour; FACE_ALPHA of 58 out of 255 makes the quad about 23% opaque.
     */
    private static final int BEAM_R = 255;
    private static final int BEAM_G = 245;
    private static final int BEAM_B = 190;
    private static final int FACE_ALPHA = 58;
    /**
     * 0.51 from the block centre puts the quad 0.01 beyond the screen block's face.
     */
    private static final float SCREEN_FACE_OFFSET = 0.51f;

    public VideoProjectorBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(VideoProjectorBlockEntity projector, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        if (!projector.isPlaying() || !projector.hasLinkedScreen()) {
            return;
        }

        BeamBounds beam = BeamBounds.from(projector);

        // debugQuads takes only position and colour, which is why vertex sets nothing else.
        VertexConsumer vertices = buffer.getBuffer(RenderType.debugQuads());
        Matrix4f matrix = poseStack.last().pose();
        quad(vertices, matrix, beam.screenTopLeft(), beam.screenTopRight(), beam.screenBottomRight(), beam.screenBottomLeft(), FACE_ALPHA);
    }

    private static void quad(VertexConsumer vertices, Matrix4f matrix, Vector3f a, Vector3f b, Vector3f c, Vector3f d, int alpha) {
        vertex(vertices, matrix, a, alpha);
        vertex(vertices, matrix, b, alpha);
        vertex(vertices, matrix, c, alpha);
        vertex(vertices, matrix, d, alpha);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix, Vector3f point, int alpha) {
        vertices.addVertex(matrix, point.x(), point.y(), point.z())
                .setColor(BEAM_R, BEAM_G, BEAM_B, alpha);
    }

    @Override
    public boolean shouldRenderOffScreen(VideoProjectorBlockEntity blockEntity) {
        // The quad is drawn at the screen, which can be several blocks away, so it must not be
        // culled along with the projector block.
        return true;
    }

    @Override
    public int getViewDistance() {
        // Drawn up to 64 blocks away.
        return 64;
    }

    private record BeamBounds(Vector3f screenTopLeft, Vector3f screenTopRight,
                              Vector3f screenBottomLeft, Vector3f screenBottomRight) {
        static BeamBounds from(VideoProjectorBlockEntity projector) {
            // The value from getScreenFacing is treated as the projector's facing. The screen face
            // drawn on is its opposite, and "right" is its clockwise neighbour.
            Direction projectorFacing = projector.getScreenFacing();
            Direction right = projectorFacing.getClockWise();
            Direction screenFacing = projectorFacing.getOpposite();

            Vector3f projectorBase = blockCorner(projector.getBlockPos());
            Vector3f projectorDir = direction(projectorFacing);
            Vector3f rightDir = direction(right);
            Vector3f upDir = new Vector3f(0f, 1f, 0f);

            // Offset from the projector block to the screen origin block, moved to that block's
            // centre, then pushed out along screenFacing by SCREEN_FACE_OFFSET.
            Vector3f screenCenter = blockCorner(projector.getScreenOrigin())
                    .sub(projectorBase)
                    .add(0.5f, 0.5f, 0.5f)
                    .add(direction(screenFacing).mul(SCREEN_FACE_OFFSET));

            int width = projector.getScreenWidth();
            int height = projector.getScreenHeight();

            // JOML's sub, add and mul change the vector they are called on, so each step starts
            // from a new copy to keep rightDir, upDir and the earlier corners unchanged. The
            // origin block is the bottom-left tile: width 3 and height 2 give a quad 3 blocks
            // along right and 2 up from that tile's lower-left corner.
            Vector3f bottomLeft = new Vector3f(screenCenter)
                    .sub(new Vector3f(rightDir).mul(0.5f))
                    .sub(new Vector3f(upDir).mul(0.5f));
            Vector3f bottomRight = new Vector3f(bottomLeft)
                    .add(new Vector3f(rightDir).mul(width));
            Vector3f topLeft = new Vector3f(bottomLeft)
                    .add(new Vector3f(upDir).mul(height));
            Vector3f topRight = new Vector3f(bottomRight)
                    .add(new Vector3f(upDir).mul(height));

            return new BeamBounds(topLeft, topRight, bottomLeft, bottomRight);
        }

        private static Vector3f blockCorner(BlockPos pos) {
            return new Vector3f(pos.getX(), pos.getY(), pos.getZ());
        }

        private static Vector3f direction(Direction direction) {
            return new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        }
    }
}

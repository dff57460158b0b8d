// Host stand-in for the buffers renderers write to; this renderer draws nothing, so every
// buffer takes its vertices and drops them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DROPPED = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setOverlay(int overlay) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int light) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
                return this;
            }
        };

        /**
         * Returns one shared consumer that discards everything for any type; the game gives each
         * render type its own vertex buffer, drawn on endBatch.
         */
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return DROPPED;
        }

        public void endBatch(RenderType type) {
        }
    }
}

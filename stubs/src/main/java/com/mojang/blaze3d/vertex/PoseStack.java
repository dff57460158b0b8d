// Blaze3D stand-in for the matrix stack renderers draw with.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose last = new Pose(new Matrix4f());

    public Pose last() {
        return last;
    }

    public record Pose(Matrix4f pose) {
    }
}

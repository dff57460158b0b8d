package com.garnevia.client;

/**
 * Client-only state for the viewfinder camera: active flag, zoom, and the
 * "capture next frame" request flag, which is consumed during level rendering.
 */
public final class CameraMode {

    public static final int ZOOM_STEPS = 8;
    public static final int FILM_SIZE = 16;

    public static volatile boolean active = false;
    public static volatile boolean captureRequested = false;

    private static int zoomStep = 0;
    private static int shotsTaken = 0;

    private CameraMode() {}

    public static void open() {
        active = true;
    }

    public static void close() {
        active = false;
    }

    public static void requestCapture() {
        captureRequested = true;
        shotsTaken++;
    }

    public static void changeZoom(double scrollY) {
        if (scrollY > 0) {
            zoomStep = Math.min(ZOOM_STEPS, zoomStep + 1);
        } else if (scrollY < 0) {
            zoomStep = Math.max(0, zoomStep - 1);
        }
    }

    /** FOV divisor: 1.0 unzoomed, grows with each zoom step. */
    public static float zoomFactor() {
        return 1.0F + zoomStep * 0.375F;
    }

    /** Focal length for the overlay's zoom readout. */
    public static int focalLengthMm() {
        return Math.round(18 + (zoomFactor() - 1.0F) * 60.666668F);
    }

    public static int shotsTaken() {
        return shotsTaken;
    }
}

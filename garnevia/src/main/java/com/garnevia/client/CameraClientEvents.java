/*
 * Client-side input and render hooks for the camera item's zoomed view, all gated by the shared
 * CameraMode state. While the mode is active, mouse clicks and wheel scrolls are taken over, the
 * field of view is narrowed by the zoom factor, the vanilla crosshair is hidden and the camera
 * overlay is drawn. A left click only sets a capture request; the level-render hook acts on it
 * later in the frame, takes the picture, then leaves the mode.
 */
package com.garnevia.client;

import com.garnevia.Garnevia;
import com.garnevia.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = Garnevia.MODID, value = Dist.CLIENT)
public final class CameraClientEvents {

    private CameraClientEvents() {}

    /**
     * Returns false when no player exists; the camera counts in either hand.
     */
    private static boolean holdingCamera() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        ItemStack main = mc.player.getMainHandItem();
        ItemStack off = mc.player.getOffhandItem();
        return main.is(ModItems.CAMERA.get()) || off.is(ModItems.CAMERA.get());
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (!CameraMode.active) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return; // don't hijack other screens' controls
        // GLFW action 1 is a press, so releases pass through untouched.
        if (event.getAction() != 1 /* press */) return;
        if (event.getButton() == 0 /* left */) {
            CameraMode.requestCapture();
        } else if (event.getButton() == 1 /* right */) {
            CameraMode.close();
        }
        // Cancelling keeps the click from reaching normal attack or use handling.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        if (!CameraMode.active) return;
        CameraMode.changeZoom(event.getScrollDeltaY());
        // Cancelled so the wheel zooms instead of changing the hotbar slot.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (CameraMode.active) {
            // Dividing narrows the view: a factor of 2 turns 70 degrees into 35.
            event.setFOV(event.getFOV() / CameraMode.zoomFactor());
        }
    }

    private static final ResourceLocation CROSSHAIR =
            ResourceLocation.withDefaultNamespace("crosshair");

    @SubscribeEvent
    public static void onRenderLayer(RenderGuiLayerEvent.Pre event) {
        if (CameraMode.active && event.getName().equals(CROSSHAIR)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!CameraMode.active) return;
        // Leaving the camera out of both hands ends the mode on the next drawn frame.
        if (!holdingCamera()) {
            CameraMode.close();
            return;
        }
        CameraOverlay.render(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Captures at the end of level rendering, before the GUI overlay is drawn over the frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!CameraMode.captureRequested) return;
        // Cleared first, so each request yields exactly one capture.
        CameraMode.captureRequested = false;
        CameraCapture.captureAndPrint(Minecraft.getInstance());
        CameraMode.close(); // snap back to normal view once the zoomed frame is taken
    }
}

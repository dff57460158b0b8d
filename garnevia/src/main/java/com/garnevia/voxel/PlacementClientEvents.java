/*
 * Client-only event handlers that drive a placement preview. Each frame, once translucent blocks
 * are drawn, the ghost renderer gets the pose stack, the shared buffer source and the partial
 * tick. Each client tick advances any placement animation and streaming noise. Then, while a
 * placement is active, the tick turns right click and the G, V, B, H and N keys into single
 * actions on PlacementPreview. Static flags remember the previous tick's key state so that a held
 * key fires only once, and they are cleared whenever no placement is active.
 */
package com.garnevia.voxel;

import com.garnevia.Garnevia;
import com.garnevia.voxel.engine.GhostBlockRenderer;
import com.garnevia.voxel.engine.PlacementPreview;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = Garnevia.MODID, value = Dist.CLIENT)
public final class PlacementClientEvents {

    /**
     * Edge-detection flags, each holding whether its input was down on the previous tick; an
     * action fires only on a false-to-true change, so holding G for ten ticks rotates once.
     */
    private static boolean wasRightClickPressed = false;
    private static boolean wasRotateKeyPressed = false;
    private static boolean wasPitchKeyPressed = false;
    private static boolean wasRollKeyPressed = false;
    private static boolean wasMoveUpKeyPressed = false;
    private static boolean wasMoveDownKeyPressed = false;

    private PlacementClientEvents() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages per frame, so filtering to this one stage keeps the
        // ghost from being drawn more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        GhostBlockRenderer.render(
                event.getPoseStack(),
                Minecraft.getInstance().renderBuffers().bufferSource(),
                event.getPartialTick().getGameTimeDeltaPartialTick(true));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Skips ticks that have no player, since the messages below are sent through it.
        if (client.player == null) return;

        // The animation and noise ticks run before the active check, so they keep advancing even
        // when no placement is active.
        if (PlacementPreview.isAnimatingPlacement()) {
            PlacementPreview.tickAnimatedPlacement();
        }

        if (PlacementPreview.isStreaming()) {
            PlacementPreview.tickNoiseAnimation();
        }

        if (!PlacementPreview.isPlacementActive()) {
            // Clearing here means a key already held when a new placement starts counts as a fresh
            // press on its first active tick.
            resetEdgeFlags();
            return;
        }

        // While streaming, only allow rotation with G key
        if (PlacementPreview.isStreaming()) {
            // While streaming, only rotation is handled, and the other flags are left as they
            // were.
            boolean rotatePressed = isKeyPressed(GLFW.GLFW_KEY_G);
            if (rotatePressed && !wasRotateKeyPressed) {
                PlacementPreview.rotate();
                // Index times 90 gives the angle shown, e.g. index 3 shows 270°.
                showActionBar(client, "§b[Garnevia] Rotated to "
                        + (PlacementPreview.getRotationIndex() * 90) + "°");
            }
            wasRotateKeyPressed = rotatePressed;
            // Forcing this false means a right click held as streaming ends confirms on the very
            // next tick.
            wasRightClickPressed = false;
            return;
        }

        // Right click to confirm
        boolean rightClickPressed = client.options.keyUse.isDown();
        if (rightClickPressed && !wasRightClickPressed) {
            PlacementPreview.confirmPlacement();
            // Passing false sends this one message to chat, while every other message goes to the
            // action bar.
            client.player.displayClientMessage(
                    Component.literal("§e[Garnevia] ⚡ Building structure..."), false);
        }
        // Stored after the check so that the next tick compares against this tick's state.
        wasRightClickPressed = rightClickPressed;

        // G key to rotate
        boolean rotatePressed = isKeyPressed(GLFW.GLFW_KEY_G);
        if (rotatePressed && !wasRotateKeyPressed) {
            PlacementPreview.rotate();
            showActionBar(client, "§e[Garnevia] Rotated to "
                    + (PlacementPreview.getRotationIndex() * 90) + "°");
        }
        wasRotateKeyPressed = rotatePressed;

        // V key to cycle pitch (tilt forward/back)
        boolean pitchPressed = isKeyPressed(GLFW.GLFW_KEY_V);
        if (pitchPressed && !wasPitchKeyPressed) {
            PlacementPreview.cyclePitch();
            showActionBar(client, "§e[Garnevia] Pitch (V) | G=yaw B=roll H/N=up/down");
        }
        wasPitchKeyPressed = pitchPressed;

        // B key to cycle roll (tilt left/right)
        boolean rollPressed = isKeyPressed(GLFW.GLFW_KEY_B);
        if (rollPressed && !wasRollKeyPressed) {
            PlacementPreview.cycleRoll();
            showActionBar(client, "§e[Garnevia] Roll (B) | G=yaw V=pitch H/N=up/down");
        }
        wasRollKeyPressed = rollPressed;

        // H key to move up +1
        boolean moveUpPressed = isKeyPressed(GLFW.GLFW_KEY_H);
        if (moveUpPressed && !wasMoveUpKeyPressed) {
            PlacementPreview.moveUp();
            showActionBar(client, "§e[Garnevia] Y offset: " + PlacementPreview.getYOffset());
        }
        wasMoveUpKeyPressed = moveUpPressed;

        // N key to move down -1
        boolean moveDownPressed = isKeyPressed(GLFW.GLFW_KEY_N);
        if (moveDownPressed && !wasMoveDownKeyPressed) {
            PlacementPreview.moveDown();
            showActionBar(client, "§e[Garnevia] Y offset: " + PlacementPreview.getYOffset());
        }
        wasMoveDownKeyPressed = moveDownPressed;
    }

    private static boolean isKeyPressed(int glfwKey) {
        // Reads the raw GLFW key state of the game window, so these keys are fixed codes rather
        // than the player's configurable key mappings.
        return GLFW.glfwGetKey(
                Minecraft.getInstance().getWindow().getWindow(),
                glfwKey) == GLFW.GLFW_PRESS;
    }

    private static void showActionBar(Minecraft client, String text) {
        if (client.player == null) return;
        // Passing true shows the text in the action bar above the hotbar instead of chat.
        client.player.displayClientMessage(Component.literal(text), true);
    }

    private static void resetEdgeFlags() {
        wasRightClickPressed = false;
        wasRotateKeyPressed = false;
        wasPitchKeyPressed = false;
        wasRollKeyPressed = false;
        wasMoveUpKeyPressed = false;
        wasMoveDownKeyPressed = false;
    }
}

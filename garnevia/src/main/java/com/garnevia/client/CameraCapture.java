package com.garnevia.client;

import com.garnevia.Garnevia;
import com.garnevia.ai.AiJobs;
import com.garnevia.net.PrintPhotoMapPayload;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side photo capture. Grabs the rendered frame from the main render
 * target, saves it as a PNG into the mod's photos folder, and sends the
 * absolute path to the server.
 *
 * <p>Called from {@link CameraClientEvents#onRenderLevel} on the render thread.
 */
public final class CameraCapture {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    /** Absolute path of the most recent photo. */
    public static volatile String lastPhotoPath = "";

    private CameraCapture() {}

    public static void captureAndPrint(Minecraft mc) {
        RenderTarget target = mc.getMainRenderTarget();
        try (NativeImage image = Screenshot.takeScreenshot(target)) {
            Path dir = AiJobs.photosDir();
            Files.createDirectories(dir);
            Path file = dir.resolve("photo-" + LocalDateTime.now().format(STAMP) + ".png");
            image.writeToFile(file);
            lastPhotoPath = file.toAbsolutePath().toString();
            Garnevia.LOGGER.info("Saved camera photo to {}", lastPhotoPath);

            // Ask the server to print the photo as a map.
            PacketDistributor.sendToServer(new PrintPhotoMapPayload(lastPhotoPath));

            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal("[Higgsfield] *click* Printing photo..."), true);
            }
        } catch (Exception e) {
            Garnevia.LOGGER.error("Failed to capture photo", e);
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal("[Higgsfield] Photo capture failed: " + e.getMessage()), false);
            }
        }
    }
}

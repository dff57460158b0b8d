/*
 * Client-side handlers for archive payloads. Feed and preview payloads are deferred to the client
 * main thread and applied only if the current screen is a GenerationArchiveScreen; otherwise they
 * are dropped. open has an empty body.
 */
package com.garnevia.client;

import com.garnevia.net.GenerationArchiveFeedPayload;
import com.garnevia.net.GenerationArchivePreviewPayload;
import com.garnevia.net.OpenGenerationArchivePayload;

import net.minecraft.client.Minecraft;

public final class ClientGenerationArchiveHandler {
    private ClientGenerationArchiveHandler() {
    }

    /** Intentionally does nothing. */
    public static void open(OpenGenerationArchivePayload payload) {
    }

    /** Routes a feed payload to the archive screen if it is open. */
    public static void handleFeed(GenerationArchiveFeedPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Running inside execute keeps the screen check and update on the client thread.
        minecraft.execute(() -> {
            if (minecraft.screen instanceof GenerationArchiveScreen screen) {
                screen.applyFeed(payload);
            }
        });
    }

    public static void handlePreview(GenerationArchivePreviewPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.screen instanceof GenerationArchiveScreen screen) {
                screen.applyPreview(payload);
            }
        });
    }
}

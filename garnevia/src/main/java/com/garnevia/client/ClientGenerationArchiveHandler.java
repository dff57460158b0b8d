package com.garnevia.client;

import com.garnevia.net.GenerationArchiveFeedPayload;
import com.garnevia.net.GenerationArchivePreviewPayload;
import com.garnevia.net.OpenGenerationArchivePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ClientGenerationArchiveHandler {
    private ClientGenerationArchiveHandler() {
    }

    /** Intentionally does nothing. */
    public static void open(OpenGenerationArchivePayload payload) {
    }

    /** Routes a feed payload to the archive screen if it is open. */
    public static void handleFeed(GenerationArchiveFeedPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            Screen current = minecraft.screen;
            if (current instanceof GenerationArchiveScreen screen) {
                screen.applyFeed(payload);
            }
        });
    }

    public static void handlePreview(GenerationArchivePreviewPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            Screen current = minecraft.screen;
            if (current instanceof GenerationArchiveScreen screen) {
                screen.applyPreview(payload);
            }
        });
    }
}

/*
 * Opens a PromptScreen built from the payload's prompt type, position and existing prompt, with
 * setScreen scheduled on the client thread.
 */
package com.garnevia.client;

import com.garnevia.net.OpenPromptScreenPayload;

import net.minecraft.client.Minecraft;

public final class ClientPromptHandler {
    private ClientPromptHandler() {
    }

    public static void open(OpenPromptScreenPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> mc.setScreen(
                new PromptScreen(payload.promptType(), payload.pos(), payload.existingPrompt())));
    }
}

/*
 * Client-side container screen that gathers a text prompt, dropped image files, an output kind and
 * a painting size, sends them to the server as one generation request, and shows the returned
 * image as a preview, along with a credit balance and a cost estimate. init builds the widgets and
 * asks the server for status. The buttons and containerTick, which follows the item in the medium
 * slot, change the target and then call updateControls, which enables or disables controls from
 * the generating flag and the menu's running state. Server replies arrive through the static
 * handle methods, which move onto the client thread and apply only if this screen is still open.
 * The preview texture is registered under one fixed location and is released before it is
 * replaced, on failure, and when the screen closes.
 */
package com.garnevia.client;

import com.garnevia.Garnevia;
import com.garnevia.menu.ImageGeneratorMenu;
import com.garnevia.net.GenerateImagePayload;
import com.garnevia.net.GenerateImageResultPayload;
import com.garnevia.net.GeneratedImageTarget;
import com.garnevia.net.RequestSupercomputerStatusPayload;
import com.garnevia.net.SupercomputerStatusPayload;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public class ImageGeneratorScreen extends AbstractContainerScreen<ImageGeneratorMenu> {
    private static final ResourceLocation HIGGSFIELD_LOGO = ResourceLocation.fromNamespaceAndPath(Garnevia.MODID,
            "textures/block/computer_desktop_logo.png");

    /**
     * Absolute path strings of image files dropped onto the window; nothing in this class removes
     * entries, so each request sends every path dropped since the screen opened, and a file
     * dropped twice appears twice.
     */
    private final List<String> droppedPaths = new ArrayList<>();

    private EditBox promptBox;
    private Button generateButton;
    private Button targetButton;
    private Button sizeButton;
    private GeneratedImageTarget target = GeneratedImageTarget.PAINTING;
    /**
     * Index 3 selects the 2x2 entry of PAINTING_SIZES as the starting size.
     */
    private int paintingSizeIndex = 3;
    /**
     * Set just before a request is sent and cleared only in applyGenerationResult; together with
     * menu.isRunning() it locks the controls.
     */
    private boolean generating;
    private String resultMessage = "";
    private String statusMessage = "";
    /**
     * The four values hold the sentinel STATUS_LOADING until a status reply arrives, and
     * STATUS_UNAVAILABLE after a failed reply; statusLine and costLine test them with exact ==,
     * which holds because the sentinels are assigned directly.
     */
    private double credits = STATUS_LOADING;
    private double imageCost = STATUS_LOADING;
    private double videoCost = STATUS_LOADING;
    private double threeDCost = STATUS_LOADING;
    /**
     * Last item seen in the medium slot, or null when the slot is empty, so containerTick acts
     * only when that item changes.
     */
    private net.minecraft.world.item.Item lastMediaItem = null;

    private ResourceLocation resultTexture;
    /**
     * Both dimensions are zero whenever resultTexture is null, because releaseResultTexture resets
     * all three together.
     */
    private int resultImageWidth;
    private int resultImageHeight;

    private static final int PANEL_X = 8;
    private static final int TOP_Y = 18;
    private static final int COLUMN_W = 128;
    private static final int COLUMN_H = 136;
    private static final int LOGO_FRAME_SIZE = 14;
    private static final int LOGO_INSET = 1;
    /**
     * 8 + 128 + 4 = 140, so the right column starts 4 pixels after the left one ends.
     */
    private static final int OUTPUT_X = PANEL_X + COLUMN_W + 4;
    private static final int PREVIEW_SIZE = 56;
    private static final int PREVIEW_X = 176;
    private static final int PREVIEW_Y = 34;
    private static final int OUTPUT_STATUS_Y = 120;
    private static final double STATUS_LOADING = -1;
    private static final double STATUS_UNAVAILABLE = -2;

    private static final boolean VIDEO_MODE_ENABLED = true;
    /**
     * Cycled by cyclePaintingSize; after the last entry (4x4) it wraps back to 1x1.
     */
    private static final PaintingSize[] PAINTING_SIZES = {
            new PaintingSize(1, 1), new PaintingSize(2, 1), new PaintingSize(1, 2),
            new PaintingSize(2, 2), new PaintingSize(4, 2), new PaintingSize(4, 3), new PaintingSize(4, 4)
    };
    /**
     * The order targetButton cycles through; MAP and TEXTURE_BLOCK are not listed, so the button
     * never selects them.
     */
    private static final GeneratedImageTarget[] OUTPUT_TARGETS = VIDEO_MODE_ENABLED
            ? new GeneratedImageTarget[]{
                    GeneratedImageTarget.PAINTING, GeneratedImageTarget.VIDEO, GeneratedImageTarget.BUILD_3D}
            : new GeneratedImageTarget[]{GeneratedImageTarget.PAINTING};

    /** Colors are packed ARGB. */
    private static final int BORDER = 0xFF000000;
    private static final int FACE = 0xFFC6C6C6;
    private static final int FACE_DARK = 0xFF9A9A9A;
    private static final int HIGHLIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF555555;
    private static final int SLOT_BG = 0xFF8B8B8B;
    private static final int SLOT_SHADOW = 0xFF373737;
    private static final int SCREEN_BG = 0xFF202428;
    private static final int LABEL = 0xFF404040;
    private static final int MUTED = 0xFF626262;
    private static final int ERROR = 0xFFB02424;

    public ImageGeneratorScreen(ImageGeneratorMenu menu, net.minecraft.world.entity.player.Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 276;
        this.imageHeight = 192;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        // Centers the 9-slot hotbar in the wider panel: 9 * 18 = 162, and (276 - 162) / 2 = 57, the
        // same offset used for the slots in renderBg.
        this.inventoryLabelX = ImageGeneratorMenu.PLAYER_INV_X;
        this.inventoryLabelY = 156;
    }

    /**
     * super.init() computes leftPos and topPos, so it must run before any widget is placed. The
     * generate button sits at the foot of the right column: topPos + 18 + 136 - 20 = topPos + 134,
     * and at 16 tall it ends 2 pixels above the column's bottom edge.
     */
    @Override
    protected void init() {
        super.init();
        promptBox = new EditBox(this.font, leftPos + PANEL_X + 8, topPos + 34, COLUMN_W - 16, 18,
                Component.translatable("screen.higgsfield.prompt"));
        promptBox.setMaxLength(512);
        promptBox.setHint(Component.translatable("screen.higgsfield.prompt"));
        // Controls are re-evaluated on every edit, because BUILD_3D can be generated only when the
        // prompt is not blank.
        promptBox.setResponder(text -> updateControls());
        addRenderableWidget(promptBox);
        setInitialFocus(promptBox);

        targetButton = Button.builder(targetLabel(), b -> cycleTarget())
                .bounds(leftPos + PANEL_X + 8, topPos + 56, COLUMN_W - 16, 18).build();
        addRenderableWidget(targetButton);

        sizeButton = Button.builder(sizeLabel(), b -> cyclePaintingSize())
                .bounds(leftPos + PANEL_X + 8, topPos + 76, COLUMN_W - 16, 18).build();
        addRenderableWidget(sizeButton);

        generateButton = Button.builder(Component.translatable("screen.higgsfield.confirm"), b -> generate())
                .bounds(leftPos + OUTPUT_X + 8, topPos + TOP_Y + COLUMN_H - 20, COLUMN_W - 16, 16).build();
        addRenderableWidget(generateButton);
        // The reply comes back through handleStatus; until then the credit and cost lines read
        // "loading".
        PacketDistributor.sendToServer(new RequestSupercomputerStatusPayload());
        // Called only after all three buttons exist; the null checks in updateControls cover any
        // earlier call.
        updateControls();
    }

    /**
     * Looks up the current target's index and moves one step forward, wrapping around: BUILD_3D at
     * index 2 goes to (2 + 1) % 3 = 0, PAINTING. A target not in the list leaves current at 0, so
     * the next choice is VIDEO.
     */
    private void cycleTarget() {
        int current = 0;
        for (int i = 0; i < OUTPUT_TARGETS.length; i++) {
            if (OUTPUT_TARGETS[i] == target) { current = i; break; }
        }
        target = OUTPUT_TARGETS[(current + 1) % OUTPUT_TARGETS.length];
        updateControls();
    }

    private void cyclePaintingSize() {
        paintingSizeIndex = (paintingSizeIndex + 1) % PAINTING_SIZES.length;
        updateControls();
    }

    /**
     * Re-derives every button's label and enabled state from the current fields. The size button
     * is active only for PAINTING, although the size is still sent with the request for every
     * target.
     */
    private void updateControls() {
        boolean busy = generating || menu.isRunning();
        if (targetButton != null) {
            targetButton.setMessage(targetLabel());
            targetButton.active = !busy;
        }
        if (sizeButton != null) {
            sizeButton.setMessage(sizeLabel());
            sizeButton.active = target == GeneratedImageTarget.PAINTING && !busy;
        }
        if (generateButton != null) {
            generateButton.active = !busy && canGenerateTarget();
        }
    }

    private Component targetLabel() {
        return Component.translatable("screen.higgsfield.output_type", targetDisplayLabel());
    }

    /**
     * The "coming soon" wrapping applies only to VIDEO when VIDEO_MODE_ENABLED is false; otherwise
     * the plain translated name is returned.
     */
    private Component targetDisplayLabel() {
        Component label = Component.translatable("screen.higgsfield.output_type." + targetName(target));
        if (target == GeneratedImageTarget.VIDEO && !VIDEO_MODE_ENABLED) {
            return Component.translatable("screen.higgsfield.coming_soon_label", label);
        }
        return label;
    }

    /**
     * PAINTING and an enabled VIDEO always pass. BUILD_3D also needs a non-blank prompt. The
     * separate rule that some input must be present is checked in generate.
     */
    private boolean canGenerateTarget() {
        if (target == GeneratedImageTarget.VIDEO && !VIDEO_MODE_ENABLED) {
            return false;
        }
        if (target == GeneratedImageTarget.BUILD_3D && (promptBox == null || promptBox.getValue().isBlank())) {
            return false;
        }
        return true;
    }

    private Component sizeLabel() {
        PaintingSize size = PAINTING_SIZES[paintingSizeIndex];
        return Component.translatable("screen.higgsfield.painting_size", size.label());
    }

    /**
     * Maps each target to its translation-key suffix; PAINTING, for example, gives
     * "screen.higgsfield.output_type.photo_slide". The switch has no default, so it must cover
     * every enum constant, and adding one makes this fail to compile.
     */
    private static String targetName(GeneratedImageTarget target) {
        return switch (target) {
            case PAINTING -> "photo_slide";
            case MAP -> "map";
            case TEXTURE_BLOCK -> "texture_block";
            case VIDEO -> "film_roll";
            case BUILD_3D -> "structure";
        };
    }

    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".webp", ".bmp", ".gif"};

    /**
     * Matches on the file name's suffix only, lower-cased with Locale.ROOT: "Photo.JPG" becomes
     * "photo.jpg" and matches ".jpg". The file's contents are not inspected.
     */
    private static boolean isImageFile(Path path) {
        String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
        for (String ext : IMAGE_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * A null list is ignored and non-image files are skipped without a message; accepted paths are
     * stored in absolute form so they do not depend on the working directory.
     */
    public void onFilesDrop(List<Path> files) {
        if (files == null) return;
        for (Path file : files) {
            if (isImageFile(file)) droppedPaths.add(file.toAbsolutePath().toString());
        }
    }

    private boolean hasReferenceItem() {
        // Slots 0 to 2 of items are the reference slots; slot 3 is the medium slot read in
        // containerTick().
        for (int i = 0; i < ImageGeneratorMenu.REF_SLOTS; i++) if (!menu.items.getItem(i).isEmpty()) return true;
        return false;
    }

    /**
     * Runs every tick but returns early unless the medium item differs from last time. Because
     * lastMediaItem starts as null, an item already in the slot when the screen opens is handled
     * on the first tick. Items with no mapping, or an empty slot, leave the target as it is, and a
     * manual choice holds until the slot changes again.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        net.minecraft.world.item.ItemStack media = menu.items.getItem(ImageGeneratorMenu.MEDIA_SLOT);
        net.minecraft.world.item.Item current = media.isEmpty() ? null : media.getItem();
        if (current == lastMediaItem) return;
        lastMediaItem = current;

        GeneratedImageTarget desired = null;
        if (current == com.garnevia.registry.ModItems.STRUCTURE.get()) {
            desired = GeneratedImageTarget.BUILD_3D;
        } else if (current == com.garnevia.registry.ModItems.FILM_ROLL.get()) {
            desired = GeneratedImageTarget.VIDEO;
        } else if (current == com.garnevia.registry.ModItems.PHOTO_SLIDE.get()) {
            desired = GeneratedImageTarget.PAINTING;
        }

        if (desired != null && desired != target) {
            target = desired;
            updateControls();
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the prompt is focused it takes every key except code 256, so keys the container
        // screen would otherwise handle, such as the inventory key, do nothing while typing.
        if (promptBox != null && promptBox.isFocused() && keyCode != 256) {
            promptBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (promptBox != null && promptBox.isFocused()) return promptBox.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Checks run in order: already busy, then target rules (a failure shows the "coming soon"
     * text), then input, where a prompt, a dropped file or a reference item is required.
     * generating is set before sending, so a second click cannot queue a duplicate. A copy of
     * droppedPaths is sent, so later drops do not alter the payload, and the target travels as its
     * ordinal, which depends on both sides sharing the enum order.
     */
    private void generate() {
        if (generating || menu.isRunning()) return;
        if (!canGenerateTarget()) {
            resultMessage = Component.translatable("screen.higgsfield.coming_soon").getString();
            return;
        }
        String prompt = promptBox.getValue().trim();
        if (prompt.isEmpty() && droppedPaths.isEmpty() && !hasReferenceItem()) {
            resultMessage = Component.translatable("screen.higgsfield.input_required").getString();
            return;
        }
        releaseResultTexture();
        generating = true;
        resultMessage = "";
        updateControls();
        PaintingSize size = PAINTING_SIZES[paintingSizeIndex];
        PacketDistributor.sendToServer(new GenerateImagePayload(prompt, new ArrayList<>(droppedPaths), target.ordinal(),
                size.width(), size.height()));
    }

    /**
     * The payload handler may run off the render thread, so the work is queued through execute. If
     * the screen has been closed or replaced by then, the result is dropped.
     */
    public static void handleGenerationResult(GenerateImageResultPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.screen instanceof ImageGeneratorScreen screen) {
                screen.applyGenerationResult(payload);
            }
        });
    }

    public static void handleStatus(SupercomputerStatusPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.screen instanceof ImageGeneratorScreen screen) {
                screen.applyStatus(payload);
            }
        });
    }

    /**
     * A failed reply marks all four values unavailable and shows the server's message, or a fixed
     * fallback if that message is blank. A successful reply clears the message, so statusLine
     * falls back to the credit figure.
     */
    private void applyStatus(SupercomputerStatusPayload payload) {
        if (!payload.success()) {
            statusMessage = payload.message().isBlank() ? "Credits unavailable" : payload.message();
            credits = STATUS_UNAVAILABLE;
            imageCost = STATUS_UNAVAILABLE;
            videoCost = STATUS_UNAVAILABLE;
            threeDCost = STATUS_UNAVAILABLE;
            return;
        }
        credits = payload.credits();
        imageCost = payload.imageCost();
        videoCost = payload.videoCost();
        threeDCost = payload.threeDCost();
        statusMessage = "";
    }

    /**
     * generating is cleared first so the controls re-enable on every outcome. A successful reply
     * with no bytes leaves no preview and no message, so the placeholder text shows. When the
     * bytes decode, the new texture is built before the old one is released, then registered under
     * the same location. When decoding fails, the old preview is released and an error message is
     * shown.
     */
    private void applyGenerationResult(GenerateImageResultPayload payload) {
        generating = false;
        updateControls();
        if (!payload.success()) {
            releaseResultTexture();
            resultMessage = payload.message().isBlank()
                    ? Component.translatable("screen.higgsfield.generation_failed").getString()
                    : payload.message();
            return;
        }
        if (payload.imageBytes().length == 0) {
            releaseResultTexture();
            resultMessage = "";
            return;
        }
        try {
            NativeImage image = NativeImage.read(new ByteArrayInputStream(payload.imageBytes()));
            DynamicTexture texture = new DynamicTexture(image);
            releaseResultTexture();
            resultImageWidth = image.getWidth();
            resultImageHeight = image.getHeight();
            resultTexture = Minecraft.getInstance().getTextureManager()
                    .register("higgsfield/generated_preview", texture);
            resultMessage = "";
        } catch (IOException e) {
            releaseResultTexture();
            resultMessage = Component.translatable("screen.higgsfield.preview_failed").getString();
        }
    }

    /**
     * Can be called repeatedly; with no texture registered it only zeroes the stored size.
     */
    private void releaseResultTexture() {
        if (resultTexture != null) {
            Minecraft.getInstance().getTextureManager().release(resultTexture);
            resultTexture = null;
        }
        resultImageWidth = 0;
        resultImageHeight = 0;
    }

    /**
     * Draws the outer panel, the two columns, and slot frames at the menu's own coordinates so
     * they line up with the real slots. Only the nine hotbar slots get frames. The preview and
     * logo are drawn last, over the left and right column.
     */
    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        panel(g, x, y, imageWidth, imageHeight);

        panel(g, x + PANEL_X, y + TOP_Y, COLUMN_W, COLUMN_H);
        panel(g, x + OUTPUT_X, y + TOP_Y, COLUMN_W, COLUMN_H);
        for (int i = 0; i < ImageGeneratorMenu.REF_SLOTS; i++) {
            slot(g, x + ImageGeneratorMenu.REF_X + i * 18, y + ImageGeneratorMenu.REF_Y);
        }
        slot(g, x + ImageGeneratorMenu.MEDIA_X, y + ImageGeneratorMenu.MEDIA_Y);
        slot(g, x + ImageGeneratorMenu.RESULT_X, y + ImageGeneratorMenu.RESULT_Y);

        for (int col = 0; col < 9; col++) {
            slot(g, x + ImageGeneratorMenu.PLAYER_INV_X + col * 18, y + ImageGeneratorMenu.HOTBAR_Y);
        }
        drawOutputPreview(g);
        drawHiggsfieldLogo(g);
    }

    /**
     * The 14-pixel black frame sits at the right edge of the output column, at leftPos + 140 + 128
     * - 14 = leftPos + 254, inside the title strip. The full 128x128 source texture is scaled down
     * to 12 pixels, inset 1 pixel, which leaves a 1-pixel border.
     */
    private void drawHiggsfieldLogo(GuiGraphics g) {
        int x = leftPos + OUTPUT_X + COLUMN_W - LOGO_FRAME_SIZE;
        int y = topPos + 2;
        int logoSize = 12;
        g.fill(x, y, x + LOGO_FRAME_SIZE, y + LOGO_FRAME_SIZE, BORDER);
        g.blit(HIGGSFIELD_LOGO, x + LOGO_INSET, y + LOGO_INSET, logoSize, logoSize,
                0, 0, 128, 128, 128, 128);
    }

    /**
     * Fits the image into the 56-pixel square while keeping its aspect ratio, then centers it. For
     * a 256x128 image, drawH = 56 * 128 / 256 = 28 and drawY is offset by (56 - 28) / 2 = 14.
     * Math.max(1, ...) keeps very thin images at least one pixel wide or tall.
     */
    private void drawOutputPreview(GuiGraphics g) {
        int x = leftPos + PREVIEW_X;
        int y = topPos + PREVIEW_Y;
        sunken(g, x - 3, y - 3, PREVIEW_SIZE + 6, PREVIEW_SIZE + 6);
        g.fill(x, y, x + PREVIEW_SIZE, y + PREVIEW_SIZE, SCREEN_BG);

        if (resultTexture != null && resultImageWidth > 0 && resultImageHeight > 0) {
            int drawW = PREVIEW_SIZE;
            int drawH = PREVIEW_SIZE;
            if (resultImageWidth > resultImageHeight) {
                drawH = Math.max(1, PREVIEW_SIZE * resultImageHeight / resultImageWidth);
            } else if (resultImageHeight > resultImageWidth) {
                drawW = Math.max(1, PREVIEW_SIZE * resultImageWidth / resultImageHeight);
            }
            int drawX = x + (PREVIEW_SIZE - drawW) / 2;
            int drawY = y + (PREVIEW_SIZE - drawH) / 2;
            g.blit(resultTexture, drawX, drawY, drawW, drawH, 0, 0, resultImageWidth, resultImageHeight,
                    resultImageWidth, resultImageHeight);
        }
    }

    /**
     * Draws a 1-pixel black border just outside the rectangle, then a raised bevel inside it:
     * light on the top and left edges, dark on the bottom and right.
     */
    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, BORDER);
        g.fill(x, y, x + w, y + h, FACE);
        g.fill(x, y, x + w, y + 1, HIGHLIGHT);
        g.fill(x, y, x + 1, y + h, HIGHLIGHT);
        g.fill(x, y + h - 1, x + w, y + h, SHADOW);
        g.fill(x + w - 1, y, x + w, y + h, SHADOW);
    }

    /**
     * The reverse of panel's bevel, dark on top and left and light on bottom and right, so the
     * area reads as recessed.
     */
    private static void sunken(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, FACE_DARK);
        g.fill(x, y, x + w, y + 1, SLOT_SHADOW);
        g.fill(x, y, x + 1, y + h, SLOT_SHADOW);
        g.fill(x, y + h - 1, x + w, y + h, HIGHLIGHT);
        g.fill(x + w - 1, y, x + w, y + h, HIGHLIGHT);
    }

    /**
     * The highlight fill extends one pixel further than the shadow fill. The shadow therefore
     * leaves a 1-pixel light strip on the right and bottom, and the 16x16 slot face goes on top.
     */
    private static void slot(GuiGraphics g, int x, int y) {
        g.fill(x - 1, y - 1, x + 17, y + 17, HIGHLIGHT);
        g.fill(x - 1, y - 1, x + 16, y + 16, SLOT_SHADOW);
        g.fill(x, y, x + 16, y + 16, SLOT_BG);
    }

    /**
     * Coordinates here are relative to the panel's top-left corner, because the container screen
     * translates the label pass by leftPos and topPos. The output status is centered under the
     * preview at x = 176 + 28 = 204 and turns red only while resultMessage holds a message.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        super.renderLabels(g, mouseX, mouseY);

        int cx = OUTPUT_X + 8;
        g.drawString(this.font, Component.translatable("screen.higgsfield.input"), 16, 25, LABEL, false);
        g.drawString(this.font, Component.translatable("screen.higgsfield.output"), cx, 25, LABEL, false);
        g.drawString(this.font, Component.translatable("screen.higgsfield.references"), 16, 98, LABEL, false);
        g.drawString(this.font, Component.translatable("screen.higgsfield.medium"), 168, 90, LABEL, false);
        g.drawString(this.font, Component.translatable("screen.higgsfield.result"), 222, 90, LABEL, false);
        g.drawString(this.font, Component.literal(statusLine()), 16, 132, MUTED, false);
        g.drawString(this.font, Component.literal(costLine()), 16, 142, MUTED, false);
        if (!droppedPaths.isEmpty()) {
            g.drawString(this.font, Component.translatable("screen.higgsfield.dropped_count", droppedPaths.size()), 16, 122, 0xFF2E7D32, false);
        }

        Component output = outputStatus();
        if (!output.getString().isEmpty()) {
            int color = resultMessage.isEmpty() ? MUTED : ERROR;
            g.drawCenteredString(this.font, output, PREVIEW_X + PREVIEW_SIZE / 2, OUTPUT_STATUS_Y, color);
        }
    }

    /**
     * Priority: a busy animation, then any message truncated to 20 characters, then nothing while
     * a preview is shown, then the empty placeholder. The dot count steps every 350 ms through 0
     * to 3; at 1050 ms, 1050 / 350 = 3 dots.
     */
    private Component outputStatus() {
        if (generating || menu.isRunning()) {
            int dots = (int) ((System.currentTimeMillis() / 350) % 4);
            return Component.literal(Component.translatable("screen.higgsfield.loading").getString() + ".".repeat(dots));
        }
        if (!resultMessage.isEmpty()) {
            return Component.literal(shorten(resultMessage, 20));
        }
        if (resultTexture != null) {
            return Component.empty();
        }
        return Component.translatable("screen.higgsfield.output_empty");
    }

    /**
     * A server message takes precedence over the figures and is truncated to 24 characters.
     */
    private String statusLine() {
        if (!statusMessage.isBlank()) {
            return shorten(statusMessage, 24);
        }
        if (credits == STATUS_UNAVAILABLE) {
            return "Credits: unavailable";
        }
        if (credits == STATUS_LOADING) {
            return "Credits: loading";
        }
        return "Credits: " + formatCredits(credits);
    }

    /**
     * VIDEO uses videoCost, and every other target except BUILD_3D uses imageCost. For example,
     * with threeDCost 10 and imageCost 2, BUILD_3D shows 12 when no files are dropped and 10
     * otherwise.
     */
    private String costLine() {
        double cost = switch (target) {
            case VIDEO -> videoCost;
            // Without dropped files the 3D estimate adds the image cost to the 3D cost; it is
            // unavailable if either part is, and loading while either part is.
            case BUILD_3D -> threeDCost == STATUS_UNAVAILABLE || imageCost == STATUS_UNAVAILABLE
                    ? STATUS_UNAVAILABLE
                    : threeDCost == STATUS_LOADING || imageCost == STATUS_LOADING
                    ? STATUS_LOADING
                    : (droppedPaths.isEmpty() ? threeDCost + imageCost : threeDCost);
            default -> imageCost;
        };
        if (cost == STATUS_UNAVAILABLE) {
            return "Est. cost: unavailable";
        }
        if (cost == STATUS_LOADING) {
            return "Cost: loading";
        }
        return "Est. cost: " + formatCredits(cost);
    }

    /**
     * Values within 0.001 of a whole number print as integers: 12.0004 gives "12", while 2.5 gives
     * "2.50". Locale.ROOT keeps the decimal separator a dot.
     */
    private static String formatCredits(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.001) {
            return Integer.toString((int) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Output never exceeds max characters: a 30-character string with max 20 keeps 17 characters
     * and adds "...". Math.max stops the substring end from going negative when max is below 3.
     */
    private static String shorten(String value, int max) {
        if (value.length() <= max) return value;
        return value.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * Frees the preview texture when the screen closes, so the texture manager does not keep it
     * after the screen is gone.
     */
    @Override
    public void removed() {
        releaseResultTexture();
        super.removed();
    }

    /**
     * One painting size option; label() renders it as "width x height" without spaces, for example
     * "4x2".
     */
    private record PaintingSize(int width, int height) {
        String label() { return width + "x" + height; }
    }
}

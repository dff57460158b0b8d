/*
 * Client screen for an archive block that lists generated images and videos fetched from the
 * server, loads further pages as the list scrolls, shows a scaled preview of the selected entry
 * and asks the server to write that entry into the block's media slot. Opening the screen sends a
 * feed request, and replies arrive through applyFeed and applyPreview. applyFeed rebuilds the
 * lists, clamps each tab's selection and scroll position, and then requests a new preview. Each
 * tab keeps its own selection index, first visible row, paging cursor and load flag. The single
 * preview texture is released before it is replaced and when the screen closes.
 */
package com.garnevia.client;

import com.garnevia.block.entity.GenerationArchiveBlockEntity;
import com.garnevia.menu.GenerationArchiveMenu;
import com.garnevia.net.DumpGenerationArchivePayload;
import com.garnevia.net.GenerationArchiveFeedPayload;
import com.garnevia.net.GenerationArchivePreviewPayload;
import com.garnevia.net.RequestGenerationArchiveFeedPayload;
import com.garnevia.net.RequestGenerationArchivePreviewPayload;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class GenerationArchiveScreen extends AbstractContainerScreen<GenerationArchiveMenu> {
    /**
     * Layout in pixels relative to the panel's top-left corner. The list shows ROWS rows of ROW_H
     * each, so 5 rows span 75 pixels, and each row button is two pixels shorter to leave a gap.
     */
    private static final int PANEL_W = 268;
    private static final int PANEL_H = 230;
    private static final int LIST_X = 14;
    private static final int LIST_Y = 48;
    private static final int LIST_W = 128;
    private static final int ROW_H = 15;
    private static final int ROWS = 5;
    private static final int PREVIEW_X = 174;
    private static final int PREVIEW_Y = 48;
    private static final int PREVIEW_SIZE = 72;
    private static final int PROMPT_Y = 126;
    private static final int DUMP_X = 202;
    private static final int DUMP_Y = 128;
    private static final int STATUS_Y = 136;
    // Gates previews and dumps on the video tab.
    private static final boolean VIDEO_ARCHIVE_ENABLED = true;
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

    /**
     * Entry names and their prompts are kept as parallel lists. alignedPrompts sizes each prompt
     * list to its entry count, so an index that is valid in one list is valid in the other.
     */
    private final List<String> images = new ArrayList<>();
    private final List<String> imagePrompts = new ArrayList<>();
    private final List<String> videos = new ArrayList<>();
    private final List<String> videoPrompts = new ArrayList<>();
    private boolean videoTab;
    /**
     * Selection and scroll offset are stored per tab, so switching tabs brings each list back to
     * where it was left.
     */
    private int imageIndex;
    private int videoIndex;
    private int imageFirstRow;
    private int videoFirstRow;
    /**
     * A negative cursor means there is no further page. The more-requests refuse to send while it
     * is below zero, and while either list's load is in flight, since an append reply does not say
     * which list asked for it.
     */
    private double imageNextCursor = -1.0D;
    private double videoNextCursor = -1.0D;
    /**
     * Set while a page request for that list is outstanding; appendFeed uses these flags to decide
     * which list an append reply belongs to.
     */
    private boolean loadingMoreImages;
    private boolean loadingMoreVideos;
    private String status = "Loading feed";
    /**
     * Handle of the registered preview texture, or null when none is shown. previewWidth and
     * previewHeight hold the decoded image size, which drawPreview uses for aspect scaling.
     */
    private ResourceLocation previewTexture;
    private int previewWidth;
    private int previewHeight;

    private Button imageTabButton;
    private Button videoTabButton;
    private Button refreshButton;
    private Button dumpButton;
    private final List<Button> rowButtons = new ArrayList<>();
    /**
     * Media slot state seen on the previous tick, so the controls are refreshed only when an item
     * is inserted or removed.
     */
    private boolean lastHadMedium;

    public GenerationArchiveScreen(GenerationArchiveMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = PANEL_W;
        this.imageHeight = PANEL_H;
        this.titleLabelX = 14;
        this.titleLabelY = 10;
        this.inventoryLabelX = 53;
        this.inventoryLabelY = 144;
    }

    @Override
    protected void init() {
        super.init();
        imageTabButton = addRenderableWidget(Button.builder(Component.literal("Images"), pressed -> setTab(false))
                .bounds(leftPos + 14, topPos + 26, 62, 18)
                .build());
        videoTabButton = addRenderableWidget(Button.builder(videoTabLabel(), pressed -> setTab(true))
                .bounds(leftPos + 14 + 66, topPos + 26, 62, 18)
                .build());
        refreshButton = addRenderableWidget(Button.builder(Component.literal("Refresh"), pressed -> requestFeed())
                .bounds(leftPos + PANEL_W - 66, topPos + 8, 52, 18)
                .build());
        dumpButton = addRenderableWidget(Button.builder(Component.literal("Dump"), pressed -> dumpSelected())
                .bounds(leftPos + DUMP_X, topPos + DUMP_Y, 52, 18)
                .build());

        // init runs again whenever the screen is rebuilt, so the old row buttons are dropped
        // before ROWS new ones are made. Each button captures its row position rather than an
        // entry index, and select adds the current first row to it.
        rowButtons.clear();
        for (int i = 0; i < ROWS; i++) {
            int row = i;
            Button button = Button.builder(Component.empty(), ignored -> select(row))
                    .bounds(leftPos + LIST_X, topPos + LIST_Y + i * ROW_H, LIST_W, ROW_H - 2)
                    .build();
            rowButtons.add(addRenderableWidget(button));
        }
        requestFeed();
        updateControls();
    }

    /**
     * Starts a full reload. Setting both cursors to -1 blocks page requests until a reply supplies
     * new ones. Clearing both load flags means an append reply that arrives late adds nothing.
     */
    private void requestFeed() {
        status = "Loading feed";
        imageNextCursor = -1.0D;
        videoNextCursor = -1.0D;
        loadingMoreImages = false;
        loadingMoreVideos = false;
        PacketDistributor.sendToServer(
                new RequestGenerationArchiveFeedPayload(menu.pos(), false, true, -1.0D, true, -1.0D));
    }

    /**
     * Does nothing on the video tab while VIDEO_ARCHIVE_ENABLED is false. When the current list is
     * empty, selectedIndex returns -1, so the method reports a status message instead of sending a
     * request.
     */
    private void requestPreview() {
        if (videoTab && !VIDEO_ARCHIVE_ENABLED) {
            return;
        }
        int index = selectedIndex();
        if (index < 0) {
            status = "Select a generation first";
            return;
        }
        status = "Loading preview";
        PacketDistributor.sendToServer(new RequestGenerationArchivePreviewPayload(menu.pos(), videoTab, index));
    }

    private void dumpSelected() {
        if (videoTab && !VIDEO_ARCHIVE_ENABLED) {
            return;
        }
        int index = selectedIndex();
        if (index < 0) {
            status = "Select a generation first";
            return;
        }
        status = "Writing into slot";
        PacketDistributor.sendToServer(new DumpGenerationArchivePayload(menu.pos(), videoTab, index));
    }

    /**
     * The shown preview belongs to the other tab, so it is released first; then a preview is
     * requested for this tab's remembered index.
     */
    private void setTab(boolean videoTab) {
        this.videoTab = videoTab;
        releasePreview();
        updateControls();
        requestPreview();
    }

    /**
     * Adds the tab's first visible row to the clicked row. An index past the end is ignored: with
     * three entries and first row 0, row 4 gives index 4, which is not below 3.
     */
    private void select(int row) {
        int index = firstRow() + row;
        if (index >= currentEntries().size()) {
            return;
        }
        if (videoTab) {
            videoIndex = index;
        } else {
            imageIndex = index;
        }
        releasePreview();
        updateControls();
        requestPreview();
    }

    /**
     * On failure the current lists are kept, the server message or a default is shown, and both
     * load flags are cleared so paging can be tried again.
     */
    public void applyFeed(GenerationArchiveFeedPayload payload) {
        if (!payload.success()) {
            status = payload.message().isBlank() ? "Could not load feed" : payload.message();
            loadingMoreImages = false;
            loadingMoreVideos = false;
            updateControls();
            return;
        }

        if (payload.append()) {
            appendFeed(payload);
        } else {
            replaceFeed(payload);
        }

        // Both tabs are clamped because a reply can shrink either list. An index past the end
        // moves to the last entry, and first rows stay within the last full page.
        imageIndex = clampIndex(imageIndex, images);
        videoIndex = clampIndex(videoIndex, videos);
        imageFirstRow = clampFirstRow(imageFirstRow, images);
        videoFirstRow = clampFirstRow(videoFirstRow, videos);
        status = "Loaded " + images.size() + " image(s), " + videos.size() + " video(s)";
        updateControls();
        // Every successful reply, appends included, requests the preview again for the current
        // selection.
        requestPreview();
    }

    private void replaceFeed(GenerationArchiveFeedPayload payload) {
        images.clear();
        imagePrompts.clear();
        videos.clear();
        videoPrompts.clear();
        images.addAll(payload.images());
        imagePrompts.addAll(alignedPrompts(payload.imagePrompts(), payload.images().size()));
        videos.addAll(payload.videos());
        videoPrompts.addAll(alignedPrompts(payload.videoPrompts(), payload.videos().size()));
        imageNextCursor = payload.imageNextCursor();
        videoNextCursor = payload.videoNextCursor();
        loadingMoreImages = false;
        loadingMoreVideos = false;
    }

    /**
     * An append reply does not say which list asked for it. Its images are added only if an image
     * page was requested, and its videos only if a video page was. The guards in requestMoreImages
     * and requestMoreVideos keep at most one of these flags true. If neither flag is set, for
     * example after a refresh cleared them, the reply adds nothing.
     */
    private void appendFeed(GenerationArchiveFeedPayload payload) {
        if (loadingMoreImages) {
            images.addAll(payload.images());
            imagePrompts.addAll(alignedPrompts(payload.imagePrompts(), payload.images().size()));
            imageNextCursor = payload.imageNextCursor();
            loadingMoreImages = false;
        }
        if (loadingMoreVideos) {
            videos.addAll(payload.videos());
            videoPrompts.addAll(alignedPrompts(payload.videoPrompts(), payload.videos().size()));
            videoNextCursor = payload.videoNextCursor();
            loadingMoreVideos = false;
        }
    }

    public void applyPreview(GenerationArchivePreviewPayload payload) {
        // Drops replies for the other tab or for an index that is no longer selected, so a slow
        // reply cannot replace a newer selection's preview.
        if (payload.video() != videoTab || payload.index() != selectedIndex()) {
            return;
        }
        if (!payload.success()) {
            releasePreview();
            status = payload.message().isBlank() ? "Preview unavailable" : payload.message();
            return;
        }
        try {
            // The bytes are decoded before the old texture is released. The new texture is
            // registered under one fixed path, and its size is kept for scaling.
            NativeImage image = NativeImage.read(new ByteArrayInputStream(payload.imageBytes()));
            DynamicTexture texture = new DynamicTexture(image);
            releasePreview();
            previewWidth = image.getWidth();
            previewHeight = image.getHeight();
            previewTexture = Minecraft.getInstance().getTextureManager()
                    .register("higgsfield/archive_preview", texture);
            status = "Preview ready";
        } catch (IOException e) {
            // A decode error clears any old preview, so the box shows its placeholder next to the
            // failure status.
            releasePreview();
            status = "Preview failed";
        }
    }

    /**
     * Returns -1 for an empty list, otherwise the tab's stored index; callers treat a negative
     * value as no selection.
     */
    private int selectedIndex() {
        List<String> entries = currentEntries();
        if (entries.isEmpty()) {
            return -1;
        }
        return videoTab ? videoIndex : imageIndex;
    }

    private int firstRow() {
        return videoTab ? videoFirstRow : imageFirstRow;
    }

    private void setFirstRow(int firstRow) {
        if (videoTab) {
            videoFirstRow = clampFirstRow(firstRow, videos);
        } else {
            imageFirstRow = clampFirstRow(firstRow, images);
        }
    }

    private void requestMoreIfNeeded() {
        if (!isNearLoadedEnd()) {
            return;
        }
        if (videoTab) {
            requestMoreVideos();
        } else {
            requestMoreImages();
        }
    }

    /**
     * True once the visible window comes within two entries of the loaded end: with 10 entries and
     * first row 3, 3 + 5 = 8 is at least 10 - 2 = 8. A list of seven or fewer entries always
     * counts as near the end.
     */
    private boolean isNearLoadedEnd() {
        return firstRow() + ROWS >= currentEntries().size() - 2;
    }

    private void requestMoreImages() {
        if (loadingMoreImages || loadingMoreVideos || imageNextCursor < 0.0D) {
            return;
        }
        loadingMoreImages = true;
        status = "Loading more images";
        PacketDistributor.sendToServer(RequestGenerationArchiveFeedPayload.moreImages(menu.pos(), imageNextCursor));
    }

    private void requestMoreVideos() {
        if (loadingMoreVideos || loadingMoreImages || videoNextCursor < 0.0D) {
            return;
        }
        loadingMoreVideos = true;
        status = "Loading more videos";
        PacketDistributor.sendToServer(RequestGenerationArchiveFeedPayload.moreVideos(menu.pos(), videoNextCursor));
    }

    private List<String> currentEntries() {
        return videoTab ? videos : images;
    }

    private List<String> currentPrompts() {
        return videoTab ? videoPrompts : imagePrompts;
    }

    /**
     * Refreshes button states and the labels of the visible rows from the current tab's data. The
     * null checks cover any call made before init has built the widgets.
     */
    private void updateControls() {
        if (imageTabButton != null) {
            imageTabButton.active = videoTab;
        }
        if (videoTabButton != null) {
            videoTabButton.setMessage(videoTabLabel());
            videoTabButton.active = !videoTab;
        }
        boolean hasSelection = selectedIndex() >= 0;
        if (dumpButton != null) {
            dumpButton.active = canDumpSelection(hasSelection);
        }

        List<String> entries = currentEntries();
        List<String> prompts = currentPrompts();
        int firstRow = firstRow();
        for (int i = 0; i < rowButtons.size(); i++) {
            int index = firstRow + i;
            Button button = rowButtons.get(i);
            // Rows past the end of the list are hidden, so a list shorter than ROWS shows fewer
            // buttons.
            button.visible = index < entries.size();
            if (button.visible) {
                button.setMessage(Component.literal(rowLabel(index, entries, prompts)));
            }
        }
    }

    private boolean canDumpSelection(boolean hasSelection) {
        return hasSelection && !(videoTab && !VIDEO_ARCHIVE_ENABLED) && hasInsertedMedium();
    }

    private boolean hasInsertedMedium() {
        // Dumping needs an item in the media slot.
        return !menu.media().getItem(GenerationArchiveBlockEntity.MEDIA_SLOT).isEmpty();
    }

    /**
     * Polls the media slot every tick, because the dump button's active state depends on it.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        boolean hasMedium = hasInsertedMedium();
        if (hasMedium == lastHadMedium) {
            return;
        }
        lastHadMedium = hasMedium;
        updateControls();
    }

    private Component videoTabLabel() {
        return Component.literal("Videos");
    }

    /**
     * Marks the selected row with a leading arrow and shows the prompt, or the entry name when the
     * prompt is blank; a 30-character prompt becomes its first 15 characters plus three dots.
     */
    private String rowLabel(int index, List<String> entries, List<String> prompts) {
        String prefix = index == selectedIndex() ? "> " : "  ";
        String prompt = textAt(prompts, index);
        String label = prompt.isBlank() ? entries.get(index) : prompt;
        return prefix + shorten(label, 18);
    }

    /**
     * Both lookups go through textAt, so an empty list with index -1 gives an empty string rather
     * than an exception.
     */
    private String selectedPrompt() {
        String prompt = textAt(currentPrompts(), selectedIndex());
        if (!prompt.isBlank()) {
            return prompt;
        }
        return textAt(currentEntries(), selectedIndex());
    }

    private static String textAt(List<String> values, int index) {
        return index >= 0 && index < values.size() ? values.get(index) : "";
    }

    /**
     * Returns a list exactly count long: extra prompts are dropped and missing ones become empty
     * strings.
     */
    private static List<String> alignedPrompts(List<String> prompts, int count) {
        List<String> aligned = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            aligned.add(i < prompts.size() ? prompts.get(i) : "");
        }
        return aligned;
    }

    /**
     * An empty list resets the index to 0, but selectedIndex still reports -1 while the list stays
     * empty.
     */
    private static int clampIndex(int index, List<String> entries) {
        if (entries.isEmpty()) {
            return 0;
        }
        return Math.max(0, Math.min(index, entries.size() - 1));
    }

    /**
     * The largest first row is size minus ROWS, or 0 for short lists: 12 entries allow first rows
     * 0 to 7, and 3 entries force 0.
     */
    private static int clampFirstRow(int firstRow, List<String> entries) {
        return Math.max(0, Math.min(firstRow, Math.max(0, entries.size() - ROWS)));
    }

    /**
     * Zeroing the sizes makes drawPreview fall back to its placeholder even before a new texture
     * arrives.
     */
    private void releasePreview() {
        if (previewTexture != null) {
            Minecraft.getInstance().getTextureManager().release(previewTexture);
            previewTexture = null;
        }
        previewWidth = 0;
        previewHeight = 0;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        panel(g, leftPos, topPos, imageWidth, imageHeight);
        sunken(g, leftPos + LIST_X - 2, topPos + LIST_Y - 2, LIST_W + 4, ROWS * ROW_H + 2);
        drawPreview(g, leftPos + PREVIEW_X, topPos + PREVIEW_Y);
        drawScrollBar(g);
        slot(g, leftPos + 178, topPos + 128);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                slot(g, leftPos + 53 + col * 18, topPos + 154 + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            slot(g, leftPos + 53 + col * 18, topPos + 212);
        }
    }

    private void drawPreview(GuiGraphics g, int x, int y) {
        sunken(g, x - 3, y - 3, PREVIEW_SIZE + 6, PREVIEW_SIZE + 6);
        g.fill(x, y, x + PREVIEW_SIZE, y + PREVIEW_SIZE, SCREEN_BG);
        if (previewTexture == null || previewWidth <= 0 || previewHeight <= 0) {
            g.drawCenteredString(font, Component.literal("No preview"),
                    x + PREVIEW_SIZE / 2,
                    y + PREVIEW_SIZE / 2 - 4,
                    0xFF8C949E);
            return;
        }

        int drawW = PREVIEW_SIZE;
        int drawH = PREVIEW_SIZE;
        // Fits the image in the square box by scaling its longer side to PREVIEW_SIZE. A 144 by 96
        // image is drawn 72 by 48 and moved 12 pixels down to centre it. Math.max keeps very thin
        // images at least one pixel wide or tall.
        if (previewWidth > previewHeight) {
            drawH = Math.max(1, PREVIEW_SIZE * previewHeight / previewWidth);
        } else if (previewHeight > previewWidth) {
            drawW = Math.max(1, PREVIEW_SIZE * previewWidth / previewHeight);
        }
        int drawX = x + (PREVIEW_SIZE - drawW) / 2;
        int drawY = y + (PREVIEW_SIZE - drawH) / 2;
        g.blit(previewTexture, drawX, drawY, drawW, drawH, 0.0F, 0.0F,
                previewWidth, previewHeight, previewWidth, previewHeight);
    }

    /**
     * Only drawn when the list has more entries than rows. With 20 entries the track is 75 pixels
     * and the knob is max(12, 75 * 5 / 20) = 18 pixels; first row 15 of a maximum 15 puts the knob
     * 57 pixels down, at the bottom.
     */
    private void drawScrollBar(GuiGraphics g) {
        List<String> entries = currentEntries();
        if (entries.size() <= ROWS) {
            return;
        }
        int x = leftPos + LIST_X + LIST_W + 4;
        int y = topPos + LIST_Y - 1;
        int h = ROWS * ROW_H;
        g.fill(x, y, x + 3, y + h, SHADOW);
        int knobH = Math.max(12, h * ROWS / entries.size());
        int maxFirst = entries.size() - ROWS;
        int knobY = y + (h - knobH) * firstRow() / Math.max(1, maxFirst);
        g.fill(x, knobY, x + 3, knobY + knobH, HIGHLIGHT);
    }

    /**
     * Coordinates here are panel-relative, because container label drawing is already translated
     * by leftPos and topPos, unlike renderBg.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        super.renderLabels(g, mouseX, mouseY);
        if (currentEntries().isEmpty()) {
            g.drawString(font, Component.literal(videoTab ? "No videos" : "No images"), LIST_X + 8, LIST_Y + 5, MUTED, false);
        }

        g.drawString(font, Component.literal(shorten(selectedPrompt(), 21)), 14, PROMPT_Y, LABEL, false);
        g.drawString(font, Component.literal(shorten(status, 22)), 14, STATUS_Y, MUTED, false);
        g.drawString(font, Component.literal("Media"), 177, 118, LABEL, false);
    }

    /**
     * Scrolling over the list moves one row per event, down for a negative scrollY. Scrolling down
     * also asks for the next page when near the loaded end, even if the list is too short to
     * scroll. The event is consumed inside the list area.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int listLeft = leftPos + LIST_X;
        int listTop = topPos + LIST_Y;
        int listRight = listLeft + LIST_W;
        int listBottom = listTop + ROWS * ROW_H;
        boolean insideList = mouseX >= listLeft && mouseX < listRight
                && mouseY >= listTop && mouseY < listBottom;
        if (insideList) {
            if (currentEntries().size() > ROWS) {
                setFirstRow(firstRow() + (scrollY < 0.0D ? 1 : -1));
            }
            if (scrollY < 0.0D) {
                requestMoreIfNeeded();
            }
            updateControls();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, BORDER);
        g.fill(x, y, x + w, y + h, FACE);
        g.fill(x, y, x + w, y + 1, HIGHLIGHT);
        g.fill(x, y, x + 1, y + h, HIGHLIGHT);
        g.fill(x, y + h - 1, x + w, y + h, SHADOW);
        g.fill(x + w - 1, y, x + w, y + h, SHADOW);
    }

    /**
     * Inverse of panel: dark top and left edges with light bottom and right edges give an inset
     * look.
     */
    private static void sunken(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, FACE_DARK);
        g.fill(x, y, x + w, y + 1, SLOT_SHADOW);
        g.fill(x, y, x + 1, y + h, SLOT_SHADOW);
        g.fill(x, y + h - 1, x + w, y + h, HIGHLIGHT);
        g.fill(x + w - 1, y, x + w, y + h, HIGHLIGHT);
    }

    private static void slot(GuiGraphics g, int x, int y) {
        g.fill(x - 1, y - 1, x + 17, y + 17, HIGHLIGHT);
        g.fill(x - 1, y - 1, x + 16, y + 16, SLOT_SHADOW);
        g.fill(x, y, x + 16, y + 16, SLOT_BG);
    }

    /**
     * Strings of up to max characters are returned whole. Longer ones keep max - 3 characters plus
     * three dots, so the result is exactly max long when max is at least 3.
     */
    private static String shorten(String value, int max) {
        if (value.length() <= max) {
            return value;
        }
        return value.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * Releases the preview texture when the screen closes, so it does not stay registered.
     */
    @Override
    public void removed() {
        releasePreview();
        super.removed();
    }
}

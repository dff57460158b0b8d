/*
 * Collects a text prompt for a block position and sends it to the server. For the image prompt it
 * also takes an image path, filled by typing, by dropping files on the window, or from the last
 * camera photo. init lays out the widgets around the window centre, using a taller layout with a
 * drop zone when supportsPhoto is true. render paints the title and drop-zone hint using the
 * bounds init stored. confirm reads both boxes, sends one SubmitPromptPayload and closes the
 * screen.
 */
package com.garnevia.client;

import com.garnevia.net.PromptType;
import com.garnevia.net.SubmitPromptPayload;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Prompt entry screen. The image prompt additionally accepts a photo, either
 * dropped onto the window, typed as a path, or taken from the last camera photo.
 */
public class PromptScreen extends Screen {
    /**
     * isImageFile matches these as suffixes of the lowercased file name.
     */
    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".webp", ".bmp", ".gif"};

    private final PromptType promptType;
    private final BlockPos pos;
    private final String existing;

    private EditBox promptBox;
    /**
     * Stays null for the house prompt; setImagePath, confirm and render all check for that.
     */
    private EditBox imageBox;

    // drop-zone bounds (only for IMAGE_MAP)
    private int dropX, dropY, dropW, dropH;

    public PromptScreen(PromptType promptType, BlockPos pos, String existing) {
        // The title key suffix comes from name; for example, IMAGE_MAP gives "image".
        super(Component.translatable("screen.higgsfield." + name(promptType)));
        this.promptType = promptType;
        this.pos = pos;
        // Null becomes an empty string so init can pass it straight to setValue.
        this.existing = existing == null ? "" : existing;
    }

    /**
     * A switch expression over the enum must cover every constant, so adding a PromptType without
     * a case here fails to compile.
     */
    private static String name(PromptType t) {
        return switch (t) {
            case IMAGE_MAP -> "image";
            case HOUSE -> "house";
        };
    }

    private boolean supportsPhoto() {
        return promptType == PromptType.IMAGE_MAP;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // The photo layout runs from -72 to +58 around mid-height and the plain one from -24 to
        // +24, so each block of widgets stays near the centre.
        int y = this.height / 2 - (supportsPhoto() ? 72 : 24);

        promptBox = new EditBox(this.font, cx - 150, y, 300, 20, Component.translatable("screen.higgsfield.prompt"));
        promptBox.setMaxLength(512);
        promptBox.setValue(this.existing);
        this.addRenderableWidget(promptBox);
        this.setInitialFocus(promptBox);
        y += 28;

        if (supportsPhoto()) {
            // These bounds are stored for render. The image box sits 24 pixels down inside the
            // zone, leaving the top line for the hint drawn at dropY + 6.
            dropX = cx - 150; dropY = y; dropW = 300; dropH = 52;

            imageBox = new EditBox(this.font, dropX + 6, dropY + 24, dropW - 12, 18, Component.translatable("screen.higgsfield.image_path"));
            imageBox.setMaxLength(1024);
            imageBox.setValue("");
            this.addRenderableWidget(imageBox);

            y = dropY + dropH + 6;
            // The last-photo button is 195 wide, and the clear button starts 10 pixels later at
            // cx+55. Together they span the same 300 pixels as the boxes.
            this.addRenderableWidget(Button.builder(Component.translatable("screen.higgsfield.use_last_photo"), b ->
                            setImagePath(CameraCapture.lastPhotoPath))
                    .bounds(cx - 150, y, 195, 20).build());
            this.addRenderableWidget(Button.builder(Component.translatable("screen.higgsfield.clear"), b -> setImagePath(""))
                    .bounds(cx + 55, y, 95, 20).build());
            y += 24;
        }

        this.addRenderableWidget(Button.builder(Component.translatable("screen.higgsfield.confirm"), b -> confirm())
                .bounds(cx - 150, y, 145, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> this.onClose())
                .bounds(cx + 5, y, 145, 20).build());
    }

    private void setImagePath(String path) {
        // A null path, such as when no camera photo exists yet, empties the box.
        if (imageBox != null) imageBox.setValue(path == null ? "" : path);
    }

    private static boolean isImageFile(Path path) {
        String file = path.getFileName().toString().toLowerCase(Locale.ROOT);
        for (String ext : IMAGE_EXTENSIONS) {
            if (file.endsWith(ext)) return true;
        }
        return false;
    }

    // Prefers the first dropped image file, otherwise takes the first dropped file.
    public void onFilesDrop(List<Path> files) {
        // Drops are ignored for the house prompt and for an empty list.
        if (!supportsPhoto() || files == null || files.isEmpty()) return;
        for (Path file : files) {
            if (isImageFile(file)) {
                setImagePath(file.toAbsolutePath().toString());
                return;
            }
        }
        // No file had an image suffix, so the first dropped path is used anyway, made absolute
        // like the image case.
        setImagePath(files.get(0).toAbsolutePath().toString());
    }

    private void confirm() {
        String prompt = promptBox.getValue().trim();
        String path = imageBox == null ? "" : imageBox.getValue().trim();
        // The image flag is true exactly when the trimmed box is non-empty.
        boolean useImage = !path.isEmpty();
        PacketDistributor.sendToServer(
                new SubmitPromptPayload(promptType.ordinal(), pos, prompt, useImage, path));
        this.onClose();
    }

    // File name of a typed path; falls back to the raw text while it is incomplete or invalid.
    private static String displayName(String value) {
        // For example, "photos/pic.png" gives "pic.png". A path with no file-name part, or text
        // Path.of rejects, is shown as typed.
        try {
            Path fileName = Path.of(value).getFileName();
            return fileName == null ? value : fileName.toString();
        } catch (InvalidPathException e) {
            return value;
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        // The title sits 20 pixels above the prompt box in both layouts: -92 against -72, and -44
        // against -24.
        guiGraphics.drawCenteredString(this.font, this.title, cx, this.height / 2 - (supportsPhoto() ? 92 : 44), 0xFFFFFF);

        if (supportsPhoto()) {
            // drop zone
            int fill = 0x33000000;
            int border = 0xFF6E6E78;
            // Translucent dark fill, then a 1-pixel border built from four thin fills along the
            // top, bottom, left and right edges.
            guiGraphics.fill(dropX, dropY, dropX + dropW, dropY + dropH, fill);
            guiGraphics.fill(dropX, dropY, dropX + dropW, dropY + 1, border);
            guiGraphics.fill(dropX, dropY + dropH - 1, dropX + dropW, dropY + dropH, border);
            guiGraphics.fill(dropX, dropY, dropX + 1, dropY + dropH, border);
            guiGraphics.fill(dropX + dropW - 1, dropY, dropX + dropW, dropY + dropH, border);

            String cur = imageBox == null ? "" : imageBox.getValue().trim();
            Component info = cur.isEmpty()
                    ? Component.translatable("screen.higgsfield.drop_hint")
                    : Component.translatable("screen.higgsfield.image_selected", displayName(cur));
            // Grey hint text while no path is set; green text with the file name once one is. The
            // final false turns off the text shadow.
            guiGraphics.drawString(this.font, info, dropX + 6, dropY + 6, cur.isEmpty() ? 0xFFB0B0B0 : 0xFF7CFC8A, false);
        }
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}

/*
 * Draws the camera viewfinder HUD from scratch on each call, sized from the current GUI width and
 * height. A centered square window takes 86% of the shorter axis and is surrounded by a mask. A
 * frame, thirds grid, corner and center brackets, and a mode label mark the window. A bottom bar
 * shows CameraMode's focal length, two icons and a wrapping shot counter, with a translated hint
 * below it. The bracket helper draws the corners, the focus marks and the small focus icon.
 */
package com.garnevia.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Viewfinder drawn over a dark mask while the camera is up. */
public final class CameraOverlay {

    private static final int MASK = 0xE6090909;
    private static final int FRAME = 0xFF1E1E22;
    private static final int BRACKET = 0xFFF2F2F2;
    private static final int GRID = 0x33FFFFFF;
    private static final int FOCUS = 0xFFE8E8E8;
    private static final int BAR_BG = 0xCF15151A;
    private static final int ACCENT = 0xFFE53935;
    private static final int TEXT = 0xFFEDEDED;

    private CameraOverlay() {}

    public static void render(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();

        // Square viewfinder window: 86% of the short axis, centered.
        int side = (int) (Math.min(w, h) * 0.86F);
        // On a 480x270 GUI, side is (int)(232.2), which is 232. That gives left 124, top 19, right
        // 356 and bottom 251.
        int cx = w / 2;
        int cy = h / 2;
        int left = cx - side / 2;
        int top = cy - side / 2;
        int right = left + side;
        int bottom = top + side;

        // Mask outside the window.
        g.fill(0, 0, w, top, MASK);
        // The top and bottom bands span the full width, while the side strips cover only
        // top..bottom. The translucent mask therefore never overlaps itself and darkens evenly.
        g.fill(0, bottom, w, h, MASK);
        g.fill(0, top, left, bottom, MASK);
        g.fill(right, top, w, bottom, MASK);

        // Thin housing frame just outside the window.
        int t = 2;
        // Each 2px frame edge sits just outside the window. The top and bottom edges extend by t
        // so the corners are filled.
        g.fill(left - t, top - t, right + t, top, FRAME);
        g.fill(left - t, bottom, right + t, bottom + t, FRAME);
        g.fill(left - t, top, left, bottom, FRAME);
        g.fill(right, top, right + t, bottom, FRAME);

        // Rule-of-thirds grid.
        int thirdX = side / 3;
        // Integer division sets the thirds, e.g. 232/3 = 77, so 1px lines fall at left+77 and
        // left+154.
        int thirdY = side / 3;
        g.fill(left + thirdX, top, left + thirdX + 1, bottom, GRID);
        g.fill(left + 2 * thirdX, top, left + 2 * thirdX + 1, bottom, GRID);
        g.fill(left, top + thirdY, right, top + thirdY + 1, GRID);
        g.fill(left, top + 2 * thirdY, right, top + 2 * thirdY + 1, GRID);

        // Corner brackets.
        int bl = Math.max(14, side / 9);
        // With side 232, bl is 25, with 14 as the floor. The direction signs point each bracket's
        // arms into the window from its corner.
        bracket(g, left, top, bl, 1, 1);
        bracket(g, right, top, bl, -1, 1);
        bracket(g, left, bottom, bl, 1, -1);
        bracket(g, right, bottom, bl, -1, -1);

        // Center focus brackets + dot.
        int fs = Math.max(10, side / 14);
        // With side 232, fs is 16 and fb is 8, so four small brackets frame the centre at offsets
        // of plus or minus 16.
        int fb = Math.max(4, fs / 2);
        bracket(g, cx - fs, cy - fs, fb, 1, 1);
        bracket(g, cx + fs, cy - fs, fb, -1, 1);
        bracket(g, cx - fs, cy + fs, fb, 1, -1);
        bracket(g, cx + fs, cy + fs, fb, -1, -1);
        g.fill(cx - 1, cy - 1, cx + 1, cy + 1, FOCUS);

        // Mode indicator.
        g.fill(left + 8, top + 8, left + 14, top + 14, ACCENT);
        g.drawString(font, Component.literal("PHOTO"), left + 18, top + 9, TEXT, true);

        // Bottom info bar: focal length, focus and flash icons, shot counter.
        int barW = 168;
        int barH = 20;
        int barX = cx - barW / 2;
        // The bar sits inside the window, 8px above its bottom edge; with bottom 251, barY is 223.
        // On a very small GUI the fixed 168px width can exceed the window.
        int barY = bottom - barH - 8;
        g.fill(barX, barY, barX + barW, barY + barH, BAR_BG);

        String focal = CameraMode.focalLengthMm() + "mm";
        // The counter wraps on FILM_SIZE: 0 shots shows 1/16, 15 shows 16/16, and 16 shows 1/16
        // again.
        String counter = ((CameraMode.shotsTaken() % CameraMode.FILM_SIZE) + 1) + "/" + CameraMode.FILM_SIZE;
        // This centres the text vertically in the bar plus one pixel. For a 9px line height, it
        // lands 6px below barY.
        int textY = barY + (barH - font.lineHeight) / 2 + 1;

        g.drawString(font, Component.literal(focal), barX + 10, textY, TEXT, true);

        int iconY = barY + barH / 2;
        drawFocusIcon(g, cx - 22, iconY);
        drawFlashIcon(g, cx + 14, iconY);

        int cw = font.width(counter);
        // The counter is right-aligned by subtracting its measured width, mirroring the 10px left
        // inset of the focal text.
        g.drawString(font, Component.literal(counter), barX + barW - cw - 10, textY, TEXT, true);

        // Hint line under the bar.
        Component hint = Component.translatable("hud.higgsfield.camera_hint");
        int hw = font.width(hint);
        // The hint is centered on cx from its measured width, 4px below the bar.
        g.drawString(font, hint, cx - hw / 2, barY + barH + 4, 0xFFB0B0B0, true);
    }

    /** Draws an L-shaped bracket of arm length {@code len}, opening toward (dirX, dirY). */
    private static void bracket(GuiGraphics g, int x, int y, int len, int dirX, int dirY) {
        int th = 2;
        // The horizontal arm runs from x toward x+dirX*len. It lies below y when dirY is positive
        // and above y otherwise. The vertical arm sits right of x when dirX is positive, so both
        // arms stay inside the corner. For example, bracket(right, top, 25, -1, 1) fills
        // right-25..right across top..top+2, and right-2..right across top..top+25.
        int hx1 = Math.min(x, x + dirX * len);
        int hx2 = Math.max(x, x + dirX * len);
        int hy1 = dirY > 0 ? y : y - th;
        g.fill(hx1, hy1, hx2, hy1 + th, BRACKET);
        int vy1 = Math.min(y, y + dirY * len);
        int vy2 = Math.max(y, y + dirY * len);
        int vx1 = dirX > 0 ? x : x - th;
        g.fill(vx1, vy1, vx1 + th, vy2, BRACKET);
    }

    /** Tiny focus-corners icon: four short brackets around a point. */
    private static void drawFocusIcon(GuiGraphics g, int cx, int cy) {
        // Four 3px brackets sit at plus or minus 4 from the icon centre, a miniature of the centre
        // focus marks.
        bracket(g, cx - 4, cy - 4, 3, 1, 1);
        bracket(g, cx + 4, cy - 4, 3, -1, 1);
        bracket(g, cx - 4, cy + 4, 3, 1, -1);
        bracket(g, cx + 4, cy + 4, 3, -1, -1);
    }

    /** Tiny flash icon: a small bolt drawn from two rectangles. */
    private static void drawFlashIcon(GuiGraphics g, int cx, int cy) {
        // Two 3px-wide bars, offset by one pixel and overlapping on rows cy-1 to cy+1, form a
        // stepped bolt.
        g.fill(cx - 1, cy - 5, cx + 2, cy + 1, ACCENT);
        g.fill(cx - 2, cy - 1, cx + 1, cy + 5, ACCENT);
    }
}

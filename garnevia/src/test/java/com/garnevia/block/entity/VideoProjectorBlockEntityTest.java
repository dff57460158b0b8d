/*
 * Checks that a projector whose saved data is reloaded with looping turned off plays its film once
 * and stops on the final frame.
 */
package com.garnevia.block.entity;

import com.garnevia.Game;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoProjectorBlockEntityTest {
    @Test
    void aSaveWithLoopingOffPlaysOnceAndStopsOnTheLastFrame() throws Exception {
        Game.reset();
        Path folder = Files.createDirectories(Game.DIR.resolve("higgsfield/video/projector-once"));
        // Writes three blank 4x4 frames named frame-00000.png to frame-00002.png.
        for (int i = 0; i < 3; i++) ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("frame-0000" + i + ".png").toFile());
        Game.run("/setblock 270 64 300 higgsfield:video_projector");
        Game.run("/setblock 270 64 297 higgsfield:video_screen");
        Game.run("/give higgsfield:film_roll");
        // At 20 fps the film advances one frame per tick.
        Game.run("/higgsfield film 20 " + folder);
        assertTrue(Game.run("use 270 64 300").contains("Film inserted."));

        // Saved and loaded back with looping off, as an older save without the Loop key loads.
        VideoProjectorBlockEntity projector = (VideoProjectorBlockEntity) Game.HOST.level.getBlockEntity(new BlockPos(270, 64, 300));
        CompoundTag tag = new CompoundTag();
        // Saves the projector's state into a tag, passing null for the registry lookup argument.
        projector.saveAdditional(tag, null);
        // Overwrites Loop in the saved tag so the reload turns looping off.
        tag.putBoolean("Loop", false);
        projector.loadAdditional(tag, null);

        assertTrue(Game.run("use 270 64 300").contains("Projector playing."));
        // Six waits of 0.05 give at least the three ticks the three frames need. Without looping,
        // playback must end rather than wrap back to frame 0.
        for (int i = 0; i < 6; i++) Game.run("wait 0.05");
        assertFalse(projector.isPlaying());
        VideoScreenBlockEntity screen = (VideoScreenBlockEntity) Game.HOST.level.getBlockEntity(new BlockPos(270, 64, 297));
        // The failure message shows the path actually on screen.
        assertTrue(screen.currentFramePath().endsWith("frame-00002.png"), screen.currentFramePath().toString());
    }
}

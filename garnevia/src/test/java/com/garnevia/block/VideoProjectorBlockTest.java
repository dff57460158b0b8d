/*
 * Drives a video projector and its screen tiles through game commands and checks what a player
 * sees: inserting a loaded Film Roll, playing, pausing, stepping on redstone pulses, ejecting, and
 * refusing bad uses. Each test begins from Game.reset(). The helpers write PNG frames to a folder,
 * give and load a Film Roll from that folder, and place a projector with a 2x2 screen wall three
 * blocks toward lower z. The remaining helpers read back each tile's block entity and LIT state.
 * Each test uses its own frame folder and coordinates.
 */
package com.garnevia.block;

import com.garnevia.Game;
import com.garnevia.block.entity.VideoProjectorBlockEntity;
import com.garnevia.block.entity.VideoScreenBlockEntity;
import com.garnevia.registry.ModItems;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoProjectorBlockTest {
    @BeforeEach
    void clean() {
        // Resets the shared game so no blocks, inventory or projector state carry over from an
        // earlier test.
        Game.reset();
    }

    /** Writes PNG frames with the given names into a folder and returns it. */
    private static Path frames(Path folder, String... names) throws Exception {
        Files.createDirectories(folder);
        for (int i = 0; i < names.length; i++) {
            BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
            // The top-left pixel's colour depends on the frame index, so the frames written to one
            // folder are not identical images.
            image.setRGB(0, 0, 0x404040 * (i + 1));
            ImageIO.write(image, "png", folder.resolve(names[i]).toFile());
        }
        return folder;
    }

    /** A Film Roll in hand, loaded as a player does with /higgsfield film 8. */
    private static void holdLoadedRoll(Path folder) {
        Game.run("/give higgsfield:film_roll");
        // The 8 is the frame rate given to the film command. Failing here stops the test before a
        // loading problem can show up as a projector failure.
        assertTrue(Game.run("/higgsfield film 8 " + folder).contains("Film Roll loaded"));
    }

    /** A 2x2 screen wall three blocks north of a projector at (x, 64, z). */
    private static BlockPos[] projectorAndWall(int x, int z) {
        Game.run("/setblock " + x + " 64 " + z + " higgsfield:video_projector");
        // For (250, 0) the tiles are x 250 and 251, y 64 and 65, all at z -3.
        BlockPos[] wall = {new BlockPos(x, 64, z - 3), new BlockPos(x + 1, 64, z - 3), new BlockPos(x, 65, z - 3), new BlockPos(x + 1, 65, z - 3)};
        for (BlockPos p : wall) Game.run("/setblock " + p.getX() + " " + p.getY() + " " + p.getZ() + " higgsfield:video_screen");
        return wall;
    }

    private static VideoScreenBlockEntity screen(BlockPos pos) {
        // The cast assumes a video screen block entity stands at pos and throws ClassCastException
        // otherwise.
        return (VideoScreenBlockEntity) Game.HOST.level.getBlockEntity(pos);
    }

    private static boolean lit(BlockPos pos) {
        // getValue throws if the block at pos has no LIT property, so pos must hold a video
        // screen.
        return Game.HOST.level.getBlockState(pos).getValue(VideoScreenBlock.LIT);
    }

    @Test
    void filmPlaysAcrossTheScreenWallAndEjects() throws Exception {
        Path folder = frames(Game.DIR.resolve("higgsfield/video/projector-play"),
                "frame-00000.png", "frame-00001.png", "frame-00002.png", "frame-00003.png");
        BlockPos[] wall = projectorAndWall(250, 0);
        holdLoadedRoll(folder);

        // Using the projector while holding the loaded roll inserts it and takes it out of the
        // hand.
        assertTrue(Game.run("use 250 64 0").contains("Film inserted."));
        assertTrue(Game.HOST.player.getMainHandItem().isEmpty());
        // Inserting the film already links every tile of the wall and gives each one a frame,
        // before playback starts.
        for (BlockPos p : wall) assertTrue(lit(p) && screen(p).hasFrame(), "screen " + p + " linked and lit");

        // With film inserted and a linked wall, a second use starts playback.
        assertTrue(Game.run("use 250 64 0").contains("Projector playing."));
        // 8 fps is a frame every 2 ticks; each run below is 2 ticks, so 8 runs see all 4 frames.
        Set<Path> shown = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            Game.run("wait 0.05");
            // Only the bottom-left tile is sampled, and the set keeps each distinct frame path
            // once.
            Path frame = screen(wall[0]).currentFramePath();
            assertTrue(Files.exists(frame), "shown frame exists: " + frame);
            shown.add(frame);
        }
        // Four distinct paths show that every frame in the folder was displayed.
        assertEquals(4, shown.size());
        assertTrue(Game.run("use 250 64 0").contains("Projector paused."));

        Game.run("sneak on");
        // A sneaking use ejects the film instead of toggling playback.
        Game.run("use 250 64 0");
        assertFalse(((VideoProjectorBlockEntity) Game.HOST.level.getBlockEntity(new BlockPos(250, 64, 0))).hasFilm());
        // After the eject, every tile is unlit and holds no frame.
        for (BlockPos p : wall) assertFalse(lit(p) || screen(p).hasFrame(), "screen " + p + " dark after eject");
    }

    @Test
    void redstonePulseLinksThenStepsThenPauses() throws Exception {
        Path folder = frames(Game.DIR.resolve("higgsfield/video/projector-pulse"), "frame-00000.png", "frame-00001.png", "frame-00002.png");
        Game.run("/setblock 260 64 40 higgsfield:video_projector");
        holdLoadedRoll(folder);
        assertTrue(Game.run("use 260 64 40").contains("Film inserted."));
        VideoProjectorBlockEntity projector = (VideoProjectorBlockEntity) Game.HOST.level.getBlockEntity(new BlockPos(260, 64, 40));
        // The tile sits three blocks toward lower z, the same distance projectorAndWall uses.
        BlockPos tile = new BlockPos(260, 64, 37);
        Game.run("/setblock 260 64 37 higgsfield:video_screen");
        // A screen placed after the film was inserted is not linked until something triggers a
        // link.
        assertFalse(projector.hasLinkedScreen());

        // Unlinked: the pulse only links the screen.
        Game.run("/setblock 261 64 40 minecraft:redstone_block");
        // The redstone block sits right beside the projector. Its first pulse links the screen and
        // shows a frame, but does not start playback.
        assertTrue(projector.hasLinkedScreen() && lit(tile) && !projector.isPlaying());
        assertTrue(screen(tile).currentFramePath().endsWith("frame-00000.png"));
        // A second source under a steady signal is no new pulse.
        Game.run("/setblock 259 64 40 minecraft:redstone_block");
        // The frame is still frame 0, so a steady signal gives no new step.
        assertTrue(screen(tile).currentFramePath().endsWith("frame-00000.png"));

        // Paused: each new pulse steps one frame.
        Game.run("/setblock 261 64 40 minecraft:air");
        // Both sources must be removed so the signal drops, which makes the next redstone block a
        // rising edge.
        Game.run("/setblock 259 64 40 minecraft:air");
        Game.run("/setblock 261 64 40 minecraft:redstone_block");
        // The pulse advanced the screen from frame 0 to frame 1 and left the projector paused.
        assertTrue(screen(tile).currentFramePath().endsWith("frame-00001.png"));
        assertFalse(projector.isPlaying());

        // Playing: a pulse pauses.
        assertTrue(Game.run("use 260 64 40").contains("Projector playing."));
        Game.run("/setblock 261 64 40 minecraft:air");
        // Removing and replacing the source makes a fresh pulse while the projector is playing.
        Game.run("/setblock 261 64 40 minecraft:redstone_block");
        assertFalse(projector.isPlaying());
    }

    @Test
    void refusesEmptyRollsSecondRollsAndPlayWithoutScreen() throws Exception {
        Path folder = frames(Game.DIR.resolve("higgsfield/video/projector-refuse"), "frame-00000.png", "frame-00001.png");
        Game.run("/setblock 250 64 100 higgsfield:video_projector");

        Game.run("/give higgsfield:film_roll");
        // A roll with no frames loaded is refused.
        assertTrue(Game.run("use 250 64 100").contains("This Film Roll is empty."));
        assertTrue(Game.HOST.player.getMainHandItem().is(ModItems.FILM_ROLL.get()), "the blank roll stays in hand");

        // Removes the blank roll from slot 0 before a loaded roll is given.
        Game.HOST.player.getInventory().items.set(0, ItemStack.EMPTY);
        holdLoadedRoll(folder);
        assertTrue(Game.run("use 250 64 100").contains("Film inserted."));
        // Film is inserted, but no screen stands near this projector, so playing is refused.
        assertTrue(Game.run("use 250 64 100").contains("No video screen found near projector."));

        holdLoadedRoll(folder);
        // A loaded roll offered to a projector that already has film is refused.
        assertTrue(Game.run("use 250 64 100").contains("Projector already has film."));
        assertTrue(Game.HOST.player.getMainHandItem().is(ModItems.FILM_ROLL.get()), "the second roll stays in hand");
    }
}

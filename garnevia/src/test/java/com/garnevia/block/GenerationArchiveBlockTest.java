/*
 * Drives the generation archive block through its screen: it lists the service's earlier
 * generations newest first on Images and Videos tabs, loads a preview of the selected entry, and
 * Dump writes that entry onto the medium in the menu's slot 0. A Photo Slide takes an image and a
 * Film Roll takes a video. Each test creates generations by calling HiggsfieldClient directly,
 * then opens a new block at its own x position so that no block entity carries over. The service
 * and its generations are shared across the run, so the assertions look for particular prompts and
 * not for whole lists. Lists arrive in pages of 20, and scrolling near the end asks for the next
 * page.
 */
package com.garnevia.block;

import com.garnevia.Game;
import com.garnevia.ai.HiggsfieldClient;
import com.garnevia.client.GenerationArchiveScreen;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.registry.ModItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.garnevia.block.ImageGeneratorBlockTest.screenUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GenerationArchiveBlockTest {
    @BeforeEach
    void clean() {
        Game.reset();
        // Listing and Dump both call the service, so every test needs a session.
        Game.signIn();
    }

    @Test
    void archiveListsPreviewsAndDumpsGenerationsOntoMedia() throws Exception {
        HiggsfieldClient.generateImage("archive sunset", List.of(), out());
        HiggsfieldClient.generateImage("archive lake", List.of(), out());
        HiggsfieldClient.generateVideoFilmRoll("archive waves", 1, out());
        open(110);
        assertInstanceOf(GenerationArchiveScreen.class, Game.HOST.client.screen);
        String screen = screenUntil("Preview ready");
        // "> " marks the selected entry and two spaces an unselected one; lake was generated after
        // sunset, so it comes first and is selected.
        assertTrue(screen.contains("Button: > archive lake"), screen); // newest first, selected
        assertTrue(screen.contains("Button:   archive sunset"), screen);

        Game.run("click archive sunset");
        // Selecting another entry loads a new preview, and Dump is only pressed after it is ready.
        screenUntil("Preview ready");
        Game.run("/give higgsfield:photo_slide");
        // Places the held slide, slot 0 after `reset`, into the media slot that `media()` reads.
        Game.run("put 0");
        Game.runUntil("click Dump", "Generation written to archive media slot.");
        ItemStack slide = media();
        assertTrue(slide.is(ModItems.PHOTO_SLIDE.get()));
        assertTrue(Files.exists(Path.of(slide.get(ModDataComponents.SOURCE_IMAGE.get()))));

        Game.run("click Videos");
        assertTrue(screenUntil("Preview ready").contains("Button: > archive waves"));
        // The Photo Slide is still in the media slot, so writing the selected video is refused.
        String refused = Game.runUntil("click Dump", "Could not write generation");
        assertTrue(refused.contains("Hold a Film Roll to write a video."), refused);
        // Shift-clicking moves the slide back out of the media slot so the Film Roll can take its
        // place.
        Game.run("shift 0");
        Game.run("/give higgsfield:film_roll");
        Game.run("put 0");
        Game.runUntil("click Dump", "Generation written to archive media slot.");
        assertTrue(media().get(ModDataComponents.FILM_ROLL.get()).hasFrames());
    }

    @Test
    void aMediumMovedOutDuringTheDownloadIsNeitherWrittenNorCopied() throws Exception {
        HiggsfieldClient.generateImage("archive moved", List.of(), out());
        open(113);
        screenUntil("Preview ready");
        Game.run("/give higgsfield:photo_slide");
        Game.run("put 0");
        // Dump starts a download; the medium is moved out before any wait, so it is gone before
        // the result arrives.
        Game.run("click Dump");
        Game.run("shift 0");
        Game.runUntil("wait 0.1", "Archive closed or media moved before writing the result.");
        assertTrue(media().isEmpty());
        List<ItemStack> slides = Game.HOST.player.getInventory().items.stream().filter(s -> s.is(ModItems.PHOTO_SLIDE.get())).toList();
        // Exactly one slide without a source image means the result was neither written onto the
        // moved slide nor put into a new one.
        assertEquals(1, slides.size());
        assertNull(slides.getFirst().get(ModDataComponents.SOURCE_IMAGE.get()));
    }

    @Test
    void emptyHandLoadsTheFeedAndASlideUsedOnTheBlockTakesTheLatestImage() throws Exception {
        Path latest = HiggsfieldClient.generateImage("archive in world", List.of(), out());
        Game.run("/setblock 114 64 0 higgsfield:generation_archive");
        // With an empty hand, using the block loads the feed and prints which image a slide would
        // get.
        Game.runUntil("use 114 64 0", "Photo Slide selects image 1/");
        Game.run("close");
        Game.run("/give higgsfield:photo_slide");
        Game.runUntil("use 114 64 0", "Loaded latest image onto Photo Slide.");
        // A slide used on the block loads the image directly, without opening the archive screen.
        assertFalse(Game.HOST.client.screen instanceof GenerationArchiveScreen);
        Path loaded = Path.of(Game.HOST.player.getMainHandItem().get(ModDataComponents.SOURCE_IMAGE.get()));
        // The loaded file must match the bytes of the newest image, byte for byte.
        assertArrayEquals(Files.readAllBytes(latest), Files.readAllBytes(loaded));
    }

    @Test
    void menuHoldsTheMainInventoryThatTheScreenDraws() {
        open(112);
        for (int i = 0; i < 9; i++) Game.run("/give higgsfield:film_roll");
        Game.run("/give higgsfield:photo_slide");
        String screen = Game.run("screen");
        // The screen lists only slots that hold items. Ten entries means each Film Roll takes its
        // own slot, so the nine fill the hotbar and the slide lands in the first main-inventory
        // slot, which the menu shows as slot 1.
        assertEquals(10, screen.split("  slot ").length - 1, screen);
        assertTrue(screen.contains("slot 1: 1 higgsfield:photo_slide"), screen);
        Game.run("shift 1");
        // Shift-clicking from the inventory moves the slide into the media slot.
        assertTrue(media().is(ModItems.PHOTO_SLIDE.get()));
    }

    @Test
    void scrollingNearTheEndOfTheListLoadsTheNextPage() throws Exception {
        // One more than the server's page of 20.
        for (int i = 0; i <= 20; i++) HiggsfieldClient.generateImage("archive page " + i, List.of(), out());
        open(111);
        assertTrue(screenUntil("Preview ready").contains("Button: > archive page 20"));
        // After one scroll step the selected top entry has scrolled away and older entries come
        // into view.
        String scrolled = Game.run("scroll -1") + Game.run("screen");
        assertTrue(scrolled.contains("Button:   archive page 15"), scrolled);
        assertFalse(scrolled.contains("Button: > archive page 20"), scrolled);

        // These scrolls run without waiting so that the list gets near its end fast; the loop
        // below then waits for the second page, where page 0 is listed.
        for (int i = 0; i < 12; i++) Game.run("scroll -1");
        String screen = "";
        for (int i = 0; i < 100 && !screen.contains("Button:   archive page 0"); i++) {
            Game.run("scroll -1");
            screen = Game.run("screen");
            Game.run("wait 0.1");
        }
        assertTrue(screen.contains("Button:   archive page 0"), screen);
    }

    @Test
    void moreImagesAndMoreVideosAskedInTurnBothKeepPaging() throws Exception {
        // One more of each than the server's page of 20: "turn i0" and "turn v0" sit on page two.
        for (int i = 0; i <= 20; i++) {
            HiggsfieldClient.generateImage("turn i" + i, List.of(), out());
            HiggsfieldClient.generateVideo("turn v" + i, out());
        }
        open(115);
        screenUntil("Preview ready");
        // Both lists scroll to their ends before the game ticks again, so the two asks meet.
        GenerationArchiveScreen screen = (GenerationArchiveScreen) Game.HOST.client.screen;
        for (int i = 0; i < 20; i++) screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, -1);
        ((Button) screen.renderables().stream().filter(w -> w.getMessage().getString().equals("Videos")).findFirst().orElseThrow()).onPress();
        for (int i = 0; i < 20; i++) screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, -1);
        // Each list still reaches its second page: neither reply takes the other list's load.
        scrollUntilListed("Button:   turn v0");
        Game.run("click Images");
        scrollUntilListed("Button:   turn i0");
    }

    /**
     * Scrolls and ticks in turn for at most 100 rounds, since the next page arrives only after the
     * service replies.
     */
    private static void scrollUntilListed(String entry) {
        String screen = "";
        for (int i = 0; i < 100 && !screen.contains(entry); i++) {
            Game.run("scroll -1");
            screen = Game.run("screen");
            Game.run("wait 0.1");
        }
        assertTrue(screen.contains(entry), screen);
    }

    private static void open(int x) {
        // Air first so that the next setblock makes a new archive block with a fresh block entity.
        Game.run("/setblock " + x + " 64 0 minecraft:air");
        Game.run("/setblock " + x + " 64 0 higgsfield:generation_archive");
        Game.run("use " + x + " 64 0");
    }

    private static Path out() {
        // Every generation made here is saved under one folder in the game directory.
        return Game.DIR.resolve("archive-test");
    }

    private static ItemStack media() {
        // The media slot is menu slot 0 of whatever container the player has open.
        return Game.HOST.player.containerMenu.slots.get(0).getItem();
    }
}

/*
 * Drives the image generator block through its screen and its block entity. The medium placed in
 * the media slot picks the output: a blank Photo Slide gets a painted image, a Film Roll gets
 * cached video frames, and a Structure gets voxel data. Maps in the generator's slots and image
 * files dropped on the screen serve as reference images. The screen shows credits and an estimated
 * cost, and Generate refuses when the medium is wrong, when a result is still waiting, or when
 * there is no session. `open` places a new block at a given x, `generator` reads its block entity,
 * `give` fills a hotbar slot directly, and `screenUntil` polls the printed screen while ticking;
 * the archive tests use `screenUntil` too.
 */
package com.garnevia.block;

import com.garnevia.Game;
import com.garnevia.ai.HiggsfieldAuth;
import com.garnevia.ai.HiggsfieldClient;
import com.garnevia.block.entity.ImageGeneratorBlockEntity;
import com.garnevia.client.ImageGeneratorScreen;
import com.garnevia.config.GarneviaConfig;
import com.garnevia.image.MapImages;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.registry.ModItems;
import com.garnevia.video.FilmRollData;
import com.garnevia.voxel.StructureData;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class ImageGeneratorBlockTest {
    @BeforeEach
    void clean() {
        Game.reset();
        Game.signIn();
    }

    @Test
    void useOpensTheScreenShowingCreditsAndCost() throws Exception {
        open(100);
        assertInstanceOf(ImageGeneratorScreen.class, Game.HOST.client.screen);
        String screen = screenUntil("Est. cost:");
        // The credit balance is shared with every other test that generates, so it is fetched now
        // rather than assumed.
        double credits = HiggsfieldClient.fetchBillingStatus().credits();
        // Whole balances print without decimals and others with two, always using a dot: 1000.0
        // shows as "1000" and 12.5 as "12.50".
        String shown = credits == Math.rint(credits) ? Long.toString((long) credits) : String.format(Locale.ROOT, "%.2f", credits);
        assertTrue(screen.contains("Credits: " + shown), screen);
        assertTrue(screen.contains("Est. cost: 2"), screen); // the image model's price
    }

    @Test
    void paintingWritesTheImageOntoTheBlankPhotoSlide() throws Exception {
        give(0, new ItemStack(ModItems.PHOTO_SLIDE.get()));
        // A map whose 128×128 colour bytes are all zero, to be used as a reference image.
        give(1, MapImages.createFilledMap(Game.HOST.level, new byte[128 * 128]));
        open(101);
        Game.run("put 3");
        // Shift-clicks the map from the hotbar into the generator, where it becomes a reference.
        Game.run("shift 6");
        Path png = Game.DIR.resolve("dropped.png");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        Path text = Files.writeString(Game.DIR.resolve("notes.txt"), "not an image");
        // Drops a real PNG and a text file together; only the PNG is counted as a dropped image.
        Game.run("drop " + png + " " + text);
        // One click moves the size on from 2x2; the slide's "4x2" size asserted below is the value
        // it moves to.
        Game.run("click Size: 2x2");
        Game.run("type a lighthouse at dusk");
        assertTrue(Game.run("screen").contains("1 dropped image(s)"));

        String out = Game.runUntil("click Generate", "Image ready!");
        // Two references: the map and the dropped PNG.
        assertTrue(out.contains("Generating image with 2 reference image(s)"), out);
        ItemStack slide = generator(101).items().getItem(ImageGeneratorBlockEntity.RESULT_SLOT);
        assertTrue(slide.is(ModItems.PHOTO_SLIDE.get()));
        assertTrue(Files.exists(Path.of(slide.get(ModDataComponents.SOURCE_IMAGE.get()))));
        assertEquals("4x2", slide.get(ModDataComponents.IMAGE_SIZE.get()));
        // The blank slide is used up: the result goes to its own slot and the media slot is left
        // empty.
        assertTrue(generator(101).items().getItem(ImageGeneratorBlockEntity.MEDIA_SLOT).isEmpty());
        // With the preview texture set, nothing is drawn where "No output yet" or a message goes.
        String screen = Game.run("screen");
        assertTrue(screen.strip().endsWith("Est. cost: 2 | 1 dropped image(s)"), screen);
    }

    @Test
    void paintingFromAReferenceAloneDrawsOnThePhoto() throws Exception {
        Path photo = Game.DIR.resolve("red-photo.png");
        BufferedImage red = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) red.setRGB(x, y, 0xFF0000);
        ImageIO.write(red, "png", photo.toFile());
        // This map carries the path of the solid red photo, so the reference is that photo.
        give(0, MapImages.createFilledMap(Game.HOST.level, new byte[128 * 128], photo.toString()));
        give(1, new ItemStack(ModItems.PHOTO_SLIDE.get()));
        open(107);
        Game.run("shift 5");
        // Moves the map and the blank slide into the generator; no prompt is typed, so the
        // reference alone drives the painting.
        Game.run("shift 6");

        String out = Game.runUntil("click Generate", "Image ready!");
        assertTrue(out.contains("Generating image with 1 reference image(s)"), out);
        ItemStack slide = generator(107).items().getItem(ImageGeneratorBlockEntity.RESULT_SLOT);
        BufferedImage image = ImageIO.read(Path.of(slide.get(ModDataComponents.SOURCE_IMAGE.get())).toFile());
        int centre = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
        // Bits 16–23 are red, 8–15 green and 0–7 blue. For the pure red 0xFF0000 this gives red
        // 255 and green and blue 0, and the check asks only that red be the largest channel at the
        // centre.
        assertTrue((centre >> 16 & 0xFF) > (centre >> 8 & 0xFF) && (centre >> 16 & 0xFF) > (centre & 0xFF), Integer.toHexString(centre));
    }

    @Test
    void aMediumPutInWhileThePaintingRunsIsKept() {
        give(0, new ItemStack(ModItems.PHOTO_SLIDE.get()));
        open(108);
        Game.run("put 3");
        Game.run("type a windmill");
        Game.run("click Generate");
        // Before the job ends, the blank slide is taken back and a painted one put in its place.
        var menu = Game.HOST.player.containerMenu;
        // While the job is still running, the blank slide is taken back out and a painted one is
        // placed in the same slot.
        menu.quickMoveStack(Game.HOST.player, ImageGeneratorBlockEntity.MEDIA_SLOT);
        menu.slots.get(ImageGeneratorBlockEntity.MEDIA_SLOT).setByPlayer(paintedSlide());
        Game.runUntil("wait 0.1", "Image ready!");
        ItemStack kept = generator(108).items().getItem(ImageGeneratorBlockEntity.MEDIA_SLOT);
        // Each call to `paintedSlide` makes a new stack, so the two are compared by their
        // source-image path: the finished job left the swapped-in medium untouched.
        assertEquals(paintedSlide().get(ModDataComponents.SOURCE_IMAGE.get()), kept.get(ModDataComponents.SOURCE_IMAGE.get()));
    }

    @Test
    void paintingRefusesWithoutBlankSlideWithResultWaitingOrSignedOut() {
        give(0, paintedSlide());
        give(1, new ItemStack(ModItems.PHOTO_SLIDE.get()));
        open(102);
        Game.run("put 3");
        Game.run("type a quiet harbour");
        Game.run("click Generate");
        // The check matches the shortened text the screen draws, as `screenUntil` reads it.
        screenUntil("Insert a blank Ph");

        // Takes the painted slide out and puts the blank one from hotbar slot 1 in its place.
        Game.run("shift 3");
        Game.run("slot 1");
        Game.run("put 3");
        // Places a waiting result straight into the block entity, so the next refusal is the one
        // about an untaken result.
        generator(102).setResult(paintedSlide());
        Game.run("click Generate");
        screenUntil("Take the current ...");

        // Takes the waiting result out, so that only the missing session is left to refuse.
        Game.run("shift 4");
        HiggsfieldAuth.signOut();
        String out = Game.runUntil("click Generate", "before using AI generation.");
        assertTrue(out.contains("[Higgsfield] Sign in required. Run /higgsfield auth"), out);
        screenUntil("Please sign in fi...");
        ImageGeneratorBlockEntity generator = generator(102);
        assertFalse(generator.isRunning());
        assertTrue(generator.items().getItem(ImageGeneratorBlockEntity.MEDIA_SLOT).is(ModItems.PHOTO_SLIDE.get()));
        // After all three refusals nothing is running, the blank slide is still there and no
        // result was made.
        assertFalse(generator.hasResult());
        Game.signIn();
    }

    @Test
    void videoTargetCachesFramesOntoTheFilmRoll() {
        give(0, new ItemStack(ModItems.FILM_ROLL.get()));
        open(103);
        Game.run("put 3");
        // The target is picked from the medium: a Film Roll in the media slot selects video
        // output.
        String screen = screenUntil("Est. cost: 10"); // the video model's price for 3 s
        assertTrue(screen.contains("Button: Output: Film Roll"), screen);
        Game.run("type a cat surfing");
        Game.runUntil("click Generate", "Video ready on a Film Roll!");

        ItemStack roll = generator(103).items().getItem(ImageGeneratorBlockEntity.RESULT_SLOT);
        FilmRollData film = roll.get(ModDataComponents.FILM_ROLL.get());
        assertTrue(film.hasFrames());
        assertEquals(GarneviaConfig.VIDEO_FRAME_FPS.get(), film.fps());
        assertEquals(Math.round(film.durationSeconds() * film.fps()), film.frameCount());
        // The frame count must equal round(duration × fps), and a file must exist for each frame;
        // a 3 s clip at 8 fps, for example, needs 24 files.
        for (int i = 0; i < film.frameCount(); i++) assertTrue(Files.exists(film.framePath(i)), "frame " + i);
        String shown = Game.run("screen");
        assertTrue(shown.strip().endsWith("Est. cost: 10"), shown); // the first frame as the preview
        assertTrue(generator(103).items().getItem(ImageGeneratorBlockEntity.MEDIA_SLOT).isEmpty());
    }

    @Test
    void buildTargetFillsTheStructureFromThePromptAndFirstReference() {
        give(0, new ItemStack(ModItems.STRUCTURE.get()));
        give(1, MapImages.createFilledMap(Game.HOST.level, new byte[128 * 128]));
        open(104);
        Game.run("put 3");
        Game.run("shift 6");
        String screen = screenUntil("Button: Output: Structure");
        // Without a prompt, the Generate button is shown as inactive.
        assertTrue(screen.contains("Button: Generate (inactive)"), screen); // no prompt yet
        Game.run("type a red car");
        String out = Game.runUntil("click Generate", "Structure ready:");
        assertTrue(out.contains("Uploading reference image..."), out);

        Matcher count = Pattern.compile("Structure ready: (\\d+) blocks").matcher(out);
        assertTrue(count.find(), out);
        StructureData data = generator(104).items().getItem(ImageGeneratorBlockEntity.RESULT_SLOT)
                .get(ModDataComponents.STRUCTURE.get());
        assertEquals("a red car", data.prompt());
        int filled = 0;
        // A non-zero byte is a filled voxel, so this count must match the block count given in the
        // message.
        for (byte b : data.data()) if (b != 0) filled++;
        assertEquals(Integer.parseInt(count.group(1)), filled);
        assertTrue(generator(104).items().getItem(ImageGeneratorBlockEntity.MEDIA_SLOT).isEmpty());
    }

    @Test
    void buildCostReadsLoadingUntilTheStatusArrives() {
        give(0, new ItemStack(ModItems.STRUCTURE.get()));
        open(106);
        Game.run("put 3");
        // Closing and using the block again gives a fresh screen that has not yet got the billing
        // status.
        Game.run("close");
        Game.run("use 106 64 0");
        String loading = Game.run("screen");
        assertTrue(loading.contains("Cost: loading"), loading);
        screenUntil("Est. cost: 8"); // sam_3_3d and, without dropped files, the image it starts from
    }

    private static ItemStack paintedSlide() {
        ItemStack slide = new ItemStack(ModItems.PHOTO_SLIDE.get());
        // Only the path marks the slide as painted; no file is written at that path.
        slide.set(ModDataComponents.SOURCE_IMAGE.get(), Game.DIR.resolve("old.png").toString());
        return slide;
    }

    /** A fresh Supercomputer at (x, 64, 0), opened. */
    private static void open(int x) {
        // Air first so that every test gets a new block entity at this position.
        Game.run("/setblock " + x + " 64 0 minecraft:air");
        Game.run("/setblock " + x + " 64 0 higgsfield:image_generator");
        Game.run("use " + x + " 64 0");
    }

    private static ImageGeneratorBlockEntity generator(int x) {
        // The cast expects the block placed by `open` at the same x.
        return (ImageGeneratorBlockEntity) Game.HOST.level.getBlockEntity(new BlockPos(x, 64, 0));
    }

    private static void give(int hotbarSlot, ItemStack stack) {
        // Sets the hotbar slot directly, replacing whatever was there.
        Game.HOST.player.getInventory().items.set(hotbarSlot, stack);
    }

    /** Prints the open screen until it shows the text. */
    static String screenUntil(String text) {
        // Polls for at most 300 rounds with 0.1 s waits and returns the printout that matched;
        // `fail` throws if the text never appears.
        for (int i = 0; i < 300; i++) {
            String screen = Game.run("screen");
            if (screen.contains(text)) return screen;
            Game.run("wait 0.1");
        }
        return fail("The screen never showed \"" + text + "\":\n" + Game.run("screen"));
    }
}

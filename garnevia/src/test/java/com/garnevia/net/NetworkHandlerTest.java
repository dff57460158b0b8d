/*
 * Drives the prompt screen end to end through the Game harness. NetworkHandler.openPromptScreen
 * sends the screen to the host player, and scripted input then types text, drops files and clicks
 * Generate. Each test checks what reaches the world and the disk. A house build must match its
 * reported size and block count and export a task file. A reply with no blueprint must build
 * nothing, and a dropped image must yield a filled map. Every test starts from Game.reset followed
 * by Game.signIn.
 */
package com.garnevia.net;

import com.garnevia.Game;
import com.garnevia.client.PromptScreen;
import com.garnevia.config.GarneviaConfig;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetworkHandlerTest {
    /**
     * BUILT takes width, height, depth and block count, so "Built a 5x4x6 structure (62 blocks)."
     * gives 5, 4, 6 and 62. EXPORTED takes the rest of that line as the task path; since "." stops
     * at a line break, later output is not included.
     */
    private static final Pattern BUILT = Pattern.compile("Built a (\\d+)x(\\d+)x(\\d+) structure \\((\\d+) blocks\\)\\.");
    private static final Pattern EXPORTED = Pattern.compile("Task exported: (.+)");

    @BeforeEach
    void clean() {
        Game.reset();
        Game.signIn();
    }

    /** Opens the prompt screen as the public call does; it shows on the client's next tick. */
    private static void open(PromptType type, BlockPos pos, String text) {
        NetworkHandler.openPromptScreen(Game.HOST.player, type, pos, text);
        Game.run("wait 0.1");
        // Fails at once when no PromptScreen opened, so later typed or clicked input never reaches
        // another screen.
        assertInstanceOf(PromptScreen.class, Game.HOST.client.screen);
    }

    @Test
    void housePromptIsBuiltAtThePositionAndExportedAsAMindcraftTask() throws Exception {
        BlockPos anchor = new BlockPos(300, 64, 0);
        open(PromptType.HOUSE, anchor, "a small hut ");
        Game.run("type of oak planks");
        String out = Game.runUntil("click Generate", "Task exported: ");
        assertNull(Game.HOST.client.screen);

        Matcher built = BUILT.matcher(out);
        assertTrue(built.find(), out);
        int w = Integer.parseInt(built.group(1)), h = Integer.parseInt(built.group(2)), d = Integer.parseInt(built.group(3));
        // Counts non-air blocks in the box from the anchor to anchor + (w−1, h−1, d−1), which is
        // 120 positions for 5x4x6. A build block outside the box, or a stray block inside it,
        // breaks the equality with the reported count.
        int solid = 0;
        for (int y = 0; y < h; y++)
            for (int z = 0; z < d; z++)
                for (int x = 0; x < w; x++)
                    if (!Game.HOST.level.getBlockState(anchor.offset(x, y, z)).isAir()) solid++;
        assertEquals(Integer.parseInt(built.group(4)), solid, out);
        // The prompt asks for a full floor, which starts at the anchor itself.
        assertFalse(Game.HOST.level.getBlockState(anchor).isAir());

        Matcher exported = EXPORTED.matcher(out);
        assertTrue(exported.find(), out);
        Path task = Path.of(exported.group(1).trim());
        assertTrue(Files.isRegularFile(task), task.toString());
        // Path.startsWith compares whole name elements with the absolute houses folder, so a
        // relative path, or a sibling folder whose name merely begins the same, fails.
        assertTrue(task.startsWith(Game.DIR.resolve("higgsfield/mindcraft/houses").toAbsolutePath()), task.toString());
        assertTrue(Files.readString(task).contains("\"type\": \"construction\""));

        // An empty prompt sends nothing: the screen closes and no job starts.
        open(PromptType.HOUSE, anchor, "");
        // Joining both outputs also catches a "Designing" message printed during the half-second
        // wait, not only one printed by the click.
        String empty = Game.run("click Generate") + Game.run("wait 0.5");
        assertNull(Game.HOST.client.screen);
        assertFalse(empty.contains("Designing"), empty);
    }

    @Test
    void aReplyThatIsNoBlueprintFailsWithoutBuilding() throws Exception {
        // With no block allowed, the stand-in LLM answers in prose instead of a blueprint.
        Path config = Game.DIR.resolve("config/higgsfield-common.toml");
        Files.writeString(Game.DIR.resolve("config/higgsfield-bare-common.toml"),
                Files.readString(config) + "[house]\nblockWhitelist = []\n");
        // The spec registered under the other id reads the file written above. The finally block
        // registers it again under "higgsfield", so later tests get the normal config even when an
        // assertion here fails.
        load("higgsfield-bare");
        try {
            BlockPos anchor = new BlockPos(330, 64, 0);
            open(PromptType.HOUSE, anchor, "a hut");
            String out = Game.runUntil("click Generate", "Generation failed: ");
            assertFalse(out.contains("Built a"), out);
            assertTrue(Game.HOST.level.getBlockState(anchor).isAir());
        } finally {
            load("higgsfield");
        }
    }

    private static void load(String modId) {
        new ModContainer(new ModContainer.IModInfo(modId, "1")).registerConfig(ModConfig.Type.COMMON, GarneviaConfig.SPEC);
    }

    @Test
    void imagePromptWithADroppedPhotoGivesAFilledMap() throws Exception {
        BlockPos pos = new BlockPos(301, 64, 0);
        Path notes = Files.writeString(Game.DIR.resolve("notes.txt"), "not a picture");
        Path photo = Game.DIR.resolve("prompt-photo.png");
        // A new TYPE_INT_RGB image is all black, but it is still a valid PNG for the upload.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", photo.toFile());

        // The dropped file is what gets uploaded: one that is no image fails the generation.
        open(PromptType.IMAGE_MAP, pos, "");
        Game.run("type a red barn");
        Game.run("drop " + notes);
        Game.runUntil("click Generate", "Image generation failed: ");
        assertFalse(Game.HOST.player.getInventory().items.stream().anyMatch(s -> s.is(Items.FILLED_MAP)));

        // Of several dropped files, the image is the one taken.
        open(PromptType.IMAGE_MAP, pos, "");
        Game.run("type a red barn");
        // The text file is listed first, so success shows that the image is picked from the
        // dropped files rather than simply the first one.
        Game.run("drop " + notes + " " + photo);
        Game.runUntil("click Generate", "Image ready and painted onto a map!");
        assertTrue(Game.HOST.player.getInventory().items.stream().anyMatch(s -> s.is(Items.FILLED_MAP)));
    }
}

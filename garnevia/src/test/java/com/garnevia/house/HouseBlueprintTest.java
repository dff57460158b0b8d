/*
 * Tests HouseBlueprint.parse, which turns a model's text reply into a block grid capped at a given
 * size, and the two consumers of that grid. The grid is read as cells[layer][row] char arrays,
 * where a layer is one height level. BlueprintBuilder.build places cells into the world, with a
 * block-id whitelist deciding what may be placed. MindcraftTaskExporter writes the grid as a
 * construction-task JSON file, splitting materials among agents. Refused replies throw
 * IllegalArgumentException with a message that names the problem.
 */
package com.garnevia.house;

import com.garnevia.Game;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HouseBlueprintTest {
    /**
     * Three wide, two high and two deep. Each inner array is one layer's rows, and the palette has
     * a two-character key that matches no cell.
     */
    private static final String HUT = """
            {"size":[3,2,2],"palette":{"P":"minecraft:oak_planks",".":"minecraft:stone","GG":"minecraft:glass"},
             "layers":[["PPP","P.P"],["...",".P."]]}""";

    @Test
    void readsABlueprintAloneOrWrappedInProseAndAFence() {
        // The same JSON is tried on its own and wrapped in prose that contains its own braces and
        // a fenced block, so parsing must still find the blueprint.
        for (String reply : List.of(HUT, "Here is your hut {cozy}:\n```json\n" + HUT + "\n```\nEnjoy!")) {
            // The 24 is the cap on each dimension, as the capping test shows with a cap of 4.
            HouseBlueprint hut = HouseBlueprint.parse(reply, 24);
            assertEquals(List.of(3, 2, 2), List.of(hut.width, hut.height, hut.depth), reply);
            assertEquals("P.P", new String(hut.cells[0][1]));
            assertEquals(".P.", new String(hut.cells[1][1]));
            assertEquals("minecraft:oak_planks", hut.blockIdFor('P'));
            // '.' is air whatever the palette says; a longer key can never name a cell.
            assertEquals("minecraft:air", hut.blockIdFor('.'));
            // 'G' by itself has no palette entry, so the lookup gives null.
            assertNull(hut.blockIdFor('G'));
        }
    }

    @Test
    void capsSizesAndFillsRaggedOrMissingRowsAndLayersWithAir() {
        // With a cap of 4, a width of 30 and a height of 1e12 both become 4, and the depth 2.9 is
        // cut to 2.
        HouseBlueprint b = HouseBlueprint.parse("""
                {"size":[30,1e12,2.9],"palette":{"P":"minecraft:oak_planks"},
                 "layers":[["PPPPPPP","P"],["PX",5]]}""", 4);
        assertEquals(List.of(4, 4, 2), List.of(b.width, b.height, b.depth));
        assertEquals("PPPP", new String(b.cells[0][0]));
        // The one-character row "P" is padded with '.' to width 4.
        assertEquals("P...", new String(b.cells[0][1]));
        // Characters without a palette entry, such as X, are kept in the grid.
        assertEquals("PX..", new String(b.cells[1][0]));
        // The row given as the number 5 is not a string and becomes all air.
        assertEquals("....", new String(b.cells[1][1]));
        // Layers 2 and 3 are missing from the reply and are filled with air up to the capped
        // height.
        assertEquals("....", new String(b.cells[3][1]));
        assertNull(b.blockIdFor('X'));
    }

    @Test
    void aReplyWithoutABlueprintIsRefusedWithAReason() {
        // Each case pairs a reply with text the error must contain. Prose without JSON, a size of
        // two numbers, a missing palette, layers given as an object, a zero size and a non-numeric
        // size are all refused.
        for (String[] c : new String[][] {
                {"I'm sorry, I can't design that.", "blueprint JSON"},
                {"{\"size\":[3,3],\"palette\":{},\"layers\":[]}", "size"},
                {"{\"size\":[3,3,3],\"layers\":[]}", "palette"},
                {"{\"size\":[3,3,3],\"palette\":{},\"layers\":{}}", "layers"},
                {"{\"size\":[3,0,3],\"palette\":{},\"layers\":[]}", "at least 1"},
                {"{\"size\":[3,\"tall\",3],\"palette\":{},\"layers\":[]}", "at least 1"}}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> HouseBlueprint.parse(c[0], 24));
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
        // A null reply is refused as well.
        assertThrows(IllegalArgumentException.class, () -> HouseBlueprint.parse(null, 24));
    }

    @Test
    void builderPlacesWhitelistedBlocksClearsAirAndLeavesTheRest() {
        BlockPos anchor = new BlockPos(350, 64, 0);
        // Bricks are laid first so that cells the builder leaves alone can be told apart from
        // cleared ones.
        for (int x = 0; x < 5; x++) Game.HOST.level.setBlock(anchor.offset(x, 0, 0), Blocks.BRICKS.defaultBlockState(), Block.UPDATE_ALL);
        HouseBlueprint row = HouseBlueprint.parse("""
                {"size":[5,1,1],"palette":{"P":"minecraft:oak_planks","S":"minecraft:stone","Z":"minecraft:no_such_block"},
                 "layers":[["P.SZ?"]]}""", 24);

        // Only "P" counts as placed. '.' clears to air, the stone is off the whitelist, and the
        // unknown id leaves bricks even though it is whitelisted.
        int placed = BlueprintBuilder.build(Game.HOST.level, anchor, row, List.of("minecraft:oak_planks", "minecraft:no_such_block"));

        assertEquals(1, placed);
        // The '?' cell, which has no palette entry, ends as air.
        List<Block> expected = List.of(Blocks.OAK_PLANKS, Blocks.AIR, Blocks.BRICKS, Blocks.BRICKS, Blocks.AIR);
        for (int x = 0; x < 5; x++) assertSame(expected.get(x), Game.HOST.level.getBlockState(anchor.offset(x, 0, 0)).getBlock(), "x=" + x);
    }

    @Test
    void exportedTaskWritesNonWhitelistedAsAirAndSplitsMaterialsAcrossAgents(@TempDir Path dir) throws Exception {
        HouseBlueprint b = HouseBlueprint.parse("""
                {"size":[3,2,1],"palette":{"P":"minecraft:oak_planks","S":"minecraft:stone"},
                 "layers":[["PPS"],["P.?"]]}""", 24);

        Path file = MindcraftTaskExporter.writeConstructionTask(b, new BlockPos(10, 64, 20), "A Cozy Cabin!",
                List.of("minecraft:oak_planks"), 2, 10, dir);

        // The file name starts with a lower-cased slug of the title, with punctuation and spaces
        // turned into underscores.
        assertTrue(file.getFileName().toString().startsWith("higgsfield_a_cozy_cabin_"), file.toString());
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // The root holds a single task under a name the test does not fix, so the first key is
        // used.
        JsonObject task = root.getAsJsonObject(root.keySet().iterator().next());
        assertEquals(60, task.get("timeout").getAsInt());
        JsonObject blueprint = task.getAsJsonObject("blueprint");
        // Only whitelisted blocks are counted. That gives three oak planks, while stone and '?'
        // are written as air.
        assertEquals("{\"oak_planks\":3}", blueprint.getAsJsonObject("materials").toString());
        JsonObject top = blueprint.getAsJsonArray("levels").get(1).getAsJsonObject();
        // Level 1 is placed one block above the origin's y.
        assertEquals("[10,65,20]", top.get("coordinates").toString());
        assertEquals("[[\"oak_planks\",\"air\",\"air\"]]", top.get("placement").toString());
        assertEquals("[[\"oak_planks\",\"oak_planks\",\"air\"]]",
                blueprint.getAsJsonArray("levels").get(0).getAsJsonObject().get("placement").toString());
        JsonObject inventory = task.getAsJsonObject("initial_inventory");
        // Three planks split between two agents gives 2 to agent 0 and 1 to agent 1.
        assertEquals(2, inventory.getAsJsonObject("0").get("oak_planks").getAsInt());
        assertEquals(1, inventory.getAsJsonObject("1").get("oak_planks").getAsInt());
    }
}

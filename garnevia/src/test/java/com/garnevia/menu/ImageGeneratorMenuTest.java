/*
 * Checks which items the image generator's menu slots accept, both by direct placement and by
 * shift-click. Hotbar items are placed first, the block is set fresh, and opening it with use
 * makes its menu the player's containerMenu. The helpers index that menu's slots.
 */
package com.garnevia.menu;

import com.garnevia.Game;
import com.garnevia.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageGeneratorMenuTest {
    @BeforeEach
    void clean() {
        Game.reset();
    }

    @Test
    void slotsTakeMapsAndOneMediumAndShiftClickSortsItems() {
        give(0, ModItems.PHOTO_SLIDE.get());
        give(1, Items.FILLED_MAP);
        give(2, ModItems.CAMERA.get());
        give(3, ModItems.FILM_ROLL.get());
        // Clears the position first so the generator is placed new, with empty slots.
        Game.run("/setblock 105 64 0 minecraft:air");
        Game.run("/setblock 105 64 0 higgsfield:image_generator");
        Game.run("use 105 64 0");

        // Menu slots: 0-2 references, 3 medium, 4 result, 5-13 the hotbar.
        assertTrue(Game.run("put 0").contains("Slot 0 does not take")); // a slide is no reference
        assertTrue(Game.run("put 4").contains("Slot 4 does not take")); // the result slot takes nothing
        // Shift-clicks menu slots 5 to 8, which show hotbar slots 0 to 3: the slide, the map, the
        // camera and the film roll.
        Game.run("shift 5");
        Game.run("shift 6");
        Game.run("shift 7");
        Game.run("shift 8");
        // The slide moves into the medium slot, 3.
        assertTrue(has(3, ModItems.PHOTO_SLIDE.get()));
        // The map moves into the first reference slot, 0.
        assertTrue(has(0, Items.FILLED_MAP));
        assertTrue(has(7, ModItems.CAMERA.get()));   // other items go nowhere
        assertTrue(has(8, ModItems.FILM_ROLL.get())); // the medium slot holds one
        Game.run("shift 0");
        // Shift-clicking a block slot sends the map to the last hotbar slot in the menu.
        assertTrue(has(13, Items.FILLED_MAP));        // block slots empty into the hotbar
        assertTrue(Game.HOST.player.containerMenu.slots.get(0).getItem().isEmpty());
    }

    private static void give(int hotbarSlot, Item item) {
        Game.HOST.player.getInventory().items.set(hotbarSlot, new ItemStack(item));
    }

    private static boolean has(int menuSlot, Item item) {
        return Game.HOST.player.containerMenu.slots.get(menuSlot).getItem().is(item);
    }
}

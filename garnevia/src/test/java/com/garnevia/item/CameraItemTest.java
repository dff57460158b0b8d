/*
 * Tests the camera item's viewfinder: use opens it, scrolling zooms, right-click closes it, and
 * left-click with the viewfinder open takes a photo that is saved as a PNG and printed onto a
 * filled map. The viewfinder state lives in static fields on CameraMode, which the test reads
 * between commands. Zoom persists after the viewfinder closes and shapes the next photo's field of
 * view. Switching the hotbar slot also closes the viewfinder.
 */
package com.garnevia.item;

import com.garnevia.Game;
import com.garnevia.client.CameraCapture;
import com.garnevia.client.CameraMode;
import com.garnevia.registry.ModDataComponents;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.maps.MapId;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CameraItemTest {
    @BeforeEach
    void clean() {
        Game.reset();
        // Every test starts with a camera given to the player.
        Game.run("/give higgsfield:camera");
    }

    private static void scroll(int times, int direction) {
        for (int i = 0; i < times; i++) Game.run("scroll " + direction);
    }

    @Test
    void viewfinderZoomsClosesAndPrintsPhotoOntoMap() throws Exception {
        // A left click with the viewfinder closed takes no photo.
        assertFalse(Game.run("mouse left").contains("Printing photo"), "no photo while the viewfinder is closed");

        Game.run("use");
        assertTrue(CameraMode.active);
        // Scrolling down ZOOM_STEPS times reaches the widest step, 18mm.
        scroll(CameraMode.ZOOM_STEPS, -1);
        String hud = Game.run("screen");
        assertTrue(hud.contains("PHOTO") && hud.contains("18mm")
                && hud.contains("Left-click to take a photo, scroll to zoom, right-click to close"), hud);
        // One step up from 18mm gives 41mm.
        scroll(1, 1);
        assertTrue(Game.run("screen").contains("| 41mm |"));
        // Scrolling up ZOOM_STEPS more times stays clamped at 200mm.
        scroll(CameraMode.ZOOM_STEPS, 1);
        assertTrue(Game.run("screen").contains("| 200mm |"), "zoom stops at its last step");

        Game.run("mouse right");
        assertFalse(CameraMode.active);
        assertFalse(Game.run("screen").contains("PHOTO"));

        // The photo is taken through the zoom still set: 200mm.
        double[] photoFov = {0};
        // At LOWEST priority the listener sees the field of view after other listeners have
        // changed it, and it records only while a capture is pending.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ViewportEvent.ComputeFov.class, event -> {
            if (CameraMode.captureRequested) photoFov[0] = event.getFOV();
        });
        Game.run("use");
        Game.runUntil("mouse left", "Photo printed onto a map!");
        // Expects the base 70 degrees divided by the zoom factor, which shows the 200mm zoom
        // survived closing and reopening the viewfinder.
        assertEquals(70 / CameraMode.zoomFactor(), photoFov[0], 1e-6);
        assertFalse(CameraMode.active);
        Path photo = Path.of(CameraCapture.lastPhotoPath);
        assertTrue(photo.startsWith(Game.DIR.resolve("higgsfield/photos")) && ImageIO.read(photo.toFile()) != null, "PNG saved: " + photo);
        // The printed map is found by its SOURCE_IMAGE component, which holds the saved photo's
        // path.
        ItemStack map = Game.HOST.player.getInventory().items.stream()
                .filter(s -> s.is(Items.FILLED_MAP) && photo.toString().equals(s.get(ModDataComponents.SOURCE_IMAGE.get())))
                .findFirst().orElseThrow();
        MapId id = map.get(DataComponents.MAP_ID);
        // The map's id must resolve to map data on the server level.
        assertNotNull(Game.HOST.level.getMapData(id));
    }

    @Test
    void viewfinderClosesWhenTheCameraIsPutAway() {
        Game.run("use");
        assertTrue(CameraMode.active);
        // Switching to another hotbar slot puts the camera away, which closes the viewfinder.
        Game.run("slot 1");
        assertFalse(CameraMode.active);
        assertFalse(Game.run("screen").contains("PHOTO"));
    }
}

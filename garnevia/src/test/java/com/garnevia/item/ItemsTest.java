/*
 * Checks the mod items' client-facing behaviour: tooltips and loaded properties for empty versus
 * filled stacks, the photo slide's custom renderer, and the creative tab's contents. The tooltip
 * helper collects the lines appendHoverText adds. The property helper reads a higgsfield item
 * property through ItemProperties. The renderer test wraps the client's buffers to record which
 * RenderTypes are requested. The tab test finds every item by reflecting over ModItems.
 */
package com.garnevia.item;

import com.garnevia.Game;
import com.garnevia.client.PhotoSlideItemRenderer;
import com.garnevia.registry.ModCreativeTabs;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.registry.ModItems;
import com.garnevia.video.FilmRollData;
import com.garnevia.voxel.StructureData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.registries.DeferredItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class ItemsTest {
    @BeforeEach
    void clean() {
        Game.reset();
    }

    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // The empty tooltip context and the normal flag are enough for these items to build their
        // lines.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    private static float property(ItemStack stack, String name) {
        // Looks up the property "higgsfield:<name>" registered for the item and evaluates it
        // unclamped, with seed 0.
        return ItemProperties.of(stack.getItem()).get(ResourceLocation.fromNamespaceAndPath("higgsfield", name))
                .unclampedCall(stack, Game.HOST.client.level, Game.HOST.player, 0);
    }

    @Test
    void tooltipsAndLoadedPropertiesTellEmptyFromLoaded() {
        ItemStack roll = new ItemStack(ModItems.FILM_ROLL.get());
        assertEquals(List.of("Empty film roll"), tooltip(roll));
        assertEquals(0F, property(roll, "loaded"));
        String cached = Game.DIR.resolve("higgsfield/video/clip-1").toString();
        // The tooltip shows 24 frames at 12 FPS and a 64x36 size, taken from this data.
        roll.set(ModDataComponents.FILM_ROLL.get(), new FilmRollData("clip", "job", cached, 24, 12, 64, 36, 2.0));
        assertEquals(List.of("24 frames @ 12 FPS", "64x36"), tooltip(roll));
        assertEquals(1F, property(roll, "loaded"));
        // A frame folder that escapes the game's video cache holds no frames.
        roll.set(ModDataComponents.FILM_ROLL.get(), new FilmRollData("clip", "job", cached + "/../..", 24, 12, 64, 36, 2.0));
        // The same data with the escaping folder reads as an empty roll in both the tooltip and
        // the property.
        assertEquals(List.of("Empty film roll"), tooltip(roll));
        assertEquals(0F, property(roll, "loaded"));

        ItemStack slide = new ItemStack(ModItems.PHOTO_SLIDE.get());
        assertEquals(List.of("Blank photo slide"), tooltip(slide));
        assertEquals(0F, property(slide, "loaded_photo"));
        slide.set(ModDataComponents.SOURCE_IMAGE.get(), "/images/lighthouse.png");
        slide.set(ModDataComponents.IMAGE_SIZE.get(), "2x1");
        // A slide with a source image and a size reads as a generated image of that size.
        assertEquals(List.of("Generated image", "2x1"), tooltip(slide));
        assertEquals(1F, property(slide, "loaded_photo"));

        ItemStack structure = new ItemStack(ModItems.STRUCTURE.get());
        assertEquals(List.of("Empty structure", "Slot into the Higgsfield Supercomputer to print a 3D build."), tooltip(structure));
        String prompt = "a lighthouse on a rocky island at dusk with a spiral staircase inside";
        structure.set(ModDataComponents.STRUCTURE.get(), new StructureData(prompt, 2, 3, 4,
                List.of("minecraft:air", "minecraft:stone"), new byte[24]));
        // The prompt is cut to its first 59 characters and followed by an ellipsis.
        assertEquals(List.of("2x3x4 — 2 palette entries", "\"" + prompt.substring(0, 59) + "…\"", "Right-click a block to place."),
                tooltip(structure));
    }

    @Test
    void photoSlideRendererDrawsTheLoadedPhoto() throws Exception {
        Path image = Game.DIR.resolve("slide-photo.png");
        ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
        ItemStack slide = new ItemStack(ModItems.PHOTO_SLIDE.get());
        slide.set(ModDataComponents.SOURCE_IMAGE.get(), image.toString());

        BlockEntityWithoutLevelRenderer renderer = IClientItemExtensions.of(ModItems.PHOTO_SLIDE.get()).getCustomRenderer();
        assertInstanceOf(PhotoSlideItemRenderer.class, renderer);
        List<RenderType> drawn = new ArrayList<>();
        // Records each RenderType the renderer asks for while still handing it the client's real
        // buffer.
        MultiBufferSource buffers = type -> {
            drawn.add(type);
            return Game.HOST.client.renderBuffers().bufferSource().getBuffer(type);
        };
        renderer.renderByItem(slide, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(), buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);

        // The first draw uses the loaded slide frame texture.
        assertEquals(ResourceLocation.fromNamespaceAndPath("higgsfield", "textures/item/photo_slide_loaded.png"), drawn.get(0).texture());
        assertEquals(2, drawn.size(), "the frame, then the photo");
        // The photo's texture is in the minecraft namespace, which is where the client places
        // textures registered at runtime.
        assertEquals("minecraft", drawn.get(1).texture().toString().split(":")[0], "the photo's texture is registered with the client");
    }

    @Test
    void creativeTabListsEveryItem() throws Exception {
        Set<Item> items = new HashSet<>();
        for (Field field : ModItems.class.getFields()) {
            // Collects the value of every public static DeferredItem field on ModItems.
            if (field.get(null) instanceof DeferredItem<?> item) items.add(item.get());
        }
        Set<Item> listed = new HashSet<>();
        ModCreativeTabs.MAIN.get().getDisplayItems().forEach(stack -> listed.add(stack.getItem()));
        // ModItems holds exactly eight items, and the tab must list the same set.
        assertEquals(8, items.size());
        assertEquals(items, listed);
    }
}

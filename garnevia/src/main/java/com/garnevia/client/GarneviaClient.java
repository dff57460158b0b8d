/*
 * Registers the mod's client-only pieces on the mod event bus. Setup adds two item model
 * properties that give a film roll or photo slide a loaded look based on its stored data. The
 * menu-screens event binds each menu type to its screen, and the renderers event attaches two
 * block entity renderers. The client-extensions event gives the photo slide a custom item renderer
 * that is built on first use.
 */
package com.garnevia.client;

import com.garnevia.Garnevia;
import com.garnevia.menu.GenerationArchiveMenu;
import com.garnevia.menu.ImageGeneratorMenu;
import com.garnevia.registry.ModBlockEntities;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.registry.ModItems;
import com.garnevia.registry.ModMenus;
import com.garnevia.video.FilmRollData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = Garnevia.MODID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class GarneviaClient {
    private GarneviaClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Item property registration is queued with enqueueWork so it runs on the main thread
        // rather than during parallel setup. The getter returns 1.0 when the stored film data
        // reports frames, and the item model can select on that through the "loaded" key.
        event.enqueueWork(() -> ItemProperties.register(
                ModItems.FILM_ROLL.get(),
                ResourceLocation.fromNamespaceAndPath(Garnevia.MODID, "loaded"),
                (stack, level, entity, seed) -> {
                    // A stack without the film component falls back to FilmRollData.EMPTY, so the
                    // getter gets a value rather than null.
                    FilmRollData film = stack.getOrDefault(ModDataComponents.FILM_ROLL.get(), FilmRollData.EMPTY);
                    return film.hasFrames() ? 1.0F : 0.0F;
                }));
        event.enqueueWork(() -> ItemProperties.register(
                ModItems.PHOTO_SLIDE.get(),
                ResourceLocation.fromNamespaceAndPath(Garnevia.MODID, "loaded_photo"),
                (stack, level, entity, seed) -> {
                    // The slide counts as loaded only when its source image path is present and
                    // not blank; a missing component and a whitespace-only path both give 0.0.
                    String sourcePath = stack.get(ModDataComponents.SOURCE_IMAGE.get());
                    return sourcePath != null && !sourcePath.isBlank() ? 1.0F : 0.0F;
                }));
    }

    @SubscribeEvent
    public static void onRegisterScreens(RegisterMenuScreensEvent event) {
        event.register(
                ModMenus.IMAGE_GENERATOR.get(),
                (ImageGeneratorMenu menu, Inventory inventory, Component title) -> new ImageGeneratorScreen(menu, inventory, title));
        event.register(
                ModMenus.GENERATION_ARCHIVE.get(),
                (GenerationArchiveMenu menu, Inventory inventory, Component title) ->
                        new GenerationArchiveScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.VIDEO_SCREEN.get(), VideoScreenBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.VIDEO_PROJECTOR.get(), VideoProjectorBlockRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // Cached renderer shared by every photo slide stack. It is built on the first
            // getCustomRenderer call, once the running client can supply its block entity render
            // dispatcher and entity models, and the same instance is returned afterwards.
            private PhotoSlideItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer != null) {
                    return renderer;
                }
                Minecraft minecraft = Minecraft.getInstance();
                renderer = new PhotoSlideItemRenderer(
                        minecraft.getBlockEntityRenderDispatcher(),
                        minecraft.getEntityModels());
                return renderer;
            }
        }, ModItems.PHOTO_SLIDE.get());
    }
}

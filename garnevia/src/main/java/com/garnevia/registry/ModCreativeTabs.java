/*
 * Builds the mod's single creative tab, listing its eight items in a fixed order with the camera
 * as the icon.
 */
package com.garnevia.registry;

import com.garnevia.Garnevia;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {

    private ModCreativeTabs() {
    }

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, Garnevia.MODID);

    /**
     * The title uses the translation key as written; the icon is a supplier, so the camera item is
     * looked up only when the tab is drawn, after items are registered.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.higgsfield"))
                    .icon(() -> ModItems.CAMERA.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        output.accept(ModItems.IMAGE_GENERATOR_ITEM.get());
                        output.accept(ModItems.GENERATION_ARCHIVE_ITEM.get());
                        output.accept(ModItems.VIDEO_SCREEN_ITEM.get());
                        output.accept(ModItems.VIDEO_PROJECTOR_ITEM.get());
                        output.accept(ModItems.FILM_ROLL.get());
                        output.accept(ModItems.PHOTO_SLIDE.get());
                        output.accept(ModItems.CAMERA.get());
                        output.accept(ModItems.STRUCTURE.get());
                    })
                    .build());

    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}

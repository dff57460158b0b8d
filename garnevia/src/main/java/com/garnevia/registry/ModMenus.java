/*
 * Registers the menu types for the image generator and generation archive screens; each is built
 * from a block position read from extra data sent when the menu opens.
 */
package com.garnevia.registry;

import com.garnevia.Garnevia;
import com.garnevia.menu.GenerationArchiveMenu;
import com.garnevia.menu.ImageGeneratorMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {

    private ModMenus() {
    }

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, Garnevia.MODID);

    /**
     * IMenuTypeExtension.create hands the client factory the opening buffer, so the server must
     * write the block position first when it opens this menu, or the read returns the wrong data.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ImageGeneratorMenu>> IMAGE_GENERATOR =
            MENUS.register("image_generator",
                    () -> IMenuTypeExtension.create(
                            (windowId, inv, buf) -> new ImageGeneratorMenu(windowId, inv, buf.readBlockPos())));

    public static final DeferredHolder<MenuType<?>, MenuType<GenerationArchiveMenu>> GENERATION_ARCHIVE =
            MENUS.register("generation_archive",
                    () -> IMenuTypeExtension.create(
                            (windowId, inv, buf) -> new GenerationArchiveMenu(windowId, inv, buf.readBlockPos())));

    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}

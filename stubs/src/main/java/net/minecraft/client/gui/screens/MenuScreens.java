// Host stand-in for the client's menu screens: which screen shows which menu type, and opening
// one when the server opens its menu.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /** Builds the client menu from the server's buffer, then its screen, and shows it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void open(MenuType<?> type, int id, Component title, RegistryFriendlyByteBuf data) {
        ScreenConstructor constructor = SCREENS.get(type);
        if (constructor == null) throw new IllegalStateException("No screen registered for menu " + type);
        Minecraft minecraft = Minecraft.getInstance();
        Inventory inventory = minecraft.player.getInventory();
        AbstractContainerMenu menu = type.create(id, inventory, data);
        minecraft.setScreen(constructor.create(menu, inventory, title));
    }

    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }
}

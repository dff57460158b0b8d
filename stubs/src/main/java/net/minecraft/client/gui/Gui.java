// Host stand-in for the client's chat and action bar: each message is printed as it arrives.
package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Gui {
    private final Consumer<String> out;

    public Gui(Consumer<String> out) {
        this.out = out;
    }

    public void addChat(Component message) {
        out.accept(message.getString());
    }

    public void setOverlayMessage(Component message) {
        out.accept("[action bar] " + message.getString());
    }
}

// Host stand-in for the client's options: the use key binding.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUse = new KeyMapping();
}

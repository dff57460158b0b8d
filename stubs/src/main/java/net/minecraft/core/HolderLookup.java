// Host stand-in: the registry access handed to saving and loading; nothing here reads it.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {
        };
    }
}

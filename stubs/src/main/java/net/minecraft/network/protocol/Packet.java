// Host stand-in for a game packet; client and server share one level here, so none is sent.
package net.minecraft.network.protocol;

public interface Packet<T> {
}

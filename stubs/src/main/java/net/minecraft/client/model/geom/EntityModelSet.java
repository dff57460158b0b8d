// Host stand-in for the client's entity models; there are none here.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}

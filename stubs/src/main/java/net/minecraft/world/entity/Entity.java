// Host stand-in for an entity: its level, position and id.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Takes no EntityType and keeps a fixed BlockPos, unlike Minecraft's Entity, which keeps exact
 * coordinates.
 */
public abstract class Entity {
    private final UUID uuid = UUID.randomUUID();
    protected Level level;
    protected BlockPos position;

    protected Entity(Level level, BlockPos position) {
        this.level = level;
        this.position = position;
    }

    public Level level() {
        return level;
    }

    public BlockPos blockPosition() {
        return position;
    }

    public UUID getUUID() {
        return uuid;
    }
}

// Host stand-in for a block entity type. Its blocks make their block entities themselves here,
// so the type is just an identity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    private BlockEntityType() {
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private Builder() {
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<T> factory, Block... validBlocks) {
            return new Builder<>();
        }

        /** The argument names a data-fixer type, which this host has none of. */
        public BlockEntityType<T> build(Void dataType) {
            return new BlockEntityType<>();
        }
    }
}

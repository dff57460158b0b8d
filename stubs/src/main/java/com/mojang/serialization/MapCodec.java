// Host stand-in for the codec a block class names: it rebuilds the block from its properties.
package com.mojang.serialization;

import java.util.function.Function;

import net.minecraft.world.level.block.state.BlockBehaviour;

public record MapCodec<B>(Function<BlockBehaviour.Properties, B> factory) {
}

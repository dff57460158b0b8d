// Host stand-in for the outcome of using an item on a block; PASS_TO_DEFAULT_BLOCK_INTERACTION
// lets the block's own use run.
package net.minecraft.world;

public enum ItemInteractionResult {
    SUCCESS, CONSUME, PASS_TO_DEFAULT_BLOCK_INTERACTION;

    public static ItemInteractionResult sidedSuccess(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }

    public boolean consumesAction() {
        return this != PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
}

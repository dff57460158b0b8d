/*
 * Keeps a single-slot item inventory for a block and saves it with the block. The container
 * reports every change to the block entity, so edits made through items() mark the block for
 * saving. Saving copies the slots into a list that ContainerHelper writes. Loading reads into a
 * fresh list of empty stacks and then copies each slot back into the container.
 */
package com.garnevia.block.entity;

import com.garnevia.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GenerationArchiveBlockEntity extends BlockEntity {
    public static final int MEDIA_SLOT = 0;
    public static final int SLOT_COUNT = 1;

    /**
     * The setChanged override links the container to the block entity; without the second call,
     * inventory edits would not mark the block dirty and could be missed on save.
     */
    private final SimpleContainer items = new SimpleContainer(SLOT_COUNT) {
        @Override
        public void setChanged() {
            super.setChanged();
            GenerationArchiveBlockEntity.this.setChanged();
        }
    };

    public GenerationArchiveBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GENERATION_ARCHIVE.get(), pos, state);
    }

    public Container items() {
        return items;
    }

    /**
     * Builds a fixed-size list that mirrors the container slot by slot; this loop places the
     * stacks that getItem returns and makes no copies of them.
     */
    public NonNullList<ItemStack> snapshotItems() {
        NonNullList<ItemStack> snapshot = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        for (int i = 0; i < SLOT_COUNT; i++) {
            snapshot.set(i, items.getItem(i));
        }
        return snapshot;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, snapshotItems(), registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Starting from empty stacks means any slot missing from the tag loads as empty rather
        // than keeping what the container held before.
        NonNullList<ItemStack> loaded = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, loaded, registries);
        for (int i = 0; i < SLOT_COUNT; i++) {
            items.setItem(i, loaded.get(i));
        }
    }
}

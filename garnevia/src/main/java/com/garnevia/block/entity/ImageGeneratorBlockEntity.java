/*
 * Keeps a five-slot inventory and a running flag for a generator block: slots 0 to 2 come before
 * the media slot at index 3 and the result slot at index 4. Inventory changes are passed on to the
 * block entity so it gets saved. The running flag can be changed directly through setRunning or by
 * a menu through the one-value ContainerData. Only the item slots are written to NBT, and loading
 * always sets the generator back to not running.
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
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ImageGeneratorBlockEntity extends BlockEntity {
    public static final int REF_SLOTS = 3;
    public static final int MEDIA_SLOT = 3;
    public static final int RESULT_SLOT = 4;
    public static final int SLOT_COUNT = 5;

    /**
     * Passes container changes on to the block entity so that inventory edits mark the block dirty
     * and are saved.
     */
    private final SimpleContainer items = new SimpleContainer(SLOT_COUNT) {
        @Override
        public void setChanged() {
            super.setChanged();
            ImageGeneratorBlockEntity.this.setChanged();
        }
    };

    private boolean running = false;

    /**
     * Exposes the running flag as one integer, 1 for running and 0 for idle; get ignores the
     * index, and any non-zero value written counts as running.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return running ? 1 : 0;
        }

        @Override
        public void set(int index, int value) {
            running = value != 0;
            // ContainerData declares no setChanged, so this call goes to the block entity's own
            // setChanged.
            setChanged();
        }

        @Override
        public int getCount() {
            return 1;
        }
    };

    public ImageGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.IMAGE_GENERATOR.get(), pos, state);
    }

    public Container items() {
        return items;
    }

    public ContainerData data() {
        return data;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
        setChanged();
    }

    /**
     * A result exists whenever the result slot holds a non-empty stack; nothing else is checked.
     */
    public boolean hasResult() {
        return !items.getItem(RESULT_SLOT).isEmpty();
    }

    /**
     * Replaces whatever stack the result slot held; the old stack is not returned.
     */
    public void setResult(ItemStack stack) {
        items.setItem(RESULT_SLOT, stack);
        setChanged();
    }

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
        NonNullList<ItemStack> loaded = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, loaded, registries);
        for (int i = 0; i < SLOT_COUNT; i++) {
            items.setItem(i, loaded.get(i));
        }
        // The flag is never saved, so a reloaded generator always starts idle; resetting it here
        // also clears it when data is loaded into an instance that already exists.
        running = false;
    }
}

/*
 * Builds the image generator's container menu with slots in this index order: three single-item
 * filled-map reference slots, one media slot, one output-only result slot, then the nine hotbar
 * slots. The slots and a one-value data array come from the block entity at the given position
 * when one is there. The data array is registered for syncing so isRunning can read it.
 * Shift-clicks move items between block slots and hotbar by item type, and stillValid ties the
 * menu's life to the block still being present.
 */
package com.garnevia.menu;

import com.garnevia.block.entity.ImageGeneratorBlockEntity;
import com.garnevia.registry.ModBlocks;
import com.garnevia.registry.ModItems;
import com.garnevia.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Container menu for the Image Generator block. The three reference slots
 * accept filled maps only; the media slot accepts a photo slide, film roll
 * or structure; the result slot cannot be placed into by the player.
 */
public class ImageGeneratorMenu extends AbstractContainerMenu {

    public static final int REF_SLOTS = 3;
    public static final int REF_X = 24;
    public static final int REF_Y = 108;

    public static final int MEDIA_SLOT = REF_SLOTS;            // 3
    public static final int MEDIA_X = 176;
    public static final int MEDIA_Y = 102;

    public static final int RESULT_SLOT = REF_SLOTS + 1;       // 4
    public static final int RESULT_X = 230;
    public static final int RESULT_Y = 102;
    public static final int PLAYER_INV_X = 57;
    public static final int HOTBAR_Y = 166;

    public final Container items;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final BlockPos pos;

    /** Uses the block entity's container and data when present, otherwise local placeholders. */
    public ImageGeneratorMenu(int id, Inventory playerInv, BlockPos pos) {
        super(ModMenus.IMAGE_GENERATOR.get(), id);
        this.pos = pos;
        this.access = ContainerLevelAccess.create(playerInv.player.level(), pos);

        Container backing;
        ContainerData backingData;
        // Without a matching block entity, the menu gets a fresh empty container of SLOT_COUNT
        // slots and one data value starting at 0, so isRunning reads false until synced values
        // arrive.
        if (playerInv.player.level().getBlockEntity(pos) instanceof ImageGeneratorBlockEntity gen) {
            backing = gen.items();
            backingData = gen.data();
        } else {
            backing = new SimpleContainer(ImageGeneratorBlockEntity.SLOT_COUNT);
            backingData = new SimpleContainerData(1);
        }
        this.items = backing;
        this.data = backingData;

        // Reference slots — only filled-map items accepted.
        for (int i = 0; i < REF_SLOTS; i++) {
            this.addSlot(new Slot(items, i,
                REF_X + i * 18, REF_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.is(Items.FILLED_MAP);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }

        // Media input slot
        this.addSlot(new Slot(items, MEDIA_SLOT, MEDIA_X, MEDIA_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(ModItems.PHOTO_SLIDE.get())
                    || stack.is(ModItems.FILM_ROLL.get())
                    || stack.is(ModItems.STRUCTURE.get());
            }

            @Override
            public int getMaxStackSize() {
                return 1; // one medium at a time
            }
        });

        // Result slot — players cannot place into it
        this.addSlot(new Slot(items, RESULT_SLOT, RESULT_X, RESULT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });

        // Registers each data value for syncing from the server menu to the client menu; without
        // it the client copy would keep its initial value.
        this.addDataSlots(backingData);

        // Player hotbar only.
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col,
                PLAYER_INV_X + col * 18, HOTBAR_Y));
        }
    }

    public BlockPos pos() { return pos; }
    /**
     * Any nonzero first data value counts as running.
     */
    public boolean isRunning() { return data.get(0) != 0; }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at pos is no longer the image generator or the player is
        // out of interaction range.
        return stillValid(access, player, ModBlocks.IMAGE_GENERATOR.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
    }

    /**
     * Returns a copy of the stack as it was before the move, or EMPTY when nothing moved, which
     * tells the caller to stop repeating the shift-click.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return result;
        ItemStack stack = slot.getItem();
        result = stack.copy();

        // Block-side slot range is [0, REF_SLOTS + 2); player slots follow.
        int blockSlots = ImageGeneratorBlockEntity.SLOT_COUNT;
        int playerStart = blockSlots;
        int playerEnd = this.slots.size();

        if (index < blockSlots) {
            // Block -> player
            if (!this.moveItemStackTo(stack, playerStart, playerEnd, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Player -> block. Reference slots and media slot are the targets.
            if (stack.is(Items.FILLED_MAP)) {
                if (!this.moveItemStackTo(stack, 0, REF_SLOTS, false)) return ItemStack.EMPTY;
            } else if (stack.is(ModItems.PHOTO_SLIDE.get())
                    || stack.is(ModItems.FILM_ROLL.get())
                    || stack.is(ModItems.STRUCTURE.get())) {
                if (!this.moveItemStackTo(stack, MEDIA_SLOT, MEDIA_SLOT + 1, false)) return ItemStack.EMPTY;
            } else {
                return ItemStack.EMPTY;
            }
        }

        // A fully moved stack clears its source slot; a partly moved one only marks the slot as
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}

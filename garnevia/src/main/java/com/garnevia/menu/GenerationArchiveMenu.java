package com.garnevia.menu;

import com.garnevia.block.entity.GenerationArchiveBlockEntity;
import com.garnevia.registry.ModBlocks;
import com.garnevia.registry.ModItems;
import com.garnevia.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Container menu for the Generation Archive block. Its one media slot takes the Photo Slide or
 * Film Roll that a chosen generation is written onto.
 */
public class GenerationArchiveMenu extends AbstractContainerMenu {

    /**
     * Positions match where GenerationArchiveScreen draws the slot frames. The media slot is menu
     * slot 0, the main inventory follows it, then the hotbar.
     */
    private static final int MEDIA_SLOT = 0;
    private static final int MEDIA_X = 178;
    private static final int MEDIA_Y = 128;
    private static final int PLAYER_INV_X = 53;
    private static final int PLAYER_INV_Y = 154;
    private static final int HOTBAR_Y = 212;

    private final Container media;
    private final ContainerLevelAccess access;
    private final BlockPos pos;

    /** Uses the block entity's container when present, otherwise a local placeholder. */
    public GenerationArchiveMenu(int id, Inventory playerInv, BlockPos pos) {
        super(ModMenus.GENERATION_ARCHIVE.get(), id);
        this.pos = pos;
        this.access = ContainerLevelAccess.create(playerInv.player.level(), pos);
        // Sharing the block entity's container means a written medium lands in the block and is
        // saved with it.
        this.media = playerInv.player.level().getBlockEntity(pos) instanceof GenerationArchiveBlockEntity archive
                ? archive.items()
                : new SimpleContainer(GenerationArchiveBlockEntity.SLOT_COUNT);

        this.addSlot(new Slot(media, GenerationArchiveBlockEntity.MEDIA_SLOT, MEDIA_X, MEDIA_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return isMedium(stack);
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(playerInv, 9 + row * 9 + col, PLAYER_INV_X + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col, PLAYER_INV_X + col * 18, HOTBAR_Y));
        }
    }

    public Container media() { return media; }
    public BlockPos pos() { return pos; }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.GENERATION_ARCHIVE.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();

        if (index == MEDIA_SLOT) {
            // Media -> player inventory
            if (!this.moveItemStackTo(stack, MEDIA_SLOT + 1, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!isMedium(stack) || !this.moveItemStackTo(stack, MEDIA_SLOT, MEDIA_SLOT + 1, false)) {
            // Player inventory -> media. Anything else, or a full media slot, ends the shift-click.
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    private static boolean isMedium(ItemStack stack) {
        return stack.is(ModItems.PHOTO_SLIDE.get()) || stack.is(ModItems.FILM_ROLL.get());
    }
}

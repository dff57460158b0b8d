// Host stand-in for a player: inventory, hands, sneaking, facing, open menu and messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory(this);
    @Nullable
    public AbstractContainerMenu containerMenu;
    private boolean sneaking;

    protected Player(Level level, BlockPos position) {
        super(level, position);
    }

    /** The account this player plays as, known by the player's id. */
    public GameProfile getGameProfile() {
        return new GameProfile(getUUID());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public ItemStack getOffhandItem() {
        return inventory.offhand.getFirst();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public boolean isShiftKeyDown() {
        return sneaking;
    }

    public void setShiftKeyDown(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isCreative() {
        return false;
    }

    /** The horizontal way the player looks: north, here. */
    public Direction getDirection() {
        return Direction.NORTH;
    }

    /** Chat to this player, shown by the client. */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.addChat(message);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) Minecraft.getInstance().gui.setOverlayMessage(message);
        else sendSystemMessage(message);
    }

    /** Throws the stack down where the player stands. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        ItemEntity dropped = new ItemEntity(level, position, stack);
        level.addFreshEntity(dropped);
        return dropped;
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
    }
}

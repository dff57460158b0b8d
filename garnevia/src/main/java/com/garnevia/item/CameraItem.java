package com.garnevia.item;

import com.garnevia.client.CameraMode;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Camera item. Using it only opens the viewfinder; zoom, the overlay and taking the photo are
 * handled by {@link com.garnevia.client.CameraClientEvents}.
 */
public class CameraItem extends Item {

    public CameraItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The viewfinder is client-only state. CameraMode touches no client classes, so naming it
        // here is safe on a dedicated server, where this branch never runs.
        if (level.isClientSide) {
            CameraMode.open();
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}

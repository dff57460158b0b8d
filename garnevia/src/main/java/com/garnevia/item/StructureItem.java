/*
 * Gives the structure item its right-click and tooltip behaviour, both driven by the StructureData
 * component read from the stack with an empty default. useOn acts only on the logical server,
 * where a ServerPlayer receives a placement-start packet built from that data; the client half of
 * the same click just reports success. appendHoverText summarises size, palette and prompt, or
 * explains how to fill an empty item.
 */
package com.garnevia.item;

import com.garnevia.net.StartStructurePlacementPayload;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.voxel.StructureData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Structure item — the 3D analog of {@link PhotoSlideItem}. The actual
 * payload sits on the
 * {@link com.garnevia.registry.ModDataComponents#STRUCTURE} component;
 * the Item class just hangs the right-click interaction and the
 * tooltip summary on top.
 *
 * Right-clicking a block with a non-empty structure sends a
 * {@link StartStructurePlacementPayload} to that player only.
 */
public class StructureItem extends Item {

    public StructureItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        ItemStack stack = ctx.getItemInHand();
        StructureData data = stack.getOrDefault(ModDataComponents.STRUCTURE.get(), StructureData.EMPTY);
        // PASS on an empty structure lets the click fall through to other interaction handling
        // instead of being consumed.
        if (data.isEmpty()) return InteractionResult.PASS;
        Player player = ctx.getPlayer();
        // A click with no player is still consumed, but there is no one to send the packet to.
        if (player == null) return InteractionResult.SUCCESS;
        // The packet travels from server to client, so the client side stops here and only reports
        // success.
        if (ctx.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, StartStructurePlacementPayload.of(data));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx,
                                List<Component> tooltip, TooltipFlag flag) {
        StructureData data = stack.getOrDefault(ModDataComponents.STRUCTURE.get(), StructureData.EMPTY);
        if (data.isEmpty()) {
            tooltip.add(Component.literal("Empty structure").withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.literal("Slot into the Higgsfield Supercomputer to print a 3D build.")
                .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // Dimensions read width x height x depth, e.g. "16x8x12".
        String size = data.width() + "x" + data.height() + "x" + data.depth();
        tooltip.add(Component.literal(size + " — " + data.palette().size() + " palette entries")
            .withStyle(ChatFormatting.GRAY));
        if (!data.prompt().isBlank()) {
            String shortPrompt = truncate(data.prompt(), 60);
            tooltip.add(Component.literal("\"" + shortPrompt + "\"")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.literal("Right-click a block to place.")
            .withStyle(ChatFormatting.DARK_AQUA));
    }

    /**
     * Keeps strings of up to max characters. Longer ones become their first max - 1 characters
     * plus an ellipsis, so a 75-character prompt with max 60 shows 59 characters and "…", 60 in
     * all. Null yields an empty string.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }
}

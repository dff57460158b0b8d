package com.garnevia.item;

import com.garnevia.registry.ModDataComponents;
import com.garnevia.video.FilmRollData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Film roll item. The actual frame data lives in the {@link FilmRollData}
 * data component, so this Item class itself carries no per-instance state.
 */
public class FilmRollItem extends Item {

    public FilmRollItem(Properties props) {
        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // A stack without the film roll component falls back to FilmRollData.EMPTY, so r is never
        // null here.
        FilmRollData r = stack.getOrDefault(ModDataComponents.FILM_ROLL.get(), FilmRollData.EMPTY);
        // A roll without frames shows only the "Empty film roll" line and skips the frame, rate
        // and size lines.
        if (!r.hasFrames()) {
            tooltip.add(Component.literal("Empty film roll").withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.literal(r.frameCount() + " frames @ " + r.fps() + " FPS")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal(r.width() + "x" + r.height())
            .withStyle(ChatFormatting.DARK_GRAY));
    }
}

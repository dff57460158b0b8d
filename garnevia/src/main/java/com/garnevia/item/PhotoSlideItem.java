/*
 * Builds the photo slide tooltip from two data components on the stack. A slide with no source
 * image data, or with a blank source string, reads as blank; otherwise it reports a generated
 * image and its stored size text.
 */
package com.garnevia.item;

import com.garnevia.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A blank photo slide that can hold generated image source data.
 */
public class PhotoSlideItem extends Item {

    public PhotoSlideItem(Properties props) {
        super(props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx,
                                List<Component> tooltip, TooltipFlag flag) {
        // get returns null when the component is absent, hence the null check before isBlank.
        String source = stack.get(ModDataComponents.SOURCE_IMAGE.get());
        if (source == null || source.isBlank()) {
            tooltip.add(Component.literal("Blank photo slide").withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.literal("Generated image").withStyle(ChatFormatting.GRAY));
        // Falls back to "1x1" when a source exists but no size component was set.
        tooltip.add(Component.literal(stack.getOrDefault(ModDataComponents.IMAGE_SIZE.get(), "1x1"))
            .withStyle(ChatFormatting.DARK_GRAY));
    }
}

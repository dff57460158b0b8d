/*
 * Places a generated image on a wall as a grid of item frames, each holding one filled map tile,
 * when the item is used on the side of a block. useOn reads the image path and a "WxH" size from
 * the stack's data components. It checks every frame position before spawning anything. It then
 * asks MapImages for the map tiles and fills the frames row by row from the top.
 */
package com.garnevia.item;

import com.garnevia.image.MapImages;
import com.garnevia.registry.ModDataComponents;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public class GeneratedPaintingItem extends Item {
    public GeneratedPaintingItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Direction face = context.getClickedFace();
        // Only wall faces are allowed, so floors and ceilings are rejected.
        if (!face.getAxis().isHorizontal()) {
            return InteractionResult.FAIL;
        }

        // The client reports success without placing anything, and the server does the real
        // placement.
        if (context.getLevel().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.FAIL;
        }

        ItemStack stack = context.getItemInHand();
        String path = stack.get(ModDataComponents.SOURCE_IMAGE.get());
        ImageSize size = ImageSize.parse(stack.get(ModDataComponents.IMAGE_SIZE.get()));
        Player player = context.getPlayer();
        if (path == null || path.isBlank() || !Files.exists(Path.of(path))) {
            message(player, "Generated image file is missing.");
            return InteractionResult.FAIL;
        }

        // The face points at the viewer, so the viewer's right is counter-clockwise of it.
        Direction right = face.getCounterClockWise();
        BlockPos firstFrame = context.getClickedPos().relative(face);
        List<ItemFrame> frames = new ArrayList<>(size.width() * size.height());
        // All frames are built and checked before any is spawned, so one blocked spot leaves the
        // wall untouched.
        for (int row = 0; row < size.height(); row++) {
            for (int column = 0; column < size.width(); column++) {
                // Row 0 is the top row. For height 3, row 0 sits two blocks above the clicked
                // level and row 2 sits at it, while each column steps one block to the viewer's
                // right.
                BlockPos pos = firstFrame.relative(right, column).above(size.height() - 1 - row);
                ItemFrame frame = new ItemFrame(level, pos, face);
                if (!frame.survives()) {
                    message(player, "Not enough wall space for " + size.label() + " painting.");
                    return InteractionResult.FAIL;
                }
                frames.add(frame);
            }
        }

        try {
            List<ItemStack> maps = MapImages.createFilledMapGrid(level, Path.of(path), size.width(), size.height());

            // Frames were added row by row from the top-left, and each frame takes the map at the
            // same index in the returned list.
            for (int index = 0; index < frames.size(); index++) {
                ItemFrame frame = frames.get(index);
                frame.setItem(maps.get(index), false);
                level.addFreshEntity(frame);
                frame.playPlacementSound();
            }
        } catch (Exception exception) {
            message(player, "Could not place generated painting: " + exception.getMessage());
            return InteractionResult.FAIL;
        }

        // With no player, the stack is still used up.
        if (player == null || !player.isCreative()) {
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    private static void message(Player player, String text) {
        if (player != null) {
            player.displayClientMessage(Component.literal("[Garnevia] " + text), false);
        }
    }

    public record ImageSize(int width, int height) {
        public static ImageSize parse(String value) {
            if (value == null || value.isBlank()) {
                return new ImageSize(1, 1);
            }
            // The split limit of 2 means "2x3" gives ["2","3"], while "3x4x5" gives ["3","4x5"],
            // which fails to parse and falls back to 1x1.
            String[] parts = value.toLowerCase(Locale.ROOT).split("x", 2);
            if (parts.length != 2) {
                return new ImageSize(1, 1);
            }
            try {
                // Each side is clamped to 1..4, so "9x0" becomes 4x1.
                int width = Math.max(1, Math.min(4, Integer.parseInt(parts[0])));
                int height = Math.max(1, Math.min(4, Integer.parseInt(parts[1])));
                return new ImageSize(width, height);
            } catch (NumberFormatException ignored) {
                return new ImageSize(1, 1);
            }
        }

        public String label() {
            return width + "x" + height;
        }
    }
}

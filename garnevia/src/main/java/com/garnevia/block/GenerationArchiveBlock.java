/*
 * Gives a player access to recent Higgsfield image and video generations. Using the block
 * empty-handed opens its storage menu and, on the server, fetches a per-player feed of completed
 * jobs into FEEDS. Using it with a Photo Slide or Film Roll either steps that feed's selection
 * when sneaking, or downloads the selected job and writes it onto the held item. Fetching and
 * downloading are handed to AiExecutor.submit as a task plus success and error callbacks, and
 * every outcome is reported in chat.
 */
package com.garnevia.block;

import com.garnevia.ai.AiExecutor;
import com.garnevia.ai.HiggsfieldClient;
import com.garnevia.block.entity.GenerationArchiveBlockEntity;
import com.garnevia.menu.GenerationArchiveMenu;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.registry.ModItems;
import com.garnevia.video.FilmRollData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.loading.FMLPaths;

public class GenerationArchiveBlock extends Block implements EntityBlock {
    /**
     * One immutable ArchiveFeed per player UUID, replaced whole on each load or cycle step; it is
     * read inside submitted tasks as well as written from callbacks and click handlers.
     */
    private static final Map<UUID, ArchiveFeed> FEEDS = new ConcurrentHashMap<>();

    public GenerationArchiveBlock(Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GenerationArchiveBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Reloading on every empty-hand use resets both selections to the first entry, and the
        // menu opens without waiting for the fetch.
        if (level instanceof ServerLevel serverLevel) loadFeed(serverLevel, player);
        openArchiveMenu(level, pos, player);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.isClientSide || !(level instanceof ServerLevel serverLevel)) return ItemInteractionResult.sidedSuccess(level.isClientSide);
        if (player instanceof ServerPlayer) {
            // For both media items, sneaking only steps the matching selection and leaves the
            // stack alone, otherwise the selected job is loaded onto it; CONSUME keeps the
            // empty-hand use from also running.
            if (stack.is(ModItems.PHOTO_SLIDE.get())) {
                if (player.isShiftKeyDown()) {
                    cycleSelected(player, true);
                    return ItemInteractionResult.CONSUME;
                }
                loadLatestImage(serverLevel, player, stack);
                return ItemInteractionResult.CONSUME;
            }
            if (stack.is(ModItems.FILM_ROLL.get())) {
                if (player.isShiftKeyDown()) {
                    cycleSelected(player, false);
                    return ItemInteractionResult.CONSUME;
                }
                loadLatestVideo(serverLevel, player, stack);
                return ItemInteractionResult.CONSUME;
            }

            // Any other item is handed to the default block interaction.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        openArchiveMenu(level, pos, player);
        return ItemInteractionResult.CONSUME;
    }

    private static void openArchiveMenu(Level level, BlockPos pos, Player player) {
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)) return;
        // The block position goes into the extra-data buffer sent with the open request, so the
        // client builds its menu for the same block.
        serverPlayer.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new GenerationArchiveMenu(id, inv, pos),
                Component.translatable("screen.higgsfield.archive")
        ), buf -> buf.writeBlockPos(pos));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skipped for a mere state change; contents are dropped and comparators updated before
        // super.onRemove removes the block entity that holds them.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof GenerationArchiveBlockEntity archive) {
                Containers.dropContents(level, pos, archive.items());
                level.updateNeighbourForOutputSignal(pos, this);
            }
            super.onRemove(state, level, pos, newState, movedByPiston);
        }
    }

    /** Stores this player's feed of the 10 most recent completed images and videos, both selected at 1. */
    private static void loadFeed(ServerLevel level, Player player) {
        // Each list comes from ten recent jobs trimmed to completed ones, so a feed can hold fewer
        // than ten of either; storing it replaces any earlier feed for this player.
        AiExecutor.submit(level.getServer(),
                () -> new ArchiveFeed(completedJobs("image", 10), 0, completedJobs("video", 10), 0),
                feed -> {
                    FEEDS.put(player.getUUID(), feed);
                    showRecentJobs(player, feed);
                }, error -> message(player, ChatFormatting.RED, "Could not load archive: " + error.getMessage()));
    }

    private void loadLatestImage(ServerLevel level, Player player, ItemStack stack) {
        if (!isBlankPhotoSlide(stack)) {
            message(player, ChatFormatting.YELLOW, "Use a blank Photo Slide.");
            return;
        }

        // The job is resolved inside the task from whatever feed is stored when it runs; the
        // download lands in outputDir and its path is the result.
        AiExecutor.submit(level.getServer(), () -> {
            var job = selectedJob(player, "image");
            return HiggsfieldClient.downloadGeneration(job.bestResultUrl(), outputDir());
        }, image -> {
            // Writes to the ItemStack object captured at click time, storing an absolute path
            // together with a fixed 2x2 size.
            stack.set(ModDataComponents.SOURCE_IMAGE.get(), image.toAbsolutePath().toString());
            stack.set(ModDataComponents.IMAGE_SIZE.get(), "2x2");
            message(player, ChatFormatting.GREEN, "Loaded latest image onto Photo Slide.");
        }, error -> message(player, ChatFormatting.RED, "Could not load image: " + error.getMessage()));

        message(player, ChatFormatting.AQUA, "Loading latest image generation...");
    }

    private void loadLatestVideo(ServerLevel level, Player player, ItemStack stack) {
        // A missing component counts as FilmRollData.EMPTY, so only a roll without frames is
        // accepted.
        FilmRollData current = stack.getOrDefault(ModDataComponents.FILM_ROLL.get(), FilmRollData.EMPTY);
        if (current.hasFrames()) {
            message(player, ChatFormatting.YELLOW, "Use a blank Film Roll.");
            return;
        }

        AiExecutor.submit(level.getServer(), () -> {
            var job = selectedJob(player, "video");
            // The selected job, the count 8 and outputDir go to fetchVideoFrames; the returned
            // FilmRollData replaces the roll's component in the callback.
            return HiggsfieldClient.fetchVideoFrames(job, 8, outputDir());
        }, film -> {
            stack.set(ModDataComponents.FILM_ROLL.get(), film);
            message(player, ChatFormatting.GREEN, "Loaded latest video onto Film Roll.");
        }, error -> message(player, ChatFormatting.RED, "Could not load video: " + error.getMessage()));

        message(player, ChatFormatting.AQUA, "Loading latest video generation...");
    }

    /**
     * With no stored feed, fetches fresh and takes the first completed entry; with a feed, uses
     * the stored index wrapped by Math.floorMod, e.g. index 4 in a list of 3 picks entry 1. An
     * empty list on either path throws an IOException naming the media type.
     */
    private static HiggsfieldClient.GenerationJob selectedJob(Player player, String mediaType) throws Exception {
        ArchiveFeed feed = FEEDS.get(player.getUUID());
        if (feed == null) {
            var jobs = completedJobs(mediaType, 10);
            if (jobs.isEmpty()) throw new IOException("No completed " + mediaType + " jobs found.");
            return jobs.get(0);
        }

        // Any mediaType other than "image" selects the video list.
        var jobs = "image".equals(mediaType) ? feed.images() : feed.videos();
        if (jobs.isEmpty()) throw new IOException("No completed " + mediaType + " jobs found.");
        int index = "image".equals(mediaType) ? feed.imageIndex() : feed.videoIndex();
        return jobs.get(Math.floorMod(index, jobs.size()));
    }

    /**
     * Keeps only jobs whose status is exactly "completed" and that have a result, so the list can
     * be shorter than size or empty.
     */
    private static List<HiggsfieldClient.GenerationJob> completedJobs(String mediaType, int size) throws Exception {
        return HiggsfieldClient.fetchRecentJobs(mediaType, size).stream()
                .filter(job -> "completed".equals(job.status()) && job.hasResult())
                .toList();
    }

    /**
     * Blank means no source path at all or a path of only whitespace.
     */
    private static boolean isBlankPhotoSlide(ItemStack stack) {
        String sourcePath = stack.get(ModDataComponents.SOURCE_IMAGE.get());
        return sourcePath == null || sourcePath.isBlank();
    }

    private static Path outputDir() {
        return FMLPaths.GAMEDIR.get().resolve("higgsfield").resolve("out");
    }

    /**
     * Writes the stepped feed back to FEEDS because ArchiveFeed is immutable. The message is
     * 1-based: with 3 images at index 2, nextImage wraps to 0 and it reads 1/3.
     */
    private static void cycleSelected(Player player, boolean image) {
        ArchiveFeed feed = FEEDS.get(player.getUUID());
        // Only a prior load creates a feed for this player.
        if (feed == null) {
            message(player, ChatFormatting.YELLOW, "Use the archive with an empty hand first.");
            return;
        }

        var jobs = image ? feed.images() : feed.videos();
        if (jobs.isEmpty()) {
            message(player, ChatFormatting.YELLOW, "No completed " + (image ? "image" : "video") + " jobs in the loaded feed.");
            return;
        }

        ArchiveFeed updated = image ? feed.nextImage() : feed.nextVideo();
        FEEDS.put(player.getUUID(), updated);
        int selected = image ? updated.imageIndex() : updated.videoIndex();
        message(player, ChatFormatting.AQUA, "Selected " + (image ? "image" : "video") + " generation " + (selected + 1) + "/" + jobs.size() + ".");
    }

    private static void showRecentJobs(Player player, ArchiveFeed feed) {
        // Called with a freshly loaded feed whose indices are both 0, hence the fixed 1/N hints.
        if (feed.images().isEmpty() && feed.videos().isEmpty()) {
            message(player, ChatFormatting.GRAY, "No recent generations.");
            return;
        }

        message(player, ChatFormatting.GRAY, "Archive loaded: " + feed.images().size() + " image(s), " + feed.videos().size() + " video(s).");
        if (!feed.images().isEmpty()) {
            message(player, ChatFormatting.GRAY, "Photo Slide selects image 1/" + feed.images().size() + ". Sneak-use slide to cycle.");
        }
        if (!feed.videos().isEmpty()) {
            message(player, ChatFormatting.GRAY, "Film Roll selects video 1/" + feed.videos().size() + ". Sneak-use roll to cycle.");
        }
    }

    private static void message(Player player, ChatFormatting formatting, String message) {
        player.sendSystemMessage(Component.literal("[Higgsfield] " + message).withStyle(formatting));
    }

    /**
     * Each list is paired with its selected index. The next methods return a new record with that
     * index advanced modulo the list size, e.g. (2 + 1) % 3 = 0, and return this unchanged for an
     * empty list, which also avoids a modulo by zero.
     */
    private record ArchiveFeed(List<HiggsfieldClient.GenerationJob> images, int imageIndex,
                               List<HiggsfieldClient.GenerationJob> videos, int videoIndex) {
        ArchiveFeed nextImage() {
            if (images.isEmpty()) return this;
            return new ArchiveFeed(images, (imageIndex + 1) % images.size(), videos, videoIndex);
        }

        ArchiveFeed nextVideo() {
            if (videos.isEmpty()) return this;
            return new ArchiveFeed(images, imageIndex, videos, (videoIndex + 1) % videos.size());
        }
    }
}

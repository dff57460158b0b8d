/*
 * Registers the network payloads and handles the server-bound requests for an AI generator block
 * and a generation archive browser. Client-bound payloads go straight to client handler methods.
 * Each server-bound handler first moves onto the main thread with enqueueWork and checks that the
 * sender is a ServerPlayer. It then hands slow work (remote fetches, downloads, voxelizing) to
 * AiExecutor.submit or AiJobs, and their success and error callbacks send a result payload or a
 * chat message. Archive job lists are cached per player by UUID, and preview and write requests
 * pick a job by its index into that cached list.
 */
package com.garnevia.net;

import com.garnevia.Garnevia;
import com.garnevia.ai.AiExecutor;
import com.garnevia.ai.AiJobs;
import com.garnevia.ai.HiggsfieldClient;
import com.garnevia.block.entity.GenerationArchiveBlockEntity;
import com.garnevia.block.entity.ImageGeneratorBlockEntity;
import com.garnevia.client.ClientGenerationArchiveHandler;
import com.garnevia.client.ClientPromptHandler;
import com.garnevia.client.ImageGeneratorScreen;
import com.garnevia.image.MapToImage;
import com.garnevia.menu.GenerationArchiveMenu;
import com.garnevia.menu.ImageGeneratorMenu;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.video.FilmRollData;
import com.garnevia.voxel.HiggsfieldVoxelClient;
import com.garnevia.voxel.StructureData;
import com.garnevia.voxel.StructurePreviewClient;
import com.garnevia.voxel.engine.BlockMapper;
import com.garnevia.voxel.engine.Voxelizer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Single payload registration point + the shared "open the GUI" dispatcher. */
public final class NetworkHandler {
    /**
     * The longest side of a preview is scaled down to this size. For example, 1024x768 has scale
     * 192/1024 = 0.1875, giving 192x144.
     */
    private static final int PREVIEW_MAX_DIMENSION = 192;
    /**
     * The largest allowed encoded preview is 262144 bytes. createPreviewBytes also checks the
     * payload's own MAX_IMAGE_BYTES and throws if either limit is exceeded.
     */
    private static final int PREVIEW_MAX_BYTES = 256 * 1024;
    /**
     * Page size requested from fetchRecentJobPage. After the completed-only filter a page can hold
     * fewer jobs than this.
     */
    private static final int ARCHIVE_FEED_SIZE = 20;
    /**
     * Frame rate used when fetching video frames for an archive preview. Only frame 0 of the
     * result is shown.
     */
    private static final int ARCHIVE_VIDEO_PREVIEW_FPS = 1;
    /**
     * Per-player cached archive lists, whose list positions are the indexes clients send back. The
     * map is written by feed callbacks and by selectedArchiveJob inside submitted tasks, hence a
     * concurrent map.
     */
    private static final java.util.Map<UUID, ArchiveFeed> ARCHIVE_FEEDS = new java.util.concurrent.ConcurrentHashMap<>();

    private NetworkHandler() {}

    /**
     * The version string "1" is handed to NeoForge's registrar, so both sides must register the
     * same version for these payloads to be accepted.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");

        // Client-bound handlers ignore the context and pass the decoded payload directly to
        // client-side classes.
        r.playToClient(OpenPromptScreenPayload.TYPE, OpenPromptScreenPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPromptHandler.open(payload));
        r.playToClient(OpenGenerationArchivePayload.TYPE, OpenGenerationArchivePayload.STREAM_CODEC,
                (payload, ctx) -> ClientGenerationArchiveHandler.open(payload));
        r.playToClient(GenerateImageResultPayload.TYPE, GenerateImageResultPayload.STREAM_CODEC,
                (payload, ctx) -> ImageGeneratorScreen.handleGenerationResult(payload));
        r.playToClient(GenerationArchiveFeedPayload.TYPE, GenerationArchiveFeedPayload.STREAM_CODEC,
                (payload, ctx) -> ClientGenerationArchiveHandler.handleFeed(payload));
        r.playToClient(GenerationArchivePreviewPayload.TYPE, GenerationArchivePreviewPayload.STREAM_CODEC,
                (payload, ctx) -> ClientGenerationArchiveHandler.handlePreview(payload));
        r.playToClient(SupercomputerStatusPayload.TYPE, SupercomputerStatusPayload.STREAM_CODEC,
                (payload, ctx) -> ImageGeneratorScreen.handleStatus(payload));
        r.playToClient(StartStructurePlacementPayload.TYPE, StartStructurePlacementPayload.STREAM_CODEC,
                (payload, ctx) -> StructurePreviewClient.startPreview(payload.data()));

        // Server-bound handlers are method references; each one defers its body with
        // ctx.enqueueWork.
        r.playToServer(SubmitPromptPayload.TYPE, SubmitPromptPayload.STREAM_CODEC, NetworkHandler::handleSubmit);
        r.playToServer(PrintPhotoMapPayload.TYPE, PrintPhotoMapPayload.STREAM_CODEC, NetworkHandler::handlePrintPhoto);
        r.playToServer(GenerateImagePayload.TYPE, GenerateImagePayload.STREAM_CODEC, NetworkHandler::handleGenerateImage);
        r.playToServer(RequestSupercomputerStatusPayload.TYPE, RequestSupercomputerStatusPayload.STREAM_CODEC,
                NetworkHandler::handleRequestSupercomputerStatus);
        r.playToServer(RequestGenerationArchiveFeedPayload.TYPE, RequestGenerationArchiveFeedPayload.STREAM_CODEC,
                NetworkHandler::handleRequestGenerationArchiveFeed);
        r.playToServer(RequestGenerationArchivePreviewPayload.TYPE, RequestGenerationArchivePreviewPayload.STREAM_CODEC,
                NetworkHandler::handleRequestGenerationArchivePreview);
        r.playToServer(DumpGenerationArchivePayload.TYPE, DumpGenerationArchivePayload.STREAM_CODEC,
                NetworkHandler::handleDumpGenerationArchive);
    }

    /**
     * Loads one page of completed image jobs and/or video jobs and sends their labels, prompts and
     * next cursors to the client. Only the newly fetched page is sent, but the cache receives the
     * combined list when append is set.
     */
    private static void handleRequestGenerationArchiveFeed(RequestGenerationArchiveFeedPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p)) return;
            // The cache is replaced only in the success callback, so a failed load leaves the
            // previous list and its indexes untouched.
            AiExecutor.submit(p.getServer(), () -> loadArchiveFeed(p, payload), loaded -> {
                ARCHIVE_FEEDS.put(p.getUUID(), loaded.feed());
                PacketDistributor.sendToPlayer(p, GenerationArchiveFeedPayload.success(
                        labels(loaded.images().jobs()), prompts(loaded.images().jobs()), cursorValue(loaded.images().nextCursor()),
                        labels(loaded.videos().jobs()), prompts(loaded.videos().jobs()), cursorValue(loaded.videos().nextCursor()),
                        payload.append()));
            }, error -> PacketDistributor.sendToPlayer(p,
                    GenerationArchiveFeedPayload.failure(error.getMessage())));
        });
    }

    /**
     * Builds a small PNG of one archived job, picked by index from the cached list. The reply
     * repeats the video flag and index so the client can match it to its request.
     */
    private static void handleRequestGenerationArchivePreview(RequestGenerationArchivePreviewPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p)) return;
            AiExecutor.submit(p.getServer(), () -> createArchivePreview(p, payload.video(), payload.index()),
                    preview -> PacketDistributor.sendToPlayer(p, GenerationArchivePreviewPayload.success(
                            payload.video(), payload.index(), preview)),
                    error -> PacketDistributor.sendToPlayer(p,
                            GenerationArchivePreviewPayload.failure(error.getMessage(), payload.video(), payload.index())));
        });
    }

    /**
     * Writes the chosen archived job into the medium in the archive menu's media slot, replacing
     * only that slot.
     */
    private static void handleDumpGenerationArchive(DumpGenerationArchivePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p)) return;
            // The medium is read here on the server thread, and the result replaces only that medium.
            ItemStack held = p.containerMenu instanceof GenerationArchiveMenu menu ? menu.media().getItem(GenerationArchiveBlockEntity.MEDIA_SLOT).copy() : ItemStack.EMPTY;
            // The task checks the item type and downloads the job. storeArchiveMedium then writes
            // the result only if the slot still matches the snapshot.
            AiExecutor.submit(p.getServer(), () -> archiveItemForHeldMedium(p, payload.video(), payload.index(), held),
                    stack -> storeArchiveMedium(p, held, stack),
                    error -> p.sendSystemMessage(Component.literal("[Higgsfield] Could not write generation: " + error.getMessage())));
        });
    }

    /**
     * Each media type is fetched only when the request asks for it; otherwise an empty page with a
     * null cursor is used, which cursorValue sends as -1. With append set and 12 cached images, a
     * new page of 7 gives a cached list of 19, and the new jobs sit at indexes 12 to 18.
     */
    private static LoadedArchiveFeed loadArchiveFeed(ServerPlayer p, RequestGenerationArchiveFeedPayload request) throws Exception {
        ArchivePage images = request.loadImages() ? completedArchivePage("image", cursorOrNull(request.imageCursor())) : ArchivePage.empty();
        ArchivePage videos = request.loadVideos() ? completedArchivePage("video", cursorOrNull(request.videoCursor())) : ArchivePage.empty();
        ArchiveFeed feed = request.append()
                ? appendedArchiveFeed(p, images.jobs(), videos.jobs())
                : new ArchiveFeed(images.jobs(), videos.jobs());
        return new LoadedArchiveFeed(feed, images, videos);
    }

    /**
     * Concatenates new pages onto the cached lists in fresh ArrayLists, leaving the cached lists
     * themselves unchanged. Without a cache entry the new pages become the whole feed.
     */
    private static ArchiveFeed appendedArchiveFeed(ServerPlayer p, List<HiggsfieldClient.GenerationJob> images, List<HiggsfieldClient.GenerationJob> videos) {
        ArchiveFeed existing = ARCHIVE_FEEDS.get(p.getUUID());
        if (existing == null) return new ArchiveFeed(images, videos);
        List<HiggsfieldClient.GenerationJob> allImages = new java.util.ArrayList<>(existing.images());
        allImages.addAll(images);
        List<HiggsfieldClient.GenerationJob> allVideos = new java.util.ArrayList<>(existing.videos());
        allVideos.addAll(videos);
        return new ArchiveFeed(allImages, allVideos);
    }

    /**
     * Keeps only jobs whose status is "completed" and that have a result. For example, 20 fetched
     * jobs with 5 failed yield 15. The next cursor comes from the unfiltered page, so paging
     * continues even when a whole page is filtered away.
     */
    private static ArchivePage completedArchivePage(String mediaType, Double cursor) throws Exception {
        HiggsfieldClient.GenerationJobPage page = HiggsfieldClient.fetchRecentJobPage(mediaType, cursor, ARCHIVE_FEED_SIZE);
        List<HiggsfieldClient.GenerationJob> completed = page.jobs().stream()
                .filter(job -> "completed".equals(job.status()) && job.hasResult())
                .toList();
        return new ArchivePage(completed, page.nextCursor());
    }

    /**
     * Any negative cursor from the client becomes null, the same value selectedArchiveJob passes
     * for a first page.
     */
    private static Double cursorOrNull(double cursor) {
        return cursor < 0 ? null : cursor;
    }

    /**
     * Inverse of cursorOrNull: a missing cursor travels as -1, and zero or positive cursors pass
     * through unchanged.
     */
    private static double cursorValue(Double cursor) {
        return cursor == null ? -1 : cursor;
    }

    /**
     * Labels are built in job order so each label's list position matches the job's index in the
     * page.
     */
    private static List<String> labels(List<HiggsfieldClient.GenerationJob> jobs) {
        List<String> labels = new java.util.ArrayList<>();
        for (HiggsfieldClient.GenerationJob job : jobs) labels.add(archiveLabel(job));
        return labels;
    }

    /**
     * Null prompts become "" so this list stays the same length and order as the labels.
     */
    private static List<String> prompts(List<HiggsfieldClient.GenerationJob> jobs) {
        List<String> prompts = new java.util.ArrayList<>();
        for (HiggsfieldClient.GenerationJob job : jobs) prompts.add(job.prompt() == null ? "" : job.prompt());
        return prompts;
    }

    /**
     * Example: jobSetType null and id "abcdef123456" give "generation abcdef12". Ids of 8
     * characters or fewer are used whole.
     */
    private static String archiveLabel(HiggsfieldClient.GenerationJob job) {
        String id = job.id();
        String shortId = id.length() <= 8 ? id : id.substring(0, 8);
        String type = job.jobSetType() == null || job.jobSetType().isBlank() ? "generation" : job.jobSetType();
        return type + " " + shortId;
    }

    /**
     * Resolves the job from the cache, downloads an image or the first video frame, and shrinks it
     * into preview PNG bytes.
     */
    private static byte[] createArchivePreview(ServerPlayer p, boolean video, int index) throws Exception {
        HiggsfieldClient.GenerationJob job = selectedArchiveJob(p, video, index);
        Path previewPath = downloadArchivePreview(job, video);
        return createPreviewBytes(previewPath);
    }

    /**
     * Images are downloaded from their best result URL. Videos are split into frames at
     * ARCHIVE_VIDEO_PREVIEW_FPS, and an IOException is thrown if no frame comes back.
     */
    private static Path downloadArchivePreview(HiggsfieldClient.GenerationJob job, boolean video) throws Exception {
        if (!video) {
            return HiggsfieldClient.downloadGeneration(job.bestResultUrl(), archiveOutputDir());
        }
        FilmRollData film = HiggsfieldClient.fetchVideoFrames(job, ARCHIVE_VIDEO_PREVIEW_FPS, archiveOutputDir());
        if (!film.hasFrames()) throw new IOException("Video preview has no frames.");
        return film.framePath(0);
    }

    /**
     * The menu is checked again inside the task because the player may have closed the archive
     * since the request arrived.
     */
    private static ItemStack archiveItemForHeldMedium(ServerPlayer p, boolean video, int index, ItemStack held) throws Exception {
        if (p.containerMenu instanceof GenerationArchiveMenu) {
            if (video) return filmRollFromArchiveJob(p, index, held);
            return photoSlideFromArchiveJob(p, index, held);
        }
        throw new IOException("Open the Generation Archive first.");
    }

    /**
     * The current slot is compared by item and components with the snapshot taken before the task.
     * If it was swapped or the menu closed, the result is discarded with a message.
     * broadcastChanges pushes the new slot to the client.
     */
    private static void storeArchiveMedium(ServerPlayer p, ItemStack held, ItemStack stack) {
        if (p.containerMenu instanceof GenerationArchiveMenu menu && ItemStack.isSameItemSameComponents(menu.media().getItem(GenerationArchiveBlockEntity.MEDIA_SLOT), held)) {
            menu.media().setItem(GenerationArchiveBlockEntity.MEDIA_SLOT, stack);
            menu.broadcastChanges();
            p.sendSystemMessage(Component.literal("[Higgsfield] Generation written to archive media slot."));
            return;
        }
        p.sendSystemMessage(Component.literal("[Higgsfield] Archive closed or media moved before writing the result."));
    }

    /**
     * The held item must be a Photo Slide. The result is a single copy of it, keeping its other
     * components, with the downloaded file's absolute path and a fixed "2x2" size.
     */
    private static ItemStack photoSlideFromArchiveJob(ServerPlayer p, int index, ItemStack held) throws Exception {
        if (!held.is(com.garnevia.registry.ModItems.PHOTO_SLIDE.get())) {
            throw new IOException("Hold a Photo Slide to write an image.");
        }
        HiggsfieldClient.GenerationJob job = selectedArchiveJob(p, false, index);
        Path image = HiggsfieldClient.downloadGeneration(job.bestResultUrl(), archiveOutputDir());
        ItemStack slide = held.copyWithCount(1);
        slide.set(ModDataComponents.SOURCE_IMAGE.get(), image.toAbsolutePath().toString());
        slide.set(ModDataComponents.IMAGE_SIZE.get(), "2x2");
        return slide;
    }

    /**
     * The held item must be a Film Roll. Frames are fetched at 8 per second and stored as the
     * roll's FILM_ROLL component on a single copy.
     */
    private static ItemStack filmRollFromArchiveJob(ServerPlayer p, int index, ItemStack held) throws Exception {
        if (!held.is(com.garnevia.registry.ModItems.FILM_ROLL.get())) {
            throw new IOException("Hold a Film Roll to write a video.");
        }
        HiggsfieldClient.GenerationJob job = selectedArchiveJob(p, true, index);
        FilmRollData film = HiggsfieldClient.fetchVideoFrames(job, 8, archiveOutputDir());
        ItemStack roll = held.copyWithCount(1);
        roll.set(ModDataComponents.FILM_ROLL.get(), film);
        return roll;
    }

    /**
     * If this player has no cached feed, the first page of both types is loaded and cached here.
     * For example, with 15 cached images an index of 15 or -1 throws "no longer available", and an
     * empty list throws the "No completed" error first.
     */
    private static HiggsfieldClient.GenerationJob selectedArchiveJob(ServerPlayer p, boolean video, int index) throws Exception {
        ArchiveFeed feed = ARCHIVE_FEEDS.get(p.getUUID());
        if (feed == null) {
            feed = new ArchiveFeed(completedArchivePage("image", null).jobs(), completedArchivePage("video", null).jobs());
            ARCHIVE_FEEDS.put(p.getUUID(), feed);
        }
        List<HiggsfieldClient.GenerationJob> jobs = video ? feed.videos() : feed.images();
        if (jobs.isEmpty()) throw new IOException("No completed " + (video ? "video" : "image") + " jobs found.");
        if (index < 0 || index >= jobs.size()) {
            throw new IOException("Selected generation is no longer available.");
        }
        return jobs.get(index);
    }

    /**
     * Downloads and frames for the archive are written under the game directory in
     * higgsfield/archive.
     */
    private static Path archiveOutputDir() {
        return FMLPaths.GAMEDIR.get().resolve("higgsfield").resolve("archive");
    }

    /**
     * Cached lists whose positions are the indexes exchanged with the client.
     */
    private record ArchiveFeed(List<HiggsfieldClient.GenerationJob> images, List<HiggsfieldClient.GenerationJob> videos) {}

    /**
     * A null nextCursor means there is no further page; it is sent as -1.
     */
    private record ArchivePage(List<HiggsfieldClient.GenerationJob> jobs, Double nextCursor) {
        static ArchivePage empty() {
            return new ArchivePage(List.of(), null);
        }
    }

    /**
     * Pairs the list to cache with the raw pages whose jobs and cursors are sent to the client.
     */
    private record LoadedArchiveFeed(ArchiveFeed feed, ArchivePage images, ArchivePage videos) {}

    /**
     * Fetches billing data in a submitted task and replies with the credits and the per-kind
     * costs, or with the error message.
     */
    private static void handleRequestSupercomputerStatus(RequestSupercomputerStatusPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p)) return;
            AiExecutor.submit(p.getServer(), HiggsfieldClient::fetchBillingStatus,
                    status -> PacketDistributor.sendToPlayer(p, SupercomputerStatusPayload.success(
                        status.credits(), status.imageCost(), status.videoCost(), status.threeDCost())),
                    error -> PacketDistributor.sendToPlayer(p, SupercomputerStatusPayload.failure(error.getMessage())));
        });
    }

    /**
     * Validates a generator request and starts an image, video or 3D job. Reference paths come
     * from dropped files and from each item slot of the menu. The video branch ignores the
     * references, and the 3D branch uses only the first one.
     */
    private static void handleGenerateImage(GenerateImagePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
            // The open generator menu supplies both the block position and the reference items, so
            // without it the request is dropped.
            if (!(p.containerMenu instanceof ImageGeneratorMenu menu)) return;

            List<String> refs = new java.util.ArrayList<>();
            // Dropped files are paths on the player's machine, so they are read only when this
            // server is that player's own single-player game.
            boolean ownGame = p.getServer().isSingleplayerOwner(p.getGameProfile());
            for (String dropped : payload.droppedPaths()) {
                if (ownGame && dropped != null && !dropped.isBlank() && Files.exists(Path.of(dropped))) {
                    refs.add(dropped);
                }
            }
            // Each item slot of the menu's container is resolved, and slots that yield no image
            // path are skipped.
            for (int i = 0; i < menu.items.getContainerSize(); i++) {
                String path = resolveReference(level, menu.items.getItem(i));
                if (path != null) refs.add(path);
            }
            // Trimming makes a whitespace-only prompt count as empty in the checks below.
            String prompt = payload.prompt().trim();
            GeneratedImageTarget target = GeneratedImageTarget.byId(payload.target());
            ImageGeneratorBlockEntity supercomputer = supercomputer(level, menu);
            if (supercomputer == null) {
                PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(
                        "Higgsfield Supercomputer is not available."));
                return;
            }
            // This refuses if a job is running or a result is still uncollected. Once it passes,
            // the block is marked running, so each failure branch below sets it back to false.
            if (!prepareSupercomputerJob(p, supercomputer)) return;
            if (target == GeneratedImageTarget.VIDEO) {
                handleGenerateVideo(level, p, supercomputer, prompt);
                return;
            }
            if (target == GeneratedImageTarget.BUILD_3D) {
                handleGenerateBuild(level, p, supercomputer, prompt, refs);
                return;
            }
            if (!hasBlankPhotoSlide(supercomputer)) {
                supercomputer.setRunning(false);
                PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(
                        "Insert a blank Photo Slide first."));
                return;
            }
            // Image jobs may run from references alone with an empty prompt; the video and 3D
            // branches require a prompt.
            if (prompt.isEmpty() && refs.isEmpty()) {
                supercomputer.setRunning(false);
                p.sendSystemMessage(Component.literal(
                        "[Higgsfield] Enter a prompt or add a reference image first."));
                PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(
                        "Enter a prompt or add a reference image first."));
                return;
            }
            // Each side is clamped to 1..4, so 7 becomes 4 and 0 becomes 1. The clamped values are
            // captured for the callback and stored on the slide as "WxH".
            int width = Math.max(1, Math.min(4, payload.width()));
            int height = Math.max(1, Math.min(4, payload.height()));
            // On success the slide is stored before the blank medium is consumed, then the preview
            // is sent. Any exception becomes a failure payload, and finally always clears the
            // running flag. Each step looks the block up again at menu.pos().
            AiJobs.generateImageWithRefsDetailed(level, p, prompt, refs, imagePath -> {
                try {
                    storeSupercomputerResult(level, menu.pos(), createPhotoSlide(imagePath, width, height));
                    consumeMedia(level, menu.pos());
                    sendImageResult(p, imagePath);
                } catch (Exception e) {
                    PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(
                            e.getMessage()));
                } finally {
                    finishSupercomputerJob(level, menu.pos());
                }
            }, error -> {
                finishSupercomputerJob(level, menu.pos());
                PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(error.getMessage()));
            });
        });
    }

    /**
     * Guards the block against overlapping jobs and an uncollected result, then claims it by
     * setting running before any slow work starts.
     */
    private static boolean prepareSupercomputerJob(ServerPlayer player, ImageGeneratorBlockEntity supercomputer) {
        if (supercomputer.isRunning()) {
            PacketDistributor.sendToPlayer(player, GenerateImageResultPayload.failure(
                    "Higgsfield Supercomputer is already generating."));
            return false;
        }
        if (supercomputer.hasResult()) {
            PacketDistributor.sendToPlayer(player, GenerateImageResultPayload.failure(
                    "Take the current result from the Higgsfield Supercomputer first."));
            return false;
        }
        supercomputer.setRunning(true);
        return true;
    }

    // Slot 3 of the supercomputer inventory holds the blank media to write to.
    private static boolean hasBlankPhotoSlide(ImageGeneratorBlockEntity supercomputer) {
        ItemStack stack = supercomputer.items().getItem(ImageGeneratorBlockEntity.MEDIA_SLOT);
        String sourcePath = stack.get(ModDataComponents.SOURCE_IMAGE.get());
        // A Photo Slide counts as blank when its source path is missing or blank.
        return stack.is(com.garnevia.registry.ModItems.PHOTO_SLIDE.get()) && (sourcePath == null || sourcePath.isBlank());
    }

    /**
     * A missing FILM_ROLL component counts as FilmRollData.EMPTY, so a plain Film Roll is blank
     * when it has no frames.
     */
    private static boolean hasBlankFilmRoll(ImageGeneratorBlockEntity supercomputer) {
        ItemStack stack = supercomputer.items().getItem(ImageGeneratorBlockEntity.MEDIA_SLOT);
        FilmRollData film = stack.getOrDefault(ModDataComponents.FILM_ROLL.get(), FilmRollData.EMPTY);
        return stack.is(com.garnevia.registry.ModItems.FILM_ROLL.get()) && !film.hasFrames();
    }

    /**
     * Runs after the result is stored. Each of the three blank checks is tried whichever job ran,
     * and nothing happens if the block at pos is no longer a generator.
     */
    private static void consumeMedia(ServerLevel level, net.minecraft.core.BlockPos pos) {
        // Only a blank medium is used up; a loaded one put in its place during the job stays.
        if (level.getBlockEntity(pos) instanceof ImageGeneratorBlockEntity supercomputer
                && (hasBlankPhotoSlide(supercomputer) || hasBlankFilmRoll(supercomputer) || hasBlankStructure(supercomputer))) {
            supercomputer.items().setItem(ImageGeneratorBlockEntity.MEDIA_SLOT, ItemStack.EMPTY);
        }
    }

    private static ImageGeneratorBlockEntity supercomputer(ServerLevel level, ImageGeneratorMenu menu) {
        // Returns null when the block at the menu's position is gone or has been replaced.
        return level.getBlockEntity(menu.pos()) instanceof ImageGeneratorBlockEntity supercomputer ? supercomputer : null;
    }

    private static void storeSupercomputerResult(ServerLevel level, net.minecraft.core.BlockPos pos, ItemStack stack) {
        // If the block is gone, the result item is not stored anywhere.
        if (level.getBlockEntity(pos) instanceof ImageGeneratorBlockEntity supercomputer) {
            supercomputer.setResult(stack);
        }
    }

    private static void finishSupercomputerJob(ServerLevel level, net.minecraft.core.BlockPos pos) {
        // Clears running only if the block still exists at pos.
        if (level.getBlockEntity(pos) instanceof ImageGeneratorBlockEntity supercomputer) {
            supercomputer.setRunning(false);
        }
    }

    private static boolean hasBlankStructure(ImageGeneratorBlockEntity supercomputer) {
        ItemStack stack = supercomputer.items().getItem(ImageGeneratorBlockEntity.MEDIA_SLOT);
        // A Structure is blank when its STRUCTURE component is missing or empty.
        if (!stack.is(com.garnevia.registry.ModItems.STRUCTURE.get())) return false;
        StructureData data = stack.getOrDefault(ModDataComponents.STRUCTURE.get(), StructureData.EMPTY);
        return data.isEmpty();
    }

    /** Pack a pre-voxelized VoxelGrid into a Structure item. Geometry is
     *  normalized so the minimum corner of the bounding box becomes (0,0,0). */
    private static ItemStack createFilledStructure(String prompt, Voxelizer.VoxelGrid grid) {
        // Build a palette: block id → small int. Always id 0 = air.
        java.util.LinkedHashMap<String, Integer> paletteIndex = new java.util.LinkedHashMap<>();
        paletteIndex.put("minecraft:air", 0);

        // Compute bounding box.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : grid.voxels().keySet()) {
            if (p.getX() < minX) minX = p.getX();
            if (p.getY() < minY) minY = p.getY();
            if (p.getZ() < minZ) minZ = p.getZ();
            if (p.getX() > maxX) maxX = p.getX();
            if (p.getY() > maxY) maxY = p.getY();
            if (p.getZ() > maxZ) maxZ = p.getZ();
        }
        // With no voxels the minimums stay at MAX_VALUE and exceed the maximums, so a Structure
        // with no data component is returned.
        if (minX > maxX) return new ItemStack(com.garnevia.registry.ModItems.STRUCTURE.get());

        // Sizes are inclusive ranges; for example, x from -3 to 4 gives sizeX 8.
        int sizeX = maxX - minX + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = maxZ - minZ + 1;
        // One byte per cell. Zero means air, so cells without a voxel stay air.
        byte[] data = new byte[sizeX * sizeY * sizeZ];

        for (java.util.Map.Entry<BlockPos, Integer> e : grid.voxels().entrySet()) {
            int argb = e.getValue();
            // Each voxel colour is mapped to its closest block. The palette is keyed by the
            // block's registry id string, and LinkedHashMap insertion order makes each entry's
            // position equal its byte value.
            net.minecraft.world.level.block.state.BlockState bs = BlockMapper.getClosestBlock(argb);
            String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(bs.getBlock()).toString();
            int idx = paletteIndex.getOrDefault(id, -1);
            // A new id takes the next index. Once air plus 255 blocks fill indexes 0 to 255, the
            // next new id would get 256, so it falls back to index 1.
            if (idx < 0) {
                idx = paletteIndex.size();
                if (idx > 0xFF) { idx = 1; } // palette full — reuse the first non-air entry
                else paletteIndex.put(id, idx);
            }
            int x = e.getKey().getX() - minX;
            int y = e.getKey().getY() - minY;
            int z = e.getKey().getZ() - minZ;
            // Cells are laid out x-major, then y, then z. For sizes 8,5,6 the voxel at (2,1,3)
            // goes to (2*5+1)*6+3 = 69. Indexes above 127 are stored as negative bytes and read
            // back correctly only when masked with 0xFF.
            data[(x * sizeY + y) * sizeZ + z] = (byte) (idx & 0xFF);
        }

        // The palette list keeps insertion order, so list position i is the block for byte value
        // i.
        StructureData sd = new StructureData(prompt, sizeX, sizeY, sizeZ,
                java.util.List.copyOf(paletteIndex.keySet()), data);
        ItemStack stack = new ItemStack(com.garnevia.registry.ModItems.STRUCTURE.get());
        stack.set(ModDataComponents.STRUCTURE.get(), sd);
        return stack;
    }

    /** Async: Higgsfield 3D mesh → voxel grid → Structure item. */
    private static void handleGenerateBuild(ServerLevel level, ServerPlayer p,
                                              ImageGeneratorBlockEntity supercomputer,
                                              String prompt, List<String> refs) {
        // This is entered with running already set, so both refusals clear it before replying.
        if (prompt.isBlank()) {
            supercomputer.setRunning(false);
            PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure("Enter a prompt first."));
            return;
        }
        if (!hasBlankStructure(supercomputer)) {
            supercomputer.setRunning(false);
            PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(
                    "Insert a blank Structure first."));
            return;
        }
        // The position is captured so the callbacks can look the block up again instead of holding
        // the entity.
        net.minecraft.core.BlockPos menuPos = supercomputer.getBlockPos();
        String firstRef = (refs != null && !refs.isEmpty()) ? refs.get(0) : null;
        AiExecutor.submit(level.getServer(), () -> {
            // Progress steps are posted with server.execute so the chat messages are sent from the
            // server thread rather than from inside the task.
            byte[] glb = HiggsfieldVoxelClient.generateGlb(prompt, firstRef, step ->
                    level.getServer().execute(() -> p.sendSystemMessage(
                            Component.literal("[Higgsfield] " + step).withStyle(ChatFormatting.AQUA))));
            return HiggsfieldVoxelClient.voxelizeGlb(glb, 64);
        }, grid -> {
            // An empty grid is reported as a failure, and the blank Structure stays in its slot.
            if (grid.voxels().isEmpty()) {
                finishSupercomputerJob(level, menuPos);
                PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(
                        "Generated mesh had no voxels — try a different prompt."));
                return;
            }
            ItemStack stack = createFilledStructure(prompt, grid);
            storeSupercomputerResult(level, menuPos, stack);
            consumeMedia(level, menuPos);
            finishSupercomputerJob(level, menuPos);
            p.sendSystemMessage(Component.literal("[Higgsfield] Structure ready: "
                    + grid.voxels().size() + " blocks. Hold the structure and right-click any block to place.")
                    .withStyle(ChatFormatting.GREEN));
            // Success is sent with an empty byte array, since a structure has no image preview.
            PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.success(new byte[0]));
        }, error -> {
            finishSupercomputerJob(level, menuPos);
            PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(error.getMessage()));
        });
    }

    /**
     * Requires a prompt and a blank Film Roll and then delegates to AiJobs. The success callback
     * receives both the frame data and the finished item, and the preview is built from frame 0.
     */
    private static void handleGenerateVideo(ServerLevel level, ServerPlayer p,
                                            ImageGeneratorBlockEntity supercomputer, String prompt) {
        if (prompt.isBlank()) {
            supercomputer.setRunning(false);
            p.sendSystemMessage(Component.literal("[Higgsfield] Enter a video prompt first."));
            PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(
                    "Enter a video prompt first."));
            return;
        }
        if (!hasBlankFilmRoll(supercomputer)) {
            supercomputer.setRunning(false);
            PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(
                    "Insert a blank Film Roll first."));
            return;
        }
        AiJobs.generateVideoFilmRollDetailed(level, p, prompt, (film, stack) -> {
            // Each step uses the captured entity's position, and the helpers look the block up
            // again there.
            storeSupercomputerResult(level, supercomputer.getBlockPos(), stack);
            consumeMedia(level, supercomputer.getBlockPos());
            finishSupercomputerJob(level, supercomputer.getBlockPos());
            sendFilmPreview(p, film);
        }, error -> {
            finishSupercomputerJob(level, supercomputer.getBlockPos());
            PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(error.getMessage()));
        });
    }

    /**
     * Builds a fresh Photo Slide rather than a copy of the inserted medium, recording the image's
     * absolute path and the clamped size.
     */
    private static ItemStack createPhotoSlide(Path imagePath, int width, int height) {
        ItemStack slide = new ItemStack(com.garnevia.registry.ModItems.PHOTO_SLIDE.get());
        slide.set(ModDataComponents.SOURCE_IMAGE.get(), imagePath.toAbsolutePath().toString());
        slide.set(ModDataComponents.IMAGE_SIZE.get(), width + "x" + height);
        return slide;
    }

    private static void sendFilmPreview(ServerPlayer p, FilmRollData film) {
        // The result item is already stored by this point, so this message only reports that no
        // preview is available.
        if (!film.hasFrames()) {
            PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(
                    "Film Roll is ready, but no preview frame was cached."));
            return;
        }
        sendImageResult(p, film.framePath(0));
    }

    /**
     * Preview failures are logged and reported to the client, but the stored result item is kept.
     */
    private static void sendImageResult(ServerPlayer p, Path imagePath) {
        try {
            byte[] png = createPreviewBytes(imagePath);
            PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.success(png));
        } catch (Exception e) {
            Garnevia.LOGGER.warn("Could not send generated image preview", e);
            PacketDistributor.sendToPlayer(p, GenerateImageResultPayload.failure(
                    "Image is ready, but the preview could not be loaded."));
        }
    }

    /**
     * ImageIO.read returns null for formats it cannot decode, which is turned into an IOException.
     * Scaling keeps the aspect ratio, and a side never drops below 1 pixel: 4000x10 has scale
     * 0.048, so 10 becomes round(0.48) = 0 and then 1.
     */
    private static byte[] createPreviewBytes(Path imagePath) throws java.io.IOException {
        BufferedImage source = javax.imageio.ImageIO.read(imagePath.toFile());
        if (source == null) {
            throw new java.io.IOException("Unsupported or unreadable image format: " + imagePath);
        }

        int width = source.getWidth();
        int height = source.getHeight();
        int longest = Math.max(width, height);
        if (longest > PREVIEW_MAX_DIMENSION) {
            double scale = PREVIEW_MAX_DIMENSION / (double) longest;
            width = Math.max(1, (int) Math.round(width * scale));
            height = Math.max(1, (int) Math.round(height * scale));
        }

        // The ARGB canvas keeps transparency, and bilinear hints smooth the downscale.
        BufferedImage preview = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = preview.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!javax.imageio.ImageIO.write(preview, "png", out)) {
            throw new java.io.IOException("Could not encode generated image preview.");
        }
        byte[] bytes = out.toByteArray();
        // The encoded PNG must fit both this file's limit and the payload's own limit.
        if (bytes.length > PREVIEW_MAX_BYTES || bytes.length > GenerateImageResultPayload.MAX_IMAGE_BYTES) {
            throw new java.io.IOException("Generated image preview is too large: " + bytes.length + " bytes.");
        }
        return bytes;
    }

    /** Resolves a reference item to an image file: the stored source path, the
     *  photo thumbnail written to disk, or the vanilla map rendered to PNG. */
    private static String resolveReference(ServerLevel level, ItemStack stack) {
        // Sources are tried in order: stored path, embedded photo bytes, then vanilla map. It
        // returns null when none gives a usable file, and the caller then skips the slot.
        if (stack.isEmpty()) return null;

        String stored = stack.get(ModDataComponents.SOURCE_IMAGE.get());
        // The stored path is used only if that file exists on the server's disk.
        if (stored != null && !stored.isBlank() && Files.exists(Path.of(stored))) {
            return stored;
        }

        var photo = stack.get(ModDataComponents.PHOTO.get());
        if (photo != null && photo.png() != null && photo.png().length > 0) {
            try {
                Path out = com.garnevia.ai.AiJobs.refsDir()
                        .resolve("ref-photo-" + System.nanoTime() + ".png");
                java.nio.file.Files.createDirectories(out.getParent());
                java.nio.file.Files.write(out, photo.png());
                return out.toAbsolutePath().toString();
            } catch (Exception e) {
                Garnevia.LOGGER.warn("Could not write reference image from photo thumbnail", e);
            }
        }

        // Map colours are read from the level's saved map data, and level.getMapData returns null
        // for an unknown id.
        MapId mapId = stack.get(DataComponents.MAP_ID);
        if (mapId == null) return null;
        MapItemSavedData data = level.getMapData(mapId);
        if (data == null) return null;
        try {
            Path out = com.garnevia.ai.AiJobs.refsDir()
                    .resolve("ref-" + mapId.id() + "-" + System.currentTimeMillis() + ".png");
            MapToImage.write(data.colors, out);
            return out.toAbsolutePath().toString();
        } catch (Exception e) {
            Garnevia.LOGGER.warn("Could not rebuild reference image from map", e);
            return null;
        }
    }

    /**
     * Ignores a blank path; the printed map is given to the player or dropped.
     */
    private static void handlePrintPhoto(PrintPhotoMapPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
            if (payload.photoPath().isBlank()) return;
            AiJobs.printPhotoToMap(level, p, payload.photoPath(), map -> giveOrDrop(p, map));
        });
    }

    /** Sends OpenPromptScreenPayload to the given player, tagging which block
     *  position the prompt applies to. */
    public static void openPromptScreen(ServerPlayer player, PromptType type, net.minecraft.core.BlockPos pos, String existingPrompt) {
        // The prompt type travels as its ordinal, so reordering PromptType changes what each
        // number means. A null prompt is sent as "".
        PacketDistributor.sendToPlayer(player, new OpenPromptScreenPayload(
                type.ordinal(), pos, existingPrompt == null ? "" : existingPrompt));
    }

    /**
     * The last photo path is used only when the flag is set and the path is non-blank. Empty
     * prompts are ignored without a reply, and other prompt types do nothing.
     */
    private static void handleSubmit(SubmitPromptPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
            String prompt = payload.prompt().trim();
            String photo = payload.useLastPhoto() && !payload.photoPath().isBlank() ? payload.photoPath() : null;

            switch (payload.promptType()) {
                case IMAGE_MAP -> {
                    if (prompt.isEmpty()) return;
                    AiJobs.generateMap(level, p, prompt, photo, map -> giveOrDrop(p, map));
                }
                case HOUSE -> {
                    if (prompt.isEmpty()) return;
                    AiJobs.generateHouse(level, p, payload.pos(), prompt);
                }
                default -> { }
            }
        });
    }

    private static void giveOrDrop(ServerPlayer p, ItemStack stack) {
        // When Inventory.add reports failure, the stack is dropped at the player instead.
        if (!p.getInventory().add(stack)) {
            p.drop(stack, false);
        }
    }
}

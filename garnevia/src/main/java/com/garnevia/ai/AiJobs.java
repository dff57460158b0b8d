/*
 * Starts slow generation jobs (images, map art, videos and LLM-designed structures) from server
 * code and hands their results to caller callbacks. Every generation path except printPhotoToMap
 * first checks for a Higgsfield session, then posts a progress line to chat and passes the network
 * and file work to AiExecutor. The success and error lambdas run back on the server thread, which
 * is where map items, placed blocks and chat messages are made. Small private records carry
 * results from one thread to the other, and output goes under a higgsfield folder in the game
 * directory.
 */
package com.garnevia.ai;

import com.garnevia.Garnevia;
import com.garnevia.config.GarneviaConfig;
import com.garnevia.house.BlueprintBuilder;
import com.garnevia.house.HouseBlueprint;
import com.garnevia.house.MindcraftTaskExporter;
import com.garnevia.image.ImageToMap;
import com.garnevia.image.MapImages;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.registry.ModItems;
import com.garnevia.video.FilmRollData;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The off-thread AI jobs for image, map, video and structure generation.
 */
public final class AiJobs {
    /**
     * Holds only static job methods, so it is never instantiated.
     */
    private AiJobs() {
    }

    /**
     * Generated images and video output are written here by HiggsfieldClient; the path is rebuilt
     * on each call from the game directory.
     */
    private static Path outputDir() {
        return FMLPaths.GAMEDIR.get().resolve("higgsfield").resolve("out");
    }

    /** Where uploaded photos are staged. */
    public static Path photosDir() {
        return FMLPaths.GAMEDIR.get().resolve("higgsfield").resolve("photos");
    }

    /** Where reference images are staged. */
    public static Path refsDir() {
        return FMLPaths.GAMEDIR.get().resolve("higgsfield").resolve("refs");
    }

    /**
     * Exported Mindcraft construction tasks go under higgsfield/mindcraft/houses.
     */
    private static Path mindcraftTasksDir() {
        return FMLPaths.GAMEDIR.get().resolve("higgsfield").resolve("mindcraft").resolve("houses");
    }

    /**
     * Carries both the file path and the converted palette bytes, so the file read and colour
     * conversion finish on the worker thread and only map creation is left for the server thread.
     */
    private record ImageResult(Path image, byte[] colors) {
    }

    /**
     * mindcraftTask stays null when export is turned off in config or when writing the task threw.
     */
    private record StructureResult(HouseBlueprint blueprint, @Nullable Path mindcraftTask) {
    }

    /**
     * The Film Roll stack is built on the worker together with its data, so the success callback
     * only has to hand both on.
     */
    private record FilmResult(FilmRollData film, ItemStack stack) {
    }

    /** Generates an image, converts it to map colors, and hands a filled map to {@code onMap}. */
    public static void generateMap(ServerLevel level, @Nullable ServerPlayer player, String prompt, @Nullable String photoPath, Consumer<ItemStack> onMap) {
        // Drops the image path and passes no error callback, so a failure reaches the player only
        // as a chat message.
        generateMapDetailed(level, player, prompt, photoPath, (image, map) -> onMap.accept(map), null);
    }

    /** Same as {@link #generateMap}, but also exposes the generated image path for other follow-up jobs. */
    public static void generateMapDetailed(ServerLevel level, @Nullable ServerPlayer player, String prompt, @Nullable String photoPath, BiConsumer<Path, ItemStack> onResult, @Nullable Consumer<Throwable> onError) {
        // On a missing session this returns before anything is queued; onError has already run
        // synchronously on the calling thread.
        if (!requireHiggsfieldAuth(level, player, onError)) {
            return;
        }
        notify(player, ChatFormatting.AQUA, "Generating image... this can take a minute.");
        AiExecutor.submit(level.getServer(), () -> {
            Path image = HiggsfieldClient.generateImage(prompt, photoPath, outputDir());
            // Conversion runs here, off the server thread, because it reads and quantizes the
            // whole image file.
            return new ImageResult(image, ImageToMap.convert(image));
        }, result -> {
            // Runs on the server thread, where creating map data on the level is allowed; the
            // absolute image path is stored with the map.
            ItemStack map = MapImages.createFilledMap(level, result.colors(), result.image().toAbsolutePath().toString());
            onResult.accept(result.image(), map);
            notify(player, ChatFormatting.GREEN, "Image ready and painted onto a map!");
        }, error -> {
            notify(player, ChatFormatting.RED, "Image generation failed: " + error.getMessage());
            if (onError != null) {
                onError.accept(error);
            }
        });
    }

    /** Generates an image guided by reference images, then hands a filled map to {@code onMap}. */
    public static void generateMapWithRefs(ServerLevel level, @Nullable ServerPlayer player, String prompt, List<String> refs, Consumer<ItemStack> onMap) {
        generateMapWithRefsDetailed(level, player, prompt, refs, (image, map) -> onMap.accept(map), null);
    }

    /** Generates an image guided by reference images and hands the generated image path to {@code onImage}. */
    public static void generateImageWithRefsDetailed(ServerLevel level, @Nullable ServerPlayer player, String prompt, List<String> refs, Consumer<Path> onImage, @Nullable Consumer<Throwable> onError) {
        if (!requireHiggsfieldAuth(level, player, onError)) {
            return;
        }
        // For example, two refs give "Generating image with 2 reference image(s)..."; an empty
        // list falls back to the plain message.
        notify(player, ChatFormatting.AQUA, refs.isEmpty()
                ? "Generating image... this can take a minute."
                : "Generating image with " + refs.size() + " reference image(s)...");
        // Uses the generateImage overload that takes a list of reference paths instead of a single
        // photo path.
        AiExecutor.submit(level.getServer(), () -> HiggsfieldClient.generateImage(prompt, refs, outputDir()), image -> {
            onImage.accept(image);
            notify(player, ChatFormatting.GREEN, "Image ready!");
        }, error -> {
            notify(player, ChatFormatting.RED, "Image generation failed: " + error.getMessage());
            if (onError != null) {
                onError.accept(error);
            }
        });
    }

    /** Generates a video prompted by the player and hands a Film Roll holding it to {@code onResult}. */
    public static void generateVideoFilmRollDetailed(ServerLevel level, @Nullable ServerPlayer player, String prompt, BiConsumer<FilmRollData, ItemStack> onResult, @Nullable Consumer<Throwable> onError) {
        if (!requireHiggsfieldAuth(level, player, onError)) {
            return;
        }
        notify(player, ChatFormatting.AQUA, "Generating video... this can take a few minutes.");
        AiExecutor.submit(level.getServer(), () -> {
            // The frame rate is read when the job runs on the worker, not when it is submitted.
            int frameFps = GarneviaConfig.VIDEO_FRAME_FPS.get();
            FilmRollData film = HiggsfieldClient.generateVideoFilmRoll(prompt, frameFps, outputDir());
            ItemStack stack = new ItemStack(ModItems.FILM_ROLL.get());
            // The film data is attached as a data component so the item itself carries the video
            // reference.
            stack.set(ModDataComponents.FILM_ROLL.get(), film);
            return new FilmResult(film, stack);
        }, result -> {
            onResult.accept(result.film(), result.stack());
            notify(player, ChatFormatting.GREEN, "Video ready on a Film Roll!");
        }, error -> {
            notify(player, ChatFormatting.RED, "Video generation failed: " + error.getMessage());
            if (onError != null) {
                onError.accept(error);
            }
        });
    }

    /** Same as {@link #generateMapWithRefs}, but returns the generated image path alongside the map item. */
    public static void generateMapWithRefsDetailed(ServerLevel level, @Nullable ServerPlayer player, String prompt, List<String> refs, BiConsumer<Path, ItemStack> onResult, @Nullable Consumer<Throwable> onError) {
        // Unlike generateMapDetailed, the image is converted to map colours inside the success
        // callback, so on the server thread. Because onImage runs before the "Image ready!" note,
        // the player sees "Image painted onto a map!" first. Auth, generation and painting
        // failures take separate paths, so onError is called at most once per job.
        generateImageWithRefsDetailed(level, player, prompt, refs, image -> {
            try {
                ItemStack map = MapImages.createFilledMap(level, ImageToMap.convert(image), image.toAbsolutePath().toString());
                onResult.accept(image, map);
                notify(player, ChatFormatting.GREEN, "Image painted onto a map!");
            } catch (Exception e) {
                notify(player, ChatFormatting.RED, "Could not paint image onto a map: " + e.getMessage());
                if (onError != null) {
                    onError.accept(e);
                }
            }
        }, onError);
    }

    /** Quantizes an existing image to the map palette and hands a filled map to {@code onMap}. */
    public static void printPhotoToMap(ServerLevel level, @Nullable ServerPlayer player, String photoPath, Consumer<ItemStack> onMap) {
        // No session check, because only local conversion runs; failures go only to chat, and the
        // given path is stored on the map exactly as passed.
        notify(player, ChatFormatting.AQUA, "Printing photo onto a map...");
        AiExecutor.submit(level.getServer(), () -> ImageToMap.convert(Path.of(photoPath)), colors -> {
            ItemStack map = MapImages.createFilledMap(level, colors, photoPath);
            onMap.accept(map);
            notify(player, ChatFormatting.GREEN, "Photo printed onto a map!");
        }, error -> notify(player, ChatFormatting.RED, "Could not print photo: " + error.getMessage()));
    }

    /**
     * Asks the LLM to design anything (house, car, plane, statue, ...) from a text prompt,
     * then builds it at {@code anchor} and lets the player know the
     * size and how many blocks were placed.
     */
    public static void generateHouse(ServerLevel level, @Nullable ServerPlayer player, BlockPos anchor, String prompt) {
        // Passes no error callback, so a missing session only produces the sign-in message.
        if (!requireHiggsfieldAuth(level, player, null)) {
            return;
        }
        // Both config values are read on the calling thread and captured, so the whole job uses
        // the values in force at submission.
        int maxSize = GarneviaConfig.HOUSE_MAX_SIZE.get();
        List<? extends String> whitelist = GarneviaConfig.HOUSE_BLOCK_WHITELIST.get();
        notify(player, ChatFormatting.AQUA, "Designing your build with the LLM...");
        AiExecutor.submit(level.getServer(), () -> {
            String system = structureSystemPrompt(maxSize, whitelist);
            String content = OpenRouterClient.chat(system, prompt);
            // maxSize is passed again so the parser can check the reply against the same limit the
            // prompt announced.
            HouseBlueprint blueprint = HouseBlueprint.parse(content, maxSize);

            Path taskPath = null;
            if (GarneviaConfig.MINDCRAFT_EXPORT_CONSTRUCTION_TASKS.get()) {
                try {
                    // Export is optional and runs on the worker after parsing; an exception is
                    // logged and swallowed so the build still goes ahead with no task path.
                    taskPath = MindcraftTaskExporter.writeConstructionTask(
                            blueprint,
                            anchor,
                            prompt,
                            whitelist,
                            GarneviaConfig.MINDCRAFT_AGENT_COUNT.get(),
                            GarneviaConfig.MINDCRAFT_TASK_TIMEOUT_SECONDS.get(),
                            mindcraftTasksDir());
                } catch (Exception e) {
                    Garnevia.LOGGER.warn("Could not export Mindcraft construction task", e);
                }
            }
            return new StructureResult(blueprint, taskPath);
        }, result -> {
            HouseBlueprint blueprint = result.blueprint();
            // Blocks are placed on the server thread against the same whitelist the LLM was given;
            // the return value is the count of blocks placed.
            int placed = BlueprintBuilder.build(level, anchor, blueprint, whitelist);
            // For example, a blueprint 7 wide, 5 high and 9 deep that places 210 blocks reports
            // "Built a 7x5x9 structure (210 blocks).", in width, height, depth order.
            notify(player, ChatFormatting.GREEN,
                    "Built a " + blueprint.width + "x" + blueprint.height + "x" + blueprint.depth
                            + " structure (" + placed + " blocks).");
            if (result.mindcraftTask() != null) {
                notify(player, ChatFormatting.GRAY, "Task exported: " + result.mindcraftTask());
            }
        }, error -> notify(player, ChatFormatting.RED, "Generation failed: " + error.getMessage()));
    }

    /**
     * Builds the fixed system instructions for the LLM: the JSON schema, axis order, ground-up
     * layer order and strict grid counts. maxSize is inserted into rule 1 and the whitelist is
     * joined with ", ", so ["minecraft:stone", "minecraft:glass"] becomes "minecraft:stone,
     * minecraft:glass" at the end.
     */
    private static String structureSystemPrompt(int maxSize, List<? extends String> whitelist) {
        String allowed = String.join(", ", whitelist);
        return "You are a master builder for Minecraft. You can build ANYTHING the user asks for: houses, towers, castles, cars, ships, planes, animals, statues, trees, furniture, etc. Respond with ONLY a JSON object, no prose and no markdown. "
                + "Schema: {\"size\":[width,height,depth], \"palette\":{\"<char>\":\"minecraft:block_id\"}, \"layers\":[ [\"row\",...], ... ]}. "
                + "COORDINATES: width is the X axis (left-right), depth is the Z axis (forward-back), height is the Y axis (up). "
                + "'layers' is ordered from the GROUND UP: layers[0] is the bottom layer (y=0), the last entry is the top. "
                + "MINDCRAFT CONSTRUCTION QUALITY: design the structure like a Mindcraft construction blueprint: every layer should be independently buildable and verifiable, repeated materials should form coherent roles (foundation, walls, roof, windows, trim), and the material palette should stay small enough that a bot inventory can realistically carry and place the blocks. Prefer connected rooms, readable silhouettes, and simple orthogonal geometry over decorative noise. "
                + "STRICT GRID RULES (follow exactly, the parser is unforgiving): "
                + "(1) width, height and depth are each at most " + maxSize + ". "
                + "(2) 'layers' MUST contain EXACTLY 'height' entries. "
                + "(3) EACH layer MUST contain EXACTLY 'depth' rows. "
                + "(4) EACH row MUST be a string of EXACTLY 'width' characters. Never output a shorter or longer row; pad with '.' if needed. Ragged or missing rows produce broken builds with holes and missing walls. "
                + "(5) Every character must be a key defined in 'palette', or '.' for air/empty. "
                + "BASE RULE: unless the object naturally floats (e.g. a flying plane or a cloud), the bottom layer (layers[0]) MUST be a COMPLETE, fully filled solid platform/floor with no holes, so nothing floats and there is always a floor. "
                + "ENCLOSURE RULE: when the build is a building or shelter a player can enter (house, hut, cabin, castle, tower, shop), it MUST have all FOUR walls fully closed on every wall layer (the entire first row, the entire last row, and the first and last character of every middle row are solid), a complete roof on top, at least one door opening, and some glass windows. Do NOT leave any side open or any wall missing. "
                + "HOLLOW RULE: for buildings, keep the inside hollow so a player can walk in and stand up (interior at least 2 blocks of empty air tall): on every layer above the floor and below the roof, only the outer perimeter is solid and every interior cell is '.'. Do not fill the interior volume with blocks. "
                + "For non-building objects (car, statue, animal) shape the form sensibly with appropriate colored blocks; they may be mostly solid. Choose blocks and colors that match the requested object (e.g. colored concrete or wool for a car body, glass for windows). "
                + "Only use these block ids: " + allowed + ".";
    }

    /**
     * A null player, such as a job started without one, means progress messages are dropped; every
     * message gets the "[Higgsfield] " prefix and one colour.
     */
    private static void notify(@Nullable ServerPlayer player, ChatFormatting color, String message) {
        if (player != null) {
            player.sendSystemMessage(Component.literal("[Higgsfield] " + message).withStyle(color));
        }
    }

    /**
     * Returns false after telling the player and calling onError; callers must stop at once on
     * false, because no job was queued.
     */
    private static boolean requireHiggsfieldAuth(ServerLevel level, @Nullable ServerPlayer player, @Nullable Consumer<Throwable> onError) {
        if (HiggsfieldAuth.hasValidSession()) {
            return true;
        }
        // The exception is only handed to onError and never thrown, so callers see it as an
        // ordinary failure value.
        AuthRequiredException error = new AuthRequiredException("Please sign in first with /higgsfield auth.");
        sendSignInRequired(level, player);
        if (onError != null) {
            onError.accept(error);
        }
        return false;
    }

    /**
     * The command text is clickable and runs "/higgsfield auth" directly; the text before and
     * after it stays aqua.
     */
    private static void sendSignInRequired(ServerLevel level, @Nullable ServerPlayer player) {
        Component message = Component.literal("[Higgsfield] Sign in required. Run ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal("/higgsfield auth")
                        .withStyle(Style.EMPTY
                                .withColor(ChatFormatting.GREEN)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/higgsfield auth"))))
                .append(Component.literal(" before using AI generation.").withStyle(ChatFormatting.AQUA));
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            // With no player to address, every online player gets the hint; false puts it in chat
            // instead of the action bar.
            level.getServer().getPlayerList().broadcastSystemMessage(message, false);
        }
    }
}

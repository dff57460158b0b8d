/*
 * Sets up the mod and connects game events and chat commands to the AI account, workspace and film
 * features. The constructor attaches the content registries, network payload registration and the
 * common config to the mod bus. It also subscribes this object and the voxel placer registry to
 * the game bus. Server start runs the update check. Player login sends update notices and then
 * either loads a workspace or shows a clickable sign-in prompt. Account and workspace commands
 * pass blocking work to AiExecutor.submit as a task, a success handler and an error handler, and
 * each handler reports to the issuing command source in chat. The film command works synchronously
 * instead: it reads a frame folder and writes a FilmRollData component onto the held item.
 */
package com.garnevia;

import com.garnevia.ai.AiExecutor;
import com.garnevia.ai.HiggsfieldAuth;
import com.garnevia.ai.HiggsfieldClient;
import com.garnevia.config.GarneviaConfig;
import com.garnevia.net.NetworkHandler;
import com.garnevia.registry.ModBlockEntities;
import com.garnevia.registry.ModBlocks;
import com.garnevia.registry.ModCreativeTabs;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.registry.ModItems;
import com.garnevia.registry.ModMenus;
import com.garnevia.video.FilmRollData;
import com.garnevia.video.VideoCache;
import com.garnevia.voxel.VoxelPlacerRegistry;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

@Mod(Garnevia.MODID)
public class Garnevia {

    public static final String MODID = "higgsfield";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read once from the mod metadata and handed to the update checker at each server start, where
     * it is compared with the manifest version.
     */
    private final String currentVersion;

    /**
     * The mod loader builds this class once and passes in the mod bus, so the registries are
     * attached here, before that bus fires its registration events.
     */
    public Garnevia(IEventBus modEventBus, ModContainer modContainer) {
        this.currentVersion = modContainer.getModInfo().getVersion().toString();
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        ModDataComponents.register(modEventBus);
        ModMenus.register(modEventBus);
        modEventBus.addListener(NetworkHandler::register);
        // Registering the instance rather than the class is what subscribes the non-static
        // @SubscribeEvent handlers below.
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(VoxelPlacerRegistry.get());

        // This COMMON config supplies the update-check toggle and manifest URL that UpdateChecker
        // reads at server start.
        modContainer.registerConfig(ModConfig.Type.COMMON, GarneviaConfig.SPEC);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        registerCommands(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        UpdateChecker.checkOnServerLoad(event.getServer(), currentVersion);
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The login event carries a generic Player, so only server-side players get notices or a
        // workspace check.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        UpdateChecker.notifyIfUpdateAvailable(player);
        if (HiggsfieldAuth.hasValidSession()) {
            // The player's own command source is used, so progress and results from the
            // asynchronous workspace check reach that player.
            loadInitialWorkspace(player.createCommandSourceStack());
        } else {
            player.sendSystemMessage(signInPrompt());
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        HiggsfieldAuth.setDevicePromptListener(null);
        AiExecutor.shutdown();
    }

    /**
     * Builds /higgsfield with auth, status, workspace [name], workspaces, signout and film <fps>
     * <frameFolder>. The greedy string arguments take the rest of the input, so names and paths
     * may contain spaces, but they must come last in their branch. The account branches return 1
     * as soon as their work is started, because results arrive later through AiExecutor callbacks.
     * Only the film branch returns its real 0 or 1 outcome.
     */
    private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("higgsfield")
                .then(Commands.literal("auth")
                        .executes(context -> {
                            startAuth(context.getSource());
                            return 1;
                        }))
                .then(Commands.literal("status")
                        .executes(context -> {
                            sendAuthStatus(context.getSource());
                            return 1;
                        }))
                .then(Commands.literal("workspace")
                        .executes(context -> {
                            loadInitialWorkspace(context.getSource());
                            return 1;
                        })
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(context -> {
                                    selectWorkspace(context.getSource(), StringArgumentType.getString(context, "name"));
                                    return 1;
                                })))
                .then(Commands.literal("workspaces")
                        .executes(context -> {
                            listWorkspaces(context.getSource());
                            return 1;
                        }))
                .then(Commands.literal("signout")
                        .executes(context -> {
                            // Signing out runs directly in the command, with no AiExecutor round
                            // trip.
                            HiggsfieldAuth.signOut();
                            context.getSource().sendSuccess(() -> Component.literal("[Higgsfield] Signed out. Run /higgsfield auth to sign in again.")
                                    .withStyle(ChatFormatting.GRAY), false);
                            return 1;
                        }))
                .then(Commands.literal("film")
                        .then(Commands.argument("fps", IntegerArgumentType.integer(1, 60))
                                .then(Commands.argument("frameFolder", StringArgumentType.greedyString())
                                        .executes(context -> configureHeldFilmRoll(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "fps"),
                                                StringArgumentType.getString(context, "frameFolder")))))));
    }

    /**
     * Returns 1 on success and 0 on every rejection, and that value becomes the command result.
     * The fps value has already been limited to 1..60 by the argument type, so the division below
     * never sees zero. Checks run in order: held item, folder location, at least one PNG, then a
     * readable first frame. The component is written only after all of them pass, so a rejected
     * command leaves the stack unchanged.
     */
    private static int configureHeldFilmRoll(CommandSourceStack source, int fps, String frameFolder) {
        try {
            // This throws when the command comes from a console or command block with no player;
            // the catch below turns that into a failure message.
            ServerPlayer player = source.getPlayerOrException();
            ItemStack stack = player.getMainHandItem();
            if (!stack.is(ModItems.FILM_ROLL.get())) {
                source.sendFailure(Component.literal("[Higgsfield] Hold a Film Roll first."));
                return 0;
            }

            // A relative path resolves against the process working directory, and normalize
            // collapses "." and ".." segments before the containment check. Path.startsWith
            // compares whole name elements, so a sibling folder whose name merely begins with the
            // cache folder's name does not pass.
            Path folder = Path.of(frameFolder).toAbsolutePath().normalize();
            // Only a folder under the game's video cache is read, the one place a Film Roll plays from.
            Path videoRoot = FilmRollData.cacheRoot();
            // The equals test rejects the cache root itself, so the frames must sit in a subfolder
            // of it.
            if (!folder.startsWith(videoRoot) || folder.equals(videoRoot)) {
                source.sendFailure(Component.literal("[Higgsfield] Keep the frames in a folder under " + videoRoot));
                return 0;
            }
            List<Path> frames = VideoCache.sortedPngFrames(folder);
            if (frames.isEmpty()) {
                source.sendFailure(Component.literal("[Higgsfield] No PNG frames found in " + folder));
                return 0;
            }

            // Only the first frame is decoded, and its width and height become the roll's size.
            // ImageIO.read returns null when no installed reader recognizes the file.
            BufferedImage firstFrame = ImageIO.read(frames.getFirst().toFile());
            if (firstFrame == null) {
                source.sendFailure(Component.literal("[Higgsfield] First frame is not a readable image."));
                return 0;
            }

            // Duration in seconds is frame count over fps; for example, 120 frames at 24 FPS gives
            // 5.0.
            double duration = frames.size() / (double) fps;
            FilmRollData film = new FilmRollData(
                    folder.toString(),
                    "",
                    folder.toString(),
                    frames.size(),
                    fps,
                    firstFrame.getWidth(),
                    firstFrame.getHeight(),
                    duration
            );
            // Setting the component replaces any film data already stored on this stack.
            stack.set(ModDataComponents.FILM_ROLL.get(), film);
            source.sendSuccess(() -> Component.literal("[Higgsfield] Film Roll loaded: " + frames.size() + " frames @ " + fps + " FPS.")
                    .withStyle(ChatFormatting.GREEN), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("[Higgsfield] Could not load Film Roll: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Sign-in and the profile fetch run as one background task. On success the user is greeted and
     * the workspace check starts at once, so a fresh sign-in also reports a workspace without a
     * second command.
     */
    private static void startAuth(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        source.sendSuccess(() -> Component.literal("[Higgsfield] Starting Higgsfield sign-in...")
                .withStyle(ChatFormatting.AQUA), false);

        AiExecutor.submit(server, () -> {
            // signIn hands out the device prompt through this callback; posting it with
            // server.execute sends the chat message on the server thread.
            String bearer = HiggsfieldAuth.signIn(prompt -> server.execute(() -> sendDevicePrompt(source, prompt)));
            return HiggsfieldClient.fetchCurrentUser(bearer);
        }, user -> {
            source.sendSuccess(() -> Component.literal("[Higgsfield] Signed in. Welcome, " + user.displayName() + ".")
                    .withStyle(ChatFormatting.GREEN), false);
            loadInitialWorkspace(source);
        }, error -> source.sendFailure(Component.literal("[Higgsfield] Sign-in failed: " + error.getMessage())
                .withStyle(ChatFormatting.RED)));
    }

    private static void sendAuthStatus(CommandSourceStack source) {
        if (HiggsfieldAuth.hasValidSession()) {
            source.sendSuccess(() -> Component.literal("[Higgsfield] Signed in.")
                    .withStyle(ChatFormatting.GREEN), false);
        } else {
            source.sendSuccess(Garnevia::signInPrompt, false);
        }
    }

    /**
     * This runs from login, after a successful sign-in, and from a bare /higgsfield workspace.
     * Fetching the token inside the task means a missing session comes back through the error
     * handler as a chat failure.
     */
    private static void loadInitialWorkspace(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        source.sendSuccess(() -> Component.literal("[Higgsfield] Checking Higgsfield workspaces...")
                .withStyle(ChatFormatting.AQUA), false);

        AiExecutor.submit(server, () -> {
            String bearer = HiggsfieldAuth.requireBearerToken();
            return HiggsfieldClient.selectFirstWorkspace(bearer);
        }, selection -> source.sendSuccess(() -> workspaceStatusMessage(selection), false),
                error -> source.sendFailure(Component.literal("[Higgsfield] Workspace check failed: " + error.getMessage())
                        .withStyle(ChatFormatting.RED)));
    }

    /**
     * The name is passed exactly as typed; matching against workspaces is left to
     * HiggsfieldClient.
     */
    private static void selectWorkspace(CommandSourceStack source, String workspaceName) {
        MinecraftServer server = source.getServer();
        source.sendSuccess(() -> Component.literal("[Higgsfield] Selecting workspace...")
                .withStyle(ChatFormatting.AQUA), false);

        AiExecutor.submit(server, () -> {
            String bearer = HiggsfieldAuth.requireBearerToken();
            return HiggsfieldClient.selectWorkspaceByName(bearer, workspaceName);
        }, selection -> source.sendSuccess(() -> Component.literal("[Higgsfield] Selected workspace: "
                + selection.workspace().displayName() + ".")
                .withStyle(ChatFormatting.GREEN), false),
                error -> source.sendFailure(Component.literal("[Higgsfield] Workspace selection failed: " + error.getMessage())
                        .withStyle(ChatFormatting.RED)));
    }

    private static void listWorkspaces(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        source.sendSuccess(() -> Component.literal("[Higgsfield] Loading Higgsfield workspaces...")
                .withStyle(ChatFormatting.AQUA), false);

        AiExecutor.submit(server, () -> {
            String bearer = HiggsfieldAuth.requireBearerToken();
            return HiggsfieldClient.fetchWorkspaces(bearer);
        }, workspaces -> {
            source.sendSuccess(() -> workspaceListMessage(workspaces), false);
            // A header line comes first, then one chat line per workspace; an empty list produces
            // only the yellow header.
            for (HiggsfieldClient.CreativeAppsWorkspace workspace : workspaces) {
                source.sendSuccess(() -> workspaceListItem(workspace), false);
            }
        }, error -> source.sendFailure(Component.literal("[Higgsfield] Workspace list failed: " + error.getMessage())
                .withStyle(ChatFormatting.RED)));
    }

    private static Component workspaceStatusMessage(HiggsfieldClient.WorkspaceSelection selection) {
        // A changed selection means a default workspace was just picked; otherwise the existing
        // one was kept, and only the wording differs.
        String prefix = selection.changed() ? "[Higgsfield] Selected default workspace: " : "[Higgsfield] Current workspace: ";
        return Component.literal(prefix + selection.workspace().displayName()
                        + ". List workspaces with /higgsfield workspaces. Change workspace by name with /higgsfield workspace <name>.")
                .withStyle(ChatFormatting.GREEN);
    }

    private static Component workspaceListMessage(List<HiggsfieldClient.CreativeAppsWorkspace> workspaces) {
        if (workspaces.isEmpty()) {
            return Component.literal("[Higgsfield] No Higgsfield workspaces are available.")
                    .withStyle(ChatFormatting.YELLOW);
        }
        return Component.literal("[Higgsfield] Workspaces. Select one by name with /higgsfield workspace <name>.")
                .withStyle(ChatFormatting.GREEN);
    }

    private static Component workspaceListItem(HiggsfieldClient.CreativeAppsWorkspace workspace) {
        // The selected workspace is marked with an asterisk in green, and the others with a dash
        // in gray.
        String marker = workspace.selected() ? "* " : "- ";
        return Component.literal(marker + workspace.displayName())
                .withStyle(workspace.selected() ? ChatFormatting.GREEN : ChatFormatting.GRAY);
    }

    /**
     * The verification URI is shown as an underlined link that opens on click, followed by the
     * user code to enter there.
     */
    private static void sendDevicePrompt(CommandSourceStack source, HiggsfieldAuth.DevicePrompt prompt) {
        Component link = Component.literal(prompt.verificationUriComplete())
                .withStyle(Style.EMPTY
                        .withColor(ChatFormatting.BLUE)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, prompt.verificationUriComplete())));

        source.sendSuccess(() -> Component.literal("[Higgsfield] Open ")
                .withStyle(ChatFormatting.AQUA)
                .append(link)
                .append(Component.literal(" and enter code " + prompt.userCode())
                        .withStyle(ChatFormatting.AQUA)), false);
    }

    /**
     * The command text is clickable and runs /higgsfield auth. A new component is built on each
     * call, which lets sendAuthStatus use this method as a supplier.
     */
    private static Component signInPrompt() {
        return Component.literal("[Higgsfield] Sign in required. Run ")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal("/higgsfield auth")
                        .withStyle(Style.EMPTY
                                .withColor(ChatFormatting.GREEN)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/higgsfield auth"))))
                .append(Component.literal(" before using AI generation.")
                        .withStyle(ChatFormatting.AQUA));
    }

}

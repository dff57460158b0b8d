// The host's part, played by a stand-in: loads the mod the way the loader does, then runs one
// integrated server and one client in this process (like single-player) and turns each typed
// line into the host call a player's action makes. Not Minecraft or NeoForge code.
package standin.launcher;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.lwjgl.system.Configuration;

public final class Launcher {
    private static final int TICKS_PER_SECOND = 20;
    private static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.overworld();
    public final Minecraft client;
    public final ServerPlayer player = new ServerPlayer(server, level, new BlockPos(0, 64, 4));
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final StringBuilder printed = new StringBuilder();
    private GuiGraphics lastFrame;

    private Launcher(Path gameDir) {
        client = new Minecraft(server, this::print);
        server.setSingleplayerProfile(player.getGameProfile());
        FMLPaths.GAMEDIR.set(gameDir);
    }

    /** Boots the host and loads the mod found on the classpath, with gameDir as the game folder. */
    public static Launcher start(Path gameDir) throws Exception {
        // No window opens here. With LWJGL's argument checks off, GLFW answers a key read for the
        // null window with "released", as an uninitialised GLFW does.
        Configuration.DISABLE_CHECKS.set(true);
        Launcher launcher = new Launcher(gameDir);
        launcher.load();
        return launcher;
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = start(Path.of(args.length > 0 ? args[0] : "run"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // stdin closed: nothing more to read
            }
            lines.add("quit");
        }, "launcher-input");
        input.setDaemon(true);
        input.start();
        launcher.print("Loaded. Type /commands, use, slot, sneak, mouse, scroll, type, click, drop, put, shift, close, screen, hand, wait or quit.");
        while (true) {
            // A tick runs only when no line arrives within 1000 / 20 = 50 ms, plus one after each
            // line, so the rate follows input rather than the game's fixed 20 per second.
            String line = lines.poll(1000 / TICKS_PER_SECOND, TimeUnit.MILLISECONDS);
            if (line != null && line.trim().equals("quit")) break;
            if (line != null) launcher.run(line);
            else launcher.tick();
        }
        launcher.stop();
    }

    private void load() throws Exception {
        // Minecraft's own blocks and items exist before any mod's.
        Blocks.AIR.defaultBlockState();
        Items.AIR.getDefaultInstance();

        URL metadata = Launcher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (metadata == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the classpath");
        Config mod;
        try (Reader reader = new InputStreamReader(metadata.openStream())) {
            // Only the first [[mods]] entry is loaded; the real loader loads every entry.
            mod = new TomlParser().parse(reader).<List<Config>>get("mods").getFirst();
        }
        String modId = mod.get("modId");
        Component.NAMESPACES.add(modId);

        IEventBus modBus = BusBuilder.builder().build();
        Class<?> modClass = null;
        for (Class<?> type : classesBeside(metadata)) {
            Mod entry = type.getAnnotation(Mod.class);
            if (entry != null && entry.value().equals(modId)) modClass = type;
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            // One process plays both sides here, so CLIENT subscribers join as well.
            if (subscriber != null && subscriber.modid().equals(modId)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        if (modClass == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class found");
        // Only this exact constructor is looked up; FML also accepts other combinations of its
        // allowed constructor parameter types.
        modClass.getConstructor(IEventBus.class, ModContainer.class)
                .newInstance(modBus, new ModContainer(new ModContainer.IModInfo(modId, mod.get("version"))));

        for (Registry<?> registry : BuiltInRegistries.ORDER) modBus.post(new RegisterEvent(registry));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLClientSetupEvent()).work().forEach(Runnable::run);
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterClientExtensionsEvent());

        registerHostCommands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        server.getPlayerList().add(player);
        client.player = player;
        client.level = new ClientLevel(level);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        tick();
    }

    /** The classes stored beside the metadata file: its classes folder or jar. */
    private static List<Class<?>> classesBeside(URL metadata) throws Exception {
        List<String> names = new ArrayList<>();
        if (metadata.getProtocol().equals("jar")) {
            try (var jar = ((JarURLConnection) metadata.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        } else {
            Path root = Path.of(metadata.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(f -> f.toString().endsWith(".class"))
                        .forEach(f -> names.add(root.relativize(f).toString().replace('\\', '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.contains("module-info")) continue;
            classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Launcher.class.getClassLoader()));
        }
        return classes;
    }

    /** The host's own /give and /setblock. */
    private void registerHostCommands() {
        commands.register(Commands.literal("give")
                .then(Commands.argument("item", StringArgumentType.word())
                        .executes(context -> give(context, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count"))))));
        commands.register(Commands.literal("setblock")
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .then(Commands.argument("block", StringArgumentType.word())
                                                .executes(this::setBlock))))));
    }

    private int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        String id = StringArgumentType.getString(context, "item");
        Item item = lookup(BuiltInRegistries.ITEM, id);
        context.getSource().getPlayerOrException().getInventory().add(new ItemStack(item, count));
        context.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "]"), false);
        return 1;
    }

    private int setBlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        Block block = lookup(BuiltInRegistries.BLOCK, StringArgumentType.getString(context, "block"));
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(context, "x"),
                IntegerArgumentType.getInteger(context, "y"), IntegerArgumentType.getInteger(context, "z"));
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        context.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos), false);
        return 1;
    }

    private static <T> T lookup(Registry<T> registry, String id) throws CommandSyntaxException {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) throw new CommandSyntaxException("Invalid id: " + id);
        return registry.getOptional(location).orElseThrow(() -> new CommandSyntaxException("Unknown " + registry + ": " + id));
    }

    /** One game tick: the server's, then the client's, then a frame. */
    public void tick() {
        // Posted before block entities tick and queued tasks run, while the game fires
        // ServerTickEvent.Post after the server's tick work.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        level.tickBlockEntities();
        server.runTasks();
        client.runTasks();
        if (client.screen != null) client.screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Released each tick, so a use action holds the use key for one tick only.
        client.options.keyUse.setDown(false);
        frame();
    }

    /** Draws the level stages, the held item, the HUD and the open screen. */
    private void frame() {
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        // The FOV a listener sets is never read; nothing here uses it.
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(70));
        level.getBlockEntities().values().forEach(be -> client.getBlockEntityRenderDispatcher().render(be, 1.0F, poseStack, buffers));
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, DeltaTracker.ONE));
        }
        ItemStack held = player.getMainHandItem();
        BlockEntityWithoutLevelRenderer itemRenderer = IClientItemExtensions.of(held.getItem()).getCustomRenderer();
        if (itemRenderer != null) {
            itemRenderer.renderByItem(held, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, poseStack, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
        GuiGraphics graphics = new GuiGraphics(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        // Only the crosshair layer gets a Pre event, and cancelling it has no effect, unlike the
        // game, which posts one per layer and skips cancelled layers.
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(CROSSHAIR));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        if (client.screen != null) client.screen.render(graphics, graphics.guiWidth() / 2, graphics.guiHeight() / 2, 1.0F);
        lastFrame = graphics;
    }

    /** Runs one typed line, then a tick, and returns what was printed meanwhile. */
    public String run(String line) {
        int start = printedLength();
        try {
            dispatch(line.trim());
        } catch (Exception e) {
            print("Error: " + e);
        }
        tick();
        synchronized (printed) {
            return printed.substring(start);
        }
    }

    private void dispatch(String line) throws Exception {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            try {
                commands.execute(line.substring(1), player.createCommandSourceStack());
            } catch (CommandSyntaxException e) {
                print(e.getMessage());
            }
            return;
        }
        String[] words = line.split(" +");
        String rest = line.substring(words[0].length()).trim();
        Screen screen = client.screen;
        switch (words[0]) {
            case "use" -> use(words);
            case "slot" -> player.getInventory().selected = Integer.parseInt(words[1]);
            case "sneak" -> player.setShiftKeyDown(words[1].equals("on"));
            // Posts the press alone: no release, no Post event, and no vanilla handling whether or
            // not a listener cancels it.
            case "mouse" -> NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(words[1].equals("left") ? 0 : 1, 1));
            case "scroll" -> {
                double amount = Double.parseDouble(words[1]);
                // An open screen gets the scroll directly with no event posted; with none open,
                // cancelling does not matter, since no hotbar scrolling follows as in the game.
                if (screen != null) screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, amount);
                else NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(amount));
            }
            case "type" -> {
                for (char c : rest.toCharArray()) requireScreen().charTyped(c, 0);
            }
            case "click" -> click(rest);
            case "drop" -> requireScreen().onFilesDrop(Arrays.stream(rest.split(" +")).map(Path::of).toList());
            case "put" -> put(Integer.parseInt(words[1]));
            // One quickMoveStack call; the game's shift-click repeats it while it keeps moving the
            // same item.
            case "shift" -> requireMenu().quickMoveStack(player, Integer.parseInt(words[1]));
            case "close" -> requireScreen().onClose();
            case "screen" -> printScreen();
            case "hand" -> printHand();
            case "wait" -> {
                for (int i = 0; i < Double.parseDouble(words[1]) * TICKS_PER_SECOND; i++) {
                    Thread.sleep(1000 / TICKS_PER_SECOND);
                    tick();
                }
            }
            default -> print("Unknown action: " + words[0]);
        }
    }

    /** Right-clicks a block face as the game does, on the client and then the server; alone, the air. */
    private void use(String[] words) {
        if (words.length == 1) {
            client.options.keyUse.setDown(true);
            for (Level side : List.of(client.level, level)) player.getMainHandItem().getItem().use(side, player, InteractionHand.MAIN_HAND);
            return;
        }
        BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        Direction face = words.length > 4 ? Direction.byName(words[4].toLowerCase(Locale.ROOT)) : Direction.UP;
        BlockHitResult hit = new BlockHitResult(pos, face);
        client.hitResult = hit;
        for (Level side : List.of(client.level, level)) {
            ItemStack stack = player.getMainHandItem();
            BlockState state = side.getBlockState(pos);
            // Only the main hand is checked; the game skips block interaction when sneaking with
            // an item in either hand.
            if (!player.isShiftKeyDown() || stack.isEmpty()) {
                ItemInteractionResult result = state.useItemOn(stack, side, player, InteractionHand.MAIN_HAND, hit);
                if (result.consumesAction()) continue;
                // Tried after any non-consuming item result; the game tries it only after
                // PASS_TO_DEFAULT_BLOCK_INTERACTION.
                if (state.useWithoutItem(side, player, hit).consumesAction()) continue;
            }
            // No cooldown check here, unlike the game.
            if (!stack.isEmpty()) stack.getItem().useOn(new UseOnContext(side, player, InteractionHand.MAIN_HAND, stack, hit));
        }
    }

    private void click(String label) {
        for (AbstractWidget widget : requireScreen().renderables()) {
            if (widget instanceof Button button && button.visible && button.getMessage().getString().trim().equals(label)) {
                if (button.active) button.onPress();
                else print("Button is inactive: " + label);
                return;
            }
        }
        print("No button labelled: " + label);
    }

    private void put(int index) {
        Slot slot = requireMenu().slots.get(index);
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || !slot.mayPlace(held) || slot.hasItem()) {
            print("Slot " + index + " does not take " + held);
            return;
        }
        // Moves from the main hand straight into the slot, not through the menu's click handling
        // with the carried stack as in the game.
        slot.setByPlayer(held.split(slot.getMaxStackSize(held)));
    }

    private void printScreen() {
        Screen screen = client.screen;
        if (screen == null) {
            print("No screen open. Drawn: " + String.join(" | ", lastFrame.strings()));
            return;
        }
        print("Screen: " + screen.getTitle().getString());
        for (AbstractWidget widget : screen.renderables()) {
            String text = widget instanceof EditBox box ? "\"" + box.getValue() + "\"" : widget.getMessage().getString();
            print("  " + widget.getClass().getSimpleName() + ": " + text + (widget.visible ? "" : " (hidden)") + (widget.active ? "" : " (inactive)"));
        }
        if (screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> menuScreen) {
            List<Slot> slots = menuScreen.getMenu().slots;
            for (Slot slot : slots) {
                if (slot.hasItem()) print("  slot " + slot.index + ": " + slot.getItem());
            }
        }
        print("  Drawn: " + String.join(" | ", lastFrame.strings()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void printHand() {
        ItemStack held = player.getMainHandItem();
        print("Hand: " + held);
        for (Map.Entry<?, Object> component : held.getComponents().entrySet()) {
            print("  " + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey((net.minecraft.core.component.DataComponentType) component.getKey()) + " = " + component.getValue());
        }
        List<Component> tooltip = new ArrayList<>();
        held.getItem().appendHoverText(held, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
        tooltip.forEach(line -> print("  " + line.getString()));
        ItemProperties.of(held.getItem()).forEach((name, property) ->
                print("  " + name + " = " + property.unclampedCall(held, client.level, player, 0)));
    }

    private Screen requireScreen() {
        if (client.screen == null) throw new IllegalStateException("No screen is open");
        return client.screen;
    }

    private AbstractContainerMenu requireMenu() {
        if (player.containerMenu == null) throw new IllegalStateException("No menu is open");
        return player.containerMenu;
    }

    /** Prints to standard output and keeps it for printed(). */
    public void print(String text) {
        synchronized (printed) {
            printed.append(text).append('\n');
        }
        System.out.println(text);
    }

    public String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    private int printedLength() {
        synchronized (printed) {
            return printed.length();
        }
    }

    /** Stops the server, as quitting the game does. */
    public void stop() {
        // Only ServerStoppingEvent is posted; NeoForge also posts ServerStoppedEvent after
        // shutdown.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        if (client.screen != null) client.setScreen(null);
    }
}

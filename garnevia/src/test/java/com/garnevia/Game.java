package com.garnevia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;
import standin.launcher.Launcher;
import standin.service.ServiceStandIn;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The game the tests play: the host launcher with the mod loaded, and the AI service stand-in on
 * a free loopback port, both started once for the whole test run. The game folder and the home
 * folder (where the sign-in session is kept) are fresh temporary folders.
 */
public final class Game {
    public static final Launcher HOST;
    public static final ServiceStandIn SERVICE;
    public static final Path DIR;

    private static final Pattern USER_CODE = Pattern.compile("user_code=([A-Z0-9-]+)");

    static {
        try {
            DIR = Files.createTempDirectory("higgsfield-game");
            System.setProperty("user.home", Files.createDirectories(DIR.resolve("home")).toString());
            JsonObject data = JsonParser.parseString(Files.readString(Path.of("../stubs/service-data.json"))).getAsJsonObject();
            data.getAsJsonObject("auth").addProperty("pollIntervalSeconds", 1);
            data.addProperty("startingBalance", 1000); // room for two archive pages of videos
            Path dataFile = Files.writeString(DIR.resolve("service-data.json"), data.toString());
            SERVICE = ServiceStandIn.start(0, dataFile);
            Files.createDirectories(DIR.resolve("config"));
            Files.writeString(DIR.resolve("config/higgsfield-common.toml"), """
                    [higgsfield]
                    environment = "dev"
                    [higgsfield.dev]
                    deviceAuthOrigin = "%1$s"
                    apiBaseUrl = "%1$s"
                    [updates]
                    manifestUrl = "%2$s"
                    """.formatted(SERVICE.baseUrl(), SERVICE.manifestUrl()));
            HOST = Launcher.start(DIR);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Game() {
    }

    /** Runs one typed line and returns what it printed. */
    public static String run(String line) {
        return HOST.run(line);
    }

    /** Runs a line, then lets the game tick until the text is printed; returns all printed since. */
    public static String runUntil(String line, String text) {
        int start = HOST.printed().length();
        HOST.run(line);
        for (int i = 0; i < 300; i++) {
            String since = HOST.printed().substring(start);
            if (since.contains(text)) return since;
            HOST.run("wait 0.1");
        }
        return fail("Never printed \"" + text + "\"; printed:\n" + HOST.printed().substring(start));
    }

    /**
     * Signs in through /higgsfield auth, approving the code as a person opening the link does, and
     * waits for the workspace check that sign-in starts, so that its answer lands in this test.
     */
    public static void signIn() {
        if (com.garnevia.ai.HiggsfieldAuth.hasValidSession()) return;
        String prompt = runUntil("/higgsfield auth", "user_code=");
        Matcher code = USER_CODE.matcher(prompt);
        if (!code.find() || !SERVICE.approve(code.group(1))) fail("No sign-in code to approve in:\n" + prompt);
        runUntil("wait 0.1", "workspace: ");
    }

    /** A clean hand: no screen, nothing held or carried, standing, hotbar slot 0. */
    public static void reset() {
        if (HOST.client.screen != null) HOST.run("close");
        HOST.player.getInventory().items.replaceAll(ignored -> ItemStack.EMPTY);
        HOST.run("sneak off");
        HOST.run("slot 0");
    }
}

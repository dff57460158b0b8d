/*
 * End-to-end tests of the mod's chat commands, run through the Game helper against a test sign-in
 * service. They cover device-code sign-in, status, workspace selection and listing, sign-out, and
 * loading PNG frames onto a held film roll. Each assertion checks the text that a command printed
 * or returned. Printed-output lengths are saved before a step so that later checks only look at
 * new output.
 */
package com.garnevia;

import com.garnevia.ai.HiggsfieldAuth;
import com.garnevia.registry.ModDataComponents;
import com.garnevia.video.FilmRollData;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest {
    /**
     * Runs before every test, so each one starts from Game's reset state.
     */
    @BeforeEach
    void clean() {
        Game.reset();
    }

    /**
     * Polls with up to 300 "wait 0.1" commands until the text printed after offset since holds the
     * workspace line, then asserts it. The assertion fails if the loop ran out first.
     */
    private static void awaitWorkspaceCheck(int since) {
        for (int i = 0; i < 300 && !Game.HOST.printed().substring(since).contains("workspace: Personal."); i++) Game.run("wait 0.1");
        assertTrue(Game.HOST.printed().substring(since).contains("workspace: Personal."));
    }

    @Test
    void statusAsksToSignInUntilSignedIn() {
        // Signs out first, so the sign-in prompt is shown whatever an earlier test left behind.
        HiggsfieldAuth.signOut();
        assertTrue(Game.run("/higgsfield status").contains("Sign in required. Run /higgsfield auth"));
        Game.signIn();
        assertTrue(Game.run("/higgsfield status").contains("[Higgsfield] Signed in."));
    }

    @Test
    void authShowsCodeAndLinkThenWelcomesAndChecksWorkspace() {
        HiggsfieldAuth.signOut();
        String prompt = Game.runUntil("/higgsfield auth", "enter code");
        assertTrue(prompt.contains("[Higgsfield] Starting Higgsfield sign-in..."), prompt);
        // The printed link must carry a user_code equal to the code shown in the text, and the
        // link must start with the test service's base address.
        Matcher link = Pattern.compile("Open (\\S+/device\\?user_code=(\\S+)) and enter code (\\S+)").matcher(prompt);
        assertTrue(link.find(), prompt);
        assertTrue(link.group(1).startsWith(Game.SERVICE.baseUrl()), prompt);
        assertEquals(link.group(2), link.group(3));
        // Saved before approval, so the workspace check only counts output from the sign-in that
        // follows.
        int approved = Game.HOST.printed().length();
        assertTrue(Game.SERVICE.approve(link.group(3)));

        String done = Game.runUntil("wait 0.1", "Welcome");
        assertTrue(done.contains("[Higgsfield] Signed in. Welcome, Steve Builder.\n[Higgsfield] Checking Higgsfield workspaces..."), done);
        assertTrue(HiggsfieldAuth.hasValidSession());
        awaitWorkspaceCheck(approved);

        // Signed in already: no new code, straight to the welcome.
        int before = Game.HOST.printed().length();
        // With a valid session, auth prints no new code and goes straight to the welcome line and
        // the workspace check.
        String again = Game.runUntil("/higgsfield auth", "Welcome");
        assertTrue(again.contains("Welcome, Steve Builder.") && !again.contains("user_code="), again);
        awaitWorkspaceCheck(before);
    }

    @Test
    void workspaceByNameSelectsItAndTheListMarksIt() {
        Game.signIn();
        // Matching the name ignores case: "block studio" selects "Block Studio".
        String selected = Game.runUntil("/higgsfield workspace block studio", "Selected workspace");
        assertTrue(selected.contains("[Higgsfield] Selected workspace: Block Studio."), selected);

        String list = Game.runUntil("/higgsfield workspaces", "Block Studio");
        assertTrue(list.contains("[Higgsfield] Workspaces. Select one by name with /higgsfield workspace <name>."), list);
        // The selected workspace is marked "*" and every other one "-".
        assertTrue(list.contains("* Block Studio\n") && list.contains("- Personal\n"), list);

        String unknown = Game.runUntil("/higgsfield workspace Nowhere", "failed");
        // An unknown name lists the available workspaces in service order.
        assertTrue(unknown.contains("[Higgsfield] Workspace selection failed: Workspace not found: Nowhere. Available: Personal, Block Studio"), unknown);

        Game.runUntil("/higgsfield workspace Personal", "Selected workspace: Personal.");
    }

    @Test
    void workspaceWithoutNameGoesBackToTheFirst() {
        Game.signIn();
        Game.runUntil("/higgsfield workspace Block Studio", "Selected workspace: Block Studio.");
        // With no name given, the first listed workspace (Personal) becomes the selection.
        String changed = Game.runUntil("/higgsfield workspace", "Selected default workspace: Personal.");
        assertTrue(changed.contains("[Higgsfield] Checking Higgsfield workspaces..."), changed);
        assertTrue(changed.contains("[Higgsfield] Selected default workspace: Personal. List workspaces with /higgsfield workspaces."), changed);
        // Running it again when Personal is already selected reports the current workspace instead
        // of a new selection.
        String kept = Game.runUntil("/higgsfield workspace", "Current workspace: Personal.");
        assertFalse(kept.contains("Selected default"), kept);
    }

    @Test
    void signoutEndsTheSession() {
        Game.signIn();
        assertTrue(Game.run("/higgsfield signout").contains("[Higgsfield] Signed out. Run /higgsfield auth to sign in again."));
        assertFalse(HiggsfieldAuth.hasValidSession());
        // After sign-out, listing workspaces fails with the sign-in hint rather than a network
        // error.
        String list = Game.runUntil("/higgsfield workspaces", "failed");
        assertTrue(list.contains("[Higgsfield] Workspace list failed: Please sign in first with /higgsfield auth."), list);
        Game.signIn();
    }

    @Test
    void filmLoadsPngFramesOntoTheHeldFilmRoll() throws Exception {
        // The folder prefix holds a space, so the command must take the rest of the line as the
        // path.
        Path folder = Files.createTempDirectory(videoDir(), "frames ");
        // Three 8x6 PNG frames plus a text file that must not be counted, giving 3 frames.
        for (int i = 0; i < 3; i++) ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("f" + i + ".png").toFile());
        Files.writeString(folder.resolve("notes.txt"), "not a frame");
        Game.run("/give higgsfield:film_roll");

        assertTrue(Game.run("/higgsfield film 12 " + folder).contains("[Higgsfield] Film Roll loaded: 3 frames @ 12 FPS."));
        FilmRollData film = Game.HOST.player.getMainHandItem().get(ModDataComponents.FILM_ROLL.get());
        // 0.25 equals 3 frames / 12 FPS, and 8 and 6 are the frame width and height.
        assertEquals(new FilmRollData(folder.toString(), "", folder.toString(), 3, 12, 8, 6, 0.25), film);
    }

    @Test
    void filmRefusesWithoutFilmRollFramesOrValidFps() throws Exception {
        Path frames = Files.createTempDirectory(videoDir(), "frames");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", frames.resolve("a.png").toFile());
        // With no film roll held, the command refuses before the folder is checked.
        assertTrue(Game.run("/higgsfield film 10 " + frames).contains("[Higgsfield] Hold a Film Roll first."));

        Game.run("/give higgsfield:film_roll");
        Path outside = Files.createTempDirectory(Game.DIR, "frames");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", outside.resolve("a.png").toFile());
        assertTrue(Game.run("/higgsfield film 10 " + outside).contains("[Higgsfield] Keep the frames in a folder under " + videoDir()));
        // A path that climbs out through "../" segments is rejected like a folder outside the
        // video directory.
        assertTrue(Game.run("/higgsfield film 10 " + frames.resolve("../../../" + outside.getFileName())).contains("Keep the frames in a folder under"));
        Path jpgOnly = Files.createTempDirectory(videoDir(), "jpg");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpgOnly.resolve("a.jpg").toFile());
        // Only .png files count, and a missing folder gives the same "No PNG frames" message.
        assertTrue(Game.run("/higgsfield film 10 " + jpgOnly).contains("[Higgsfield] No PNG frames found in " + jpgOnly));
        assertTrue(Game.run("/higgsfield film 10 " + frames.resolve("missing")).contains("[Higgsfield] No PNG frames found in "));

        Path broken = Files.createTempDirectory(videoDir(), "broken");
        Files.writeString(broken.resolve("a.png"), "not an image");
        assertTrue(Game.run("/higgsfield film 10 " + broken).contains("[Higgsfield] First frame is not a readable image."));

        // FPS must be between 1 and 60; the argument parser rejects 0 and 61 before the command
        // runs.
        assertTrue(Game.run("/higgsfield film 0 " + frames).contains("Integer must not be less than 1, found 0"));
        assertTrue(Game.run("/higgsfield film 61 " + frames).contains("Integer must not be more than 60, found 61"));
        // After every refusal the held roll still has no film data.
        assertEquals(null, Game.HOST.player.getMainHandItem().get(ModDataComponents.FILM_ROLL.get()));
    }

    /**
     * Creates the video folder under Game.DIR if it is absent, then returns it.
     */
    private static Path videoDir() throws Exception {
        return Files.createDirectories(Game.DIR.resolve("higgsfield/video"));
    }
}

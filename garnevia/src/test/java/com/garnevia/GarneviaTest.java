/*
 * Checks the mod's server-side hooks against the one shared game: the update announcement, how
 * UpdateChecker compares versions, what a player's login prints with and without a session, and
 * what a server-stopping event does to AiExecutor's pool and the device-prompt listener.
 * `Game.HOST.printed()` holds everything printed since the run began, so each check first records
 * its length and then reads only the text after it. The sign-in session and the config are shared
 * with later tests, so tests that change them put them back before they end.
 */
package com.garnevia;

import com.garnevia.ai.AiExecutor;
import com.garnevia.ai.HiggsfieldAuth;
import com.garnevia.config.GarneviaConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GarneviaTest {
    /**
     * The exact line printed when the manifest is newer than the running mod; matching all of it
     * checks the version and the wording together.
     */
    private static final String ANNOUNCEMENT = "[Higgsfield] New version 1.1.0 is available. Open the Minecraft plugin page to update: Open plugin page";

    /**
     * Runs before every test so that a screen or item left by an earlier test cannot change what
     * the typed commands do.
     */
    @BeforeEach
    void clean() {
        Game.reset();
    }

    /** Posts the host's login event and returns what it printed at once. */
    private static String logIn() {
        // The printed log only grows across the run, so this offset keeps just the text that the
        // event handlers print while `post` runs; anything printed on later ticks is left out.
        int start = Game.HOST.printed().length();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(Game.HOST.player));
        return Game.HOST.printed().substring(start);
    }

    @Test
    void newerVersionFoundAtStartIsAnnouncedOncePerPlayer() {
        // The check started with the server (mod 1.0.0, manifest 1.1.0): wait until it has told the player.
        for (int i = 0; i < 300 && !Game.HOST.printed().contains(ANNOUNCEMENT); i++) Game.run("wait 0.1");
        assertTrue(Game.HOST.printed().contains(ANNOUNCEMENT), Game.HOST.printed());
        // This player was already told at startup, so a fresh login must not repeat the
        // announcement.
        assertFalse(logIn().contains("New version"));
    }

    @Test
    void updateCheckAnnouncesOnlyANewerManifestVersion() throws Exception {
        // The startup announcement may already be in the log, so only output after this point is
        // checked.
        int start = Game.HOST.printed().length();
        // None of these is older than the manifest's 1.1.0: an equal version with a "v" prefix and
        // build metadata, one with an extra component, and 1.10, which is newer because 10 > 1
        // when compared as a number and not as text. Each must stay silent.
        for (String notOlder : List.of("1.1.0", "v1.1+build.7", "1.1.0.1", "1.10")) {
            UpdateChecker.checkOnServerLoad(Game.HOST.server, notOlder);
        }
        Path config = Game.DIR.resolve("config/higgsfield-common.toml");
        // Points the copied config's manifest URL at the service's OAuth metadata document, JSON
        // that is not a manifest.
        String badManifest = Files.readString(config).replace(Game.SERVICE.manifestUrl(), Game.SERVICE.baseUrl() + "/.well-known/oauth-authorization-server");
        Files.writeString(Game.DIR.resolve("config/badmanifest-common.toml"), badManifest);
        try {
            // Registering the spec under "badmanifest" makes it read the file written just above;
            // the `finally` re-registers it under `Garnevia.MODID` so later tests get the normal
            // config even if the check throws.
            new ModContainer(new ModContainer.IModInfo("badmanifest", "1")).registerConfig(ModConfig.Type.COMMON, GarneviaConfig.SPEC);
            UpdateChecker.checkOnServerLoad(Game.HOST.server, "1.0.0");
            // The check answers asynchronously; two half-second waits give it time to print if it
            // wrongly would.
            Game.run("wait 0.5");
            Game.run("wait 0.5");
        } finally {
            new ModContainer(new ModContainer.IModInfo(Garnevia.MODID, "1")).registerConfig(ModConfig.Type.COMMON, GarneviaConfig.SPEC);
        }
        assertFalse(Game.HOST.printed().substring(start).contains("New version"));
        assertFalse(logIn().contains("New version"));

        // A pre-release of the manifest's version is older than it.
        UpdateChecker.checkOnServerLoad(Game.HOST.server, "1.1.0-rc.1");
        Game.runUntil("wait 0.1", ANNOUNCEMENT);
    }

    @Test
    void loginPromptsSignInOrChecksTheWorkspace() {
        // A session must exist for the login to take the workspace-check branch.
        Game.signIn();
        String signedIn = logIn();
        assertTrue(signedIn.contains("[Higgsfield] Checking Higgsfield workspaces..."), signedIn);
        // The workspace answer only comes back after some ticks, so it is waited for and not read
        // from the login output.
        Game.runUntil("wait 0.1", "workspace: Personal.");

        HiggsfieldAuth.signOut();
        String signedOut = logIn();
        assertTrue(signedOut.contains("[Higgsfield] Sign in required. Run /higgsfield auth before using AI generation."), signedOut);
        assertFalse(signedOut.contains("Checking"), signedOut);
        // The session is shared by all later tests, so sign-in is restored here.
        Game.signIn();
    }

    @Test
    void stoppingShutsDownTheJobsPoolAndClearsTheSignInListener() throws Exception {
        // The test thread drives the game's ticks; the error callback must come back on this
        // thread.
        Thread serverThread = Thread.currentThread();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        AtomicReference<Thread> failureThread = new AtomicReference<>();
        CountDownLatch running = new CountDownLatch(1);
        // The job sleeps for a minute so it is certainly still running when the server stops;
        // `countDown` shows that it has started.
        AiExecutor.submit(Game.HOST.server, () -> {
            running.countDown();
            Thread.sleep(60_000);
            return "finished";
        }, result -> Game.HOST.print("job finished"), error -> {
            failure.set(error);
            failureThread.set(Thread.currentThread());
            Game.HOST.print("job failed");
        });
        List<HiggsfieldAuth.DevicePrompt> heard = new ArrayList<>();
        HiggsfieldAuth.setDevicePromptListener(heard::add);
        // Waiting until the job is running means stopping interrupts a job already in progress,
        // not one still in the queue.
        assertTrue(running.await(10, TimeUnit.SECONDS));

        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(Game.HOST.server));
        // Stopping interrupts the sleep; the error callback is only run on a later tick, hence the
        // wait.
        Game.runUntil("wait 0.1", "job failed");
        assertInstanceOf(InterruptedException.class, failure.get());
        assertEquals(serverThread, failureThread.get());

        // A later job runs on a fresh pool; a later sign-in no longer reaches the old listener.
        AiExecutor.submit(Game.HOST.server, () -> 42, answer -> Game.HOST.print("job answered " + answer), error -> {});
        Game.runUntil("wait 0.1", "job answered 42");
        // Sign-out comes first because `Game.signIn` returns early while a session is valid, and a
        // real sign-in is needed to produce a device prompt.
        HiggsfieldAuth.signOut();
        Game.signIn();
        assertTrue(heard.isEmpty());
    }
}

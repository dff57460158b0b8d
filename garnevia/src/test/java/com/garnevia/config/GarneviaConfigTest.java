/*
 * Loads the mod's common config spec through a ModContainer and checks which endpoint set the
 * environment key selects, both through a live signed-in call and through the GarneviaConfig
 * getters. load writes a TOML file named after a mod id and then registers the spec under that id.
 * Each case uses a different id, so each reads its own file. After every test, restore registers
 * the spec again under higgsfield without writing a file.
 */
package com.garnevia.config;

import com.garnevia.Game;

import java.nio.file.Files;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class GarneviaConfigTest {
    @BeforeEach
    void clean() {
        // The env var wins over the config key and cannot be changed in-process.
        assumeTrue(System.getenv("HIGGSFIELD_ENV") == null, "HIGGSFIELD_ENV is set");
        Game.reset();
    }

    @AfterEach
    void restore() {
        load("higgsfield", null);
    }

    /** Loads the config as the host does for a mod with this id, from a file written first when toml is given. */
    private static void load(String modId, String toml) {
        try {
            // When toml is null nothing is written, and registration reads whatever file already
            // exists for that id.
            if (toml != null) Files.writeString(Game.DIR.resolve("config/" + modId + "-common.toml"), toml);
        } catch (Exception e) {
            // Wraps the checked IOException so load can be called without a throws clause.
            throw new RuntimeException(e);
        }
        // The config is loaded when it is registered here, and the asserts that follow read the
        // values through GarneviaConfig.
        new ModContainer(new ModContainer.IModInfo(modId, "1")).registerConfig(ModConfig.Type.COMMON, GarneviaConfig.SPEC);
    }

    /** Both endpoint sets, and the environment key unless null. */
    private static String config(String environment, String prodApi, String devApi) {
        return """
                [higgsfield]
                %s
                [higgsfield.dev]
                deviceAuthOrigin = "http://dev.test"
                apiBaseUrl = "%s"
                oauth.clientId = "dev-client"
                [higgsfield.prod]
                deviceAuthOrigin = "http://prod.test"
                apiBaseUrl = "%s"
                oauth.clientId = "prod-client"
                """.formatted(environment == null ? "" : "environment = \"" + environment + "\"", devApi, prodApi);
    }

    @Test
    void prodKeySendsCallsToTheProdEndpoints() {
        Game.signIn();
        String service = Game.SERVICE.baseUrl();
        // The prod endpoint is the test service, and the dev endpoint is a path under it, so the
        // workspace list only comes back if calls go to prod.
        load("garnevia-prod", config("prod", service, service + "/not-dev"));
        // Repeats the command until the reply contains "Block Studio".
        String list = Game.runUntil("/higgsfield workspaces", "Block Studio");
        assertTrue(list.contains("* Personal") && !list.contains("failed"), list);
    }

    @Test
    void keyIsTrimmedAndCaseFoldedAndUnknownValuesMeanDev() {
        // " Prod ", padded and capitalised, still selects the prod set.
        load("garnevia-spaced", config(" Prod ", "http://prod.test/api", "http://dev.test/api"));
        assertEquals("http://prod.test", GarneviaConfig.deviceAuthOrigin());
        assertEquals("http://prod.test/api", GarneviaConfig.apiBaseUrl());
        assertEquals("prod-client", GarneviaConfig.oauthClientId());

        for (String devWhen : new String[] {"staging", null}) {
            // An unknown value and a missing key both fall back to dev. For the null case the mod
            // id becomes "garnevia-null" through string concatenation.
            load("garnevia-" + devWhen, config(devWhen, "http://prod.test/api", "http://dev.test/api"));
            assertEquals("http://dev.test", GarneviaConfig.deviceAuthOrigin(), devWhen);
            assertEquals("http://dev.test/api", GarneviaConfig.apiBaseUrl(), devWhen);
            assertEquals("dev-client", GarneviaConfig.oauthClientId(), devWhen);
        }
    }
}

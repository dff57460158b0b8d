/*
 * Holds the mod's config spec, which selects between a dev and a prod set of endpoints and also
 * carries the generation, house-building and task-export settings. Every value is registered on
 * one shared builder, in declaration order, and SPEC is built last from that builder. The
 * accessors for the auth origin, API base URL and client id each resolve the active environment
 * again on every call. The process environment variable wins over the config key, and the config
 * key wins over dev. The config key's own default is read once, from a bundled properties
 * resource, while the class initializes.
 */
package com.garnevia.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config values for Higgsfield endpoints and generation settings.
 *
 * Two environment sets:
 *   - "dev" — development endpoints and device-auth server.
 *   - "prod" — production endpoints and device-auth server.
 *
 * The default comes from the bundled build properties, falling back to dev. The active
 * environment can be selected either with the higgsfield.environment config key or the
 * HIGGSFIELD_ENV env var (env wins).
 */
public final class GarneviaConfig {
    /**
     * Shared by every definition below; a value defined after SPEC is built would not belong to
     * the spec, so new entries must stay above SPEC.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * These string constants are compile-time constants, so they already hold their values when
     * defaultEnvironment() runs during ENVIRONMENT's initializer just below.
     */
    private static final String DEV_ENVIRONMENT = "dev";
    private static final String PROD_ENVIRONMENT = "prod";
    private static final String ENVIRONMENT_VARIABLE = "HIGGSFIELD_ENV";
    private static final String BUILD_CONFIG_RESOURCE = "/higgsfield-build.properties";
    private static final String BUILD_ENVIRONMENT_KEY = "higgsfield.environment";

    /**
     * The default is computed once, at class load, from the bundled build resource; a stored value
     * outside dev/prod is not rejected here but is ignored by activeEnvironment().
     */
    public static final ModConfigSpec.ConfigValue<String> ENVIRONMENT =
        BUILDER.comment("Active Higgsfield endpoint set: dev or prod.")
            .define("higgsfield.environment", defaultEnvironment());

    public static final ModConfigSpec.ConfigValue<String> DEV_DEVICE_AUTH_ORIGIN =
        BUILDER.comment("Dev OAuth device-authorization server origin.")
            .define("higgsfield.dev.deviceAuthOrigin", "https://dev-auth.example");

    public static final ModConfigSpec.ConfigValue<String> DEV_API_BASE_URL =
        BUILDER.comment("Dev Higgsfield API base URL for generation calls.")
            .define("higgsfield.dev.apiBaseUrl", "https://dev-api.example");

    // Public per OAuth 2.0 spec for device-grant flows — no client_secret.
    public static final ModConfigSpec.ConfigValue<String> DEV_OAUTH_CLIENT_ID =
        BUILDER.comment("Dev OAuth client id for the device-authorization flow.",
                        "Public per OAuth 2.0 spec for device-grant flows — no client_secret.")
            .define("higgsfield.dev.oauth.clientId", "minecraft");

    public static final ModConfigSpec.ConfigValue<String> PROD_DEVICE_AUTH_ORIGIN =
        BUILDER.comment("Production OAuth device-authorization server origin.")
            .define("higgsfield.prod.deviceAuthOrigin", "https://auth.example");

    public static final ModConfigSpec.ConfigValue<String> PROD_API_BASE_URL =
        BUILDER.comment("Production Higgsfield API base URL for generation calls.")
            .define("higgsfield.prod.apiBaseUrl", "https://api.example");

    // Public per OAuth 2.0 spec for device-grant flows — no client_secret.
    public static final ModConfigSpec.ConfigValue<String> PROD_OAUTH_CLIENT_ID =
        BUILDER.comment("Production OAuth client id for the device-authorization flow.",
                        "Public per OAuth 2.0 spec for device-grant flows — no client_secret.")
            .define("higgsfield.prod.oauth.clientId", "minecraft");

    public static final ModConfigSpec.ConfigValue<String> OAUTH_SCOPE =
        BUILDER.comment("OAuth scopes requested during device authorization.")
            .define("higgsfield.oauth.scope", "openid profile email offline_access");

    public static final ModConfigSpec.BooleanValue UPDATE_CHECK_ENABLED =
        BUILDER.comment("Check for Higgsfield updates when a world/server loads.")
            .define("updates.enabled", true);

    public static final ModConfigSpec.ConfigValue<String> UPDATE_MANIFEST_URL =
        BUILDER.comment("Hosted JSON manifest with a version field for update checks.")
            .define("updates.manifestUrl", "https://updates.example/minecraft/manifest.json");

    public static final ModConfigSpec.ConfigValue<String> IMAGE_MODEL =
        BUILDER.comment("Higgsfield image model job_set_type used for generation.")
            .define("higgsfield.imageModel", "nano_banana");

    public static final ModConfigSpec.ConfigValue<String> IMAGE_RESOLUTION =
        BUILDER.comment("Image resolution passed to Higgsfield (1k is fastest).")
            .define("higgsfield.resolution", "1k");

    public static final ModConfigSpec.ConfigValue<String> VIDEO_MODEL =
        BUILDER.comment("Higgsfield video model job_set_type used for Film Roll generation.")
            .define("higgsfield.videoModel", "kling3_0");

    /**
     * Range 3 to 15 with default 3, so an out-of-range stored value is not accepted as is.
     */
    public static final ModConfigSpec.IntValue VIDEO_DURATION_SECONDS =
        BUILDER.comment("Duration passed to Higgsfield video generation.")
            .defineInRange("higgsfield.videoDurationSeconds", 3, 3, 15);

    /**
     * Range 1 to 5 with default 5; this is also the upper bound the comment gives for the API.
     */
    public static final ModConfigSpec.IntValue VIDEO_FRAME_FPS =
        BUILDER.comment("Target FPS for cached Film Roll frames extracted by Higgsfield. The API supports 1-5 FPS.")
            .defineInRange("higgsfield.videoFrameFps", 5, 1, 5);

    public static final ModConfigSpec.ConfigValue<String> ASPECT_RATIO =
        BUILDER.comment("Aspect ratio for generated images. 1:1 maps cleanly onto a square map.")
            .define("higgsfield.aspectRatio", "1:1");

    /**
     * Range 30 to 3600 with default 300, so the wait for a job is between half a minute and one
     * hour.
     */
    public static final ModConfigSpec.IntValue JOB_TIMEOUT_SECONDS =
        BUILDER.comment("Maximum seconds to wait for a single Higgsfield/LLM job before giving up.")
            .defineInRange("higgsfield.jobTimeoutSeconds", 300, 30, 3600);

    public static final ModConfigSpec.ConfigValue<String> OPENROUTER_MODEL =
        BUILDER.comment("LLM model id used to design house blueprints. Routed through Higgsfield's LLM job-set, which proxies to OpenRouter — model names follow OpenRouter's 'provider/model' naming.")
            .define("openrouter.model", "openai/gpt-5.4-mini");

    /**
     * Range 4 to 64 with default 24; it limits each of width, height and depth separately.
     */
    public static final ModConfigSpec.IntValue HOUSE_MAX_SIZE =
        BUILDER.comment("Maximum width/height/depth (in blocks) of a generated house.")
            .defineInRange("house.maxSize", 24, 4, 64);

    public static final ModConfigSpec.BooleanValue MINDCRAFT_EXPORT_CONSTRUCTION_TASKS =
        BUILDER.comment(
                "Export every generated structure as a Mindcraft construction task JSON.",
                "Files are written under <minecraft game directory>/higgsfield/mindcraft/houses.",
                "Mindcraft itself is a standalone Node/Mineflayer app: https://github.com/mindcraft-bots/mindcraft")
            .define("mindcraft.exportConstructionTasks", true);

    /**
     * Range 1 to 5 with default 1.
     */
    public static final ModConfigSpec.IntValue MINDCRAFT_AGENT_COUNT =
        BUILDER.comment("Number of Mindcraft agents to provision in exported construction tasks.")
            .defineInRange("mindcraft.agentCount", 1, 1, 5);

    /**
     * Range 60 to 7200 with default 1000; the exporter also clamps to at least 60 on its side.
     */
    public static final ModConfigSpec.IntValue MINDCRAFT_TASK_TIMEOUT_SECONDS =
        BUILDER.comment("Timeout in seconds for exported Mindcraft construction tasks.")
            .defineInRange("mindcraft.taskTimeoutSeconds", 1000, 60, 7200);

    /**
     * The list may be empty, and new entries default to oak planks; each element must be a String
     * containing a colon, so "minecraft:stone" passes and "stone" is rejected.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> HOUSE_BLOCK_WHITELIST =
        BUILDER.comment("Block ids the LLM is allowed to place when building a house.")
            .defineListAllowEmpty(
                "house.blockWhitelist",
                defaultWhitelist(),
                () -> "minecraft:oak_planks",
                obj -> obj instanceof String s && s.contains(":"));

    /**
     * Must stay the last definition, because build() snapshots everything defined on BUILDER up to
     * this point.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private GarneviaConfig() {}

    /** Returns the dev or prod OAuth device-authorization origin based on config/runtime env. */
    public static String deviceAuthOrigin() {
        // Evaluated on every call, so a change to the config or to the environment variable is
        // picked up without caching.
        return isProdEnvironment()
            ? PROD_DEVICE_AUTH_ORIGIN.get()
            : DEV_DEVICE_AUTH_ORIGIN.get();
    }

    /** Returns the dev or prod Higgsfield API base URL based on config/runtime env. */
    public static String apiBaseUrl() {
        return isProdEnvironment()
            ? PROD_API_BASE_URL.get()
            : DEV_API_BASE_URL.get();
    }

    /** Returns the dev or prod OAuth client id based on config/runtime env. */
    public static String oauthClientId() {
        return isProdEnvironment()
            ? PROD_OAUTH_CLIENT_ID.get()
            : DEV_OAUTH_CLIENT_ID.get();
    }

    /**
     * Anything other than a resolved "prod", including the dev fallback, counts as dev.
     */
    private static boolean isProdEnvironment() {
        return PROD_ENVIRONMENT.equals(activeEnvironment());
    }

    private static String activeEnvironment() {
        // Normalized first, so HIGGSFIELD_ENV=" PROD " becomes "prod" and wins; an unset variable
        // becomes "" and an unknown one such as "staging" falls through to the config key.
        String runtimeEnvironment = normalizedEnvironment(System.getenv(ENVIRONMENT_VARIABLE));
        if (isKnownEnvironment(runtimeEnvironment)) return runtimeEnvironment;

        // Reached only when the variable is unset or unknown; an unknown config value also falls
        // through.
        String configuredEnvironment = normalizedEnvironment(ENVIRONMENT.get());
        if (isKnownEnvironment(configuredEnvironment)) return configuredEnvironment;

        return DEV_ENVIRONMENT;
    }

    /**
     * A missing resource, a read failure or a missing key all end as dev, because
     * buildConfigEnvironment returns either dev or "" in those cases.
     */
    private static String defaultEnvironment() {
        String environment = buildConfigEnvironment();
        if (isKnownEnvironment(environment)) return environment;
        return DEV_ENVIRONMENT;
    }

    private static String buildConfigEnvironment() {
        // try-with-resources closes the stream. getResourceAsStream returns null when the resource
        // is not on the classpath, and that case is mapped straight to dev.
        try (InputStream input = GarneviaConfig.class.getResourceAsStream(BUILD_CONFIG_RESOURCE)) {
            if (input == null) return DEV_ENVIRONMENT;
            Properties properties = new Properties();
            properties.load(input);
            // An absent key gives null from getProperty, which normalizes to "" and is then
            // treated as unknown by the caller.
            return normalizedEnvironment(properties.getProperty(BUILD_ENVIRONMENT_KEY));
        } catch (IOException e) {
            return DEV_ENVIRONMENT;
        }
    }

    /**
     * Exact match only, so callers must normalize first; "Dev" or " prod" would not match without
     * normalizedEnvironment.
     */
    private static boolean isKnownEnvironment(String environment) {
        return DEV_ENVIRONMENT.equals(environment) || PROD_ENVIRONMENT.equals(environment);
    }

    /**
     * Maps null to "" so that callers can compare with equals without null checks. Locale.ROOT
     * keeps the lowercasing independent of the machine's locale.
     */
    private static String normalizedEnvironment(String environment) {
        if (environment == null) return "";
        return environment.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * List.of gives an immutable list with no null elements. Every entry carries the "minecraft:"
     * namespace, so all pass the colon check on the whitelist config entry.
     */
    private static List<String> defaultWhitelist() {
        return List.of(
            "minecraft:air",
            // Walls / structures
            "minecraft:oak_planks",
            "minecraft:spruce_planks",
            "minecraft:birch_planks",
            "minecraft:oak_log",
            "minecraft:spruce_log",
            "minecraft:stripped_oak_log",
            "minecraft:cobblestone",
            "minecraft:stone",
            "minecraft:stone_bricks",
            "minecraft:mossy_stone_bricks",
            "minecraft:bricks",
            "minecraft:smooth_stone",
            "minecraft:glass",
            "minecraft:white_stained_glass",
            "minecraft:light_blue_stained_glass",
            "minecraft:glass_pane",
            "minecraft:oak_door",
            "minecraft:oak_fence",
            "minecraft:oak_stairs",
            "minecraft:stone_stairs",
            "minecraft:stone_brick_stairs",
            "minecraft:oak_slab",
            "minecraft:stone_slab",
            "minecraft:stone_brick_slab",
            "minecraft:white_wool",
            "minecraft:white_concrete",
            "minecraft:light_gray_concrete",
            // Furnishings / details
            "minecraft:bookshelf",
            "minecraft:crafting_table",
            "minecraft:furnace",
            "minecraft:torch",
            "minecraft:lantern",
            "minecraft:glowstone",
            "minecraft:sea_lantern",
            // Decorative / landmark structures
            "minecraft:dark_oak_planks",
            "minecraft:deepslate_bricks",
            "minecraft:polished_andesite",
            "minecraft:quartz_block",
            "minecraft:terracotta",
            "minecraft:white_terracotta",
            "minecraft:polished_granite",
            "minecraft:polished_diorite",
            "minecraft:gold_block",
            "minecraft:quartz_pillar",
            "minecraft:copper_block",
            "minecraft:purpur_block",
            "minecraft:dark_oak_door",
            "minecraft:ladder",
            "minecraft:blue_carpet",
            "minecraft:cyan_carpet",
            "minecraft:light_blue_carpet",
            "minecraft:lime_carpet",
            "minecraft:red_concrete",
            "minecraft:yellow_concrete",
            "minecraft:blue_concrete",
            "minecraft:green_concrete",
            "minecraft:black_concrete"
        );
    }
}

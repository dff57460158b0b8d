/*
 * Checks a remote JSON manifest once per server start and tells each player about a newer mod
 * version at most once. checkOnServerLoad resets the shared state and, if the config allows, sends
 * an asynchronous GET. Completion is posted back to the server thread, where finishCheck parses
 * the manifest, stores a newer version in availableUpdate and notifies everyone online. Players
 * who join later are covered by notifyIfUpdateAvailable, which reads that stored value. Versions
 * are compared part by part after a leading v and any +metadata are stripped; numeric parts
 * compare as numbers and rank above text parts.
 */
package com.garnevia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garnevia.config.GarneviaConfig;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class UpdateChecker {

    /**
     * One client is shared by all checks; it limits only the connect phase, while REQUEST_TIMEOUT
     * separately bounds each whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    /**
     * The notification link opens this page, while the manifest itself comes from the config.
     */
    private static final String UPDATE_PAGE_URL = "https://updates.example/plugins/minecraft";

    /**
     * Holds the UUIDs already told during this server run; it is emptied at each server start.
     */
    private static final Set<UUID> NOTIFIED_PLAYERS = ConcurrentHashMap.newKeySet();

    /**
     * Stays null until a successful check finds a strictly newer version, so a failed or disabled
     * check means no notices.
     */
    @Nullable
    private static volatile UpdateInfo availableUpdate;

    private UpdateChecker() {}

    public static void checkOnServerLoad(MinecraftServer server, String currentVersion) {
        // The reset happens even when checking is disabled, so a result from an earlier run never
        // carries into a new server start.
        NOTIFIED_PLAYERS.clear();
        availableUpdate = null;

        if (!GarneviaConfig.UPDATE_CHECK_ENABLED.get()) return;

        String manifestUrl = GarneviaConfig.UPDATE_MANIFEST_URL.get();
        HttpRequest request;
        try {
            // URI.create throws IllegalArgumentException for malformed text, so a bad config value
            // only logs a warning and skips the check.
            request = HttpRequest.newBuilder(URI.create(manifestUrl))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (IllegalArgumentException e) {
            Garnevia.LOGGER.warn("Higgsfield update manifest URL is invalid: {}", manifestUrl);
            return;
        }

        // The completion callback runs on an HTTP client thread; server.execute moves finishCheck
        // onto the server thread, where the player list is read.
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .whenComplete((response, error) -> server.execute(() -> finishCheck(server, currentVersion, response, error)));
    }

    public static void notifyIfUpdateAvailable(ServerPlayer player) {
        UpdateInfo update = availableUpdate;
        if (update == null) return;
        notifyPlayer(player, update);
    }

    private static void finishCheck(
            MinecraftServer server,
            String currentVersion,
            @Nullable HttpResponse<String> response,
            @Nullable Throwable error
    ) {
        if (error != null) {
            Garnevia.LOGGER.warn("Higgsfield update check failed: {}", error.getMessage());
            return;
        }

        // Integer division admits only 2xx responses: 204 / 100 = 2 passes, while 304 / 100 = 3
        // fails. A null response is logged as HTTP 0.
        if (response == null || response.statusCode() / 100 != 2) {
            int statusCode = response == null ? 0 : response.statusCode();
            Garnevia.LOGGER.warn("Higgsfield update check failed: HTTP {}", statusCode);
            return;
        }

        UpdateInfo update = readAvailableUpdate(response.body(), currentVersion);
        if (update == null) return;

        availableUpdate = update;
        // Players already online are told now; later logins go through notifyIfUpdateAvailable.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            notifyPlayer(player, update);
        }
    }

    @Nullable
    private static UpdateInfo readAvailableUpdate(String body, String currentVersion) {
        // Malformed JSON, a non-object root, or a missing or blank version all raise runtime
        // exceptions, which are logged and treated as no update.
        try {
            JsonObject manifest = JsonParser.parseString(body).getAsJsonObject();
            String latestVersion = requiredString(manifest, "version");
            // Only a strictly newer manifest version counts; an equal or older one returns null.
            if (compareVersions(latestVersion, currentVersion) <= 0) return null;

            return new UpdateInfo(latestVersion);
        } catch (RuntimeException e) {
            Garnevia.LOGGER.warn("Higgsfield update manifest could not be parsed: {}", e.getMessage());
            return null;
        }
    }

    private static void notifyPlayer(ServerPlayer player, UpdateInfo update) {
        // Set.add returns false for a UUID already present, so each player sees the notice once
        // per server run.
        if (!NOTIFIED_PLAYERS.add(player.getUUID())) return;

        Component link = Component.literal("Open plugin page")
                .withStyle(Style.EMPTY
                        .withColor(ChatFormatting.GREEN)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, UPDATE_PAGE_URL)));

        player.sendSystemMessage(Component.literal("[Higgsfield] New version ")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal(update.version())
                        .withStyle(ChatFormatting.GREEN))
                .append(Component.literal(" is available. Open the Minecraft plugin page to update: ")
                        .withStyle(ChatFormatting.AQUA))
                .append(link));
    }

    /**
     * The key must hold a JSON primitive that is not blank. getAsString also turns a numeric value
     * into text, so a version given as a number is accepted.
     */
    private static String requiredString(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive()) {
            throw new IllegalArgumentException("missing " + key);
        }
        String value = json.get(key).getAsString();
        if (value.isBlank()) throw new IllegalArgumentException("blank " + key);
        return value;
    }

    /**
     * The shorter version is padded with zero parts. For example, "1.2" equals "1.2.0", "1.10" is
     * above "1.9" because parts compare numerically, and "1.2-beta" is below "1.2" because "beta"
     * is text while the padding is the number zero.
     */
    private static int compareVersions(String left, String right) {
        String[] leftParts = versionParts(left);
        String[] rightParts = versionParts(right);
        int length = Math.max(leftParts.length, rightParts.length);

        for (int index = 0; index < length; index++) {
            VersionPart leftPart = partAt(leftParts, index);
            VersionPart rightPart = partAt(rightParts, index);
            int comparison = leftPart.compareTo(rightPart);
            if (comparison != 0) return comparison;
        }

        return 0;
    }

    /**
     * Example: "v1.3.0+build7" becomes "1.3.0", which splits on dots, underscores and hyphens into
     * 1, 3 and 0.
     */
    private static String[] versionParts(String version) {
        String normalized = version.trim();
        if (normalized.startsWith("v") || normalized.startsWith("V")) {
            normalized = normalized.substring(1);
        }

        int metadataStart = normalized.indexOf('+');
        if (metadataStart >= 0) {
            normalized = normalized.substring(0, metadataStart);
        }

        return normalized.split("[._-]");
    }

    private static VersionPart partAt(String[] parts, int index) {
        if (index >= parts.length) return VersionPart.zero();
        return VersionPart.parse(parts[index]);
    }

    private record UpdateInfo(String version) {}

    /**
     * A null number marks a text part; numeric parts keep an empty text.
     */
    private record VersionPart(@Nullable BigInteger number, String text) implements Comparable<VersionPart> {
        private static VersionPart zero() {
            return new VersionPart(BigInteger.ZERO, "");
        }

        private static VersionPart parse(String value) {
            // Digit-only parts become BigInteger, so very long numbers compare without overflow.
            if (value.matches("\\d+")) return new VersionPart(new BigInteger(value), "");
            return new VersionPart(null, value.toLowerCase(Locale.ROOT));
        }

        @Override
        public int compareTo(VersionPart other) {
            // Two numbers compare by value, a number always ranks above text, and two texts
            // compare lexicographically in lowercase, so "beta" is below "rc".
            if (number != null && other.number != null) return number.compareTo(other.number);
            if (number != null) return 1;
            if (other.number != null) return -1;
            return text.compareTo(other.text);
        }
    }
}

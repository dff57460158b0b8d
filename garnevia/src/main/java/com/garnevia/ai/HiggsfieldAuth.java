package com.garnevia.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garnevia.Garnevia;
import com.garnevia.config.GarneviaConfig;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Manages Higgsfield authentication using OAuth 2.0 device authorization.
 *
 * A short code is shown in-game, while the sign-in page opens in the
 * external browser/default OS app.
 *
 * The device-auth and token endpoints are discovered from the configured
 * device-auth origin ({@link GarneviaConfig#deviceAuthOrigin()}) via
 * {@code <origin>/.well-known/oauth-authorization-server}. The client_id is a
 * public client (no secret). The granted token ({@code id_token} if present,
 * otherwise {@code access_token}) is used as the bearer credential.
 *
 * The session is persisted to {@code ~/.higgsfield-auth.json}.
 */
public final class HiggsfieldAuth {

    private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:device_code";

    /** Treat the session as expired this many ms before the stored expiry. */
    private static final long SESSION_BUFFER_MS = 30_000L;

    /**
     * The connect timeout applies to every request. Each request also sets its own 30 s timeout
     * for the response.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    private static final Object LOCK = new Object();
    private static volatile String deviceAuthEndpoint;
    private static volatile String tokenEndpoint;
    /** Optional listener invoked with the device code so the in-game UI can show it. */
    private static volatile Consumer<DevicePrompt> devicePromptListener;

    private HiggsfieldAuth() {
    }

    /** Information the in-game UI shows while waiting for browser approval. */
    public record DevicePrompt(String userCode, String verificationUri, String verificationUriComplete) {
    }

    /** Stored session state. */
    private record Token(String accessToken, @Nullable String idToken, @Nullable String refreshToken, long expiresAt) {
        /** The token used as the {@code Authorization: Bearer} credential. */
        String bearer() {
            // A blank id_token falls back to the access token.
            return (idToken != null && !idToken.isBlank()) ? idToken : accessToken;
        }
    }

    /** Registers a listener for the device code prompt (shown in the in-game UI). */
    public static void setDevicePromptListener(@Nullable Consumer<DevicePrompt> listener) {
        devicePromptListener = listener;
    }

    private static Path tokenFile() {
        return Path.of(System.getProperty("user.home"), ".higgsfield-auth.json");
    }

    /**
     * Returns a bearer token for an already-authenticated non-interactive call.
     *
     * Unlike {@link #signIn(Consumer)}, this never starts browser/device-code
     * sign-in; it only reuses credentials already established by the explicit
     * {@code /higgsfield auth} command.
     */
    public static String requireBearerToken() throws Exception {
        // LOCK also covers signIn, which keeps it for the whole polling loop. This call therefore
        // waits until an in-progress sign-in finishes or fails.
        synchronized (LOCK) {
            Token t = loadValidToken();
            if (t == null) {
                throw new AuthRequiredException("Please sign in first with /higgsfield auth.");
            }
            String bearer = t.bearer();
            if (bearer == null || bearer.isBlank()) {
                throw new IOException("Higgsfield sign-in did not yield a usable token.");
            }
            return bearer;
        }
    }

    /** Whether a persisted, still-valid Higgsfield session exists. */
    public static boolean hasValidSession() {
        synchronized (LOCK) {
            return loadValidToken() != null;
        }
    }

    /**
     * Returns a valid bearer token, performing device sign-in if necessary.
     *
     * Blocks while polling for browser approval. Always call off the render thread.
     * {@code promptListener} receives the device code so the in-game UI can display it.
     */
    public static String signIn(Consumer<DevicePrompt> promptListener) throws Exception {
        synchronized (LOCK) {
            Token t = loadValidToken();
            if (t == null) {
                t = deviceSignIn(promptListener);
            }
            String bearer = t.bearer();
            // This covers a granted token with a blank access_token and no id_token.
            if (bearer == null || bearer.isBlank()) {
                throw new IOException("Higgsfield sign-in did not yield a usable token.");
            }
            return bearer;
        }
    }

    /** Deletes the persisted session (forcing the next {@link #signIn} to prompt again). */
    public static void signOut() {
        synchronized (LOCK) {
            clearToken();
        }
    }

    /** Runs the full device-code flow and persists the resulting token. */
    private static Token deviceSignIn(Consumer<DevicePrompt> promptListener) throws Exception {
        discoverEndpoints();

        String clientId = GarneviaConfig.oauthClientId();
        String scope = GarneviaConfig.OAUTH_SCOPE.get();

        JsonObject auth = postForm(deviceAuthEndpoint, Map.of(
                "client_id", clientId,
                "scope", scope));

        String deviceCode = reqString(auth, "device_code");
        String userCode = reqString(auth, "user_code");
        String verificationUri = reqString(auth, "verification_uri");
        String verificationComplete = optString(auth, "verification_uri_complete");
        if (verificationComplete == null) {
            verificationComplete = verificationUri;
        }
        // These defaults apply when the device response omits the fields. expires_in is in seconds
        // and interval is in seconds between polls.
        long expiresIn = auth.has("expires_in") ? auth.get("expires_in").getAsLong() : 600;
        int interval = auth.has("interval") ? auth.get("interval").getAsInt() : 5;

        Garnevia.LOGGER.info("Higgsfield device sign-in: enter code {} at {}", userCode, verificationUri);
        DevicePrompt prompt = new DevicePrompt(userCode, verificationUri, verificationComplete);
        // An exception from the caller's listener aborts sign-in. The registered listener below is
        // isolated by notifyListener, and both are notified before the browser opens.
        promptListener.accept(prompt);
        notifyListener(prompt);
        // openBrowser never throws, so polling starts even when no browser can be opened.
        openBrowser(verificationComplete);

        // The window comes from the server's expires_in (600 s by default), so with the default 5
        // s interval about 120 polls fit before the code expires.
        long deadline = System.currentTimeMillis() + expiresIn * 1000L;
        while (System.currentTimeMillis() < deadline) {
            // The sleep comes before each poll, so the first token request goes out one interval
            // after the prompt. An interrupt ends sign-in by throwing out of signIn.
            Thread.sleep(interval * 1000L);
            JsonObject poll;
            try {
                poll = postForm(tokenEndpoint, Map.of(
                        "client_id", clientId,
                        "device_code", deviceCode,
                        "grant_type", GRANT_TYPE));
            } catch (OAuthException e) {
                // Polling continues at the current interval.
                if ("authorization_pending".equals(e.error)) {
                    continue; // user hasn't approved yet
                }
                if ("slow_down".equals(e.error)) {
                    // A server-sent interval replaces the current one. Otherwise 5 s is added, so
                    // 5 s becomes 10 s, then 15 s.
                    interval = e.interval != null ? e.interval : interval + 5;
                    continue;
                }
                // Any other error code, including an "HTTP <status>" code from a non-JSON error
                // body, ends sign-in at once.
                throw new IOException("Higgsfield device sign-in failed: "
                        + (e.errorDescription != null ? e.errorDescription : e.error));
            }
            Token t = toToken(poll);
            saveToken(t);
            Garnevia.LOGGER.info("Higgsfield device sign-in complete.");
            return t;
        }

        throw new IOException("The Higgsfield sign-in code expired before approval. "
                + "Run /higgsfield auth again to retry.");
    }

    /**
     * Resolves the device-auth endpoints from the configured device-auth origin,
     * cached after the first successful fetch for the JVM lifetime.
     */
    private static void discoverEndpoints() throws Exception {
        // The endpoints are cached only after both were read. A discovery document missing
        // token_endpoint makes the next call fetch it again. The caller holds LOCK.
        if (deviceAuthEndpoint != null && tokenEndpoint != null) {
            return;
        }
        String base = GarneviaConfig.deviceAuthOrigin();
        if (base == null || base.isBlank()) {
            throw new IOException("Higgsfield is not configured: set 'higgsfield.deviceAuthOrigin'.");
        }
        // Trailing slashes are stripped, so an origin ending in "/" or "//" still gives a single
        // slash before .well-known.
        String url = base.replaceAll("/+$", "") + "/.well-known/oauth-authorization-server";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("OAuth discovery failed: HTTP " + resp.statusCode() + " - "
                    + truncate(resp.body(), 300));
        }
        JsonObject doc = JsonParser.parseString(resp.body()).getAsJsonObject();
        deviceAuthEndpoint = reqString(doc, "device_authorization_endpoint");
        tokenEndpoint = reqString(doc, "token_endpoint");
    }

    /** Maps an OAuth token response to a {@link Token}. */
    private static Token toToken(JsonObject data) {
        String accessToken = reqString(data, "access_token");
        long expiresMs;
        if (data.has("expires_in") && !data.get("expires_in").isJsonNull()) {
            // expires_in is in seconds, so 3600 gives now + 3_600_000 ms.
            expiresMs = System.currentTimeMillis() + data.get("expires_in").getAsLong() * 1000L;
        } else {
            // Without expires_in the session never expires locally; isExpired checks for this
            // sentinel.
            expiresMs = Long.MAX_VALUE;
        }
        return new Token(accessToken, optString(data, "id_token"), optString(data, "refresh_token"), expiresMs);
    }

    /** POSTs a form-encoded body, parsing the JSON response; throws on non-2xx. */
    private static JsonObject postForm(String url, Map<String, String> params) throws Exception {
        StringJoiner form = new StringJoiner("&");
        for (var entry : params.entrySet()) {
            form.add(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString()))
                .build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());

        JsonObject json;
        try {
            json = JsonParser.parseString(resp.body()).getAsJsonObject();
        } catch (RuntimeException parseError) {
            // A non-JSON 2xx body becomes an IOException rather than an OAuthException, so the
            // poll loop stops instead of retrying.
            if (resp.statusCode() / 100 == 2) {
                throw new IOException("Unexpected non-JSON OAuth response from " + url);
            }
            throw new OAuthException("HTTP " + resp.statusCode(), null, null);
        }
        if (resp.statusCode() / 100 != 2) {
            String error = optString(json, "error");
            Integer interval = json.has("interval") && !json.get("interval").isJsonNull()
                    ? json.get("interval").getAsInt() : null;
            // The "HTTP <status>" fallback keeps OAuthException.error non-null, which the poll
            // loop's string comparisons rely on.
            throw new OAuthException(error != null ? error : "HTTP " + resp.statusCode(),
                    optString(json, "error_description"), interval);
        }
        return json;
    }

    /** OAuth/device-grant error carrying the server's error code verbatim. */
    private static final class OAuthException extends Exception {
        final String error;
        @Nullable
        final String errorDescription;
        @Nullable
        final Integer interval;

        OAuthException(String error, @Nullable String errorDescription, @Nullable Integer interval) {
            // The exception message prefers the server's description over the bare error code.
            super(errorDescription != null ? errorDescription : error);
            this.error = error;
            this.errorDescription = errorDescription;
            this.interval = interval;
        }
    }

    /** Loads the persisted token from disk, or {@code null} if none/expired. */
    @Nullable
    private static Token loadValidToken() {
        Path file = tokenFile();
        if (!Files.exists(file)) {
            return null;
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            String access = optString(json, "accessToken");
            if (access == null || access.isBlank()) {
                return null;
            }
            // A missing expiresAt gets the same no-expiry sentinel that toToken uses.
            long expiresAt = (json.has("expiresAt") && !json.get("expiresAt").isJsonNull())
                    ? json.get("expiresAt").getAsLong() : Long.MAX_VALUE;
            Token t = new Token(access, optString(json, "idToken"), optString(json, "refreshToken"), expiresAt);
            if (isExpired(t)) {
                // Deleting the expired file means later calls return at the exists check without
                // parsing it.
                clearToken();
                return null;
            }
            return t;
        } catch (Exception e) {
            Garnevia.LOGGER.warn("Could not read Higgsfield token file; will re-authenticate", e);
            return null;
        }
    }

    private static boolean isExpired(Token t) {
        // Long.MAX_VALUE marks "no expiry" and skips the buffer subtraction. For example, with
        // expiresAt 100_000 the token counts as expired once now passes 70_000.
        return t.expiresAt() != Long.MAX_VALUE
                && System.currentTimeMillis() > t.expiresAt() - SESSION_BUFFER_MS;
    }

    private static void saveToken(Token t) {
        JsonObject json = new JsonObject();
        json.addProperty("accessToken", t.accessToken());
        if (t.idToken() != null) {
            json.addProperty("idToken", t.idToken());
        }
        if (t.refreshToken() != null) {
            json.addProperty("refreshToken", t.refreshToken());
        }
        json.addProperty("expiresAt", t.expiresAt());
        try {
            // A failed write is only logged. The token is still returned, so this call succeeds,
            // but a later process has to sign in again.
            Files.writeString(tokenFile(), json.toString());
        } catch (IOException e) {
            Garnevia.LOGGER.warn("Could not persist Higgsfield token file", e);
        }
    }

    private static void clearToken() {
        try {
            Files.deleteIfExists(tokenFile());
        } catch (IOException e) {
            Garnevia.LOGGER.warn("Could not delete Higgsfield token file", e);
        }
    }

    private static void notifyListener(DevicePrompt prompt) {
        // Reading the volatile field once keeps the null check and the call on the same listener.
        Consumer<DevicePrompt> listener = devicePromptListener;
        if (listener != null) {
            try {
                listener.accept(prompt);
            } catch (RuntimeException e) {
                Garnevia.LOGGER.warn("Device prompt listener failed", e);
            }
        }
    }

    /** Opens {@code url} in the system browser, best-effort. */
    private static void openBrowser(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (Exception e) {
            Garnevia.LOGGER.warn("Desktop.browse failed, trying native opener", e);
        }
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            ProcessBuilder pb;
            if (os.contains("mac")) {
                pb = new ProcessBuilder("open", url);
            } else if (os.contains("win")) {
                pb = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url);
            } else {
                pb = new ProcessBuilder("xdg-open", url);
            }
            pb.start();
        } catch (Exception e) {
            // This is the last resort when no opener can start: the URL goes to the log so the
            // user can open it by hand.
            Garnevia.LOGGER.info("Open this URL in your browser to sign in to Higgsfield: {}", url);
        }
    }

    private static String reqString(JsonObject json, String key) {
        String v = optString(json, key);
        if (v == null) {
            // This is unchecked, so it passes through signIn's "throws Exception" the same way as
            // the IOExceptions.
            throw new IllegalStateException("Invalid OAuth response: missing " + key);
        }
        return v;
    }

    @Nullable
    private static String optString(JsonObject json, String key) {
        return (json.has(key) && !json.get(key).isJsonNull()) ? json.get(key).getAsString() : null;
    }

    private static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        // A 500-character body becomes its first 300 characters plus "...".
        return value.length() <= max ? value : value.substring(0, max) + "...";
    }
}

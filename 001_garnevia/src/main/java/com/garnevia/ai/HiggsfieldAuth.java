package com.garnevia.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garnevia.Garnevia;
import com.garnevia.config.GarneviaConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Higgsfield sign-in via the OAuth 2.0 Device Authorization Grant (RFC 8628).
 *
 * <p>Discovers the OAuth endpoints from the configured origin's authorization-server metadata,
 * requests a device code, has the operator approve the shown code at the verification URL, and
 * polls the token endpoint until the (potentially multi-minute) approval lands. The resulting
 * id/access token is used as the {@code Bearer} credential and kept in memory until it expires
 * or the session is signed out.
 *
 * <p>The device-code prompt is delivered to an optional {@link #setDevicePromptListener listener}
 * and always logged.
 */
public final class HiggsfieldAuth {
    private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:device_code";
    /**
     * A token counts as expired 30 s before its stated expiry, so a bearer handed out does not
     * lapse during the request that uses it. For example, expires_in 3600 gives a usable window of
     * 3570 s.
     */
    private static final long SESSION_BUFFER_MS = 30_000L;

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    /**
     * Guards currentToken across requireBearerToken, hasValidSession, signIn and signOut. signIn
     * holds it for the whole device flow, so concurrent callers wait for that sign-in instead of
     * starting a second one.
     */
    private static final Object LOCK = new Object();

    /**
     * Filled once by discoverEndpoints and then reused for every later sign-in in this process.
     */
    private static volatile String deviceAuthEndpoint;
    private static volatile String tokenEndpoint;
    private static volatile @Nullable Token currentToken;
    private static volatile Consumer<DevicePrompt> devicePromptListener;

    private HiggsfieldAuth() {
    }

    /** The code/URL to enter at the verification URL during an interactive sign-in. */
    public record DevicePrompt(String userCode, String verificationUri, String verificationUriComplete) {
    }

    private record Token(String accessToken, @Nullable String idToken, @Nullable String refreshToken, long expiresAt) {
        /** Preferred bearer: the id_token, else the access token. */
        String bearer() {
            // A blank id_token falls back to the access token.
            return (idToken != null && !idToken.isBlank()) ? idToken : accessToken;
        }
    }

    /** Registers a listener for the device-code prompt (e.g. to announce in chat); cleared by passing null. */
    public static void setDevicePromptListener(@Nullable Consumer<DevicePrompt> listener) {
        devicePromptListener = listener;
    }

    /** The current Higgsfield bearer token from the cached session, without prompting for sign-in. */
    public static String requireBearerToken() throws Exception {
        synchronized (LOCK) {
            Token token = validToken();
            // Never starts a sign-in. Only signIn runs the interactive flow.
            if (token == null) {
                throw new AuthRequiredException("Please sign in first with /garnevia auth.");
            }
            String bearer = token.bearer();
            if (bearer == null || bearer.isBlank()) {
                throw new IOException("Higgsfield sign-in did not yield a usable token.");
            }
            return bearer;
        }
    }

    /** Whether a cached, unexpired Higgsfield session exists right now. */
    public static boolean hasValidSession() {
        synchronized (LOCK) {
            return validToken() != null;
        }
    }

    /** Returns a usable Higgsfield bearer token, signing in interactively if there is no cached session. */
    public static String signIn(Consumer<DevicePrompt> promptListener) throws Exception {
        synchronized (LOCK) {
            Token token = validToken();
            if (token == null) {
                // This can block for the whole device-code lifetime (600 s by default) while LOCK
                // is held.
                token = deviceSignIn(promptListener);
                currentToken = token;
            }
            String bearer = token.bearer();
            if (bearer == null || bearer.isBlank()) {
                throw new IOException("Higgsfield sign-in did not yield a usable token.");
            }
            return bearer;
        }
    }

    /** Forgets the current session so the next operation signs in again. */
    public static void signOut() {
        synchronized (LOCK) {
            currentToken = null;
        }
    }

    // ---- RFC 8628 device authorization grant -------------------------------------------

    private static Token deviceSignIn(Consumer<DevicePrompt> promptListener) throws Exception {
        discoverEndpoints();
        String clientId = GarneviaConfig.oauthClientId();

        JsonObject auth = postForm(deviceAuthEndpoint, Map.of(
                "client_id", clientId,
                "scope", GarneviaConfig.OAUTH_SCOPE.get()));

        String deviceCode = reqString(auth, "device_code");
        String userCode = reqString(auth, "user_code");
        String verificationUri = reqString(auth, "verification_uri");
        String verificationUriComplete = optString(auth, "verification_uri_complete");
        if (verificationUriComplete == null) verificationUriComplete = verificationUri;
        // These defaults apply only when the server omits the fields.
        long expiresInSeconds = auth.has("expires_in") ? auth.get("expires_in").getAsLong() : 600L;
        int intervalSeconds = auth.has("interval") ? auth.get("interval").getAsInt() : 5;

        Garnevia.LOGGER.info("Higgsfield device sign-in: enter code {} at {}", userCode, verificationUri);
        DevicePrompt prompt = new DevicePrompt(userCode, verificationUri, verificationUriComplete);
        // The caller's listener is called directly, so an exception from it aborts sign-in. The
        // registered global listener goes through notifyListener, which logs and swallows runtime
        // exceptions.
        promptListener.accept(prompt);
        notifyListener(prompt);

        // For example, expires_in 600 sets a deadline 600,000 ms from now.
        long deadline = System.currentTimeMillis() + expiresInSeconds * 1000L;
        while (System.currentTimeMillis() < deadline) {
            // Sleeping comes before each request, so the first token poll is sent one interval
            // after the prompt.
            Thread.sleep(intervalSeconds * 1000L);
            JsonObject tokenResponse;
            try {
                tokenResponse = postForm(tokenEndpoint, Map.of(
                        "client_id", clientId,
                        "device_code", deviceCode,
                        "grant_type", GRANT_TYPE));
            } catch (OAuthException e) {
                if ("authorization_pending".equals(e.error)) {
                    continue; // user hasn't approved yet
                }
                if ("slow_down".equals(e.error)) {
                    // Per RFC 8628, slow_down REQUIRES increasing the polling interval.
                    intervalSeconds = (e.interval != null) ? e.interval : intervalSeconds + 5;
                    continue;
                }
                // Any other error code ends sign-in.
                throw new IOException("Higgsfield device sign-in failed: "
                        + (e.errorDescription != null ? e.errorDescription : e.error));
            }
            Token token = toToken(tokenResponse);
            Garnevia.LOGGER.info("Higgsfield device sign-in complete.");
            return token;
        }
        // Reached only when the deadline passes with no successful token response.
        throw new IOException("The Higgsfield sign-in code expired before approval. Run /garnevia auth again to retry.");
    }

    private static void discoverEndpoints() throws Exception {
        // Both endpoints must be set to skip discovery. If discovery fails partway, the next
        // sign-in runs it again.
        if (deviceAuthEndpoint != null && tokenEndpoint != null) {
            return;
        }
        String origin = GarneviaConfig.deviceAuthOrigin();
        if (origin == null || origin.isBlank()) {
            throw new IOException("Higgsfield is not configured: set 'higgsfield.deviceAuthOrigin'.");
        }
        // Trailing slashes are stripped, so an origin ending in "/" or "//" yields a single slash
        // before ".well-known".
        String discoveryUrl = origin.replaceAll("/+$", "") + "/.well-known/oauth-authorization-server";
        HttpRequest request = HttpRequest.newBuilder(URI.create(discoveryUrl))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("OAuth discovery failed: HTTP " + response.statusCode() + " - "
                    + truncate(response.body(), 300));
        }
        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
        deviceAuthEndpoint = reqString(json, "device_authorization_endpoint");
        tokenEndpoint = reqString(json, "token_endpoint");
    }

    private static Token toToken(JsonObject data) {
        String accessToken = reqString(data, "access_token");
        // A missing or null expires_in gives Long.MAX_VALUE, which isExpired treats as never
        // expiring. Otherwise expires_in 3600 gives now + 3,600,000 ms.
        long expiresAt = (data.has("expires_in") && !data.get("expires_in").isJsonNull())
                ? System.currentTimeMillis() + data.get("expires_in").getAsLong() * 1000L
                : Long.MAX_VALUE;
        return new Token(
                accessToken,
                optString(data, "id_token"),
                optString(data, "refresh_token"),
                expiresAt);
    }

    /** POSTs a form-encoded body; throws {@link OAuthException} for non-2xx, {@link IOException} for non-JSON success bodies. */
    private static JsonObject postForm(String url, Map<String, String> params) throws Exception {
        StringJoiner body = new StringJoiner("&");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys and values are both UTF-8 URL-encoded. Map.of iteration order is unspecified,
            // which a form body tolerates.
            body.add(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)
                    + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        JsonObject json;
        try {
            // The body is parsed before the status is checked, so error responses can carry the
            // OAuth error fields. A non-JSON error body becomes an OAuthException named "HTTP
            // <status>", which deviceSignIn treats as a hard failure.
            json = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException parseError) {
            if (response.statusCode() / 100 == 2) {
                throw new IOException("Unexpected non-JSON OAuth response from " + url);
            }
            throw new OAuthException("HTTP " + response.statusCode(), null, null);
        }
        if (response.statusCode() / 100 != 2) {
            // The error code drives the polling loop. When it is absent, "HTTP <status>" takes its
            // place.
            String error = optString(json, "error");
            Integer interval = (json.has("interval") && !json.get("interval").isJsonNull())
                    ? json.get("interval").getAsInt() : null;
            throw new OAuthException(error != null ? error : "HTTP " + response.statusCode(),
                    optString(json, "error_description"), interval);
        }
        return json;
    }

    /** An RFC 6749/8628 error response (e.g. authorization_pending, slow_down). */
    private static final class OAuthException extends Exception {
        final String error;
        final @Nullable String errorDescription;
        final @Nullable Integer interval;

        OAuthException(String error, @Nullable String errorDescription, @Nullable Integer interval) {
            // The message prefers the human-readable description over the bare error code.
            super(errorDescription != null ? errorDescription : error);
            this.error = error;
            this.errorDescription = errorDescription;
            this.interval = interval;
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    private static @Nullable Token validToken() {
        Token token = currentToken;
        if (token == null) {
            return null;
        }
        if (!isExpired(token)) {
            return token;
        }
        // An expired token is dropped the first time it is checked. Every caller holds LOCK here.
        currentToken = null;
        return null;
    }

    private static boolean isExpired(Token token) {
        // Long.MAX_VALUE marks a token with no known expiry.
        return token.expiresAt() != Long.MAX_VALUE
                && System.currentTimeMillis() > token.expiresAt() - SESSION_BUFFER_MS;
    }

    private static void notifyListener(DevicePrompt prompt) {
        Consumer<DevicePrompt> listener = devicePromptListener;
        if (listener != null) {
            try {
                listener.accept(prompt);
            } catch (RuntimeException e) {
                Garnevia.LOGGER.warn("Device prompt listener failed", e);
            }
        }
    }

    private static String reqString(JsonObject json, String key) {
        String value = optString(json, key);
        if (value == null) {
            // This is unchecked, so it propagates out of signIn unchanged rather than as an
            // IOException.
            throw new IllegalStateException("Invalid OAuth response: missing " + key);
        }
        return value;
    }

    private static @Nullable String optString(JsonObject json, String key) {
        // A JSON null and an absent key both give null.
        return (json.has(key) && !json.get(key).isJsonNull()) ? json.get(key).getAsString() : null;
    }

    private static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        if (value.length() <= max) {
            return value;
        }
        // For example, a 310-char body with max 300 gives its first 300 chars plus "...".
        return value.substring(0, max) + "...";
    }
}

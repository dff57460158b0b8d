/*
 * Sends one system/user prompt pair to a remote jobs API as an llm_text job, waits for it and
 * returns the generated text. chat gets a bearer token and the configured model, then createJob
 * posts the job and takes the first id from the JSON array reply. pollUntilCompleted then fetches
 * that job every two seconds until a terminal status or the configured timeout, and extractText
 * probes several result fields for the text. Every request goes through the one shared HttpClient,
 * and the calling thread blocks for the whole wait, sleeps included.
 */
package com.garnevia.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garnevia.Garnevia;
import com.garnevia.config.GarneviaConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Thin client for Higgsfield's {@code llm_text} creative-app job.
 *
 * <p>Creates a {@code llm_text} job with the configured model and the system/user prompts, polls
 * it to completion, and reads the text out of the job result.
 */
public final class OpenRouterClient {
    /**
     * Shared by every request; the 30-second connect timeout applies to all of them, while each
     * request sets its own overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    private static final String JOB_SET_TYPE = "llm_text";
    /**
     * The fixed gap between polls, so a 120-second job timeout allows roughly 60 polls at most.
     */
    private static final long POLL_INTERVAL_MS = 2_000L;

    private OpenRouterClient() {
    }

    /** Runs one chat turn through the managed LLM and returns the assistant's text reply. */
    public static String chat(String systemPrompt, String userPrompt) throws Exception {
        // The token is fetched once and reused for creation and for every poll of this turn.
        String bearer = HiggsfieldClient.requireBearerTokenWithWorkspaceSelection();
        String model = GarneviaConfig.OPENROUTER_MODEL.get();

        JsonObject params = new JsonObject();
        params.addProperty("model", model);
        params.addProperty("system_prompt", systemPrompt);
        params.addProperty("user_prompt", userPrompt);

        // The order is required: polling needs the id from creation, and extraction needs the
        // completed job JSON.
        String jobId = createJob(bearer, params);
        JsonObject job = pollUntilCompleted(bearer, jobId);
        return extractText(job, jobId);
    }

    private static String createJob(String bearer, JsonObject params) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("job_set_type", JOB_SET_TYPE);
        body.add("params", params);

        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/jobs"))
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + bearer)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        Garnevia.LOGGER.info("Creating Higgsfield LLM job (model={})", params.get("model").getAsString());
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status outside 200–299 fails; for example 201/100 is 2 and passes, while 302 or 404
        // throw with up to 400 characters of the body.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Higgsfield LLM job creation failed: HTTP " + response.statusCode()
                    + " - " + truncate(response.body(), 400));
        }
        // The reply must be a non-empty JSON array of job ids; only the first id is used and any
        // others are ignored.
        JsonElement parsed = JsonParser.parseString(response.body());
        if (!parsed.isJsonArray() || parsed.getAsJsonArray().isEmpty()) {
            throw new IOException("Higgsfield LLM job creation returned no job ids: " + truncate(response.body(), 300));
        }
        return parsed.getAsJsonArray().get(0).getAsString();
    }

    private static JsonObject pollUntilCompleted(String bearer, String jobId) throws Exception {
        // The deadline is computed once; for example, 90 configured seconds gives 90,000 ms from
        // now. Because the check runs before each poll, a request started just before the deadline
        // can still return a completed job.
        long deadline = System.currentTimeMillis() + GarneviaConfig.JOB_TIMEOUT_SECONDS.get() * 1000L;
        while (System.currentTimeMillis() < deadline) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/jobs/" + jobId))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Bearer " + bearer)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Higgsfield LLM job poll failed: HTTP " + response.statusCode()
                        + " - " + truncate(response.body(), 300));
            }
            JsonObject job = JsonParser.parseString(response.body()).getAsJsonObject();
            // A missing or JSON-null status becomes an empty string and falls to the default
            // branch, so polling continues until the deadline.
            String status = job.has("status") && !job.get("status").isJsonNull()
                    ? job.get("status").getAsString() : "";
            switch (status) {
                case "completed" -> {
                    return job;
                }
                // These three are the only terminal failures; any other or unknown status counts
                // as still running.
                case "failed", "nsfw", "canceled" -> throw new IOException(
                        "Higgsfield LLM job " + jobId + " ended with status: " + status);
                default -> {
                    // not finished yet -> keep waiting
                }
            }
            // The thread sleeps only after a non-terminal status, and an InterruptedException
            // propagates to the caller through the throws clause.
            Thread.sleep(POLL_INTERVAL_MS);
        }
        // The timeout is re-read for the message, so a value changed during the wait shows the new
        // number.
        throw new IOException("Higgsfield LLM job " + jobId + " timed out after "
                + GarneviaConfig.JOB_TIMEOUT_SECONDS.get() + "s");
    }

    /**
     * Pulls the generated text out of a completed LLM job. Probes the possible locations
     * ({@code results.text}, {@code results[*].text}, top-level {@code text}, {@code raw_result.text})
     * and fails loudly — including the truncated job JSON — if none is present.
     */
    private static String extractText(JsonObject job, String jobId) throws IOException {
        // The first non-blank text wins, and blank strings are skipped as if absent, so a blank
        // results.text still lets later locations be tried.
        JsonElement resultsEl = job.has("results") ? job.get("results") : null;
        if (resultsEl != null) {
            if (resultsEl.isJsonObject()) {
                String text = optString(resultsEl.getAsJsonObject(), "text");
                if (text != null && !text.isBlank()) {
                    return text;
                }
            } else if (resultsEl.isJsonArray()) {
                // Array elements are checked in order; non-object elements and objects without
                // usable text are passed over.
                for (JsonElement el : resultsEl.getAsJsonArray()) {
                    if (el.isJsonObject()) {
                        String text = optString(el.getAsJsonObject(), "text");
                        if (text != null && !text.isBlank()) {
                            return text;
                        }
                    }
                }
            }
        }
        String inlineText = optString(job, "text");
        if (inlineText != null && !inlineText.isBlank()) {
            return inlineText;
        }
        JsonObject rawResult = optObject(job, "raw_result");
        if (rawResult != null) {
            String text = optString(rawResult, "text");
            if (text != null && !text.isBlank()) {
                return text;
            }
        }
        throw new IOException("Higgsfield LLM job " + jobId + " completed without a text result: "
                + truncate(job.toString(), 400));
    }

    private static JsonObject optObject(JsonObject json, String key) {
        return (json.has(key) && json.get(key).isJsonObject()) ? json.getAsJsonObject(key) : null;
    }

    private static String optString(JsonObject json, String key) {
        // Returns null when the key is absent or JSON null; Gson turns numbers and booleans into
        // their string form, and throws for an object or array value.
        return (json.has(key) && !json.get(key).isJsonNull()) ? json.get(key).getAsString() : null;
    }

    private static String apiBase() throws IOException {
        String base = GarneviaConfig.apiBaseUrl();
        if (base == null || base.isBlank()) {
            throw new IOException("Higgsfield is not configured: set 'higgsfield.apiBaseUrl'.");
        }
        // Strips every trailing slash, so "base//" becomes "base" and each appended path begins
        // with exactly one slash.
        return base.replaceAll("/+$", "");
    }

    private static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        if (value.length() <= max) {
            return value;
        }
        // Keeps exactly max characters and then appends "...", so a 500-character body with max
        // 400 yields 403 characters.
        return value.substring(0, max) + "...";
    }
}

/*
 * Generates images and videos through a remote Creative Apps HTTP API, samples frames from
 * finished videos, reports credit balance and cost estimates, lists recent jobs, and manages which
 * workspace is active. The generation, frame, billing and job-feed entry points first get a bearer
 * token and make sure a workspace is selected. They then build JSON params from GarneviaConfig,
 * create a job, poll it until it reaches a terminal status or the configured timeout, and download
 * the result into a directory the caller gives. Local input images go through a slot, PUT and
 * confirm sequence before the job is created, and frame sampling needs a video input id taken from
 * the finished job or obtained by downloading and re-uploading the video. All state is static: one
 * shared HttpClient and constants, with configuration read on each call, and every 401 from an
 * API-base endpoint signs the session out and raises AuthRequiredException.
 */
package com.garnevia.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garnevia.Garnevia;
import com.garnevia.config.GarneviaConfig;
import com.garnevia.video.FilmRollData;
import com.garnevia.video.VideoCache;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Integrates with Higgsfield's Creative Apps API using a bearer token.
 */
public final class HiggsfieldClient {
    /**
     * Shared by every request in this class, including presigned uploads and result downloads. The
     * 30-second limit covers only connecting; each request sets its own overall timeout, except
     * download, which sets none.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
    /**
     * Pause between status requests in pollForResult and pollForVideoFrames. It is applied only
     * when the status is not terminal, so a job that completes on the first poll returns with no
     * wait.
     */
    private static final long POLL_INTERVAL_MS = 3000L;
    /**
     * Used only for the balance and cost-estimate requests made by fetchBillingStatus. Each of
     * those four requests is capped at 8 seconds, against 30 seconds for most other API calls.
     */
    private static final Duration STATUS_REQUEST_TIMEOUT = Duration.ofSeconds(8);
    /**
     * Returned by estimateCostOrUnavailable in place of a cost when the estimate request throws.
     * The value is then stored unchanged in the matching BillingStatus field.
     */
    private static final double UNAVAILABLE_COST = -2.0D;
    /**
     * Serves as the upload type query value for input images and also as the role of each entry in
     * the "medias" array built by addUploadedImages.
     */
    private static final String IMAGE_MEDIA_TYPE = "image";
    /**
     * Upload type for a generated video that is re-uploaded so it can be used as a frame-sampling
     * input.
     */
    private static final String VIDEO_MEDIA_TYPE = "video";
    /**
     * Sent as the Content-Type of the video PUT whatever the downloaded file's extension is.
     */
    private static final String VIDEO_CONTENT_TYPE = "video/mp4";
    /**
     * Type tag paired with every uploaded image id in the {id, type} objects built by mediaData.
     */
    private static final String MEDIA_INPUT_TYPE = "media_input";
    /**
     * When VIDEO_MODEL equals this value, videoParams replaces the configured aspect ratio and
     * duration with the three KLING3 constants below and adds mode and sound.
     */
    private static final String KLING3_MODEL = "kling3_0";
    private static final String KLING3_LOW_ASPECT_RATIO = "1:1";
    private static final String KLING3_LOW_MODE = "std";
    private static final String KLING3_SOUND_OFF = "off";
    private static final int KLING3_MIN_DURATION_SECONDS = 3;
    /**
     * VIDEO_FRAMES_MIN_FPS and VIDEO_FRAMES_MAX_FPS bound the sampling rate through videoFramesFps
     * before any frame job is created.
     */
    private static final int VIDEO_FRAMES_MIN_FPS = 1;
    private static final int VIDEO_FRAMES_MAX_FPS = 5;

    /**
     * Never instantiated; every member is static.
     */
    private HiggsfieldClient() {
    }

    /**
     * Generates an image from a prompt using the configured Higgsfield model.
     *
     * @param prompt the text prompt
     * @param inputImagePath an optional local image path to upload as an input image
     * @param outDir directory to save the downloaded image
     * @return path to the downloaded image file
     * @throws IOException if the request, polling, or download fails
     * @throws InterruptedException if a thread is interrupted while waiting
     */
    public static Path generateImage(String prompt, @Nullable String inputImagePath, Path outDir) throws Exception {
        // A null or blank single path becomes an empty list, so no upload is attempted; any other
        // value becomes a one-element list and goes through the same path as the list overload.
        return generateImage(prompt, inputImagePath == null || inputImagePath.isBlank() ? List.of() : List.of(inputImagePath), outDir);
    }

    /**
     * Generates an image from a prompt using the configured Higgsfield model.
     *
     * @param prompt the text prompt
     * @param inputImagePaths optional local image paths to upload as input images
     * @param outDir directory to save the downloaded image
     * @return path to the downloaded image file
     * @throws IOException if the request, polling, or download fails
     * @throws InterruptedException if a thread is interrupted while waiting
     */
    public static Path generateImage(String prompt, List<String> inputImagePaths, Path outDir) throws Exception {
        // The configured model is read once and used both as the job_set_type of the job and as
        // params.model, so both always match.
        String model = GarneviaConfig.IMAGE_MODEL.get();
        // Runs before any upload, which means a workspace may be selected through a POST before
        // the first input image is sent.
        String bearer = requireBearerTokenWithWorkspaceSelection();
        // A null list is treated as empty, so the job is created without input images.
        List<String> images = inputImagePaths == null ? List.of() : inputImagePaths;
        JsonObject params = imageParams(model, prompt);
        // Uploads finish before the job exists and change params in place. If any upload throws,
        // no job is created.
        addUploadedImages(params, model, bearer, images);

        // The job id from creation is the only handle polling uses. pollForResult then blocks the
        // calling thread until the job completes, fails or times out.
        String jobId = createJob(bearer, model, params);
        GeneratedJobResult result = pollForResult(bearer, jobId);
        // resultUrl holds result_url when present, otherwise min_result_url, as chosen in
        // pollForResult.
        return download(result.resultUrl(), outDir);
    }

    /**
     * Uploads an image and returns the media id Higgsfield assigned to it.
     *
     * @param imagePath local image path
     * @return media id from Higgsfield
     * @throws IOException if the upload flow fails
     * @throws InterruptedException if a thread is interrupted while waiting
     */
    public static String uploadInputImageId(Path imagePath) throws Exception {
        // Does the full slot, PUT and confirm sequence but creates no job. The returned id is the
        // confirmed id, or the slot id when the confirm response has none.
        String bearer = requireBearerTokenWithWorkspaceSelection();
        UploadedMedia uploaded = uploadImage(bearer, imagePath);
        return uploaded.id();
    }

    /**
     * Submits a video job using the configured Higgsfield model and waits for
     * completion. The prompt is sent as params.prompt.
     *
     * @param prompt the text prompt
     * @param outDir directory to save the downloaded video
     * @return path to the downloaded video file
     * @throws IOException if the request, polling, or download fails
     * @throws InterruptedException if a thread is interrupted while waiting
     */
    public static Path generateVideo(String prompt, Path outDir) throws Exception {
        String model = GarneviaConfig.VIDEO_MODEL.get();
        String bearer = requireBearerTokenWithWorkspaceSelection();
        // The same params builder feeds cost estimates, so an estimate and a real video job differ
        // only in the prompt text.
        JsonObject params = videoParams(model, prompt);

        String jobId = createJob(bearer, model, params);
        GeneratedJobResult result = pollForResult(bearer, jobId);
        return download(result.resultUrl(), outDir);
    }

    /**
     * Submits a video job, waits for completion, and fetches sampled video frames.
     *
     * @param prompt text prompt
     * @param fps frames per second to sample
     * @param outDir directory to save the downloaded video if frame input is unavailable
     * @return the cached sampled frames
     * @throws IOException if the request, polling, download, or frame fetch fails
     * @throws InterruptedException if a thread is interrupted while waiting
     */
    public static FilmRollData generateVideoFilmRoll(String prompt, int fps, Path outDir) throws Exception {
        String model = GarneviaConfig.VIDEO_MODEL.get();
        String bearer = requireBearerTokenWithWorkspaceSelection();
        JsonObject params = videoParams(model, prompt);

        String jobId = createJob(bearer, model, params);
        GeneratedJobResult result = pollForResult(bearer, jobId);
        // Uses the video input id reported by the finished job when there is one. Otherwise outDir
        // receives a downloaded copy that is then uploaded again to obtain an id.
        String videoInputId = resolveVideoInputId(bearer, result, outDir);
        // The generation job id travels with the input id into the frame cache alongside the
        // sampled frames.
        return fetchVideoFrames(bearer, videoInputId, jobId, fps);
    }

    /**
     * Fetches sampled video frames for an already-generated job.
     *
     * @param job generated job
     * @param fps frames per second to sample
     * @param outDir directory to save the downloaded video if frame input is unavailable
     * @return the cached sampled frames
     * @throws IOException if the request, download, or frame fetch fails
     * @throws InterruptedException if a thread is interrupted while waiting
     */
    public static FilmRollData fetchVideoFrames(GenerationJob job, int fps, Path outDir) throws Exception {
        String bearer = requireBearerTokenWithWorkspaceSelection();
        // Same resolution rule as the generation path, but a fallback download uses bestResultUrl
        // from the listed job.
        String videoInputId = resolveVideoInputId(bearer, job, outDir);
        return fetchVideoFrames(bearer, videoInputId, job.id(), fps);
    }

    /** Fetches the current Higgsfield credit balance and configured model cost estimates. */
    public static BillingStatus fetchBillingStatus() throws Exception {
        String bearer = requireBearerTokenWithWorkspaceSelection();
        // A balance failure propagates to the caller, whereas the three cost estimates below fall
        // back to UNAVAILABLE_COST and never throw.
        double credits = fetchBalance(bearer, STATUS_REQUEST_TIMEOUT);
        // Estimates use an empty prompt with params built exactly as for a real job, so configured
        // aspect ratio, dimensions, resolution and duration all count. A failed image estimate
        // does not stop the video and 3D estimates.
        double imageCost = estimateCostOrUnavailable(bearer, GarneviaConfig.IMAGE_MODEL.get(), imageParams(GarneviaConfig.IMAGE_MODEL.get(), ""));
        double videoCost = estimateCostOrUnavailable(bearer, GarneviaConfig.VIDEO_MODEL.get(), videoParams(GarneviaConfig.VIDEO_MODEL.get(), ""));
        // The 3D estimate always uses the fixed job type "sam_3_3d" with the params from
        // sam3ThreeDParams, independent of the configured models.
        double threeDCost = estimateCostOrUnavailable(bearer, "sam_3_3d", sam3ThreeDParams());
        return new BillingStatus(credits, imageCost, videoCost, threeDCost);
    }

    /**
     * Minimal params for the "sam_3_3d" cost estimate: one boolean flag and no prompt.
     */
    private static JsonObject sam3ThreeDParams() {
        JsonObject params = new JsonObject();
        params.addProperty("export_textured_glb", true);
        return params;
    }

    /** Fetches recent Higgsfield creative-apps jobs, optionally filtered by media type. */
    public static List<GenerationJob> fetchRecentJobs(@Nullable String mediaType, int size) throws Exception {
        // Requests the first page, since no cursor is sent, and drops the next cursor.
        return fetchRecentJobPage(mediaType, null, size).jobs();
    }

    /** Fetches one page from the recent-job feed. */
    public static GenerationJobPage fetchRecentJobPage(@Nullable String mediaType, @Nullable Double cursor, int size) throws Exception {
        // Ensures a workspace before listing, so the feed reflects the workspace that is selected
        // at that moment.
        String bearer = requireBearerTokenWithWorkspaceSelection();
        // Page size is clamped to 1..100 before it is sent. For example, 0 becomes 1 and 250
        // becomes 100.
        StringBuilder url = new StringBuilder(apiBase())
            .append("/creative-apps/jobs?size=")
            .append(Math.max(1, Math.min(100, size)));
        // A null or blank media type leaves out the filter, so jobs of every type come back.
        if (mediaType != null && !mediaType.isBlank()) {
            url.append("&type=").append(mediaType);
        }
        // The cursor is the next_cursor value of the previous page, written with Double.toString.
        if (cursor != null) {
            url.append("&cursor=").append(cursor);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(url.toString()))
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + bearer)
            .GET()
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // A 401 is checked before the generic status test, so an expired session clears the stored
        // auth and raises AuthRequiredException instead of a plain IOException. Every API-base
        // request in this class repeats this pattern.
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        // Integer division accepts any 2xx. For example 204 / 100 == 2 passes, while 302 / 100 ==
        // 3 fails.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Creative apps job feed failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        // A missing or non-array "items" yields an empty page rather than an error.
        JsonArray items = body.has("items") && body.get("items").isJsonArray() ? body.getAsJsonArray("items") : new JsonArray();
        List<GenerationJob> jobs = new ArrayList<>();
        for (JsonElement item : items) {
            // Each item must be a JSON object with a non-blank id, otherwise the whole page fails
            // with an exception. The other fields may be missing.
            JsonObject job = item.getAsJsonObject();
            jobs.add(new GenerationJob(
                reqString(job, "id"),
                optString(job, "status"),
                optString(job, "job_set_type"),
                prompt(job),
                optString(job, "result_url"),
                optString(job, "min_result_url"),
                videoInputId(job)));
        }
        // next_cursor is null when it is absent, null or not numeric.
        return new GenerationJobPage(jobs, optDouble(body, "next_cursor"));
    }

    /**
     * Returns the bearer only after a workspace is selected. The workspace list is fetched on
     * every call, so each public operation costs at least one extra request.
     */
    public static String requireBearerTokenWithWorkspaceSelection() throws Exception {
        String bearer = HiggsfieldAuth.requireBearerToken();
        ensureWorkspaceSelected(bearer);
        return bearer;
    }

    /**
     * Keeps an existing selection, reported as changed=false. Only when no workspace is flagged
     * selected does it POST a selection of the first listed workspace and report changed=true.
     */
    public static WorkspaceSelection ensureWorkspaceSelected(String bearer) throws Exception {
        List<CreativeAppsWorkspace> workspaces = fetchWorkspaces(bearer);
        // An account with no workspaces cannot continue, so this throws instead of returning null.
        if (workspaces.isEmpty()) {
            throw new IOException("No Higgsfield workspaces are available.");
        }
        CreativeAppsWorkspace selected = selectedWorkspace(workspaces);
        if (selected != null) {
            return new WorkspaceSelection(selected, false);
        }
        return new WorkspaceSelection(selectWorkspace(bearer, workspaces.getFirst().id()), true);
    }

    /**
     * Unlike ensureWorkspaceSelected, this moves the selection to the first listed workspace even
     * when another one is currently selected. It skips the POST only when the first one already
     * is.
     */
    public static WorkspaceSelection selectFirstWorkspace(String bearer) throws Exception {
        List<CreativeAppsWorkspace> workspaces = fetchWorkspaces(bearer);
        if (workspaces.isEmpty()) {
            throw new IOException("No Higgsfield workspaces are available.");
        }
        CreativeAppsWorkspace firstWorkspace = workspaces.getFirst();
        if (firstWorkspace.selected()) {
            return new WorkspaceSelection(firstWorkspace, false);
        }
        return new WorkspaceSelection(selectWorkspace(bearer, firstWorkspace.id()), true);
    }

    /**
     * Returns the parsed list in server order. Callers rely on that order when they pick getFirst.
     */
    public static List<CreativeAppsWorkspace> fetchWorkspaces(String bearer) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/workspaces"))
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + bearer)
            .GET()
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Workspace list failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
        // parseWorkspaceList accepts several response shapes, described there.
        return parseWorkspaceList(response.body());
    }

    /** Selects a workspace by its displayed name (case-insensitive). */
    public static WorkspaceSelection selectWorkspaceByName(String bearer, String name) throws Exception {
        // Fetches a fresh list on each call and compares normalized display names, so an unnamed
        // private workspace matches "personal workspace".
        List<CreativeAppsWorkspace> workspaces = fetchWorkspaces(bearer);
        CreativeAppsWorkspace workspace = findWorkspaceByName(workspaces, name);
        if (workspace == null) {
            // The error lists every display name, or "none" when the list is empty.
            throw new IOException("Workspace not found: " + name + ". Available: " + workspaceNames(workspaces));
        }
        // changed is reported as true even when the named workspace was already selected, because
        // the POST is always sent.
        return new WorkspaceSelection(selectWorkspace(bearer, workspace.id()), true);
    }

    @Nullable
    public static CreativeAppsWorkspace selectedWorkspace(List<CreativeAppsWorkspace> workspaces) {
        // Returns the first workspace flagged selected in list order, or null when none is
        // flagged.
        for (CreativeAppsWorkspace workspace : workspaces) {
            if (workspace.selected()) {
                return workspace;
            }
        }
        return null;
    }

    /**
     * Posts {"workspace_id": id}. The response must be a JSON object with a non-blank id, which
     * workspace() maps into the returned record.
     */
    private static CreativeAppsWorkspace selectWorkspace(String bearer, String workspaceId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("workspace_id", workspaceId);
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/workspaces/select"))
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + bearer)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Workspace select failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
        return workspace(JsonParser.parseString(response.body()).getAsJsonObject());
    }

    /**
     * Accepts either a bare JSON array or an object that wraps the array.
     */
    private static List<CreativeAppsWorkspace> parseWorkspaceList(String body) throws IOException {
        JsonElement parsed = JsonParser.parseString(body);
        JsonArray items;
        if (parsed.isJsonArray()) {
            items = parsed.getAsJsonArray();
        } else if (parsed.isJsonObject()) {
            // Wrapper keys are tried in the order workspaces, items, data, and the first key
            // holding an array wins.
            items = firstArray(parsed.getAsJsonObject(), "workspaces", "items", "data");
        } else {
            // A primitive or JSON null body cannot hold a list and ends in the exception below.
            items = null;
        }
        if (items == null) {
            // Only the first 300 characters of the body go into the error message.
            throw new IOException("Workspace list returned an unexpected shape: " + truncate(body, 300));
        }
        List<CreativeAppsWorkspace> workspaces = new ArrayList<>();
        for (JsonElement item : items) {
            // Non-object entries are skipped silently, but an object entry without a non-blank id
            // throws from reqString and fails the whole list.
            if (item.isJsonObject()) {
                workspaces.add(workspace(item.getAsJsonObject()));
            }
        }
        return workspaces;
    }

    @Nullable
    private static JsonArray firstArray(JsonObject json, String... keys) {
        for (String key : keys) {
            if (json.has(key) && json.get(key).isJsonArray()) {
                return json.getAsJsonArray(key);
            }
        }
        return null;
    }

    /**
     * A missing type becomes "", a missing is_selected becomes false and missing credits become
     * 0.0. Only id is required.
     */
    private static CreativeAppsWorkspace workspace(JsonObject json) throws IOException {
        return new CreativeAppsWorkspace(
            reqString(json, "id"),
            optString(json, "name"),
            string(json, "type"),
            optString(json, "user_role"),
            bool(json, "is_selected"),
            optString(json, "plan_type"),
            decimal(json, "credits", 0.0D));
    }

    @Nullable
    private static CreativeAppsWorkspace findWorkspaceByName(List<CreativeAppsWorkspace> workspaces, String name) {
        // Both sides are trimmed and lower-cased, so " Team A " matches a workspace displayed as
        // "team a".
        String normalizedName = normalizeWorkspaceName(name);
        for (CreativeAppsWorkspace workspace : workspaces) {
            if (normalizeWorkspaceName(workspace.displayName()).equals(normalizedName)) {
                return workspace;
            }
        }
        return null;
    }

    private static String normalizeWorkspaceName(String name) {
        // Locale.ROOT keeps lower-casing independent of the default locale, so the same input
        // always normalizes the same way.
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private static String workspaceNames(List<CreativeAppsWorkspace> workspaces) {
        // Gives the error message a readable value when the list is empty.
        if (workspaces.isEmpty()) {
            return "none";
        }
        return String.join(", ", workspaces.stream().map(CreativeAppsWorkspace::displayName).toList());
    }

    @Nullable
    private static String prompt(JsonObject job) {
        // Top-level prompt wins, then top-level description, then the same two keys inside a
        // "params" object. Blank values are skipped at each step.
        String directPrompt = firstString(job, "prompt", "description");
        if (directPrompt != null) {
            return directPrompt;
        }
        if (job.has("params") && job.get("params").isJsonObject()) {
            return firstString(job.getAsJsonObject("params"), "prompt", "description");
        }
        return null;
    }

    @Nullable
    private static String videoInputId(JsonObject job) {
        // Top-level keys are tried first, in both snake_case and camelCase spellings. After that,
        // nested raw_result and then web_optimized_result objects are searched for video_input_id
        // or id.
        String directId = firstString(job, "video_input_id", "result_video_input_id", "videoInputId", "resultVideoInputId");
        if (directId != null) {
            return directId;
        }
        String rawId = objectString(job, "raw_result", "video_input_id", "id");
        if (rawId != null) {
            return rawId;
        }
        return objectString(job, "web_optimized_result", "video_input_id", "id");
    }

    /**
     * Public access to download for results of jobs listed from the feed.
     */
    public static Path downloadGeneration(String url, Path outDir) throws IOException, InterruptedException {
        return download(url, outDir);
    }

    public static CreativeAppsUser fetchCurrentUser(String bearer) throws Exception {
        // May POST a workspace selection as a side effect before the user is fetched.
        ensureWorkspaceSelected(bearer);
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/user"))
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + bearer)
            .GET()
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Creative apps user fetch failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
        // Every user field is optional. displayName() on the record picks what to show.
        JsonObject user = JsonParser.parseString(response.body()).getAsJsonObject();
        return new CreativeAppsUser(
            optString(user, "name"),
            optString(user, "username"),
            optString(user, "display_name"),
            optString(user, "email"),
            optString(user, "plan_type"));
    }

    /**
     * The timeout is a parameter so billing can use the shorter status timeout.
     */
    private static double fetchBalance(String bearer, Duration timeout) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/balance"))
            .timeout(timeout)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + bearer)
            .GET()
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Creative apps balance fetch failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        // Returns the first key holding a JSON number. For example {"balance": 12} gives 12.0,
        // while a string "12" is skipped; with no numeric key an IOException is thrown.
        return firstNumber(body, "credits", "credit_balance", "available_credits", "balance");
    }

    /**
     * Catches every exception, including AuthRequiredException after signOut has already run. The
     * caller still receives a BillingStatus with this estimate set to UNAVAILABLE_COST.
     */
    private static double estimateCostOrUnavailable(String bearer, String jobSetType, JsonObject params) {
        try {
            return estimateCost(bearer, jobSetType, params);
        } catch (Exception e) {
            Garnevia.LOGGER.warn("Could not estimate Higgsfield cost for {}", jobSetType, e);
            return UNAVAILABLE_COST;
        }
    }

    /**
     * The body has the same {job_set_type, params} shape as createJob, so the estimate is for
     * exactly the job that would be created.
     */
    private static double estimateCost(String bearer, String jobSetType, JsonObject params) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("job_set_type", jobSetType);
        body.add("params", params);

        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/jobs/cost"))
            .timeout(STATUS_REQUEST_TIMEOUT)
            .header("Authorization", "Bearer " + bearer)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();

        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Creative apps cost estimate failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
        JsonObject responseBody = JsonParser.parseString(response.body()).getAsJsonObject();
        // credits_exact is preferred over the rounder-named fields when several are present.
        return firstNumber(responseBody, "credits_exact", "credits", "estimated_credits", "cost");
    }

    /**
     * Returns the id of the created job, which pollForResult needs next.
     */
    private static String createJob(String bearer, String jobSetType, JsonObject params) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("job_set_type", jobSetType);
        body.add("params", params);

        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/jobs"))
            .timeout(Duration.ofSeconds(60))
            .header("Authorization", "Bearer " + bearer)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();

        Garnevia.LOGGER.info("Creating Higgsfield job (model={})", jobSetType);
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // A 422 is checked first and reported with the API's own message. It does not sign the
        // session out.
        if (response.statusCode() == 422) {
            throw new IOException("Higgsfield rejected the request (422): " + readApiError(response.body()));
        }
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Higgsfield job creation failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
        JsonElement parsed = JsonParser.parseString(response.body());
        // The response must be a JSON array whose first element is the job id. Any further ids are
        // ignored, and an empty array or an object body raises the IOException below.
        if (parsed.isJsonArray() && !parsed.getAsJsonArray().isEmpty()) {
            return parsed.getAsJsonArray().get(0).getAsString();
        }
        throw new IOException("Higgsfield job creation returned no job ids: " + truncate(response.body(), 300));
    }

    private static GeneratedJobResult pollForResult(String bearer, String jobId) throws Exception {
        // The deadline comes from configuration in seconds. For example, a 120-second setting
        // gives 120000 ms, which is about 40 polls at 3-second spacing before request time is
        // counted.
        long deadline = System.currentTimeMillis() + (GarneviaConfig.JOB_TIMEOUT_SECONDS.get() * 1000L);
        // The deadline is checked only before each request, so a slow final request can run up to
        // its own 30-second timeout past it.
        while (System.currentTimeMillis() < deadline) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/jobs/" + jobId))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + bearer)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .GET()
                .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 401) {
                HiggsfieldAuth.signOut();
                throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
            }
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Higgsfield job poll failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
            }

            JsonObject job = JsonParser.parseString(response.body()).getAsJsonObject();
            // A missing or null status reads as "" and falls to the default branch, so polling
            // continues.
            String status = job.has("status") && !job.get("status").isJsonNull() ? job.get("status").getAsString() : "";
            switch (status) {
                case "completed" -> {
                    // result_url is preferred, with min_result_url as fallback. A completed job
                    // with neither is an error rather than another poll.
                    String url = optString(job, "result_url");
                    if (url == null) {
                        url = optString(job, "min_result_url");
                    }
                    if (url == null) {
                        throw new IOException("Higgsfield job completed without a result_url.");
                    }
                    // The video input id is taken from the same completed-job JSON, so frame
                    // sampling can skip a re-upload when the job reports one.
                    return new GeneratedJobResult(jobId, url, videoInputId(job));
                }
                // These three statuses are terminal failures and stop polling at once.
                case "failed", "nsfw", "canceled" -> throw new IOException("Higgsfield job " + jobId + " ended with status: " + status);
                // Any other status, including values not listed here, waits POLL_INTERVAL_MS and
                // polls again until the deadline.
                default -> Thread.sleep(POLL_INTERVAL_MS);
            }
        }
        throw new IOException("Higgsfield job " + jobId + " timed out after " + GarneviaConfig.JOB_TIMEOUT_SECONDS.get() + "s");
    }

    private static FilmRollData fetchVideoFrames(String bearer, String videoInputId, String jobId, int fps) throws Exception {
        // The requested rate is clamped to 1..5 frames per second before the job is created.
        int sampleFps = videoFramesFps(fps);
        VideoFramesJob created = createVideoFramesJob(bearer, videoInputId, sampleFps);
        VideoFramesJob completed = pollForVideoFrames(bearer, created.id());
        // Frames with a blank url are dropped in videoFramesJob, so a completed job whose items
        // all lack urls also lands here.
        if (completed.items().isEmpty()) {
            throw new IOException("Higgsfield video frame job completed without frames.");
        }

        // Copies each item's url, frame index and timestamp into VideoCache.RemoteFrame, keeping
        // the server's order.
        List<VideoCache.RemoteFrame> frames = completed.items().stream()
            .map(item -> new VideoCache.RemoteFrame(item.url(), item.frameIndex(), item.timestampSeconds()))
            .toList();
        // The clamped rate, not the caller's fps, is passed on with the frames.
        return VideoCache.cacheRemoteFrames(videoInputId, jobId, frames, sampleFps);
    }

    private static String resolveVideoInputId(String bearer, GeneratedJobResult result, Path outDir) throws Exception {
        // A blank id counts as missing, which forces the download and re-upload fallback.
        if (result.videoInputId() != null && !result.videoInputId().isBlank()) {
            return result.videoInputId();
        }
        // The fallback costs a download into outDir and a video upload. The downloaded file is not
        // deleted here.
        Path video = download(result.resultUrl(), outDir);
        return uploadGeneratedVideoInput(bearer, video);
    }

    private static String resolveVideoInputId(String bearer, GenerationJob job, Path outDir) throws Exception {
        if (job.videoInputId() != null && !job.videoInputId().isBlank()) {
            return job.videoInputId();
        }
        // Uses result_url when set, otherwise min_result_url, through bestResultUrl.
        Path video = download(job.bestResultUrl(), outDir);
        return uploadGeneratedVideoInput(bearer, video);
    }

    /**
     * The order is slot, PUT, then confirm. The slot id, not a confirm response, becomes the video
     * input id.
     */
    private static String uploadGeneratedVideoInput(String bearer, Path videoPath) throws Exception {
        UploadSlot slot = createCreativeAppUploadSlot(bearer, VIDEO_MEDIA_TYPE);
        // The PUT goes to the slot's upload_url without the bearer header and allows up to 180
        // seconds for the file body.
        HttpRequest uploadRequest = HttpRequest.newBuilder(URI.create(slot.uploadUrl()))
            .timeout(Duration.ofSeconds(180))
            .header("Content-Type", VIDEO_CONTENT_TYPE)
            .PUT(HttpRequest.BodyPublishers.ofFile(videoPath))
            .build();
        HttpResponse<String> uploadResponse = HTTP.send(uploadRequest, HttpResponse.BodyHandlers.ofString());
        if (uploadResponse.statusCode() / 100 != 2) {
            throw new IOException("Generated video upload failed: HTTP " + uploadResponse.statusCode() + " - " + readApiError(uploadResponse.body()));
        }
        // Confirm runs only after the PUT returned 2xx.
        confirmCreativeAppUpload(bearer, slot.id(), VIDEO_MEDIA_TYPE);
        return slot.id();
    }

    /**
     * Requests an upload slot for the given media type. Both id and upload_url must be present and
     * non-blank, or reqString throws.
     */
    private static UploadSlot createCreativeAppUploadSlot(String bearer, String mediaType) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/uploads?type=" + mediaType))
            .timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer " + bearer)
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.noBody())
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Generated video upload slot failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        return new UploadSlot(reqString(body, "id"), reqString(body, "upload_url"));
    }

    /**
     * Any 2xx counts as success, and the response body is ignored.
     */
    private static void confirmCreativeAppUpload(String bearer, String mediaInputId, String mediaType) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/uploads/" + mediaInputId + "/confirm?type=" + mediaType))
            .timeout(Duration.ofSeconds(120))
            .header("Authorization", "Bearer " + bearer)
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.noBody())
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Generated video upload confirm failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
    }

    /**
     * Posts {"video_input_id", "fps"} and parses the returned job through the same videoFramesJob
     * mapper used when polling.
     */
    private static VideoFramesJob createVideoFramesJob(String bearer, String videoInputId, int fps) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("video_input_id", videoInputId);
        body.addProperty("fps", fps);
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/video-frames"))
            .timeout(Duration.ofSeconds(60))
            .header("Authorization", "Bearer " + bearer)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Higgsfield video frame creation failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
        return videoFramesJob(JsonParser.parseString(response.body()).getAsJsonObject());
    }

    private static int videoFramesFps(int fps) {
        // For example, 0 becomes 1, 10 becomes 5 and 3 stays 3.
        return Math.max(VIDEO_FRAMES_MIN_FPS, Math.min(fps, VIDEO_FRAMES_MAX_FPS));
    }

    /**
     * Same deadline and interval rules as pollForResult, but the terminal failure statuses are
     * "failed" and "canceled".
     */
    private static VideoFramesJob pollForVideoFrames(String bearer, String videoFramesJobId) throws Exception {
        long deadline = System.currentTimeMillis() + (GarneviaConfig.JOB_TIMEOUT_SECONDS.get() * 1000L);
        while (System.currentTimeMillis() < deadline) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/video-frames/" + videoFramesJobId))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + bearer)
                .header("Accept", "application/json")
                .GET()
                .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 401) {
                HiggsfieldAuth.signOut();
                throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
            }
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Higgsfield video frame poll failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
            }
            VideoFramesJob job = videoFramesJob(JsonParser.parseString(response.body()).getAsJsonObject());
            // A missing status maps to "" through string() and keeps polling.
            switch (job.status()) {
                case "completed" -> {
                    return job;
                }
                // fail_reason is appended after " - " only when the response carries one.
                case "failed", "canceled" -> throw new IOException("Higgsfield video frame job " + videoFramesJobId + " ended with status: " + job.status() + (job.failReason() == null ? "" : " - " + job.failReason()));
                default -> Thread.sleep(POLL_INTERVAL_MS);
            }
        }
        throw new IOException("Higgsfield video frame job " + videoFramesJobId + " timed out after " + GarneviaConfig.JOB_TIMEOUT_SECONDS.get() + "s");
    }

    private static boolean supportsResolution(String model) {
        // Only "nano_banana" leaves out "resolution"; every other model, including unknown ones,
        // receives it.
        return !"nano_banana".equals(model);
    }

    private static boolean usesInputImages(String model) {
        // These two models receive uploaded images as "input_images" and a batch_size. Every other
        // model receives them wrapped in "medias".
        return "nano_banana".equals(model) || "nano_banana_2".equals(model);
    }

    private static JsonObject imageParams(String model, String prompt) {
        JsonObject params = new JsonObject();
        params.addProperty("model", model);
        params.addProperty("prompt", prompt);
        // Aspect ratio, width and height are always set from the configured ratio, whatever the
        // image model.
        params.addProperty("aspect_ratio", GarneviaConfig.ASPECT_RATIO.get());
        addDimensions(params, GarneviaConfig.ASPECT_RATIO.get());
        if (supportsResolution(model)) {
            params.addProperty("resolution", GarneviaConfig.IMAGE_RESOLUTION.get());
        }
        if (usesInputImages(model)) {
            // batch_size is fixed at 1 for the input-image models.
            params.addProperty("batch_size", 1);
        }
        return params;
    }

    private static JsonObject videoParams(String model, String prompt) {
        JsonObject params = new JsonObject();
        params.addProperty("model", model);
        params.addProperty("prompt", prompt);
        // For kling3_0 these two calls replace the configured aspect ratio and duration with the
        // fixed low settings.
        params.addProperty("aspect_ratio", videoAspectRatio(model));
        params.addProperty("duration", videoDurationSeconds(model));
        // Adds nothing for any other model.
        addKlingLowSettings(params, model);
        return params;
    }

    private static String videoAspectRatio(String model) {
        if (isKling3(model)) {
            return KLING3_LOW_ASPECT_RATIO;
        }
        return GarneviaConfig.ASPECT_RATIO.get();
    }

    private static int videoDurationSeconds(String model) {
        // For example, with a configured duration of 10 seconds, kling3_0 still gets 3 while any
        // other model gets 10.
        if (isKling3(model)) {
            return KLING3_MIN_DURATION_SECONDS;
        }
        return GarneviaConfig.VIDEO_DURATION_SECONDS.get();
    }

    private static void addKlingLowSettings(JsonObject params, String model) {
        if (!isKling3(model)) {
            return;
        }
        params.addProperty("mode", KLING3_LOW_MODE);
        params.addProperty("sound", KLING3_SOUND_OFF);
    }

    private static boolean isKling3(String model) {
        return KLING3_MODEL.equals(model);
    }

    private static VideoFramesJob videoFramesJob(JsonObject json) {
        // A missing or non-array "items" field yields a job with no frames. Each element must be a
        // JSON object.
        JsonArray itemArray = json.has("items") && json.get("items").isJsonArray() ? json.getAsJsonArray("items") : new JsonArray();
        List<VideoFrameItem> items = new ArrayList<>();
        for (JsonElement element : itemArray) {
            JsonObject item = element.getAsJsonObject();
            String url = optString(item, "url");
            // Items with no url or a blank url are dropped.
            if (url != null && !url.isBlank()) {
                // A missing frame_index falls back to the item's position among the kept items;
                // for example, the third kept item gets 2. A missing timestamp becomes 0.0.
                items.add(new VideoFrameItem(
                    url,
                    integer(item, "frame_index", items.size()),
                    decimal(item, "timestamp_seconds", 0.0D)));
            }
        }
        // id and status become "" when missing, and frames_count defaults to the number of kept
        // items.
        return new VideoFramesJob(
            string(json, "id"),
            string(json, "status"),
            integer(json, "frames_count", items.size()),
            optString(json, "fail_reason"),
            items);
    }

    private static void addUploadedImages(JsonObject params, String model, String bearer, List<String> inputImagePaths) throws Exception {
        // Returns before any request when there are no paths, so params gains no image key.
        if (inputImagePaths.isEmpty()) {
            return;
        }

        JsonArray uploadedImages = new JsonArray();
        for (String inputImagePath : inputImagePaths) {
            // Null or blank entries are skipped rather than rejected.
            if (inputImagePath == null || inputImagePath.isBlank()) {
                continue;
            }
            Path path = Path.of(inputImagePath);
            // A path that does not exist is skipped silently, so the job is still created without
            // that image.
            if (!Files.exists(path)) {
                continue;
            }
            // Uploads run one at a time in list order. Each adds an {id, type} object.
            uploadedImages.add(mediaData(uploadImage(bearer, path)));
        }
        // When every path was skipped, params gains no image key at all.
        if (uploadedImages.isEmpty()) {
            return;
        }

        if (usesInputImages(model)) {
            // Input-image models take the plain array of {id, type} objects.
            params.add("input_images", uploadedImages);
            return;
        }

        // Other models get each upload wrapped as {"role": "image", "data": {id, type}}.
        JsonArray medias = new JsonArray();
        for (JsonElement uploadedImage : uploadedImages) {
            JsonObject item = new JsonObject();
            item.addProperty("role", IMAGE_MEDIA_TYPE);
            item.add("data", uploadedImage);
            medias.add(item);
        }
        params.add("medias", medias);
    }

    /**
     * Uses the image-type slot from createUploadSlot and allows the PUT 120 seconds.
     */
    private static UploadedMedia uploadImage(String bearer, Path imagePath) throws Exception {
        JsonObject slot = createUploadSlot(bearer);
        String mediaId = reqString(slot, "id");
        String uploadUrl = reqString(slot, "upload_url");
        // The content type is resolved before the PUT because the upload header must carry it.
        String contentType = contentType(imagePath);

        HttpRequest uploadRequest = HttpRequest.newBuilder(URI.create(uploadUrl))
            .timeout(Duration.ofSeconds(120))
            .header("Content-Type", contentType)
            .PUT(HttpRequest.BodyPublishers.ofFile(imagePath))
            .build();
        HttpResponse<String> uploadResponse = HTTP.send(uploadRequest, HttpResponse.BodyHandlers.ofString());
        if (uploadResponse.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (uploadResponse.statusCode() / 100 != 2) {
            throw new IOException("Media upload failed: HTTP " + uploadResponse.statusCode() + " - " + readApiError(uploadResponse.body()));
        }

        // The confirm response's id is preferred, and the slot id is used when the confirm
        // response has none or a blank one.
        JsonObject confirmed = confirmUpload(bearer, mediaId);
        String id = optString(confirmed, "id");
        if (id == null || id.isBlank()) {
            id = mediaId;
        }
        // Every uploaded image is tagged "media_input".
        return new UploadedMedia(id, MEDIA_INPUT_TYPE);
    }

    /**
     * Returns the raw slot object so uploadImage can require both id and upload_url from it.
     */
    private static JsonObject createUploadSlot(String bearer) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/uploads?type=" + IMAGE_MEDIA_TYPE))
            .timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer " + bearer)
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.noBody())
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Upload URL request failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Returns the parsed body so the caller can read a confirmed id from it.
     */
    private static JsonObject confirmUpload(String bearer, String mediaId) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/uploads/" + mediaId + "/confirm?type=" + IMAGE_MEDIA_TYPE))
            .timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer " + bearer)
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.noBody())
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 401) {
            HiggsfieldAuth.signOut();
            throw new AuthRequiredException("Your Higgsfield session expired. Run /higgsfield auth again.");
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Upload confirm failed: HTTP " + response.statusCode() + " - " + readApiError(response.body()));
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static JsonObject mediaData(UploadedMedia media) {
        // Builds the {id, type} object that both the "input_images" and "medias" shapes embed.
        JsonObject data = new JsonObject();
        data.addProperty("id", media.id());
        data.addProperty("type", media.type());
        return data;
    }

    private static void addDimensions(JsonObject params, String aspectRatio) {
        // For example "16:9" gives 1280 by 720 and "9:16" gives 720 by 1280.
        int[] dimensions = switch (aspectRatio) {
            case "16:9" -> new int[] {1280, 720};
            case "9:16" -> new int[] {720, 1280};
            case "4:3" -> new int[] {960, 720};
            case "3:4" -> new int[] {720, 960};
            case "3:2" -> new int[] {1080, 720};
            case "2:3" -> new int[] {720, 1080};
            case "21:9" -> new int[] {1680, 720};
            // Any ratio not listed, including "1:1", becomes 720 by 720.
            default -> new int[] {720, 720};
        };
        params.addProperty("width", dimensions[0]);
        params.addProperty("height", dimensions[1]);
    }

    private static String contentType(Path imagePath) throws IOException {
        // The platform's content-type probe is tried first. The extension checks below only run
        // when it returns null or blank.
        String probed = Files.probeContentType(imagePath);
        if (probed != null && !probed.isBlank()) {
            return probed;
        }
        String fileName = imagePath.getFileName().toString().toLowerCase();
        if (fileName.endsWith(".webp")) {
            return "image/webp";
        }
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        // Any other extension is sent as PNG.
        return "image/png";
    }

    private static Path download(String url, Path outDir) throws IOException, InterruptedException {
        // Creates outDir and missing parents, so callers may pass a directory that does not exist
        // yet.
        Files.createDirectories(outDir);
        String lower = url.toLowerCase();
        // The first match wins in the order png, webp, mp4, and the substring may appear anywhere
        // in the URL, including the query. For example, a URL ending in "clip.mp4?sig=1" saves as
        // .mp4, while no match gives .jpg.
        String extension = lower.contains(".png") ? ".png" : lower.contains(".webp") ? ".webp" : lower.contains(".mp4") ? ".mp4" : ".jpg";
        // The file name uses the current time in milliseconds.
        Path target = outDir.resolve("higgsfield-" + System.currentTimeMillis() + extension);

        // Sent without the bearer header and without a per-request timeout.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
        // The body is streamed straight into the target file instead of memory.
        HttpResponse<Path> response = HTTP.send(request, HttpResponse.BodyHandlers.ofFile(target));
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Failed to download result image, HTTP " + response.statusCode());
        }
        Garnevia.LOGGER.info("Downloaded generated image to {}", target);
        return target;
    }

    /**
     * Read from configuration on every call, so a changed base URL takes effect without a restart.
     */
    private static String apiBase() throws IOException {
        String base = GarneviaConfig.apiBaseUrl();
        if (base == null || base.isBlank()) {
            throw new IOException("Higgsfield is not configured: set 'higgsfield.apiBaseUrl'.");
        }
        // Trailing slashes are stripped so the path constants can each begin with "/". For
        // example, a base ending in "/v1//" becomes one ending in "/v1".
        return base.replaceAll("/+$", "");
    }

    @Nullable
    private static String optString(JsonObject json, String key) {
        // Returns null for a missing key or JSON null. A number comes back as its string form, so
        // an id of 42 reads as "42".
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    @Nullable
    private static String firstString(JsonObject json, String... keys) {
        for (String key : keys) {
            String value = optString(json, key);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    @Nullable
    private static String objectString(JsonObject json, String objectKey, String... valueKeys) {
        // Reads a string from a nested object. A missing nested object, or one that is not an
        // object, gives null.
        if (json.has(objectKey) && json.get(objectKey).isJsonObject()) {
            return firstString(json.getAsJsonObject(objectKey), valueKeys);
        }
        return null;
    }

    @Nullable
    private static Double optDouble(JsonObject json, String key) {
        if (json.has(key) && !json.get(key).isJsonNull()) {
            JsonElement value = json.get(key);
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                return value.getAsDouble();
            }
            return null;
        }
        return null;
    }

    /**
     * Same numeric rule as optDouble across several keys, but throws when no key holds a number.
     */
    private static double firstNumber(JsonObject json, String... keys) throws IOException {
        for (String key : keys) {
            if (json.has(key) && !json.get(key).isJsonNull()) {
                JsonElement value = json.get(key);
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    return value.getAsDouble();
                }
            }
        }
        throw new IOException("API response did not include a numeric value for: " + String.join(", ", keys));
    }

    private static String reqString(JsonObject json, String key) throws IOException {
        // A blank value fails the same way as a missing one.
        String value = optString(json, key);
        if (value != null && !value.isBlank()) {
            return value;
        }
        throw new IOException("Missing API response field: " + key);
    }

    private static String string(JsonObject json, String key) {
        // Gives "" instead of null, so status switches and record fields never hold null.
        String value = optString(json, key);
        return value == null ? "" : value;
    }

    private static int integer(JsonObject json, String key, int fallback) {
        // Non-numeric or missing values give the fallback rather than an error.
        if (json.has(key) && !json.get(key).isJsonNull()) {
            JsonElement value = json.get(key);
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                return value.getAsInt();
            }
            return fallback;
        }
        return fallback;
    }

    private static double decimal(JsonObject json, String key, double fallback) {
        // Same rules as integer, for doubles.
        if (json.has(key) && !json.get(key).isJsonNull()) {
            JsonElement value = json.get(key);
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                return value.getAsDouble();
            }
            return fallback;
        }
        return fallback;
    }

    private static boolean bool(JsonObject json, String key) {
        // A missing key or JSON null reads as false.
        return json.has(key) && !json.get(key).isJsonNull() && json.get(key).getAsBoolean();
    }

    private static String readApiError(String body) {
        // Tries message, then error, then detail, which is returned as serialized JSON since it
        // may be an object or array. Anything else, including a body that fails to parse, falls
        // back to the first 400 characters of the raw body.
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (parsed.isJsonObject()) {
                JsonObject json = parsed.getAsJsonObject();
                String message = optString(json, "message");
                if (message != null) {
                    return message;
                }
                String error = optString(json, "error");
                if (error != null) {
                    return error;
                }
                JsonElement detail = json.get("detail");
                if (detail != null && !detail.isJsonNull()) {
                    return detail.toString();
                }
            }
        } catch (RuntimeException ignored) {
            return truncate(body, 400);
        }
        return truncate(body, 400);
    }

    private static String truncate(String value, int max) {
        // A null value gives "". Otherwise a string longer than max keeps its first max characters
        // plus "...", so a 500-character body with max 300 becomes 303 characters.
        if (value == null) {
            return "";
        }
        return value.length() <= max ? value : value.substring(0, max) + "...";
    }

    /** Billing summary for the selected Creative Apps workspace and configured model options. */
    public record BillingStatus(double credits, double imageCost, double videoCost, double threeDCost) {
    }

    /** Higgsfield workspace returned by creative-apps workspace listing or selection. */
    public record CreativeAppsWorkspace(
        String id,
        @Nullable String name,
        String type,
        @Nullable String userRole,
        boolean selected,
        @Nullable String planType,
        double credits) {
        public String displayName() {
            // The name is used when present. Otherwise a "private" type reads "Personal workspace"
            // and any other type reads "Team workspace", so findWorkspaceByName can match unnamed
            // workspaces.
            if (name != null && !name.isBlank()) {
                return name;
            }
            if ("private".equals(type)) {
                return "Personal workspace";
            }
            return "Team workspace";
        }
    }

    /** Workspace selection result. */
    public record WorkspaceSelection(CreativeAppsWorkspace workspace, boolean changed) {
    }

    /** Displayable user returned by Higgsfield creative-apps user endpoint. */
    public record CreativeAppsUser(
        @Nullable String name,
        @Nullable String username,
        @Nullable String displayName,
        @Nullable String email,
        @Nullable String planType) {
        public String displayName() {
            // Tries name, username, the displayName field, email, then the plan type with " user"
            // appended, and takes the first non-blank one. With all of them blank it returns
            // "Higgsfield user".
            if (name != null && !name.isBlank()) {
                return name;
            }
            if (username != null && !username.isBlank()) {
                return username;
            }
            if (displayName != null && !displayName.isBlank()) {
                return displayName;
            }
            if (email != null && !email.isBlank()) {
                return email;
            }
            if (planType != null && !planType.isBlank()) {
                return planType + " user";
            }
            return "Higgsfield user";
        }
    }

    /** Uploaded media file returned after Higgsfield confirms an input upload. */
    private record UploadedMedia(String id, String type) {
    }

    /** Higgsfield creative-apps generation job. */
    public record GenerationJob(String id, String status, String jobSetType, @Nullable String prompt, @Nullable String resultUrl, @Nullable String minResultUrl, @Nullable String videoInputId) {
        /**
         * True when either result url is present, which is the case where bestResultUrl is
         * non-null.
         */
        public boolean hasResult() {
            return resultUrl != null || minResultUrl != null;
        }

        public String bestResultUrl() {
            // result_url is preferred over min_result_url, the same order pollForResult uses.
            return resultUrl != null ? resultUrl : minResultUrl;
        }
    }

    /** One page from the Higgsfield recent-jobs feed. */
    public record GenerationJobPage(List<GenerationJob> jobs, @Nullable Double nextCursor) {
    }

    /** Upload slot returned by Higgsfield before a media file is uploaded to its upload URL. */
    private record UploadSlot(String id, String uploadUrl) {
    }

    /** Completed generation result that can be used as video-frame input. */
    private record GeneratedJobResult(String jobId, String resultUrl, @Nullable String videoInputId) {
    }

    /** One extracted frame returned from the video-frames endpoint. */
    private record VideoFrameItem(String url, int frameIndex, double timestampSeconds) {
    }

    /** Higgsfield video-frames job. */
    private record VideoFramesJob(String id, String status, int framesCount, @Nullable String failReason, List<VideoFrameItem> items) {
    }
}

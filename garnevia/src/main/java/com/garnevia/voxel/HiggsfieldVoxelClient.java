/*
 * Turns a text description or an image file into a textured GLB model through a remote job API,
 * and converts GLB bytes into a voxel grid. The public generateGlb either uploads the reference
 * image or runs a text-to-image job. It then submits a 3D reconstruction job on that image and
 * polls each job until it completes. Finally it downloads the model bytes. Jobs are created by
 * POST and watched by repeated GET against the configured API base, all through one shared
 * HttpClient and one bearer token fetched per pipeline run. voxelizeGlb is separate from this
 * pipeline: it extracts any embedded texture, parses the mesh and voxelizes it at the given grid
 * size.
 */
package com.garnevia.voxel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garnevia.Garnevia;
import com.garnevia.ai.HiggsfieldClient;
import com.garnevia.config.GarneviaConfig;
import com.garnevia.voxel.engine.GLBParser;
import com.garnevia.voxel.engine.TextureSampler;
import com.garnevia.voxel.engine.Voxelizer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

public final class HiggsfieldVoxelClient {
	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(30))
			.build();

	private static final long POLL_INTERVAL_MS = 3_000;
	private static final String IMAGE_JOB_SET_TYPE = "z_image";
	private static final String SAM_3_3D_JOB_SET_TYPE = "sam_3_3d";
	/**
	 * Appended to every text prompt for the image job, so the generated picture shows one whole,
	 * evenly lit subject on a plain background.
	 */
	private static final String IMAGE_STYLE_SUFFIX = ", centered subject, isolated on a plain white background, three-quarter view, full subject visible, no shadows, no perspective distortion, studio lighting";

	private HiggsfieldVoxelClient() {
	}

	/**
	 * Receives short stage messages, called on whatever thread runs the pipeline.
	 */
	public interface Progress {
		void update(String status);
	}

	/** Pipeline: reference image (uploaded or generated from text) -> textured GLB. */
	public static byte[] generateGlb(String description, Progress p) throws Exception {
		// Passing no reference image means an image is always generated from the description.
		return generateGlb(description, null, p);
	}

	public static byte[] generateGlb(String description, String refImagePath, Progress p) throws Exception {
		String bearer = HiggsfieldClient.requireBearerTokenWithWorkspaceSelection();

		ImageResult image;
		// A path that is null, blank or does not exist silently falls back to text-to-image
		// generation rather than failing.
		if (refImagePath != null && !refImagePath.isBlank() && Files.exists(Path.of(refImagePath))) {
			p.update("Uploading reference image...");
			String mediaId = HiggsfieldClient.uploadInputImageId(Path.of(refImagePath));
			// An uploaded image carries no result URL. The private generateGlb later uses that
			// empty url to send it as media_input instead of image_job.
			image = new ImageResult(mediaId, "");
		} else {
			p.update("Generating reference image...");
			image = generateImage(bearer, description);
		}

		p.update("Reconstructing...");
		String glbUrl = generateGlb(bearer, image, description);

		p.update("Processing...");
		return download(glbUrl);
	}

	/** Parse textured GLB bytes and voxelize them into a voxel grid. */
	public static Voxelizer.VoxelGrid voxelizeGlb(byte[] glbBytes, int gridSize) throws java.io.IOException {
		// The texture is optional. A null sampler means either no embedded texture or a failed
		// extraction, and both the parser and the voxelizer receive it unchanged.
		TextureSampler sampler = extractTextureSampler(glbBytes);
		GLBParser.MeshData mesh = GLBParser.parse(glbBytes, sampler);
		return Voxelizer.voxelize(mesh, gridSize, sampler);
	}

	private static TextureSampler extractTextureSampler(byte[] glbBytes) {
		try {
			byte[] png = GLBParser.extractEmbeddedTexture(glbBytes);
			return png == null ? null : new TextureSampler(png, false);
		} catch (Exception e) {
			Garnevia.LOGGER.warn("Could not extract embedded GLB texture: {}", e.getMessage());
			return null;
		}
	}

	private record ImageResult(String jobId, String url) {
	}

	/**
	 * Runs the z_image text-to-image job and returns its job id and result URL.
	 */
	private static ImageResult generateImage(String bearer, String description) throws Exception {
		JsonObject params = new JsonObject();
		params.addProperty("prompt", description + IMAGE_STYLE_SUFFIX);
		params.addProperty("aspect_ratio", "1:1");

		String imageJobId = createJob(bearer, IMAGE_JOB_SET_TYPE, params);
		JsonObject job = pollUntilCompleted(bearer, imageJobId);

		String imageUrl = extractResultUrl(job);
		if (imageUrl == null) {
			throw new IOException("image generation job completed without a result URL.");
		}

		return new ImageResult(imageJobId, imageUrl);
	}

	/**
	 * Runs the sam_3_3d job on the image to produce a textured GLB.
	 * @return URL of the GLB file.
	 */
	private static String generateGlb(String bearer, ImageResult image, String description) throws Exception {
		// An empty url marks an uploaded image, which is referenced by its media id. A generated
		// image is referenced by its job id together with its result URL.
		String imageType = image.url == null || image.url.isBlank() ? "media_input" : "image_job";

		JsonObject mediaData = new JsonObject();
		mediaData.addProperty("id", image.jobId);
		mediaData.addProperty("type", imageType);
		mediaData.addProperty("url", image.url == null ? "" : image.url);

		JsonObject media = new JsonObject();
		media.addProperty("role", "image");
		media.add("data", mediaData);

		JsonArray medias = new JsonArray();
		medias.add(media);

		JsonObject params = new JsonObject();
		params.add("medias", medias);
		params.addProperty("export_textured_glb", true);

		boolean hasPrompt = description != null && !description.isBlank();
		if (hasPrompt) params.addProperty("prompt", description);
		params.addProperty("detection_threshold", hasPrompt ? 0.1 : 0.02);

		String samJobId = createJob(bearer, SAM_3_3D_JOB_SET_TYPE, params);
		JsonObject job = pollUntilCompleted(bearer, samJobId);

		String glbUrl = extractResultUrl(job);
		if (glbUrl == null) {
			throw new IOException("3D job completed without a result URL.");
		}

		return glbUrl;
	}

	private static String createJob(String bearer, String jobSetType, JsonObject params) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("job_set_type", jobSetType);
		body.add("params", params);

		HttpRequest req = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/jobs"))
				.timeout(Duration.ofSeconds(60))
				.header("Authorization", "Bearer " + bearer)
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
				.build();

		Garnevia.LOGGER.info("Creating Higgsfield job (type={})", jobSetType);
		HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
		if (resp.statusCode() / 100 != 2) {
			throw new IOException("Higgsfield job creation failed for " + jobSetType + ": HTTP " + resp.statusCode() + " - " + truncate(resp.body(), 400));
		}

		JsonElement parsed = JsonParser.parseString(resp.body());
		// The response must be a non-empty JSON array. Only its first element is read, as the new
		// job's id.
		if (!parsed.isJsonArray() || parsed.getAsJsonArray().isEmpty()) {
			throw new IOException("Higgsfield " + jobSetType + " creation returned no job ids: " + truncate(resp.body(), 300));
		}

		return parsed.getAsJsonArray().get(0).getAsString();
	}

	private static JsonObject pollUntilCompleted(String bearer, String jobId) throws Exception {
		// The deadline is wall-clock time in seconds from the config. Each non-final poll sleeps 3
		// s, so a 300 s setting allows at most 100 waits.
		long deadline = System.currentTimeMillis() + GarneviaConfig.JOB_TIMEOUT_SECONDS.get() * 1000L;

		while (System.currentTimeMillis() < deadline) {
			HttpRequest poll = HttpRequest.newBuilder(URI.create(apiBase() + "/creative-apps/jobs/" + jobId))
					.timeout(Duration.ofSeconds(30))
					.header("Authorization", "Bearer " + bearer)
					.header("Accept", "application/json")
					.GET()
					.build();

			HttpResponse<String> resp = HTTP.send(poll, HttpResponse.BodyHandlers.ofString());
			if (resp.statusCode() / 100 != 2) {
				throw new IOException("Higgsfield job poll failed: HTTP " + resp.statusCode() + " - " + truncate(resp.body(), 300));
			}

			JsonObject job = JsonParser.parseString(resp.body()).getAsJsonObject();
			// A missing or null status counts as still pending, like any other unrecognized value.
			String status = job.has("status") && !job.get("status").isJsonNull() ? job.get("status").getAsString() : "";
			switch (status) {
				case "completed" -> {
					return job;
				}
				// These terminal statuses fail at once instead of waiting out the deadline.
				case "failed", "nsfw", "canceled" -> throw new IOException("Higgsfield job " + jobId + " ended with status: " + status);
				default -> Thread.sleep(POLL_INTERVAL_MS);
			}
		}

		throw new IOException("Higgsfield job " + jobId + " timed out after " + GarneviaConfig.JOB_TIMEOUT_SECONDS.get() + "s");
	}

	/**
	 * Tries raw_result.url first, then a top-level result_url, then web_optimized_result.url. It
	 * returns the first one present, or null if none is.
	 */
	private static String extractResultUrl(JsonObject job) {
		String url = optResultUrl(job, "raw_result");
		if (url != null) return url;

		url = optString(job, "result_url");
		if (url != null) return url;

		return optResultUrl(job, "web_optimized_result");
	}

	private static String optResultUrl(JsonObject job, String key) {
		if (!job.has(key) || job.get(key).isJsonNull()) return null;
		JsonElement el = job.get(key);
		// A non-object value under the key is treated as absent rather than throwing.
		if (!el.isJsonObject()) return null;
		return optString(el.getAsJsonObject(), "url");
	}

	private static String optString(JsonObject json, String key) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
	}

	private static byte[] download(String url) throws IOException, InterruptedException {
		// The result URL is fetched without the bearer header, unlike the job API calls.
		HttpRequest get = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofMinutes(2))
				.GET()
				.build();
		HttpResponse<byte[]> resp = HTTP.send(get, HttpResponse.BodyHandlers.ofByteArray());
		if (resp.statusCode() / 100 != 2) {
			throw new IOException("Failed to download " + url + ": HTTP " + resp.statusCode());
		}
		return resp.body();
	}

	private static String apiBase() throws IOException {
		String base = GarneviaConfig.apiBaseUrl();
		if (base == null || base.isBlank()) {
			throw new IOException("Higgsfield is not configured: set 'higgsfield.apiBaseUrl'.");
		}
		// Trailing slashes are stripped so appended paths start with exactly one slash, e.g.
		// "base//" becomes "base".
		return base.replaceAll("/+$", "");
	}

	private static String truncate(String s, int max) {
		if (s == null) return "";
		// Keeps error messages bounded: a 1000-character body cut at 400 becomes its first 400
		// characters plus "...".
		return s.length() <= max ? s : s.substring(0, max) + "...";
	}
}

/*
 * Describes a cached sequence of video frames on disk and carries it through Minecraft's data and
 * network codecs as a single JSON string. Both codecs map through serialize and parse, and parse
 * never throws, so unparseable text becomes EMPTY instead of a codec error. frameFolder is only
 * used when it resolves to a path strictly inside cacheRoot. Otherwise frame lookups point
 * directly into the cache root. framePath wraps any frame index into range and tries zero-based,
 * then one-based numbering, while numberedFramePath picks the first existing image extension.
 */
package com.garnevia.video;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.fml.loading.FMLPaths;

public record FilmRollData(
		String source,
		String jobId,
		String frameFolder,
		int frameCount,
		int fps,
		int width,
		int height,
		double durationSeconds) {
	/**
	 * Returned whenever nothing is stored or parsing fails. Its fps of 12 matches parse's
	 * fallback, so EMPTY survives a serialize/parse round trip unchanged.
	 */
	public static final FilmRollData EMPTY = new FilmRollData("", "", "", 0, 12, 0, 0, 0.0D);

	public static final Codec<FilmRollData> CODEC = Codec.STRING.xmap(FilmRollData::parse, FilmRollData::serialize);
	public static final StreamCodec<ByteBuf, FilmRollData> STREAM_CODEC =
			ByteBufCodecs.STRING_UTF8.map(FilmRollData::parse, FilmRollData::serialize);

	/**
	 * Checks only the record's values and the containment of frameFolder in the cache; it does not
	 * check that any frame file exists.
	 */
	public boolean hasFrames() {
		return !this.frameFolder.isBlank() && this.frameCount > 0 && this.fps > 0 && cachedFrameFolder() != null;
	}

	public static Path cacheRoot() {
		return FMLPaths.GAMEDIR.get().resolve("higgsfield").resolve("video").toAbsolutePath().normalize();
	}

	/**
	 * Returns null for a folder outside cacheRoot, for cacheRoot itself, or for text that cannot
	 * become a path. Normalizing first means a value like root/../elsewhere is judged by where it
	 * really points.
	 */
	private Path cachedFrameFolder() {
		try {
			Path root = cacheRoot();
			Path folder = Path.of(this.frameFolder).toAbsolutePath().normalize();
			return folder.startsWith(root) && !folder.equals(root) ? folder : null;
		} catch (InvalidPathException e) {
			return null;
		}
	}

	public Path framePath(int frame) {
		// floorMod wraps out-of-range indices: with 10 frames, 23 becomes 3 and -1 becomes 9. With
		// no frames every index maps to 0, which avoids a modulo by zero.
		int safeFrame = this.frameCount <= 0 ? 0 : Math.floorMod(frame, this.frameCount);
		Path zeroBased = numberedFramePath(safeFrame);
		if (Files.exists(zeroBased)) {
			return zeroBased;
		}

		// Falls back to one-based naming, so index 3 looks for frame-00004. If neither file
		// exists, the zero-based path is still returned.
		Path oneBased = numberedFramePath(safeFrame + 1);
		return Files.exists(oneBased) ? oneBased : zeroBased;
	}

	private Path numberedFramePath(int frame) {
		// Five-digit zero padding matches the names VideoCache writes, e.g. frame 7 gives
		// frame-00007.
		String baseName = "frame-" + String.format("%05d", frame);
		Path folder = cachedFrameFolder();
		// When the stored folder fails the containment check, the name is resolved directly under
		// cacheRoot instead.
		if (folder == null) {
			return cacheRoot().resolve(baseName + ".png");
		}

		for (String extension : List.of(".png", ".jpg", ".jpeg", ".webp")) {
			Path path = folder.resolve(baseName + extension);
			if (Files.exists(path)) {
				return path;
			}
		}

		return folder.resolve(baseName + ".png");
	}

	public String serialize() {
		JsonObject json = new JsonObject();
		json.addProperty("source", this.source);
		json.addProperty("jobId", this.jobId);
		json.addProperty("frameFolder", this.frameFolder);
		json.addProperty("frameCount", this.frameCount);
		json.addProperty("fps", this.fps);
		json.addProperty("width", this.width);
		json.addProperty("height", this.height);
		json.addProperty("durationSeconds", this.durationSeconds);
		return json.toString();
	}

	/**
	 * Missing or null keys take defaults. Any Gson failure, such as a non-object document or a
	 * non-numeric count, is caught and yields EMPTY.
	 */
	public static FilmRollData parse(String value) {
		if (value == null || value.isBlank()) {
			return EMPTY;
		}

		try {
			JsonObject json = JsonParser.parseString(value).getAsJsonObject();
			return new FilmRollData(
					string(json, "source"),
					string(json, "jobId"),
					string(json, "frameFolder"),
					integer(json, "frameCount", 0),
					integer(json, "fps", 12),
					integer(json, "width", 0),
					integer(json, "height", 0),
					decimal(json, "durationSeconds", 0.0D));
		} catch (RuntimeException ignored) {
			return EMPTY;
		}
	}

	private static String string(JsonObject json, String key) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
	}

	private static int integer(JsonObject json, String key, int fallback) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : fallback;
	}

	private static double decimal(JsonObject json, String key, double fallback) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsDouble() : fallback;
	}
}

/*
 * Downloads a job's remote frames into a new folder under the game directory and summarizes them
 * as a FilmRollData. cacheRemoteFrames sorts the frames by index and saves each one as a
 * zero-padded frame file. It then lists the folder through sortedFrames to count what was written,
 * and reads the first image to get width and height. An empty frame list, an empty folder, an
 * unreadable first image or a non-2xx download each abort with an IOException.
 */
package com.garnevia.video;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.neoforged.fml.loading.FMLPaths;

public final class VideoCache {
	/**
	 * One client is shared by all downloads. The 30 s limit covers only connecting, since each
	 * request sets its own 60 s timeout.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(30))
			.build();

	private VideoCache() {
	}

	public record RemoteFrame(String url, int frameIndex, double timestampSeconds) {
	}

	public static FilmRollData cacheRemoteFrames(String source, String jobId, List<RemoteFrame> frames, int fps) throws Exception {
		if (frames.isEmpty()) {
			throw new IOException("Video frame API returned no frames.");
		}

		Path frameFolder = FMLPaths.GAMEDIR.get()
				.resolve("higgsfield")
				.resolve("video")
				.resolve(safeFolderName(source) + "-" + System.currentTimeMillis());
		Files.createDirectories(frameFolder);

		List<RemoteFrame> sortedFrames = frames.stream().sorted(Comparator.comparingInt(RemoteFrame::frameIndex)).toList();
		for (RemoteFrame frame : sortedFrames) {
			// Files are named by the API's frameIndex rather than by list position, so gaps in the
			// indices stay as gaps in the names.
			Path target = frameFolder.resolve("frame-" + String.format("%05d", frame.frameIndex()) + ".png");
			downloadFrame(frame.url(), target);
		}

		List<Path> cachedFrames = sortedFrames(frameFolder);
		if (cachedFrames.isEmpty()) {
			throw new IOException("Video frame API produced no cached frames.");
		}

		BufferedImage firstFrame = ImageIO.read(cachedFrames.getFirst().toFile());
		if (firstFrame == null) {
			throw new IOException("Cached video frame is not readable: " + cachedFrames.getFirst());
		}

		// Duration is the larger of frame count divided by fps and the last frame's timestamp. For
		// example, 24 frames at 12 fps with a last timestamp of 2.5 gives 2.5 seconds.
		double durationSeconds = Math.max((double) cachedFrames.size() / fps, sortedFrames.getLast().timestampSeconds());
		return new FilmRollData(source, jobId, frameFolder.toString(), cachedFrames.size(), fps, firstFrame.getWidth(), firstFrame.getHeight(), durationSeconds);
	}

	public static List<Path> sortedPngFrames(Path folder) throws IOException {
		return sortedFrames(folder).stream()
				.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
				.toList();
	}

	public static List<Path> sortedFrames(Path folder) throws IOException {
		if (!Files.isDirectory(folder)) {
			return List.of();
		}

		// Sorting by file name gives numeric order because the names are zero-padded to five
		// digits.
		try (Stream<Path> stream = Files.list(folder)) {
			return stream.filter(VideoCache::isSupportedFrameImage)
					.sorted(Comparator.comparing(path -> path.getFileName().toString()))
					.toList();
		}
	}

	private static void downloadFrame(String url, Path target) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(60))
				.GET()
				.build();
		// The body is streamed straight into the target file, which is written before the status
		// code is checked.
		HttpResponse<Path> response = HTTP.send(request, HttpResponse.BodyHandlers.ofFile(target));
		if (response.statusCode() / 100 != 2) {
			throw new IOException("Failed to download video frame, HTTP " + response.statusCode());
		}
	}

	private static boolean isSupportedFrameImage(Path path) {
		String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
		return fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg");
	}

	private static String safeFolderName(String value) {
		// Every character other than a letter, digit, dot, underscore or hyphen becomes a hyphen,
		// e.g. "my clip/1" gives "my-clip-1". A null or blank result falls back to "video".
		String safe = value == null ? "video" : value.replaceAll("[^a-zA-Z0-9._-]", "-");
		return safe.isBlank() ? "video" : safe;
	}
}

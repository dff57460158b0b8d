// Stand-in for the AI service (not the real one): the media it "generates". Every result is
// computed from the request: pictures drawn from the prompt's words, clips animated from them,
// and a relief mesh made from a source image.
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds every output deterministically from its inputs: a picture's colours, shape kinds,
 * positions and sizes come from hashing the lower-cased prompt and each word, so the same prompt,
 * size, references and time give the same image. A clip is that picture redrawn with the time set
 * to frame index divided by CLIP_FPS, with each frame JPEG-encoded. The relief downsamples the
 * image to a grid at most 64 cells on its long side and splits foreground from the border's mean
 * colour. It raises each cell by its breadth-first distance from the silhouette and packs
 * positions, UVs, indices and a PNG texture into one binary glTF buffer.
 */
final class Media {
    /** Frame rate of the clips this stand-in renders; video-frame jobs resample them. */
    static final int CLIP_FPS = 10;

    private static final Map<String, Color> COLOUR_WORDS = Map.ofEntries(
            Map.entry("red", new Color(0xD03030)), Map.entry("orange", new Color(0xF08020)),
            Map.entry("yellow", new Color(0xF0D030)), Map.entry("gold", new Color(0xD4AF37)),
            Map.entry("green", new Color(0x30A040)), Map.entry("lime", new Color(0x90E040)),
            Map.entry("blue", new Color(0x3060D0)), Map.entry("cyan", new Color(0x30C0D0)),
            Map.entry("purple", new Color(0x8040C0)), Map.entry("pink", new Color(0xF080B0)),
            Map.entry("brown", new Color(0x8B5A2B)), Map.entry("black", new Color(0x202020)),
            Map.entry("white", new Color(0xF4F4F4)), Map.entry("gray", new Color(0x808080)),
            Map.entry("grey", new Color(0x808080)), Map.entry("silver", new Color(0xC0C0C8)),
            Map.entry("sky", new Color(0x87CEEB)), Map.entry("sunset", new Color(0xFF7E5F)),
            Map.entry("night", new Color(0x101840)), Map.entry("forest", new Color(0x228B22)),
            Map.entry("ocean", new Color(0x1E5AA8)), Map.entry("sea", new Color(0x2E8BC0)),
            Map.entry("fire", new Color(0xFF4500)), Map.entry("snow", new Color(0xFAFAFF)),
            Map.entry("grass", new Color(0x4CAF50)), Map.entry("sand", new Color(0xE2C290)),
            Map.entry("stone", new Color(0x8A8A8A)), Map.entry("wood", new Color(0x9C6B3C)));

    private Media() {
    }

    // ---------------------------------------------------------------- pictures and clips

    /** Width and height for an aspect ratio "a:b" with the given long side. */
    static int[] size(String aspectRatio, int longSide) {
        double a = 1, b = 1;
        if (aspectRatio != null && aspectRatio.matches("\\s*\\d+(\\.\\d+)?\\s*:\\s*\\d+(\\.\\d+)?\\s*")) {
            String[] parts = aspectRatio.split(":");
            a = Double.parseDouble(parts[0].trim());
            b = Double.parseDouble(parts[1].trim());
        }
        if (a <= 0 || b <= 0) {
            a = b = 1;
        }
        return a >= b ? new int[] {longSide, Math.max(1, (int) Math.round(longSide * b / a))}
                : new int[] {Math.max(1, (int) Math.round(longSide * a / b)), longSide};
    }

    /**
     * Draws the prompt: colour words tint the scene, each other word becomes a shape whose kind,
     * place and colour come from the word's hash. References are scaled in as a backdrop. A prompt
     * asking for a plain white background gets one, with its shapes kept in the centre. {@code t}
     * (seconds) moves the shapes, for clip frames.
     */
    static BufferedImage picture(String prompt, int w, int h, List<BufferedImage> refs, double t) {
        String text = prompt == null ? "" : prompt.toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>();
        boolean isolated = text.contains("white background") || text.contains("isolated");
        for (String word : text.split("[^a-z0-9]+")) {
            // On an isolated subject, the backdrop's own words draw nothing.
            if (word.length() >= 3 && !(isolated && List.of("white", "background", "plain", "isolated").contains(word))) {
                words.add(word);
            }
        }
        List<Color> colours = new ArrayList<>();
        for (String word : words) {
            Color c = COLOUR_WORDS.get(word);
            if (c != null) {
                colours.add(c);
            }
        }
        long seed = hash(text);
        Color first = colours.isEmpty() ? hue(seed) : colours.get(0);
        Color second = colours.size() > 1 ? colours.get(1) : hue(seed >>> 17);

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (isolated) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
        } else {
            g.setPaint(new java.awt.GradientPaint(0, 0, first.darker(), 0, h, second));
            g.fillRect(0, 0, w, h);
        }
        if (!refs.isEmpty()) {
            // Each reference gets an equal column, scaled to cover it, blended over the backdrop.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, isolated ? 0.9f : 0.6f));
            int n = refs.size();
            for (int i = 0; i < n; i++) {
                int x0 = i * w / n, x1 = (i + 1) * w / n;
                BufferedImage ref = refs.get(i);
                double scale = Math.max((double) (x1 - x0) / ref.getWidth(), (double) h / ref.getHeight());
                int rw = (int) Math.ceil(ref.getWidth() * scale), rh = (int) Math.ceil(ref.getHeight() * scale);
                Graphics2D clip = (Graphics2D) g.create(x0, 0, x1 - x0, h);
                clip.drawImage(ref, (x1 - x0 - rw) / 2, (h - rh) / 2, rw, rh, null);
                clip.dispose();
            }
            g.setComposite(AlphaComposite.SrcOver);
        }
        int min = Math.min(w, h);
        if (words.isEmpty()) {
            words.add("blank");
        }
        int count = Math.min(words.size(), 12);
        for (int i = 0; i < count; i++) {
            String word = words.get(i);
            long hw = hash(word + "#" + i);
            Color c = COLOUR_WORDS.getOrDefault(word, i % 2 == 0 ? blend(first, hue(hw), 0.5) : blend(second, hue(hw), 0.5));
            double cx, cy;
            if (isolated) {
                cx = 0.5 + (unit(hw >>> 8) - 0.5) * 0.3;
                cy = 0.5 + (unit(hw >>> 16) - 0.5) * 0.3;
            } else {
                cx = 0.1 + 0.8 * unit(hw >>> 8);
                cy = 0.1 + 0.8 * unit(hw >>> 16);
            }
            double phase = unit(hw >>> 24) * Math.PI * 2;
            cx += Math.sin(t * 1.7 + phase) * 0.06;
            cy += Math.cos(t * 1.3 + phase) * 0.04;
            int size = (int) (min * (isolated ? 0.18 + 0.2 * unit(hw >>> 32) : 0.1 + 0.3 * unit(hw >>> 32)));
            int x = (int) (cx * w) - size / 2, y = (int) (cy * h) - size / 2;
            g.setColor(c);
            switch ((int) ((hw >>> 40) % 4)) {
                case 0 -> g.fillOval(x, y, size, size);
                case 1 -> g.fillRect(x, y, size, (int) (size * 0.7));
                case 2 -> g.fillPolygon(new Polygon(new int[] {x, x + size / 2, x + size}, new int[] {y + size, y, y + size}, 3));
                default -> {
                    g.setStroke(new BasicStroke(Math.max(2, size / 8f)));
                    g.drawOval(x, y, size, size);
                }
            }
            g.setColor(c.darker());
            g.setStroke(new BasicStroke(Math.max(1, min / 200f)));
            g.drawOval(x + size / 4, y + size / 4, size / 2, size / 2);
        }
        g.dispose();
        return img;
    }

    /** A clip of {@code seconds} at {@link #CLIP_FPS}, its JPEG frames drawn from the prompt. */
    static Clip clip(String prompt, int w, int h, double seconds) {
        int frames = Math.max(1, (int) Math.round(seconds * CLIP_FPS));
        List<byte[]> jpegs = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            jpegs.add(encode(picture(prompt, w, h, List.of(), (double) i / CLIP_FPS), "jpg"));
        }
        return new Clip(jpegs, CLIP_FPS, jpegs.size() / (double) CLIP_FPS);
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedImage src = img;
            if ("jpg".equals(format) && img.getColorModel().hasAlpha()) {
                src = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = src.createGraphics();
                g.drawImage(img, 0, 0, Color.WHITE, null);
                g.dispose();
            }
            if (!ImageIO.write(src, format, out)) {
                throw new IOException("no ImageIO writer for " + format);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Decodes an image ImageIO can read (PNG, JPEG, GIF, BMP), or null. */
    static BufferedImage decode(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    static BufferedImage scaled(BufferedImage src, int maxSide) {
        double s = Math.min(1.0, (double) maxSide / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * s)), h = Math.max(1, (int) Math.round(src.getHeight() * s));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** A video input: its JPEG frames and their timing. */
    record Clip(List<byte[]> frames, double fps, double durationSeconds) {
        /** The frame shown at time {@code t} seconds. */
        byte[] frameAt(double t) {
            int index = (int) Math.floor(t * fps + 1e-9);
            return frames.get(Math.max(0, Math.min(frames.size() - 1, index)));
        }
    }

    // ---------------------------------------------------------------- binary glTF

    /**
     * A textured relief of the image's non-background pixels as a GLB: the background colour is
     * taken from the border, each foreground cell of a grid (at most 64x64) becomes a quad on the
     * front and the back, bulging with the distance from the silhouette, both meeting at its edge.
     */
    static byte[] reliefGlb(BufferedImage src, double threshold) {
        int gw, gh;
        int longSide = Math.min(64, Math.max(src.getWidth(), src.getHeight()));
        if (src.getWidth() >= src.getHeight()) {
            gw = longSide;
            gh = Math.max(1, (int) Math.round(longSide * (double) src.getHeight() / src.getWidth()));
        } else {
            gh = longSide;
            gw = Math.max(1, (int) Math.round(longSide * (double) src.getWidth() / src.getHeight()));
        }
        BufferedImage grid = new BufferedImage(gw, gh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = grid.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, gw, gh, null);
        g.dispose();

        // Background = mean colour of the border cells.
        long r = 0, gg = 0, b = 0, a = 0, n = 0;
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                if (x == 0 || y == 0 || x == gw - 1 || y == gh - 1) {
                    int p = grid.getRGB(x, y);
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    gg += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
            }
        }
        boolean transparentBackground = a / n < 128;
        double limit = Math.max(0.01, threshold) * Math.sqrt(3 * 255.0 * 255.0);
        boolean[][] fg = new boolean[gh][gw];
        int fgCount = 0;
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                int p = grid.getRGB(x, y);
                boolean opaque = (p >>> 24) >= 128;
                double dr = ((p >> 16) & 0xFF) - r / (double) n, dg = ((p >> 8) & 0xFF) - gg / (double) n, db = (p & 0xFF) - b / (double) n;
                fg[y][x] = opaque && (transparentBackground || Math.sqrt(dr * dr + dg * dg + db * db) > limit);
                if (fg[y][x]) {
                    fgCount++;
                }
            }
        }
        if (fgCount == 0) {
            // Nothing stands out from the background: the whole picture becomes the relief.
            for (boolean[] row : fg) {
                java.util.Arrays.fill(row, true);
            }
        }
        // Distance (in cells) from the silhouette, by breadth-first search from the background.
        int[][] dist = new int[gh][gw];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                boolean edge = x == 0 || y == 0 || x == gw - 1 || y == gh - 1;
                if (fg[y][x] && !edge && fg[y - 1][x] && fg[y + 1][x] && fg[y][x - 1] && fg[y][x + 1]) {
                    dist[y][x] = Integer.MAX_VALUE;
                } else {
                    dist[y][x] = fg[y][x] ? 1 : 0;
                    if (fg[y][x]) {
                        queue.add(new int[] {x, y});
                    }
                }
            }
        }
        int maxDist = 1;
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int x = c[0] + d[0], y = c[1] + d[1];
                if (x >= 0 && y >= 0 && x < gw && y < gh && dist[y][x] == Integer.MAX_VALUE) {
                    dist[y][x] = dist[c[1]][c[0]] + 1;
                    maxDist = Math.max(maxDist, dist[y][x]);
                    queue.add(new int[] {x, y});
                }
            }
        }
        double cell = 1.0 / Math.max(gw, gh);
        double depth = 0.25;
        // Corner heights: the lowest of the four cells around the corner (background counts 0).
        int cw = gw + 1, ch = gh + 1;
        double[] height = new double[cw * ch];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                double hmin = Double.MAX_VALUE;
                for (int dy = -1; dy <= 0; dy++) {
                    for (int dx = -1; dx <= 0; dx++) {
                        int cx = x + dx, cy = y + dy;
                        double hv = cx >= 0 && cy >= 0 && cx < gw && cy < gh && fg[cy][cx]
                                ? depth * Math.sqrt((double) dist[cy][cx] / maxDist) : 0;
                        hmin = Math.min(hmin, hv);
                    }
                }
                height[y * cw + x] = hmin;
            }
        }
        List<float[]> positions = new ArrayList<>();
        List<float[]> uvs = new ArrayList<>();
        int[] front = new int[cw * ch], back = new int[cw * ch];
        java.util.Arrays.fill(front, -1);
        java.util.Arrays.fill(back, -1);
        List<Integer> indices = new ArrayList<>();
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                if (!fg[y][x]) {
                    continue;
                }
                int[] corners = {y * cw + x, y * cw + x + 1, (y + 1) * cw + x + 1, (y + 1) * cw + x};
                int[] f = new int[4], bk = new int[4];
                for (int k = 0; k < 4; k++) {
                    int id = corners[k];
                    int vx = id % cw, vy = id / cw;
                    float px = (float) ((vx - gw / 2.0) * cell), py = (float) ((gh / 2.0 - vy) * cell);
                    float hz = (float) height[id];
                    float[] uv = {(float) vx / gw, (float) vy / gh};
                    if (front[id] < 0) {
                        front[id] = positions.size();
                        positions.add(new float[] {px, py, hz});
                        uvs.add(uv);
                        if (hz == 0f) {
                            back[id] = front[id];
                        }
                    }
                    if (back[id] < 0) {
                        back[id] = positions.size();
                        positions.add(new float[] {px, py, -hz});
                        uvs.add(uv);
                    }
                    f[k] = front[id];
                    bk[k] = back[id];
                }
                // corners: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left (counter-clockwise seen from +z: 0,3,2 and 0,2,1)
                indices.addAll(List.of(f[0], f[3], f[2], f[0], f[2], f[1]));
                indices.addAll(List.of(bk[0], bk[2], bk[3], bk[0], bk[1], bk[2]));
            }
        }
        byte[] texture = encode(scaled(src, 256), "png");
        return glb(positions, uvs, indices, texture);
    }

    private static byte[] glb(List<float[]> positions, List<float[]> uvs, List<Integer> indices, byte[] png) {
        int nv = positions.size();
        ByteBuffer pos = ByteBuffer.allocate(nv * 12).order(ByteOrder.LITTLE_ENDIAN);
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] p : positions) {
            for (int k = 0; k < 3; k++) {
                pos.putFloat(p[k]);
                min[k] = Math.min(min[k], p[k]);
                max[k] = Math.max(max[k], p[k]);
            }
        }
        ByteBuffer uv = ByteBuffer.allocate(nv * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (float[] t : uvs) {
            uv.putFloat(t[0]).putFloat(t[1]);
        }
        ByteBuffer idx = ByteBuffer.allocate(indices.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : indices) {
            idx.putInt(i);
        }
        byte[][] views = {pos.array(), uv.array(), idx.array(), png};
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        JsonArray bufferViews = new JsonArray();
        int[] targets = {34962, 34962, 34963, 0};
        for (int i = 0; i < views.length; i++) {
            JsonObject view = new JsonObject();
            view.addProperty("buffer", 0);
            view.addProperty("byteOffset", bin.size());
            view.addProperty("byteLength", views[i].length);
            if (targets[i] != 0) {
                view.addProperty("target", targets[i]);
            }
            bufferViews.add(view);
            bin.writeBytes(views[i]);
            while (bin.size() % 4 != 0) {
                bin.write(0);
            }
        }
        JsonObject gltf = new JsonObject();
        JsonObject asset = new JsonObject();
        asset.addProperty("version", "2.0");
        asset.addProperty("generator", "service stand-in relief (not the real service)");
        gltf.add("asset", asset);
        gltf.addProperty("scene", 0);
        gltf.add("scenes", array(obj("nodes", array(0))));
        JsonObject node = obj("mesh", 0);
        node.addProperty("name", "relief");
        gltf.add("nodes", array(node));
        JsonObject attributes = obj("POSITION", 0);
        attributes.addProperty("TEXCOORD_0", 1);
        JsonObject primitive = new JsonObject();
        primitive.add("attributes", attributes);
        primitive.addProperty("indices", 2);
        primitive.addProperty("material", 0);
        primitive.addProperty("mode", 4);
        gltf.add("meshes", array(obj("primitives", array(primitive))));
        JsonObject pbr = new JsonObject();
        pbr.add("baseColorTexture", obj("index", 0));
        pbr.addProperty("metallicFactor", 0);
        pbr.addProperty("roughnessFactor", 1);
        JsonObject material = obj("pbrMetallicRoughness", pbr);
        material.addProperty("doubleSided", true);
        gltf.add("materials", array(material));
        JsonObject texture = obj("source", 0);
        texture.addProperty("sampler", 0);
        gltf.add("textures", array(texture));
        JsonObject sampler = obj("magFilter", 9729);
        sampler.addProperty("minFilter", 9729);
        gltf.add("samplers", array(sampler));
        JsonObject image = obj("bufferView", 3);
        image.addProperty("mimeType", "image/png");
        gltf.add("images", array(image));
        JsonObject aPos = accessor(0, 5126, nv, "VEC3");
        JsonArray jmin = new JsonArray(), jmax = new JsonArray();
        for (int k = 0; k < 3; k++) {
            jmin.add(min[k]);
            jmax.add(max[k]);
        }
        aPos.add("min", jmin);
        aPos.add("max", jmax);
        gltf.add("accessors", array(aPos, accessor(1, 5126, nv, "VEC2"), accessor(2, 5125, indices.size(), "SCALAR")));
        gltf.add("bufferViews", bufferViews);
        gltf.add("buffers", array(obj("byteLength", bin.size())));

        byte[] json = gltf.toString().getBytes(StandardCharsets.UTF_8);
        int jsonLen = (json.length + 3) & ~3;
        byte[] binBytes = bin.toByteArray();
        int total = 12 + 8 + jsonLen + 8 + binBytes.length;
        ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46546C67).putInt(2).putInt(total);
        out.putInt(jsonLen).putInt(0x4E4F534A).put(json);
        for (int i = json.length; i < jsonLen; i++) {
            out.put((byte) ' ');
        }
        out.putInt(binBytes.length).putInt(0x004E4942).put(binBytes);
        return out.array();
    }

    private static JsonObject accessor(int view, int componentType, int count, String type) {
        JsonObject a = obj("bufferView", view);
        a.addProperty("componentType", componentType);
        a.addProperty("count", count);
        a.addProperty("type", type);
        return a;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number num) {
            o.addProperty(key, num);
        } else if (value instanceof com.google.gson.JsonElement e) {
            o.add(key, e);
        }
        return o;
    }

    private static JsonArray array(Object... items) {
        JsonArray a = new JsonArray();
        for (Object item : items) {
            if (item instanceof Number num) {
                a.add(num);
            } else {
                a.add((com.google.gson.JsonElement) item);
            }
        }
        return a;
    }

    // ---------------------------------------------------------------- helpers

    static long hash(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h ^= b & 0xFF;
            h *= 0x100000001b3L;
        }
        return h ^ (h >>> 29);
    }

    private static double unit(long bits) {
        return (bits & 0xFFFF) / 65535.0;
    }

    private static Color hue(long bits) {
        return Color.getHSBColor((float) unit(bits), 0.55f + 0.35f * (float) unit(bits >>> 20), 0.65f + 0.3f * (float) unit(bits >>> 40));
    }

    private static Color blend(Color a, Color b, double t) {
        return new Color((int) (a.getRed() * (1 - t) + b.getRed() * t), (int) (a.getGreen() * (1 - t) + b.getGreen() * t),
                (int) (a.getBlue() * (1 - t) + b.getBlue() * t));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}

// Stand-in for the AI service's LLM (`llm_text` jobs), not the real one. It reads the limits a
// structure-designer system prompt states (max size, allowed block ids) and answers with a
// blueprint in the JSON form that prompt asks for, shaped by the words of the user prompt.
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike a language model, it builds every reply by fixed rules, so the same system and user
 * prompts always give the same text: reply reads the size limit and block ids out of the system
 * prompt, blueprint picks a kind and size from the prompt's words and draws it into a character
 * grid, and byWords, byKeywords and or choose palette blocks from the allowed ids.
 */
final class Designer {
    private static final Pattern MAX_SIZE = Pattern.compile("at most (\\d+)");
    private static final Pattern BLOCK_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]*[a-z0-9_]");
    private static final Pattern DIMENSIONS = Pattern.compile("(\\d+)\\s*(?:x|by|\\*)\\s*(\\d+)(?:\\s*(?:x|by|\\*)\\s*(\\d+))?");
    private static final Set<String> BUILDINGS = Set.of("house", "home", "hut", "cabin", "cottage", "castle", "tower",
            "shop", "store", "barn", "temple", "church", "villa", "mansion", "shelter", "building", "fort", "fortress",
            "lighthouse", "library", "tavern", "inn", "school", "palace", "bakery", "station");
    private static final Set<String> VEHICLES = Set.of("car", "truck", "bus", "van", "train", "boat", "ship", "plane",
            "airplane", "jet", "tank", "submarine", "rocket", "tractor", "wagon");
    private static final List<String> NOT_FULL = List.of("stairs", "slab", "door", "fence", "pane", "carpet", "torch",
            "lantern", "ladder", "button", "pressure", "sign", "air", "rail", "bars");

    private Designer() {
    }

    /** The LLM's reply: a blueprint when the system prompt asks for one, otherwise plain text. */
    static String reply(String system, String user) {
        String sys = system == null ? "" : system;
        String prompt = user == null ? "" : user.trim();
        // A real model would answer any prompt; here a system prompt lacking either the "layers"
        // or the "palette" word only gets an echo and a word count, and an empty user prompt still
        // counts one word, since splitting "" yields one element.
        if (!(sys.contains("\"layers\"") && sys.contains("\"palette\""))) {
            return "(stand-in LLM) You asked: \"" + prompt + "\". " + prompt.split("\\s+").length
                    + " words received; no blueprint was requested by the system prompt.";
        }
        Matcher m = MAX_SIZE.matcher(sys);
        // With no "at most N" phrase the limit is 16, and only the first such phrase counts; reply
        // later raises any limit below 3 to 3.
        int maxSize = m.find() ? Integer.parseInt(m.group(1)) : 16;
        List<String> allowed = new ArrayList<>();
        // Only the lower-cased text after the last "block ids" is scanned, so ids listed earlier
        // are ignored; air ids and repeats are dropped and first-seen order is kept, which decides
        // the later picks when lengths and scores tie.
        int at = sys.lastIndexOf("block ids");
        if (at >= 0) {
            Matcher ids = BLOCK_ID.matcher(sys.substring(at).toLowerCase(Locale.ROOT));
            while (ids.find()) {
                if (!ids.group().endsWith(":air") && !allowed.contains(ids.group())) {
                    allowed.add(ids.group());
                }
            }
        }
        if (allowed.isEmpty()) {
            return "(stand-in LLM) I can't design \"" + prompt + "\": the system prompt allows no blocks to build with.";
        }
        return blueprint(prompt.toLowerCase(Locale.ROOT), Math.max(3, maxSize), allowed).toString();
    }

    private static JsonObject blueprint(String prompt, int maxSize, List<String> allowed) {
        List<String> words = new ArrayList<>();
        for (String w : prompt.split("[^a-z0-9_]+")) {
            if (w.length() >= 3) {
                words.add(w);
            }
        }
        String kind = words.stream().filter(BUILDINGS::contains).findFirst()
                .orElse(words.stream().filter(VEHICLES::contains).findFirst().orElse("object"));
        boolean building = BUILDINGS.contains(kind), vehicle = VEHICLES.contains(kind);

        int[] size = switch (kind) {
            case "tower", "lighthouse" -> new int[] {7, 14, 7};
            case "castle", "fort", "fortress", "palace", "mansion" -> new int[] {15, 9, 13};
            case "hut", "shelter" -> new int[] {6, 5, 6};
            case "ship", "boat", "submarine" -> new int[] {15, 6, 7};
            case "bus", "train", "truck" -> new int[] {13, 5, 5};
            case "plane", "airplane", "jet", "rocket" -> new int[] {13, 5, 11};
            case "tree" -> new int[] {7, 10, 7};
            case "pyramid" -> new int[] {11, 6, 11};
            default -> building ? new int[] {9, 6, 7} : vehicle ? new int[] {9, 4, 5} : new int[] {7, 9, 7};
        };
        double scale = words.stream().anyMatch(w -> Set.of("tiny", "small", "little", "mini").contains(w)) ? 0.6
                : words.stream().anyMatch(w -> Set.of("big", "large", "huge", "giant", "grand", "massive").contains(w)) ? 1.6 : 1.0;
        for (int i = 0; i < 3; i++) {
            size[i] = (int) Math.round(size[i] * scale);
        }
        // For "a small house 10 by 8" the house gives {9, 6, 7}, small scales it to {5, 4, 4}
        // (5.4, 3.6 and 4.2 rounded), and the dimensions then set width 10 and depth 8; with a
        // limit of 16 the building minimum of 5 lifts the height, giving {10, 5, 8}.
        Matcher dims = DIMENSIONS.matcher(prompt);
        if (dims.find()) {
            if (dims.group(3) != null) {
                size = new int[] {Integer.parseInt(dims.group(1)), Integer.parseInt(dims.group(2)), Integer.parseInt(dims.group(3))};
            } else {
                size[0] = Integer.parseInt(dims.group(1));
                size[2] = Integer.parseInt(dims.group(2));
            }
        }
        Matcher tall = Pattern.compile("(\\d+)\\s*(?:blocks?\\s*)?(?:tall|high)").matcher(prompt);
        if (tall.find()) {
            size[1] = Integer.parseInt(tall.group(1));
        }
        int minimum = Math.min(maxSize, building ? 5 : 3);
        for (int i = 0; i < 3; i++) {
            size[i] = Math.max(minimum, Math.min(maxSize, size[i]));
        }
        if (building) {
            size[1] = Math.max(Math.min(maxSize, 4), size[1]);
        }
        int w = size[0], h = size[1], d = size[2];
        char[][][] cells = new char[h][d][w];
        for (char[][] layer : cells) {
            for (char[] row : layer) {
                java.util.Arrays.fill(row, '.');
            }
        }

        Predicate<String> full = id -> NOT_FULL.stream().noneMatch(id::contains);
        Predicate<String> solid = full.and(id -> !id.contains("glass"));
        Map<Character, String> palette = new LinkedHashMap<>();
        String main = byWords(allowed, words, solid);
        if (main == null && Set.of("castle", "fort", "fortress", "tower", "lighthouse", "temple", "church").contains(kind)) {
            main = byKeywords(allowed, solid, null, "stone_bricks", "cobblestone", "stone", "bricks");
        }
        if (main == null) {
            main = byKeywords(allowed, solid, null, "planks", "bricks", "stone", "concrete", "wool", "terracotta", "quartz", "block");
        }
        if (main == null) {
            main = allowed.stream().filter(full).findFirst().orElse(allowed.get(0));
        }
        String floor = or(byKeywords(allowed, solid, main, "smooth_stone", "stone", "cobblestone", "planks"), main);
        String roof = or(byKeywords(allowed, solid, main, "dark_oak_planks", "spruce_planks", "bricks", "deepslate", "stone_bricks", "planks"), main);
        String glass = byKeywords(allowed, id -> id.contains("glass"), null, "glass");
        String trim = or(byKeywords(allowed, solid, main, "_log", "pillar"), main);

        if (building) {
            boolean castle = Set.of("castle", "fort", "fortress", "palace").contains(kind);
            int roofLayers = castle ? Math.min(2, h - 3) : Math.max(1, Math.min(h - 4, (Math.min(w, d) + 1) / 2));
            int wallTop = h - 1 - roofLayers;
            fill(cells, 0, 0, 0, w - 1, d - 1, 'F');
            palette.put('F', floor);
            for (int y = 1; y <= wallTop; y++) {
                for (int z = 0; z < d; z++) {
                    for (int x = 0; x < w; x++) {
                        boolean edgeX = x == 0 || x == w - 1, edgeZ = z == 0 || z == d - 1;
                        if (!edgeX && !edgeZ) {
                            continue;
                        }
                        char c = edgeX && edgeZ ? 'T' : 'W';
                        boolean windowRow = y >= 2 && y < wallTop && (y - 2) % 3 == 0 || wallTop == 2 && y == 2;
                        int along = edgeZ ? x : z, length = edgeZ ? w : d;
                        if (c == 'W' && windowRow && glass != null && along % 3 == 1 && along < length - 1) {
                            c = 'G';
                        }
                        cells[y][z][x] = c;
                    }
                }
            }
            // The door opening: two blocks of air in the middle of the front (z = 0) wall.
            cells[1][0][w / 2] = '.';
            if (wallTop >= 2) {
                cells[2][0][w / 2] = '.';
            }
            palette.put('W', main);
            palette.put('T', trim);
            if (glass != null) {
                palette.put('G', glass);
            }
            for (int k = 0; k < roofLayers; k++) {
                int y = wallTop + 1 + k;
                if (castle) {
                    fill(cells, y, 0, 0, w - 1, d - 1, k == 0 ? 'R' : '.');
                    if (k > 0) {
                        for (int z = 0; z < d; z++) {
                            for (int x = 0; x < w; x++) {
                                if ((x == 0 || z == 0 || x == w - 1 || z == d - 1) && (x + z) % 2 == 0) {
                                    cells[y][z][x] = 'W';
                                }
                            }
                        }
                    }
                } else if (k <= w - 1 - k && k <= d - 1 - k) {
                    fill(cells, y, Math.min(k, w / 2), Math.min(k, d / 2), Math.max(w / 2, w - 1 - k), Math.max(d / 2, d - 1 - k), 'R');
                }
            }
            palette.put('R', roof);
        } else if (vehicle) {
            String wheels = or(byKeywords(allowed, solid, main, "black"), floor);
            fill(cells, 0, 0, 0, w - 1, d - 1, 'B');
            for (int x : new int[] {1, w - 2}) {
                cells[0][0][x] = 'K';
                cells[0][d - 1][x] = 'K';
            }
            int cabinFrom = w / 4, cabinTo = w - 1 - w / 4;
            for (int y = 1; y < h; y++) {
                if (y == 1) {
                    fill(cells, y, 0, 0, w - 1, d - 1, 'B');
                } else {
                    boolean top = y == h - 1;
                    fill(cells, y, cabinFrom, 0, cabinTo, d - 1, top || glass == null ? 'B' : 'G');
                    if (!top) {
                        fill(cells, y, cabinFrom + 1, 1, cabinTo - 1, d - 2, '.');
                    }
                }
            }
            palette.put('B', main);
            palette.put('K', wheels);
            if (glass != null) {
                palette.put('G', glass);
            }
        } else if (words.contains("tree")) {
            String trunk = or(byKeywords(allowed, solid, null, "_log"), main);
            String leaves = or(byKeywords(allowed, solid, null, "leaves", "green", "lime", "moss"), main);
            fill(cells, 0, 0, 0, w - 1, d - 1, 'F');
            palette.put('F', floor);
            // A round canopy over the upper half, the trunk running up into it.
            int trunkTop = Math.max(1, h * 3 / 5);
            double centre = (h / 3.0 + h - 1) / 2.0, radius = (h - 1 - h / 3.0) / 2.0 + 0.5;
            for (int y = 1; y < h; y++) {
                double dy = (y - centre) / radius;
                ellipse(cells, y, w, d, dy * dy < 1 ? Math.sqrt(1 - dy * dy) : 0, 'L');
                if (y <= trunkTop) {
                    cells[y][d / 2][w / 2] = 'T';
                }
            }
            palette.put('T', trunk);
            palette.put('L', leaves);
        } else {
            boolean pyramid = words.contains("pyramid");
            fill(cells, 0, 0, 0, w - 1, d - 1, 'F');
            palette.put('F', floor);
            for (int y = 1; y < h; y++) {
                if (pyramid) {
                    int k = y * Math.min(w, d) / (2 * h);
                    fill(cells, y, k, k, w - 1 - k, d - 1 - k, 'M');
                } else {
                    // A statue-like tapering stack with a wider "head" near the top.
                    double r = 0.85 - 0.5 * y / h + (y > h * 0.7 ? 0.25 : 0);
                    ellipse(cells, y, w, d, r, 'M');
                }
            }
            palette.put('M', main);
        }

        JsonObject out = new JsonObject();
        JsonArray jsize = new JsonArray();
        jsize.add(w);
        jsize.add(h);
        jsize.add(d);
        out.add("size", jsize);
        JsonObject jpalette = new JsonObject();
        for (Map.Entry<Character, String> e : palette.entrySet()) {
            jpalette.addProperty(String.valueOf(e.getKey()), e.getValue());
        }
        out.add("palette", jpalette);
        JsonArray layers = new JsonArray();
        for (char[][] layer : cells) {
            JsonArray rows = new JsonArray();
            for (char[] row : layer) {
                rows.add(new String(row));
            }
            layers.add(rows);
        }
        out.add("layers", layers);
        return out;
    }

    private static void fill(char[][][] cells, int y, int x0, int z0, int x1, int z1, char c) {
        for (int z = Math.max(0, z0); z <= z1 && z < cells[y].length; z++) {
            for (int x = Math.max(0, x0); x <= x1 && x < cells[y][z].length; x++) {
                cells[y][z][x] = c;
            }
        }
    }

    private static void ellipse(char[][][] cells, int y, int w, int d, double r, char c) {
        double cx = (w - 1) / 2.0, cz = (d - 1) / 2.0, rx = Math.max(0.5, r * w / 2.0), rz = Math.max(0.5, r * d / 2.0);
        if (r <= 0) {
            return;
        }
        for (int z = 0; z < d; z++) {
            for (int x = 0; x < w; x++) {
                double dx = (x - cx) / rx, dz = (z - cz) / rz;
                if (dx * dx + dz * dz <= 1.0) {
                    cells[y][z][x] = c;
                }
            }
        }
    }

    /** The allowed id matching most of the prompt's words (a trailing plural 's' ignored), shortest first. */
    private static String byWords(List<String> allowed, List<String> words, Predicate<String> filter) {
        String best = null;
        int bestScore = 0;
        for (String id : allowed.stream().filter(filter).sorted(Comparator.comparingInt(String::length)).toList()) {
            String path = id.substring(id.indexOf(':') + 1);
            int score = 0;
            for (String word : words) {
                String stem = word.endsWith("s") && word.length() > 3 ? word.substring(0, word.length() - 1) : word;
                if (path.contains(stem)) {
                    score++;
                }
            }
            if (score > bestScore) {
                best = id;
                bestScore = score;
            }
        }
        return best;
    }

    /** The shortest allowed id containing the first keyword that has a match, other than {@code not}. */
    private static String byKeywords(List<String> allowed, Predicate<String> filter, String not, String... keywords) {
        for (String keyword : keywords) {
            String hit = allowed.stream().filter(filter).filter(id -> !id.equals(not)).filter(id -> id.contains(keyword))
                    .min(Comparator.comparingInt(String::length)).orElse(null);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private static String or(String value, String fallback) {
        return value != null ? value : fallback;
    }
}

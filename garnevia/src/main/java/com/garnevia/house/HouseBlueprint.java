package com.garnevia.house;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A block grid read from the LLM's JSON reply. The grid is taken literally, by position: nothing
 * is realigned or repaired, so a sloppy reply builds with holes rather than failing.
 */
public final class HouseBlueprint {
    private static final char AIR = '.';

    public final int width;
    public final int height;
    public final int depth;
    /** Indexed [y][z][x]: layer from the ground up, row, character within the row. */
    public final char[][][] cells;
    private final Map<Character, String> palette;

    private HouseBlueprint(int width, int height, int depth, char[][][] cells, Map<Character, String> palette) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.cells = cells;
        this.palette = palette;
    }

    /**
     * '.' is always air, whatever the palette says. A key missing from the palette gives null,
     * which BlueprintBuilder clears and MindcraftTaskExporter writes as air.
     */
    public String blockIdFor(char key) {
        if (key == AIR) return "minecraft:air";
        return palette.get(key);
    }

    /**
     * Reads the first JSON object in the reply that has a "layers" key, so prose or a markdown
     * fence around it is skipped. Each size is capped at maxSize and the grid is filled by
     * position inside that box: extra layers, rows and characters are dropped, missing ones stay
     * air, and characters outside the palette are kept and resolve to null.
     *
     * @throws IllegalArgumentException when the reply holds no blueprint; its message is shown to
     *     the player as "Generation failed: ..."
     */
    public static HouseBlueprint parse(String content, int maxSize) {
        JsonObject root = findBlueprintObject(content == null ? "" : content);
        if (root == null) {
            throw new IllegalArgumentException("The LLM reply did not contain a blueprint JSON object.");
        }
        if (!(root.get("size") instanceof JsonArray size) || size.size() != 3) {
            throw new IllegalArgumentException("The blueprint has no \"size\": [width, height, depth].");
        }
        if (!(root.get("palette") instanceof JsonObject paletteJson)) {
            throw new IllegalArgumentException("The blueprint has no \"palette\" object.");
        }
        if (!(root.get("layers") instanceof JsonArray layers)) {
            throw new IllegalArgumentException("The blueprint has no \"layers\" array.");
        }

        // The cap is applied before the grid is allocated, so a huge declared size costs nothing.
        int width = dimension(size.get(0), maxSize);
        int height = dimension(size.get(1), maxSize);
        int depth = dimension(size.get(2), maxSize);

        Map<Character, String> palette = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : paletteJson.entrySet()) {
            // A cell is one character, so longer keys and non-string ids can never be looked up.
            if (entry.getKey().length() == 1 && entry.getValue().isJsonPrimitive()
                    && entry.getValue().getAsJsonPrimitive().isString()) {
                palette.put(entry.getKey().charAt(0), entry.getValue().getAsString());
            }
        }

        char[][][] cells = new char[height][depth][width];
        for (int y = 0; y < height; y++) {
            JsonArray rows = y < layers.size() && layers.get(y) instanceof JsonArray layer ? layer : new JsonArray();
            for (int z = 0; z < depth; z++) {
                Arrays.fill(cells[y][z], AIR);
                // A row that is missing or not a string stays all air.
                if (z >= rows.size() || !rows.get(z).isJsonPrimitive() || !rows.get(z).getAsJsonPrimitive().isString()) {
                    continue;
                }
                String row = rows.get(z).getAsString();
                for (int x = 0; x < Math.min(width, row.length()); x++) {
                    cells[y][z][x] = row.charAt(x);
                }
            }
        }
        return new HouseBlueprint(width, height, depth, cells, palette);
    }

    /**
     * Tries each '{' in turn and reads one JSON value from there, leniently and ignoring what
     * follows, so "Here you go: ```json {...} ``` Enjoy!" yields the object. Objects without
     * "layers", such as a palette nested in a broken outer object, are passed over.
     */
    private static JsonObject findBlueprintObject(String content) {
        for (int start = content.indexOf('{'); start >= 0; start = content.indexOf('{', start + 1)) {
            try {
                StringReader reader = new StringReader(content);
                reader.skip(start);
                JsonElement element = JsonParser.parseReader(new JsonReader(reader));
                if (element instanceof JsonObject object && object.has("layers")) return object;
            } catch (JsonParseException | IOException e) {
                // Not a complete object from this brace; the next one may be.
            }
        }
        return null;
    }

    /**
     * Read as a double so that 1e12 cannot overflow and a lenient NaN is refused. A fraction is
     * cut off after the cap, so 5.9 gives 5.
     */
    private static int dimension(JsonElement value, int maxSize) {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || !(value.getAsDouble() >= 1)) {
            throw new IllegalArgumentException("The blueprint size must be three numbers of at least 1, got " + value + ".");
        }
        return (int) Math.min(value.getAsDouble(), maxSize);
    }
}

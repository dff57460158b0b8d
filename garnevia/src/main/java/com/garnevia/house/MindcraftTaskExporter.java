/*
 * Turns a blueprint into a construction-task JSON file that an external agent runner can load. The
 * file has one top-level key, the task id, which is made from the prompt and a UTC timestamp. The
 * grid is written layer by layer in the same [y][z][x] order the builder uses, with namespaces
 * stripped from block names. Non-air blocks are counted per name, and those counts are shared out
 * across the agents' starting inventories.
 */
package com.garnevia.house;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;

/** Exports generated blueprints as Mindcraft construction task JSON files. */
public final class MindcraftTaskExporter {
    /**
     * Instant carries no zone, so the formatter needs the UTC zone set before it can format date
     * and time fields.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").withZone(ZoneOffset.UTC);
    /**
     * HTML escaping is off so that characters such as '<' or '=' in a prompt appear literally in
     * the goal text.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private MindcraftTaskExporter() {}

    public static Path writeConstructionTask(
        HouseBlueprint blueprint,
        BlockPos anchor,
        String prompt,
        List<? extends String> whitelist,
        int agentCount,
        int timeoutSeconds,
        Path outputDir
    ) throws IOException {
        // Creating the directory first lets the write below succeed on a first run; an existing
        // directory is not an error.
        Files.createDirectories(outputDir);

        String taskId = taskId(prompt);
        JsonObject root = new JsonObject();
        JsonObject task = new JsonObject();
        JsonObject blueprintJson = new JsonObject();
        JsonArray levels = new JsonArray();
        // A TreeMap keeps the material names sorted, so the materials object and the inventory
        // entries come out in a stable alphabetical order.
        Map<String, Integer> materials = new TreeMap<>();
        Set<String> allowed = new HashSet<>(whitelist);

        for (int y = 0; y < blueprint.height; y++) {
            JsonObject level = new JsonObject();
            level.addProperty("level", y);
            // Each layer records its own origin as the anchor with y raised by the layer index, so
            // layer 2 over an anchor at y=64 gets y=66.
            level.add("coordinates", coordinates(anchor.getX(), anchor.getY() + y, anchor.getZ()));
            JsonArray placement = new JsonArray();
            for (int z = 0; z < blueprint.depth; z++) {
                JsonArray row = new JsonArray();
                for (int x = 0; x < blueprint.width; x++) {
                    char key = blueprint.cells[y][z][x];
                    // Ids that are null, air or missing from the whitelist are all written as
                    // "air", which keeps them out of the material counts below.
                    String blockName = mindcraftBlockName(blueprint.blockIdFor(key), allowed);
                    row.add(blockName);
                    if (!blockName.equals("air")) materials.merge(blockName, 1, Integer::sum);
                }
                placement.add(row);
            }
            level.add("placement", placement);
            levels.add(level);
        }

        JsonObject materialsJson = new JsonObject();
        for (Map.Entry<String, Integer> entry : materials.entrySet()) {
            materialsJson.addProperty(entry.getKey(), entry.getValue());
        }
        blueprintJson.add("materials", materialsJson);
        blueprintJson.add("levels", levels);

        // Clamped to at least 1, because initialInventory divides by this value.
        int agents = Math.max(1, agentCount);
        task.addProperty("type", "construction");
        task.addProperty("goal", "Build this Higgsfield structure from the blueprint: " + truncate(prompt, 160));
        task.addProperty("conversation", "Let's share materials and build this structure from the blueprint.");
        task.addProperty("agent_count", agents);
        task.addProperty("timeout", Math.max(60, timeoutSeconds));
        task.add("blueprint", blueprintJson);
        task.add("initial_inventory", initialInventory(materials, agents));

        root.add(taskId, task);

        // Files.writeString replaces an existing file by default, so the same prompt exported
        // twice within one UTC second writes to the same file.
        Path output = outputDir.resolve(taskId + ".json");
        Files.writeString(output, GSON.toJson(root), StandardCharsets.UTF_8);
        return output.toAbsolutePath();
    }

    private static JsonArray coordinates(int x, int y, int z) {
        JsonArray coordinates = new JsonArray();
        coordinates.add(x);
        coordinates.add(y);
        coordinates.add(z);
        return coordinates;
    }

    /**
     * Agents are keyed "0" to "n-1" as strings, and each starts with a fixed set of tools and 128
     * dirt.
     */
    private static JsonObject initialInventory(Map<String, Integer> materials, int agents) {
        JsonObject inventories = new JsonObject();
        for (int i = 0; i < agents; i++) {
            JsonObject inventory = new JsonObject();
            inventory.addProperty("diamond_pickaxe", 1);
            inventory.addProperty("diamond_axe", 1);
            inventory.addProperty("diamond_shovel", 1);
            inventory.addProperty("dirt", 128);
            inventories.add(Integer.toString(i), inventory);
        }

        // Split each material evenly, giving the remainder to the first agents.
        for (Map.Entry<String, Integer> material : materials.entrySet()) {
            // For example, 7 bricks over 3 agents gives base 2 and remainder 1, so the agents get
            // 3, 2 and 2. A zero share is left out, so with 2 torches and 3 agents, agent "2" gets
            // no torch entry.
            int base = material.getValue() / agents;
            int remainder = material.getValue() % agents;
            for (int i = 0; i < agents; i++) {
                int amount = base + (i < remainder ? 1 : 0);
                if (amount > 0) {
                    inventories.getAsJsonObject(Integer.toString(i)).addProperty(material.getKey(), amount);
                }
            }
        }
        return inventories;
    }

    private static String mindcraftBlockName(String blockId, Set<String> allowed) {
        // Only the text after the first colon is kept, so "minecraft:oak_planks" becomes
        // "oak_planks"; an id without a colon is returned unchanged.
        if (blockId == null || blockId.equals("minecraft:air") || !allowed.contains(blockId)) return "air";
        int separator = blockId.indexOf(':');
        return separator >= 0 ? blockId.substring(separator + 1) : blockId;
    }

    private static String taskId(String prompt) {
        // Each run of non-alphanumeric characters becomes a single underscore, and leading and
        // trailing underscores are then removed, so "A Cozy Cabin!" becomes "a_cozy_cabin".
        String slug = prompt.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", "_")
            .replaceAll("^_+|_+$", "");
        // A prompt with no letters or digits, such as "!!!", gives an empty slug and falls back to
        // this fixed name.
        if (slug.isBlank()) slug = "generated_structure";
        // Cutting the slug at 48 characters can leave a trailing underscore, which is stripped
        // again here.
        if (slug.length() > 48) slug = slug.substring(0, 48).replaceAll("_+$", "");
        return "higgsfield_" + slug + "_" + TIMESTAMP_FORMAT.format(Instant.now());
    }

    private static String truncate(String value, int maxLength) {
        String normalized = value == null ? "" : value.replace('\n', ' ').trim();
        if (normalized.length() <= maxLength) return normalized;
        // Three characters are reserved for the ellipsis, so a 200-character prompt keeps its
        // first 157 characters and the result is exactly 160 long.
        return normalized.substring(0, maxLength - 3) + "...";
    }
}

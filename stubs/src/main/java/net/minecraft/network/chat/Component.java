// Host stand-in for chat text: literal or translated (from the en_us.json files on the
// classpath), with appended siblings; getString() gives the plain text, which is what prints.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;

public class Component {
    /** Namespaces whose lang/en_us.json is read; the launcher adds the mod's id. */
    public static final List<String> NAMESPACES = new ArrayList<>(List.of("minecraft"));
    private static Map<String, String> language;

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    public static Component empty() {
        return literal("");
    }

    /** Chat prints plain text here, so styles are not kept. */
    public Component withStyle(ChatFormatting color) {
        return this;
    }

    public Component withStyle(Style style) {
        return this;
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String translate() {
        String pattern = language().getOrDefault(key, key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        try {
            return String.format(pattern, shown);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    private static synchronized Map<String, String> language() {
        // Read once, at the first translation, so namespaces added afterwards are never loaded,
        // and only the first en_us.json per namespace on the classpath counts; the game merges
        // every resource pack's file and reloads them.
        if (language == null) {
            language = new HashMap<>();
            try {
                List<URL> all = new ArrayList<>();
                for (String namespace : NAMESPACES) {
                    URL url = Component.class.getClassLoader().getResource("assets/" + namespace + "/lang/en_us.json");
                    if (url != null) all.add(url);
                }
                for (URL url : all) {
                    try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        json.entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Could not read the language files", e);
            }
        }
        return language;
    }

    @Override
    public String toString() {
        // Plain text here; the game's toString shows the structure, such as literal{...} with its
        // siblings and style.
        return getString();
    }
}

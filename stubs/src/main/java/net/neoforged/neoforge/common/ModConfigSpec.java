// NeoForge stand-in for a mod's config spec: typed values by dotted path, read from a TOML file
// that is written with the defaults when it is missing. A value that is absent, of the wrong
// kind or out of range keeps its default.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    public void load(Path file) {
        try {
            // Only a missing file is written; NeoForge also rewrites an existing file to correct
            // bad or missing entries.
            if (Files.notExists(file)) {
                CommentedConfig defaults = CommentedConfig.inMemory();
                for (ConfigValue<?> value : values) {
                    defaults.set(value.path, value.defaultValue);
                    if (value.comment != null) defaults.setComment(value.path, value.comment);
                }
                Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file)) {
                    new TomlWriter().write(defaults, writer);
                }
            }
            CommentedConfig read;
            try (Reader reader = Files.newBufferedReader(file)) {
                read = new TomlParser().parse(reader);
            }
            for (ConfigValue<?> value : values) value.load(read.get(value.path));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read config " + file, e);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> reader;
        private T value;

        ConfigValue(String path, T defaultValue, String comment, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.reader = reader;
        }

        void load(Object raw) {
            value = raw == null ? null : reader.apply(raw);
        }

        @Override
        public T get() {
            // Gives the default before load and for absent or rejected entries; NeoForge throws if
            // read before its config loads.
            return value != null ? value : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment, raw -> raw instanceof Number n && n.longValue() >= min && n.longValue() <= max ? n.intValue() : null);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(path, defaultValue, takeComment(), raw -> type.isInstance(raw) ? (T) raw : null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max, takeComment()));
        }

        /** A list whose every element passes the validator; newElement is the UI's default entry. */
        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            // newElement is ignored here.
            return add(new ConfigValue<>(path, defaultValue, takeComment(),
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator) ? (List<? extends T>) list : null));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private String takeComment() {
            String taken = comment;
            comment = null;
            return taken;
        }
    }
}

// FML stand-in: which config file a spec goes to.
package net.neoforged.fml.config;

import java.util.Locale;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}

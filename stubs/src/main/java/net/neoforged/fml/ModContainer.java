// FML stand-in for a loaded mod: its info from neoforge.mods.toml and its config files, kept
// in the game folder's config/.
package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(IModInfo info) {
        this.info = info;
    }

    public IModInfo getModInfo() {
        return info;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        spec.load(FMLPaths.GAMEDIR.get().resolve("config").resolve(info.getModId() + "-" + type.extension() + ".toml"));
    }

    public record IModInfo(String modId, String version) {
        public String getModId() {
            return modId;
        }

        public String getVersion() {
            return version;
        }
    }
}

package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Stand-in for FML's ModConfig: a mod's config spec of one type, kept in <modid>-<type>.toml.
 */
public record ModConfig(Type type, ModConfigSpec spec, String modId) {
    public String getFileName() {
        return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public enum Type {
        SERVER
    }
}

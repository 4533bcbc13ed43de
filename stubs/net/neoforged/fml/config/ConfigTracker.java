package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

/**
 * Stand-in for FML's ConfigTracker: the registered configs, loaded from their TOML files.
 */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new ArrayList<>();

    public void trackConfig(ModConfig config) {
        configs.add(config);
    }

    /**
     * Reads each config of the type from its file in serverConfigDir, corrects it, and writes it
     * back, so a missing file is created with every default. A file that can't be parsed throws.
     */
    public void loadConfigs(ModConfig.Type type, Path configDir, Path serverConfigDir) {
        for (ModConfig config : configs) {
            if (config.type() != type) {
                continue;
            }
            try (CommentedFileConfig file = CommentedFileConfig.builder(serverConfigDir.resolve(config.getFileName()))
                    .sync().preserveInsertionOrder().build()) {
                file.load();
                config.spec().correct(file);
                file.save();
            }
        }
    }
}

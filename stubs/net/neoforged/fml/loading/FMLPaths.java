package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * Stand-in for FML's FMLPaths: folders inside the game folder that the start sets.
 */
public enum FMLPaths {
    CONFIGDIR;

    private static Path gameDir = Path.of("");

    public static void loadAbsolutePaths(Path gameDir) {
        FMLPaths.gameDir = gameDir;
    }

    public Path get() {
        return gameDir.resolve("config");
    }
}

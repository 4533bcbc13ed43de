package net.minecraft.world.level.storage;

/**
 * Stand-in for Minecraft's LevelResource: a folder inside the world folder.
 */
public record LevelResource(String id) {
}

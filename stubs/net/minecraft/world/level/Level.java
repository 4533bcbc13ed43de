package net.minecraft.world.level;

/**
 * Stand-in for Minecraft's Level: the base of ServerLevel, naming the dimension registry.
 */
public abstract class Level {
}

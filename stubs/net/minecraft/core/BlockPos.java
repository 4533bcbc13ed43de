package net.minecraft.core;

/**
 * Stand-in for Minecraft's BlockPos: the block coordinates of a position.
 */
public record BlockPos(int x, int y, int z) {
}

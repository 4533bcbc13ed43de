/*
 * Keeps the bounds in the order given, unlike Minecraft's AABB, which sorts each pair into min and
 * max.
 */
package net.minecraft.world.phys;

/**
 * Stand-in for Minecraft's AABB: an axis-aligned box.
 */
public record AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public boolean contains(Vec3 position) {
        return position.x >= minX && position.x < maxX && position.y >= minY && position.y < maxY
                && position.z >= minZ && position.z < maxZ;
    }
}

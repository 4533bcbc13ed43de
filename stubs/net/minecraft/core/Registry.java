package net.minecraft.core;

/**
 * Stand-in for Minecraft's Registry: gives the id that a registered value is known by.
 */
@FunctionalInterface
public interface Registry<T> {
    String getKey(T value);
}

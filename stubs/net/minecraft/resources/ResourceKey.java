package net.minecraft.resources;

/**
 * Stand-in for Minecraft's ResourceKey: the id of a registered thing, such as a dimension.
 */
public record ResourceKey<T>(String location) {
}

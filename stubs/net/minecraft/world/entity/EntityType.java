package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Stand-in for Minecraft's EntityType: a kind of entity, known by its id.
 */
public record EntityType<T extends Entity>(String id) {
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("minecraft:item");
    public static final EntityType<ServerPlayer> PLAYER = new EntityType<>("minecraft:player");
}

package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's ItemEntity: a dropped item stack that ages one tick each tick.
 */
public class ItemEntity extends Entity {
    private final ItemStack item;
    private int age;

    public ItemEntity(ServerLevel level, Vec3 position, ItemStack item, int age) {
        super(EntityType.ITEM, level, position);
        this.item = item;
        this.age = age;
    }

    public ItemStack getItem() {
        return item;
    }

    public int getAge() {
        return age;
    }

    @Override
    public void tick() {
        // Only counts age here; Minecraft also moves the item and discards it at age 6000.
        age++;
    }
}

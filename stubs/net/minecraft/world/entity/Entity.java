package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's Entity: a thing of some type at a position in a level, alive until it
 * is discarded.
 */
public class Entity {
    private final EntityType<?> type;
    private final ServerLevel level;
    /**
     * Final here, so stub entities never move, unlike Minecraft's.
     */
    private final Vec3 position;
    private Component customName;
    private boolean alive = true;

    public Entity(EntityType<?> type, ServerLevel level, Vec3 position) {
        this.type = type;
        this.level = level;
        this.position = position;
    }

    public EntityType<?> getType() {
        return type;
    }

    public ServerLevel level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public boolean isAlive() {
        return alive;
    }

    public void discard() {
        alive = false;
        level.removeEntity(this);
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    /**
     * Empty here; Minecraft's base tick handles fire, air and portals.
     */
    public void tick() {
    }
}

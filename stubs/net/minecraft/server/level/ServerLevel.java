package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Stand-in for Minecraft's ServerLevel: one dimension of the server and the entities in it.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    // The live lookup: discarding an entity while it is walked breaks the walk.
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server, String dimension) {
        this.server = server;
        this.dimension = new ResourceKey<>(dimension);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            // An entity counts when its position lies in the box; Minecraft counts entities whose
            // bounding boxes intersect it.
            if (entity.getType().equals(type) && box.contains(entity.position()) && predicate.test((T) entity)) {
                found.add((T) entity);
            }
        }
        return found;
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public void tick() {
        entities.forEach(Entity::tick);
    }
}

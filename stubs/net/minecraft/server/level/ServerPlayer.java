package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's ServerPlayer: a named player entity with a permission level (0 to 4),
 * whose messages show on the console.
 */
public class ServerPlayer extends Entity {
    private final String name;
    private final int permissionLevel;

    public ServerPlayer(ServerLevel level, Vec3 position, String name, int permissionLevel) {
        super(EntityType.PLAYER, level, position);
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public String getScoreboardName() {
        return name;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level().getServer(), level(), position(), permissionLevel, this::sendSystemMessage, this);
    }

    public void sendSystemMessage(Component message) {
        // Minecraft sends the message to the player's client; this stub prints it to standard
        // output with the player's name.
        System.out.println("[to " + name + "] " + message.getString());
    }
}

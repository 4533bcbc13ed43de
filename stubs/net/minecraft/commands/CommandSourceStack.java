package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission
 * level, and where its output goes.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final Consumer<Component> output;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, int permissionLevel,
            Consumer<Component> output, ServerPlayer player) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.output = output;
        this.player = player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * A broadcast also goes to the other online players of permission level 2 or more.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        output.accept(text);
        // Minecraft also checks the sendCommandFeedback game rule, picks operators from its op
        // list and wraps the text as an admin message; this stub does none of these.
        if (broadcastToAdmins) {
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != player && other.createCommandSourceStack().hasPermission(2)) {
                    other.sendSystemMessage(text);
                }
            }
        }
    }

    public void sendFailure(Component message) {
        // The Error: prefix belongs to this stub; Minecraft shows the failure text in red.
        output.accept(Component.literal("Error: " + message.getString()));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }
}

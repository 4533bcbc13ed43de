/*
 * Wires Server Sentinel into the server through static event handlers: it builds the
 * /serversentinel command tree and forwards each server tick's start and end to SentinelManager.
 * Pre and Post tick events bracket every tick, so tickStart always runs before tickEnd for the
 * same tick. Each command handler hands its work to a SentinelManager method and reports the
 * outcome to the caller as chat feedback. Optional Brigadier arguments fall back to the class
 * defaults when omitted.
 */
package net.talnebex.serversentinel;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SentinelEvents {
    /**
     * Used when a cleanup command is given without a radius; typed radii are limited to 1 through
     * 512.
     */
    private static final int DEFAULT_CLEANUP_RADIUS = 64;
    /**
     * Used when a top command is given without a limit; typed limits are limited to 1 through 25.
     */
    private static final int DEFAULT_TOP_LIMIT = 10;

    private SentinelEvents() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // The permission lambda calls get() on every check rather than capturing the level at
        // registration, so it follows the current config value. Every subcommand sits under this
        // one requires, so a source below the level sees none of them.
        event.getDispatcher().register(Commands.literal("serversentinel")
                .requires(source -> source.hasPermission(SSConfig.NOTIFY_PERMISSION_LEVEL.get()))
                .then(Commands.literal("status")
                        .executes(context -> status(context.getSource())))
                .then(Commands.literal("lag")
                        .executes(context -> lag(context.getSource())))
                .then(Commands.literal("top")
                        .then(Commands.literal("chunks")
                                .executes(context -> topChunks(context.getSource(), DEFAULT_TOP_LIMIT))
                                .then(Commands.argument("limit", IntegerArgumentType.integer(1, 25))
                                        .executes(context -> topChunks(context.getSource(), IntegerArgumentType.getInteger(context, "limit")))))
                        .then(Commands.literal("entities")
                                .executes(context -> topEntities(context.getSource(), DEFAULT_TOP_LIMIT))
                                .then(Commands.argument("limit", IntegerArgumentType.integer(1, 25))
                                        .executes(context -> topEntities(context.getSource(), IntegerArgumentType.getInteger(context, "limit"))))))
                .then(Commands.literal("cleanup")
                        .then(Commands.literal("items")
                                .then(Commands.literal("dryrun")
                                        .executes(context -> cleanupItems(context.getSource(), DEFAULT_CLEANUP_RADIUS, true))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 512))
                                                .executes(context -> cleanupItems(context.getSource(), IntegerArgumentType.getInteger(context, "radius"), true))))
                                .then(Commands.literal("run")
                                        .executes(context -> cleanupItems(context.getSource(), DEFAULT_CLEANUP_RADIUS, false))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 512))
                                                .executes(context -> cleanupItems(context.getSource(), IntegerArgumentType.getInteger(context, "radius"), false))))))
                .then(Commands.literal("watch")
                        .then(Commands.literal("on")
                                .executes(context -> watch(context.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(context -> watch(context.getSource(), false))))
                .then(Commands.literal("reload")
                        .executes(context -> reload(context.getSource())))
                .then(Commands.literal("debug")
                        .executes(context -> debug(context.getSource()))));
    }

    @SubscribeEvent
    public static void serverTickPre(ServerTickEvent.Pre event) {
        // Runs before the server processes the tick, opening the timing window that the matching
        // Post handler closes.
        SentinelManager.tickStart();
    }

    @SubscribeEvent
    public static void serverTickPost(ServerTickEvent.Post event) {
        // Passes the server so the manager can reach server state when the tick completes.
        SentinelManager.tickEnd(event.getServer());
    }

    private static int status(CommandSourceStack source) {
        // The component supplier is only invoked when the source accepts feedback, so the status
        // text may not be built at all for a silent source.
        source.sendSuccess(() -> SentinelManager.status(source.getServer()), false);
        return 1;
    }

    private static int lag(CommandSourceStack source) {
        // The false flag keeps read-only reports to the caller and out of broadcasts to other
        // operators.
        source.sendSuccess(SentinelManager::lagStatus, false);
        return 1;
    }

    private static int topChunks(CommandSourceStack source, int limit) {
        source.sendSuccess(() -> Component.literal(SentinelManager.topChunksText(limit)), false);
        return 1;
    }

    private static int topEntities(CommandSourceStack source, int limit) {
        source.sendSuccess(() -> Component.literal(SentinelManager.topEntitiesText(limit)), false);
        return 1;
    }

    /**
     * Works at the caller's own level and position, so a console source cleans around wherever
     * that source is placed. For example, "cleanup items run" with no radius passes 64 and dryRun
     * false.
     */
    private static int cleanupItems(CommandSourceStack source, int radius, boolean dryRun) {
        ServerLevel level = source.getLevel();
        Vec3 center = source.getPosition();
        SentinelManager.CleanupResult result = SentinelManager.cleanupItems(level, center, radius, dryRun);
        // The broadcast flag is the inverse of dryRun: a dry run reports only to the caller, while
        // a real removal is also announced to other operators.
        source.sendSuccess(result::message, !dryRun);
        return 1;
    }

    private static int watch(CommandSourceStack source, boolean enabled) {
        // The new watch state is applied before the message is sent, and the message echoes the
        // requested value rather than reading it back.
        SentinelManager.setWatch(enabled);
        source.sendSuccess(() -> Component.literal("Server Sentinel watch is now " + (enabled ? "on" : "off") + "."), true);
        return 1;
    }

    private static int reload(CommandSourceStack source) {
        // A false result returns 0 to Brigadier, marking the command as failed, and the success
        // message is skipped.
        if (!SentinelManager.reload(source.getServer())) {
            source.sendFailure(Component.literal("Server Sentinel reload failed."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Server Sentinel reloaded."), true);
        return 1;
    }

    private static int debug(CommandSourceStack source) {
        // The toggle returns the state after flipping, which the message reports; running debug
        // twice returns to the starting state.
        boolean enabled = SentinelManager.toggleDebug();
        source.sendSuccess(() -> Component.literal("Server Sentinel debug is now " + (enabled ? "on" : "off") + "."), true);
        return 1;
    }
}

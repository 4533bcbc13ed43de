package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.LongStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Stand-in for Minecraft's dedicated server: a world folder with three levels, the players online,
 * the commands, and the tick loop's single tick, which posts the tick events around the levels'
 * tick.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final long[] tickTimes = new long[100];
    private int tickCount;
    private long tickLagNanos;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        for (String dimension : new String[] {"minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"}) {
            levels.put(dimension, new ServerLevel(this, dimension));
        }
    }

    /**
     * Loads the SERVER configs from the world's serverconfig folder, then has the commands
     * registered.
     */
    public void start() throws IOException {
        Path serverConfig = getWorldPath(new LevelResource("serverconfig"));
        Files.createDirectories(serverConfig);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, FMLPaths.CONFIGDIR.get(), serverConfig);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public void tickServer() {
        long start = System.nanoTime();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        levels.values().forEach(ServerLevel::tick);
        // Stands in for the work of a loaded server.
        LockSupport.parkNanos(tickLagNanos);
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
    }

    public void setTickLagMillis(int millis) {
        tickLagNanos = millis * 1_000_000L;
    }

    /**
     * The average over the last 100 ticks.
     */
    public long getAverageTickTimeNanos() {
        return LongStream.of(tickTimes).sum() / Math.max(1, Math.min(tickCount, tickTimes.length));
    }

    public int getTickCount() {
        return tickCount;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(String dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id());
    }

    /**
     * The console's source: permission level 4, in the overworld at 0 0 0, printing to the console.
     */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, getLevel("minecraft:overworld"), new Vec3(0, 0, 0), 4,
                message -> System.out.println(message.getString()), null);
    }
}

package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.talnebex.serversentinel.ServerSentinel;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Stand-in for the dedicated server's start: loads the mod, starts the server in the run folder,
 * runs 20 ticks a second and, between ticks, the lines typed on the console.
 */
public final class Main {
    private Main() {
    }

    /**
     * Minecraft's Main reads its options, the eula and server properties and runs the server on
     * its own thread; this stub uses a fixed run folder and ticks on the calling thread.
     */
    public static void main(String[] args) throws IOException {
        Path runFolder = Path.of("run");
        loadMod(runFolder);
        MinecraftServer server = new MinecraftServer(runFolder.resolve("world"));
        server.start();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                lines.add(in.nextLine());
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server started; type stop to end it.");

        long nextTick = System.nanoTime();
        while (true) {
            server.tickServer();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    return;
                }
                runLine(server, line);
            }
            // A late tick moves the schedule to now, so missed ticks are never made up, unlike
            // Minecraft, which runs late ticks back to back unless it falls far behind.
            nextTick = Math.max(nextTick + 50_000_000L, System.nanoTime());
            LockSupport.parkNanos(nextTick - System.nanoTime());
        }
    }

    /**
     * Sets the game folder and logging, then constructs the mod with its container active, as
     * the loader does.
     */
    public static void loadMod(Path runFolder) throws IOException {
        Configurator.setRootLevel(Level.INFO);
        FMLPaths.loadAbsolutePaths(runFolder);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        ModLoadingContext.get().setActiveContainer(new ModContainer(ServerSentinel.class.getAnnotation(Mod.class).value()));
        new ServerSentinel(BusBuilder.builder().build());
    }

    /**
     * Minecraft's console takes only commands; summon with key=value options, join, as and lag are
     * this stub's own lines, and other words print as unknown instead of running as commands.
     */
    public static void runLine(MinecraftServer server, String line) {
        String[] words = line.trim().split(" +");
        Map<String, String> options = new HashMap<>();
        for (String word : words) {
            int equals = word.indexOf('=');
            if (equals > 0) {
                options.put(word.substring(0, equals), word.substring(equals + 1));
            }
        }
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "serversentinel", "/serversentinel" ->
                        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.trim());
                case "summon" -> {
                    ServerLevel level = level(server, options);
                    Vec3 position = position(words, 2);
                    Entity entity = words[1].equals("minecraft:item")
                            ? new ItemEntity(level, position, new ItemStack(Integer.parseInt(options.getOrDefault("count", "1"))),
                                    Integer.parseInt(options.getOrDefault("age", "0")))
                            : new Entity(new EntityType<>(words[1]), level, position);
                    if (options.containsKey("name")) {
                        entity.setCustomName(Component.literal(options.get("name")));
                    }
                    level.addFreshEntity(entity);
                }
                case "join" -> {
                    int permissionLevel = Integer.parseInt(words[2]);
                    if (permissionLevel < 0 || permissionLevel > 4) {
                        throw new IllegalArgumentException("permission level must be 0 to 4");
                    }
                    server.getPlayerList().placeNewPlayer(new ServerPlayer(level(server, options), position(words, 3), words[1], permissionLevel));
                }
                case "as" -> {
                    String[] parts = line.trim().split(" +", 3);
                    ServerPlayer player = Objects.requireNonNull(server.getPlayerList().getPlayerByName(parts[1]), "no player named " + parts[1]);
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), parts[2]);
                }
                case "lag" -> server.setTickLagMillis(Integer.parseInt(words[1]));
                default -> System.out.println("Unknown console line: " + line);
            }
        } catch (RuntimeException exception) {
            System.out.println("Bad console line: " + line + " (" + exception + ")");
        }
    }

    private static ServerLevel level(MinecraftServer server, Map<String, String> options) {
        String dimension = options.getOrDefault("dimension", "minecraft:overworld");
        return Objects.requireNonNull(server.getLevel(dimension), "no dimension " + dimension);
    }

    private static Vec3 position(String[] words, int start) {
        return new Vec3(Double.parseDouble(words[start]), Double.parseDouble(words[start + 1]), Double.parseDouble(words[start + 2]));
    }
}

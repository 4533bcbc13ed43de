/*
 * Drives the mod end to end through the stub server by writing config text, reloading it with the
 * serversentinel reload command, feeding console lines and ticks, and checking the text captured
 * from standard output. Console lines go through Main.runLine and ticks through tickServer. Every
 * helper that returns text drains the shared buffer, so each assertion sees only what was printed
 * since the previous helper call. The config file is removed before each server starts, so start
 * writes the defaults again.
 */
package net.talnebex.serversentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/**
 * The mod loaded once as the start loads it, and a new server a test. The mod's state is static,
 * so a test that samples reloads its own config first.
 */
class ServerSentinelTest {
    /**
     * Shared by every test; output() returns and empties it, so a helper's result holds only the
     * text printed since the last helper call.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    /**
     * Static because loadMod runs once for the class and points the game folder here; each test's
     * server then uses the world subfolder.
     */
    @TempDir
    static Path runFolder;
    private MinecraftServer server;

    @BeforeAll
    static void loadMod() throws IOException {
        // The console, player messages and the log all print here.
        System.setOut(new PrintStream(OUTPUT, true));
        Main.loadMod(runFolder);
    }

    @BeforeEach
    void startServer() throws IOException {
        // Without the file, start writes a fresh default config, which the first test reads back.
        Files.deleteIfExists(config());
        server = new MinecraftServer(runFolder.resolve("world"));
        server.start();
        // Drops what the start printed, so the test's first read begins empty.
        output();
    }

    @Test
    void startWritesTheDefaultsAndRegistersTheCommands() throws IOException {
        String file = Files.readString(config());
        assertHas(file, "[watchdog]\n\tenableWatchdog = true\n\tsampleIntervalTicks = 200");
        assertHas(file, "[permissions]");
        assertHas(console("serversentinel status"), "Server Sentinel: watch on | MSPT ");
    }

    @Test
    void statusShowsTheLastScan() throws IOException {
        configure("[watchdog]", "sampleIntervalTicks = 20");
        // Twenty-one ticks give at least one sample at an interval of 20. The zombies at x 1 and
        // 15 fall in chunk [0, 0] (15 >> 4 is 0), while x -1 falls in chunk [-1, 0], so 3 are
        // scanned and the top chunk holds 2.
        console("summon minecraft:zombie 1 64 1", "summon minecraft:zombie 15 64 15", "summon minecraft:zombie -1 64 1");
        tick(21);
        assertHas(console("serversentinel status"), "| scanned 3 entities | top chunk minecraft:overworld [0, 0] 2 entities");
    }

    @Test
    void lagReportsTheTickTimes() throws IOException {
        configure();
        console("lag 30");
        tick(1);
        String lag = console("serversentinel lag");
        // A 30 ms park makes the last tick at least 30 ms, so the pattern takes 30.0 to 99.9 ms.
        assertTrue(lag.matches("Server Sentinel lag: last [3-9]\\d\\.\\dms, avg .*, warning streak 0\n"), lag);
    }

    @Test
    void slowSamplesWarnStaffOnlyOncePerCooldown() throws IOException {
        console("join Admin 2 0 64 0", "join Guest 0 0 64 0", "lag 3");
        // The 100 ticks at 3 ms fill the server's 100-tick average window, so the average already
        // sits above the 2 ms threshold set next. Admin has level 2 and Guest level 0.
        tick(100);
        configure("[watchdog]", "sampleIntervalTicks = 20", "warningMsptThreshold = 2", "consecutiveWarningSamples = 2");
        // Two slow samples in a row are needed, so these 21 ticks must not warn yet.
        String output = tick(21);
        assertFalse(output.contains("Lag"), output);
        output = tick(40);
        assertHas(output, "[to Admin] [Server Sentinel] Lag warning: avg MSPT ");
        assertHas(output, "INFO [Server Sentinel] Lag warning");
        // First and last positions match only when Admin got the warning once across the two
        // samples in these 40 ticks.
        assertEquals(output.indexOf("[to Admin]"), output.lastIndexOf("[to Admin]"), output);
        assertFalse(output.contains("Guest"), output);
    }

    @Test
    void criticalLagReachesEveryPlayerWhenNotifyAllPlayers() throws IOException {
        console("join Guest 0 0 64 0", "lag 3");
        // The filled window puts the average over the 2 ms critical threshold, and
        // notifyAllPlayers lets Guest at level 0 receive it.
        tick(100);
        configure("[watchdog]", "sampleIntervalTicks = 20", "warningMsptThreshold = 1", "criticalMsptThreshold = 2",
                "consecutiveWarningSamples = 1", "[permissions]", "notifyAllPlayers = true");
        assertHas(tick(21), "[to Guest] [Server Sentinel] Lag critical: avg MSPT ");
    }

    @Test
    void scanListsTheTopsAndWarnsOfAHotChunk() throws IOException {
        configure("[watchdog]", "sampleIntervalTicks = 20", "[entities]", "entityHotspotThreshold = 3");
        // The item at x 40 lies in chunk [2, 2] and the cow in the nether, so neither adds to the
        // overworld chunk [0, 0] that the warning names.
        console("join Admin 2 0 64 0", "summon minecraft:item 40 64 40", "summon minecraft:cow 0 64 0 dimension=minecraft:the_nether");
        console("summon minecraft:zombie 1 64 1", "summon minecraft:zombie 1 64 1", "summon minecraft:zombie 1 64 1");
        assertHas(tick(21), "[to Admin] [Server Sentinel] Entity hotspot: minecraft:overworld [0, 0] 3 entities, 0 items.");
        assertEquals("Top entity types:\n1. minecraft:zombie: 3\n", console("serversentinel top entities 1"));
        assertEquals("Top entity chunks:\n1. minecraft:overworld [0, 0] 3 entities, 0 items\n", console("serversentinel top chunks 1"));
    }

    @Test
    void scanSkipsDisabledDimensionsAndStopsAtTheCap() throws IOException {
        configure("[watchdog]", "sampleIntervalTicks = 20", "[entities]", "maxEntitiesScannedPerPass = 100",
                "[permissions]", "disabledDimensions = [\"minecraft:overworld\"]");
        // The overworld is disabled, so this zombie is skipped, while the 101 cows in the end
        // exceed the cap, so the scan stops at 100.
        console("summon minecraft:zombie 0 64 0");
        for (int i = 0; i < 101; i++) {
            console("summon minecraft:cow 0 64 0 dimension=minecraft:the_end");
        }
        tick(21);
        assertHas(console("serversentinel status"), "| scanned 100 entities | top chunk minecraft:the_end [0, 0] 100 entities");
    }

    @Test
    void cleanupTakesOldUnnamedItemsAroundTheSenderUpToTheCap() throws IOException {
        configure("[cleanup]", "maxItemsRemovedPerCleanup = 1");
        // Around the console's point at 0 0 0, the items at 5 5 and 6 6 qualify; the named one,
        // the one aged 10 and the one 99 blocks out do not. The cap of 1 takes the count-3 stack
        // first, then the count-4 one, then nothing.
        console("join Admin 2 0 64 0", "summon minecraft:item 5 10 5 count=3 age=7000", "summon minecraft:item 6 10 6 count=4 age=7000");
        console("summon minecraft:item 6 10 6 age=7000 name=Keep", "summon minecraft:item 7 10 7 age=10", "summon minecraft:item 99 10 9 age=7000");
        assertEquals("Server Sentinel cleanup: would remove 1/2 old item entities (3 item stack count) in radius 64 at minecraft:overworld.\n",
                console("serversentinel cleanup items dryrun"));
        // Only a run reaches Admin; the dry run's whole output is the single line compared above.
        String run = console("serversentinel cleanup items run");
        assertHas(run, "Server Sentinel cleanup: removed 1/2 old item entities (3 item stack count)");
        assertHas(run, "[to Admin] Server Sentinel cleanup: removed 1/2");
        assertHas(console("serversentinel cleanup items run"), "removed 1/1 old item entities (4 item stack count)");
        assertHas(console("serversentinel cleanup items run"), "removed 0/0");
    }

    @Test
    void autoCleanupRemovesOldItemsAtEachSampleUpToTheCap() throws IOException {
        configure("[watchdog]", "sampleIntervalTicks = 20", "[cleanup]", "enableAutoItemCleanup = true", "itemCleanupMinAgeTicks = 100",
                "maxItemsRemovedPerCleanup = 1");
        console("join Admin 2 0 64 0", "summon minecraft:item 0 64 0 age=90", "summon minecraft:item 0 64 0 age=90", "summon minecraft:item 0 64 0");
        console("summon minecraft:item 0 64 0 age=500 name=Keep dimension=minecraft:the_end");
        // With a cap of 1 the message must say 1, however many items qualify.
        assertHas(tick(21), "[to Admin] [Server Sentinel] Auto cleanup removed 1 old item entities.");
    }

    @Test
    void watchOffStopsTheSamples() throws IOException {
        configure("[watchdog]", "sampleIntervalTicks = 20");
        assertEquals("Server Sentinel watch is now off.\n", console("serversentinel watch off"));
        for (int i = 0; i < 7; i++) {
            console("summon minecraft:zombie 0 64 0");
        }
        tick(40);
        // Status is read before watch is turned back on; with watch off, the 40 ticks give no scan
        // of the 7 zombies.
        String status = console("serversentinel status");
        console("serversentinel watch on");
        assertTrue(status.startsWith("Server Sentinel: watch off") && !status.contains("scanned 7 "), status);
        // After watch on, 21 ticks reach a sample that counts them.
        tick(21);
        assertHas(console("serversentinel status"), "scanned 7 entities");
    }

    @Test
    void reloadReadsTheFileAgainAndTheGateFollowsIt() throws IOException {
        console("join Admin 2 0 64 0");
        // Admin at level 2 may run status at first.
        assertHas(console("as Admin serversentinel status"), "[to Admin] Server Sentinel: watch ");
        configure("[watchdog]", "sampleIntervalTicks = 5", "[permissions]", "notifyPermissionLevel = 3");
        // The reload has written 20 back in place of the 5.
        assertHas(Files.readString(config()), "sampleIntervalTicks = 20");
        // Level 3 is now required, so Admin's level 2 is refused.
        assertHas(console("as Admin serversentinel status"), "[to Admin] Error: ");
        // An unclosed table header makes the file unreadable, so the reload logs an error and
        // answers the console with a failure.
        Files.writeString(config(), "[watchdog");
        String reload = console("serversentinel reload");
        assertHas(reload, "ERROR Failed to reload Server Sentinel config");
        assertHas(reload, "\nError: Server Sentinel reload failed.\n");
    }

    @Test
    void debugLogsEachScan() throws IOException {
        configure("[watchdog]", "sampleIntervalTicks = 20");
        // Each call flips the debug flag.
        assertEquals("Server Sentinel debug is now on.\n", console("serversentinel debug"));
        assertHas(tick(21), "[debug] Scanned ");
        assertEquals("Server Sentinel debug is now off.\n", console("serversentinel debug"));
        assertFalse(tick(21).contains("[debug]"));
    }

    private static Path config() {
        // The serverconfig folder of the world that MinecraftServer.start loads SERVER configs
        // from.
        return runFolder.resolve("world/serverconfig/server_sentinel-server.toml");
    }

    private static void assertHas(String output, String expected) {
        assertTrue(output.contains(expected), output);
    }

    private void configure(String... lines) throws IOException {
        // The lines are joined without a trailing newline. The reload must succeed, so a rejected
        // file fails the test here rather than in a later assertion.
        Files.writeString(config(), String.join("\n", lines));
        assertHas(console("serversentinel reload"), "Server Sentinel reloaded.\n");
    }

    private String console(String... lines) {
        // Lines run in order through the console parser, and the method returns everything they
        // printed.
        for (String line : lines) {
            Main.runLine(server, line);
        }
        return output();
    }

    private String tick(int count) {
        // Ticks run back to back rather than 20 a second, so tick counts alone decide when samples
        // fall.
        for (int i = 0; i < count; i++) {
            server.tickServer();
        }
        return output();
    }

    private static String output() {
        // Reading then resetting drains the buffer for the next call.
        String text = OUTPUT.toString();
        OUTPUT.reset();
        return text;
    }
}

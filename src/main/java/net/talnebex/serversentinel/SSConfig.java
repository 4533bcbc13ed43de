/*
 * Defines the mod's NeoForge configuration schema as one ModConfigSpec, grouped into watchdog,
 * entities, cleanup, permissions and debug sections. A static initializer builds every value in
 * one pass, giving each a public static handle whose get() yields its current setting, and SPEC
 * last, so the spec and all handles are set together when the class first loads. Ranged integers
 * carry their own bounds, booleans a default, and the dimension list a per-element type check.
 */
package net.talnebex.serversentinel;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SSConfig {
    /**
     * Assigned only after every define call below, because build() fixes the spec to the values
     * declared before it.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLE_WATCHDOG;
    public static final ModConfigSpec.IntValue SAMPLE_INTERVAL_TICKS;
    public static final ModConfigSpec.IntValue WARNING_MSPT_THRESHOLD;
    public static final ModConfigSpec.IntValue CRITICAL_MSPT_THRESHOLD;
    public static final ModConfigSpec.IntValue CONSECUTIVE_WARNING_SAMPLES;

    public static final ModConfigSpec.BooleanValue ENABLE_ENTITY_HOTSPOT_SCAN;
    public static final ModConfigSpec.IntValue MAX_ENTITIES_SCANNED_PER_PASS;
    public static final ModConfigSpec.IntValue ENTITY_HOTSPOT_THRESHOLD;
    public static final ModConfigSpec.IntValue ITEM_HOTSPOT_THRESHOLD;

    public static final ModConfigSpec.BooleanValue ENABLE_AUTO_ITEM_CLEANUP;
    public static final ModConfigSpec.IntValue ITEM_CLEANUP_MIN_AGE_TICKS;
    public static final ModConfigSpec.IntValue MAX_ITEMS_REMOVED_PER_CLEANUP;

    public static final ModConfigSpec.ConfigValue<List<? extends String>> DISABLED_DIMENSIONS;
    public static final ModConfigSpec.IntValue NOTIFY_PERMISSION_LEVEL;
    public static final ModConfigSpec.BooleanValue NOTIFY_ALL_PLAYERS;

    public static final ModConfigSpec.BooleanValue DEBUG_LOGGING;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // Each push opens a named section that holds the keys defined until the matching pop; a
        // missing pop would nest the next section inside this one.
        builder.push("watchdog");
        ENABLE_WATCHDOG = builder
                .define("enableWatchdog", true);
        // Default 200 ticks, and the lower bound of 20 keeps a sample no shorter than 20 ticks.
        SAMPLE_INTERVAL_TICKS = builder
                .defineInRange("sampleIntervalTicks", 200, 20, 72000);
        WARNING_MSPT_THRESHOLD = builder
                .defineInRange("warningMsptThreshold", 60, 1, 10000);
        CRITICAL_MSPT_THRESHOLD = builder
                .defineInRange("criticalMsptThreshold", 100, 1, 10000);
        // At least 1, so a single sample is the smallest run this setting can ask for.
        CONSECUTIVE_WARNING_SAMPLES = builder
                .defineInRange("consecutiveWarningSamples", 3, 1, 100);
        builder.pop();

        builder.push("entities");
        ENABLE_ENTITY_HOTSPOT_SCAN = builder
                .define("enableEntityHotspotScan", true);
        MAX_ENTITIES_SCANNED_PER_PASS = builder
                .defineInRange("maxEntitiesScannedPerPass", 5000, 100, 200000);
        ENTITY_HOTSPOT_THRESHOLD = builder
                .defineInRange("entityHotspotThreshold", 80, 1, 100000);
        ITEM_HOTSPOT_THRESHOLD = builder
                .defineInRange("itemHotspotThreshold", 200, 1, 100000);
        builder.pop();

        builder.push("cleanup");
        ENABLE_AUTO_ITEM_CLEANUP = builder
                .define("enableAutoItemCleanup", false);
        // A minimum of 0 lets the age limit be switched off entirely, while the default is 6000
        // ticks.
        ITEM_CLEANUP_MIN_AGE_TICKS = builder
                .defineInRange("itemCleanupMinAgeTicks", 6000, 0, 720000);
        MAX_ITEMS_REMOVED_PER_CLEANUP = builder
                .defineInRange("maxItemsRemovedPerCleanup", 500, 1, 100000);
        builder.pop();

        builder.push("permissions");
        // The validator accepts any String element and the default list is empty; entries are not
        // matched against real dimension ids here.
        DISABLED_DIMENSIONS = builder
                .defineList("disabledDimensions", List.of(), value -> value instanceof String);
        // Range 0 to 4 follows vanilla permission levels; the command tree's requires check reads
        // this through get() each time it runs.
        NOTIFY_PERMISSION_LEVEL = builder
                .defineInRange("notifyPermissionLevel", 2, 0, 4);
        NOTIFY_ALL_PLAYERS = builder
                .define("notifyAllPlayers", false);
        builder.pop();

        builder.push("debug");
        DEBUG_LOGGING = builder
                .define("debugLogging", false);
        builder.pop();

        SPEC = builder.build();
    }

    /**
     * Private so the class is only a holder of static handles.
     */
    private SSConfig() {
    }
}

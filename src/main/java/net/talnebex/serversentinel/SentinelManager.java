/*
 * Measures how long each server tick takes and, while watching is on, periodically checks for
 * sustained lag, entity hotspots and old dropped items, then warns staff and logs. tickStart and
 * tickEnd must bracket each tick. tickEnd stores the duration in a 100-slot ring buffer and, every
 * configured interval, runs sample. sample updates a warning streak, rescans entities into the
 * shared hotspot lists and can discard items. The status, top-list and cleanup methods read or act
 * on that same static state, and reload and setWatch reset the schedule and cooldowns.
 */
package net.talnebex.serversentinel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

final class SentinelManager {
	/**
	 * Number of most recent ticks that MSPT and TPS are averaged over.
	 */
	private static final int TICK_WINDOW = 100;
	private static final LevelResource SERVER_CONFIG = new LevelResource("serverconfig");
	/**
	 * Ring buffer of tick durations in nanoseconds, written at tickIndex and averaged over its
	 * first tickSamples slots.
	 */
	private static final long[] TICK_TIMES = new long[TICK_WINDOW];
	/**
	 * Holds the busiest 25 chunks from the latest scan, busiest first; each scan replaces the
	 * whole list.
	 */
	private static final List<ChunkHotspot> CHUNK_HOTSPOTS = new ArrayList<>();
	private static final List<EntityHotspot> ENTITY_HOTSPOTS = new ArrayList<>();
	private static long tickStartNanos;
	private static int tickIndex;
	private static int tickSamples;
	private static long lastTickNanos;
	private static long peakTickNanos;
	/**
	 * -1 means no sample is scheduled, so tickEnd schedules one a full interval ahead.
	 */
	private static int nextSampleTick = -1;
	/**
	 * Counts consecutive samples whose average MSPT reached the warning threshold; any sample
	 * below it resets the count to zero.
	 */
	private static int warningSamples;
	/**
	 * Starting far in the past lets the first warning through: at tick 0, 0 - (-12000) = 12000,
	 * well over the 1200-tick minimum cooldown.
	 */
	private static int lastLagWarningTick = -12_000;
	private static int lastHotspotWarningTick = -12_000;
	private static int lastScannedEntities;
	private static int lastScanTick = -1;
	/**
	 * Set by setWatch; watching also needs the config flag, as isWatchEnabled checks both.
	 */
	private static boolean watchRuntimeEnabled = true;
	private static boolean debugOverride;

	private SentinelManager() {
	}

	static void tickStart() {
		tickStartNanos = System.nanoTime();
	}

	/**
	 * The tick is recorded even with watching off, so lag figures stay current; only sampling
	 * stops.
	 */
	static void tickEnd(MinecraftServer server) {
		// Without a recorded start time, fall back to the server's own average tick time.
		long elapsed = tickStartNanos == 0L ? serverAverageTickNanos(server) : Math.max(1L, System.nanoTime() - tickStartNanos);
		recordTick(elapsed);
		if (!isWatchEnabled()) {
			return;
		}
		// After startup, setWatch(true) or reload, this only schedules: with an interval of 200 at
		// tick 1000, the first sample runs at tick 1200.
		if (nextSampleTick < 0) {
			nextSampleTick = server.getTickCount() + SSConfig.SAMPLE_INTERVAL_TICKS.get();
		}
		if (server.getTickCount() >= nextSampleTick) {
			sample(server);
			nextSampleTick = server.getTickCount() + SSConfig.SAMPLE_INTERVAL_TICKS.get();
		}
	}

	/**
	 * Shows the last scan's busiest chunk, or "none" before any scan has run.
	 */
	static Component status(MinecraftServer server) {
		String top = CHUNK_HOTSPOTS.isEmpty() ? "none" : CHUNK_HOTSPOTS.get(0).shortText();
		return Component.literal("Server Sentinel: watch " + (isWatchEnabled() ? "on" : "off")
				+ " | MSPT " + one(avgMspt()) + " | TPS " + one(tps())
				+ " | scanned " + lastScannedEntities + " entities"
				+ " | top chunk " + top);
	}

	/**
	 * Peak is the largest tick seen since class load; nothing in this class lowers it.
	 */
	static Component lagStatus() {
		return Component.literal("Server Sentinel lag: last " + one(nanosToMs(lastTickNanos))
				+ "ms, avg " + one(avgMspt()) + "ms, peak " + one(nanosToMs(peakTickNanos))
				+ "ms, TPS " + one(tps())
				+ ", samples " + tickSamples
				+ ", warning streak " + warningSamples);
	}

	static String topChunksText(int limit) {
		if (CHUNK_HOTSPOTS.isEmpty()) {
			return "No chunk hotspot data yet.";
		}
		StringBuilder builder = new StringBuilder("Top entity chunks:");
		// A limit larger than the list prints every entry; zero or a negative limit prints only
		// the heading.
		for (int i = 0; i < Math.min(limit, CHUNK_HOTSPOTS.size()); i++) {
			builder.append('\n').append(i + 1).append(". ").append(CHUNK_HOTSPOTS.get(i).longText());
		}
		return builder.toString();
	}

	static String topEntitiesText(int limit) {
		if (ENTITY_HOTSPOTS.isEmpty()) {
			return "No entity hotspot data yet.";
		}
		StringBuilder builder = new StringBuilder("Top entity types:");
		for (int i = 0; i < Math.min(limit, ENTITY_HOTSPOTS.size()); i++) {
			EntityHotspot hotspot = ENTITY_HOTSPOTS.get(i);
			builder.append('\n').append(i + 1).append(". ").append(hotspot.type).append(": ").append(hotspot.count);
		}
		return builder.toString();
	}

	/**
	 * Finds alive, unnamed item entities at least the minimum age in a cube of side 2*radius
	 * around center, and discards up to the configured cap unless dryRun. eligible counts every
	 * match and affected only those within the cap, so 30 matches with a cap of 20 report 20/30.
	 * stacks sums stack sizes, so two stacks of 64 give 128.
	 */
	static CleanupResult cleanupItems(ServerLevel level, Vec3 center, int radius, boolean dryRun) {
		int minAge = SSConfig.ITEM_CLEANUP_MIN_AGE_TICKS.get();
		int max = SSConfig.MAX_ITEMS_REMOVED_PER_CLEANUP.get();
		AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius,
				center.x + radius, center.y + radius, center.z + radius);
		List<ItemEntity> items = level.getEntities(EntityType.ITEM, box, item -> item.isAlive()
				&& !item.hasCustomName()
				&& item.getAge() >= minAge);

		int eligible = items.size();
		int affected = 0;
		int stacks = 0;
		for (ItemEntity item : items) {
			if (affected >= max) {
				break;
			}
			stacks += item.getItem().getCount();
			affected++;
			if (!dryRun) {
				item.discard();
			}
		}
		return new CleanupResult(dryRun, affected, eligible, stacks, radius, level.dimension().location().toString());
	}

	/**
	 * Turning watching on clears the schedule, so the next tick schedules a fresh sample one
	 * interval ahead.
	 */
	static boolean setWatch(boolean enabled) {
		watchRuntimeEnabled = enabled;
		if (enabled) {
			nextSampleTick = -1;
		}
		return watchRuntimeEnabled;
	}

	/**
	 * Re-reads the server-type configs, creating the world's serverconfig folder first and passing
	 * it along with the global config directory. On success the lag streak, the sample schedule
	 * and both warning cooldowns reset to their startup values. Any exception is logged and
	 * reported as false.
	 */
	static boolean reload(MinecraftServer server) {
		try {
			Path serverConfig = server.getWorldPath(SERVER_CONFIG);
			Files.createDirectories(serverConfig);
			ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, FMLPaths.CONFIGDIR.get(), serverConfig);
			nextSampleTick = -1;
			warningSamples = 0;
			lastLagWarningTick = -12_000;
			lastHotspotWarningTick = -12_000;
			return true;
		} catch (Exception exception) {
			ServerSentinel.LOGGER.error("Failed to reload Server Sentinel config", exception);
			return false;
		}
	}

	static boolean toggleDebug() {
		debugOverride = !debugOverride;
		return debugOverride;
	}

	/**
	 * tickIndex wraps modulo 100, so the 101st tick overwrites slot 0; tickSamples stops at 100,
	 * after which every slot counts.
	 */
	private static void recordTick(long nanos) {
		lastTickNanos = nanos;
		peakTickNanos = Math.max(peakTickNanos, nanos);
		TICK_TIMES[tickIndex] = nanos;
		tickIndex = (tickIndex + 1) % TICK_WINDOW;
		if (tickSamples < TICK_WINDOW) {
			tickSamples++;
		}
	}

	/**
	 * A lag warning needs both a long enough streak and an expired cooldown. With 3 required
	 * samples, the third consecutive slow sample warns, and later warnings wait at least max(1200,
	 * interval) ticks. The warning is labelled critical when the same average also reaches the
	 * critical threshold.
	 */
	private static void sample(MinecraftServer server) {
		double avg = avgMspt();
		if (avg >= SSConfig.WARNING_MSPT_THRESHOLD.get()) {
			warningSamples++;
		} else {
			warningSamples = 0;
		}

		if (warningSamples >= SSConfig.CONSECUTIVE_WARNING_SAMPLES.get()
				&& server.getTickCount() - lastLagWarningTick >= Math.max(1_200, SSConfig.SAMPLE_INTERVAL_TICKS.get())) {
			lastLagWarningTick = server.getTickCount();
			String level = avg >= SSConfig.CRITICAL_MSPT_THRESHOLD.get() ? "critical" : "warning";
			notifyStaff(server, Component.literal("[Server Sentinel] Lag " + level + ": avg MSPT "
					+ one(avg) + ", TPS " + one(tps()) + "."));
		}

		if (SSConfig.ENABLE_ENTITY_HOTSPOT_SCAN.get()) {
			scanEntities(server);
			notifyHotspots(server);
		}

		if (SSConfig.ENABLE_AUTO_ITEM_CLEANUP.get()) {
			int removed = cleanupOldItemsGlobally(server);
			if (removed > 0) {
				notifyStaff(server, Component.literal("[Server Sentinel] Auto cleanup removed "
						+ removed + " old item entities."));
			}
		}
	}

	/**
	 * scanned counts every entity visited, including dead ones and players that are then skipped,
	 * so the cap bounds work done rather than entities tallied. The labelled break skips all
	 * remaining dimensions once the cap is hit.
	 */
	private static void scanEntities(MinecraftServer server) {
		Map<String, ChunkStats> chunkStats = new HashMap<>();
		Map<String, Integer> entityStats = new HashMap<>();
		int max = SSConfig.MAX_ENTITIES_SCANNED_PER_PASS.get();
		int scanned = 0;

		level:
		for (ServerLevel level : server.getAllLevels()) {
			if (isDimensionDisabled(level)) {
				continue;
			}
			for (Entity entity : level.getAllEntities()) {
				if (scanned >= max) {
					break level;
				}
				scanned++;
				if (!entity.isAlive() || entity instanceof ServerPlayer) {
					continue;
				}

				String type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
				entityStats.merge(type, 1, Integer::sum);

				ChunkPos chunk = new ChunkPos(entity.blockPosition());
				String dim = level.dimension().location().toString();
				// Putting the dimension in the key keeps equal chunk coordinates in different
				// dimensions apart.
				String key = dim + ":" + chunk.x + ":" + chunk.z;
				ChunkStats stats = chunkStats.computeIfAbsent(key, unused -> new ChunkStats(dim, chunk.x, chunk.z));
				stats.total++;
				if (entity instanceof ItemEntity) {
					stats.items++;
				}
			}
		}

		lastScannedEntities = scanned;
		lastScanTick = server.getTickCount();
		CHUNK_HOTSPOTS.clear();
		// score is the larger of total and items; since every counted item also raised total,
		// chunks are ranked by total.
		chunkStats.values().stream()
				.sorted(Comparator.comparingInt(ChunkStats::score).reversed())
				.limit(25)
				.map(stats -> new ChunkHotspot(stats.dimension, stats.chunkX, stats.chunkZ, stats.total, stats.items))
				.forEach(CHUNK_HOTSPOTS::add);

		ENTITY_HOTSPOTS.clear();
		entityStats.entrySet().stream()
				.sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
				.limit(25)
				.map(entry -> new EntityHotspot(entry.getKey(), entry.getValue()))
				.forEach(ENTITY_HOTSPOTS::add);

		debug("Scanned " + scanned + " entities at tick " + lastScanTick);
	}

	/**
	 * Only the top chunk is checked, against either the entity or the item threshold. Hotspot
	 * warnings use the same minimum cooldown as lag warnings but keep their own timestamp.
	 */
	private static void notifyHotspots(MinecraftServer server) {
		if (CHUNK_HOTSPOTS.isEmpty()) {
			return;
		}
		ChunkHotspot top = CHUNK_HOTSPOTS.get(0);
		boolean entityHot = top.total >= SSConfig.ENTITY_HOTSPOT_THRESHOLD.get();
		boolean itemHot = top.items >= SSConfig.ITEM_HOTSPOT_THRESHOLD.get();
		if (!entityHot && !itemHot) {
			return;
		}
		if (server.getTickCount() - lastHotspotWarningTick < Math.max(1_200, SSConfig.SAMPLE_INTERVAL_TICKS.get())) {
			return;
		}
		lastHotspotWarningTick = server.getTickCount();
		notifyStaff(server, Component.literal("[Server Sentinel] Entity hotspot: " + top.longText() + "."));
	}

	/**
	 * The cap covers all dimensions together: once max items are gone the method returns, leaving
	 * later dimensions untouched.
	 */
	private static int cleanupOldItemsGlobally(MinecraftServer server) {
		int max = SSConfig.MAX_ITEMS_REMOVED_PER_CLEANUP.get();
		int minAge = SSConfig.ITEM_CLEANUP_MIN_AGE_TICKS.get();
		int removed = 0;

		for (ServerLevel level : server.getAllLevels()) {
			if (isDimensionDisabled(level)) {
				continue;
			}
			// The level's live lookup is copied first, since discarding an item changes it.
			List<Entity> entities = new ArrayList<>();
			level.getAllEntities().forEach(entities::add);
			for (Entity entity : entities) {
				if (removed >= max) {
					return removed;
				}
				if (entity instanceof ItemEntity item
						&& item.isAlive()
						&& !item.hasCustomName()
						&& item.getAge() >= minAge) {
					item.discard();
					removed++;
				}
			}
		}
		return removed;
	}

	/**
	 * A player receives the message if every player is to be notified or their command source has
	 * the configured permission level; the log always records it.
	 */
	private static void notifyStaff(MinecraftServer server, Component message) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (SSConfig.NOTIFY_ALL_PLAYERS.get()
					|| player.createCommandSourceStack().hasPermission(SSConfig.NOTIFY_PERMISSION_LEVEL.get())) {
				player.sendSystemMessage(message);
			}
		}
		ServerSentinel.LOGGER.info(message.getString());
	}

	private static boolean isWatchEnabled() {
		return watchRuntimeEnabled && SSConfig.ENABLE_WATCHDOG.get();
	}

	private static boolean isDimensionDisabled(ServerLevel level) {
		return SSConfig.DISABLED_DIMENSIONS.get().contains(level.dimension().location().toString());
	}

	/**
	 * Averages only filled slots, so after 10 ticks it divides by 10, not 100; with no samples it
	 * returns 0.
	 */
	private static double avgMspt() {
		if (tickSamples == 0) {
			return 0.0D;
		}
		long total = 0L;
		for (int i = 0; i < tickSamples; i++) {
			total += TICK_TIMES[i];
		}
		return nanosToMs((double) total / tickSamples);
	}

	/**
	 * Capped at 20: an average of 40 ms would give 25 and reports 20, while 62.5 ms gives 16.0.
	 * Zero MSPT means no data and also reports 20.
	 */
	private static double tps() {
		double mspt = avgMspt();
		if (mspt <= 0.0D) {
			return 20.0D;
		}
		return Math.min(20.0D, 1_000.0D / mspt);
	}

	private static long serverAverageTickNanos(MinecraftServer server) {
		return server.getAverageTickTimeNanos();
	}

	private static double nanosToMs(double nanos) {
		return nanos / 1_000_000.0D;
	}

	/**
	 * Locale.ROOT keeps a dot as the decimal separator whatever the server's locale.
	 */
	private static String one(double value) {
		return String.format(Locale.ROOT, "%.1f", value);
	}

	private static void debug(String message) {
		if (debugOverride || SSConfig.DEBUG_LOGGING.get()) {
			ServerSentinel.LOGGER.info("[debug] " + message);
		}
	}

	/**
	 * Result of cleanupItems, which is the only method that constructs it; message() turns it into
	 * chat text.
	 */
	static final class CleanupResult {
		private final boolean dryRun;
		private final int affected;
		private final int eligible;
		private final int stacks;
		private final int radius;
		private final String dimension;

		private CleanupResult(boolean dryRun, int affected, int eligible, int stacks, int radius, String dimension) {
			this.dryRun = dryRun;
			this.affected = affected;
			this.eligible = eligible;
			this.stacks = stacks;
			this.radius = radius;
			this.dimension = dimension;
		}

		Component message() {
			String action = dryRun ? "would remove" : "removed";
			return Component.literal("Server Sentinel cleanup: " + action + " " + affected + "/" + eligible
					+ " old item entities (" + stacks + " item stack count) in radius " + radius
					+ " at " + dimension + ".");
		}
	}

	/**
	 * Per-chunk tally built during one scan; items never exceeds total, because each item
	 * increments both.
	 */
	private static final class ChunkStats {
		private final String dimension;
		private final int chunkX;
		private final int chunkZ;
		private int total;
		private int items;

		private ChunkStats(String dimension, int chunkX, int chunkZ) {
			this.dimension = dimension;
			this.chunkX = chunkX;
			this.chunkZ = chunkZ;
		}

		private int score() {
			return Math.max(total, items);
		}
	}

	/**
	 * Fixed copy of a chunk's counts that stays after the scan's working map is dropped.
	 */
	private static final class ChunkHotspot {
		private final String dimension;
		private final int chunkX;
		private final int chunkZ;
		private final int total;
		private final int items;

		private ChunkHotspot(String dimension, int chunkX, int chunkZ, int total, int items) {
			this.dimension = dimension;
			this.chunkX = chunkX;
			this.chunkZ = chunkZ;
			this.total = total;
			this.items = items;
		}

		private String shortText() {
			return dimension + " [" + chunkX + ", " + chunkZ + "] " + total + " entities";
		}

		private String longText() {
			return shortText() + ", " + items + " items";
		}
	}

	private static final class EntityHotspot {
		private final String type;
		private final int count;

		private EntityHotspot(String type, int count) {
			this.type = type;
			this.count = count;
		}
	}
}

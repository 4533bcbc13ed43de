/*
 * Mod entry point that, when constructed, registers the server config spec and hooks
 * SentinelEvents' handlers onto the game event bus.
 */
package net.talnebex.serversentinel;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(ServerSentinel.MODID)
public class ServerSentinel {
	public static final String MODID = "server_sentinel";
	public static final Logger LOGGER = LogManager.getLogger(MODID);

	public ServerSentinel(IEventBus modEventBus) {
		ModLoadingContext.get().getActiveContainer().registerConfig(ModConfig.Type.SERVER, SSConfig.SPEC);
		// Registering the class rather than an instance subscribes its static handler methods.
		NeoForge.EVENT_BUS.register(SentinelEvents.class);
	}
}

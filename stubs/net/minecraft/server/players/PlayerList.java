package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for Minecraft's PlayerList: the players online.
 */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        // Matches the scoreboard name case-sensitively here; Minecraft matches profile names
        // ignoring case.
        return players.stream().filter(player -> player.getScoreboardName().equals(name)).findFirst().orElse(null);
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
    }
}

/*
 * A player left the server.
 */
package eu.mc.sync.logic.model.player;

/**
 * A player left.
 */
public class PlayerQuitEvent {

    private final String playerName;

    public PlayerQuitEvent(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }
}

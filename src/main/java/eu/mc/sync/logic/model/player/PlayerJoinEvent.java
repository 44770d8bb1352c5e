/*
 * A player joined the server. The platform may hand the player's context along, read at the
 * moment of joining; without it the sync logic reads the context itself.
 */
package eu.mc.sync.logic.model.player;

import java.util.Map;

/**
 * A player joined.
 */
public class PlayerJoinEvent {

    private final String playerName;
    private final Map<String, String> context;

    /**
     * @param context the player's context (see PlayerContext), or null to have it read later
     */
    public PlayerJoinEvent(String playerName, Map<String, String> context) {
        this.playerName = playerName;
        this.context = context;
    }

    public String getPlayerName() {
        return playerName;
    }

    /** The context read at joining, or null. */
    public Map<String, String> getContext() {
        return context;
    }
}

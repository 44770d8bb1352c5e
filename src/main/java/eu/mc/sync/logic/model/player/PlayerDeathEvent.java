/*
 * A player died: the death message as the server phrased it, and the details of the death.
 */
package eu.mc.sync.logic.model.player;

/**
 * A player died.
 */
public class PlayerDeathEvent {

    private final String playerName;
    private final String deathMessage;
    private final DeathDetails details;

    public PlayerDeathEvent(String playerName, String deathMessage, DeathDetails details) {
        this.playerName = playerName;
        this.deathMessage = deathMessage;
        this.details = details != null ? details : new DeathDetails(null, null, null, null, null, null);
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getDeathMessage() {
        return deathMessage;
    }

    /** The details, never null (empty when nothing is known). */
    public DeathDetails getDetails() {
        return details;
    }
}

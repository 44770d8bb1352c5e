/*
 * A chat line a player wrote in game, as the platform hands it to the sync logic: who wrote it
 * and the plain text.
 */
package eu.mc.sync.logic.model.chat;

/**
 * A player's chat message.
 */
public class ChatEvent {

    private final String playerName;
    private final String message;

    public ChatEvent(String playerName, String message) {
        this.playerName = playerName;
        this.message = message;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getMessage() {
        return message;
    }
}

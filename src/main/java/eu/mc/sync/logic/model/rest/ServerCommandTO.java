/*
 * A console command (or internal query) sent from Discord, as it arrives in JSON over the stream
 * or from a poll: its id, the command line, who issued it and the bot's signature over it.
 */
package eu.mc.sync.logic.model.rest;

/**
 * A command from Discord.
 */
public class ServerCommandTO {

    private final String id;
    private final String command;
    private final String issuedBy;
    private final CommandSignatureTO signature;

    public ServerCommandTO(String id, String command, String issuedBy, CommandSignatureTO signature) {
        this.id = id;
        this.command = command;
        this.issuedBy = issuedBy;
        this.signature = signature;
    }

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    /** The Discord user who sent it, or null. */
    public String getIssuedBy() {
        return issuedBy;
    }

    /** The signature, or null when the command is unsigned. */
    public CommandSignatureTO getSignature() {
        return signature;
    }

    /**
     * Whether it has what every command needs to be handled at all: an id to report under and a
     * command line.
     */
    public boolean isComplete() {
        return id != null && !id.isBlank() && command != null && !command.isBlank();
    }
}

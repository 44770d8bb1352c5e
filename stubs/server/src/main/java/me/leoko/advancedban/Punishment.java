/*
 * Stand-in for the AdvancedBan plug-in, which cannot be had here: one punishment, with the members
 * the McSync plug-in reads from it by reflection (type, player name and UUID, operator, reason,
 * start and end in epoch milliseconds; an end of -1 means it never ends).
 */
package me.leoko.advancedban;

/**
 * A punishment given to a player.
 */
public final class Punishment {

    /** The kinds of punishment the stand-in gives. */
    public enum Type {
        BAN
    }

    private final Type type;
    private final String name;
    private final String uuid;
    private final String operator;
    private final String reason;
    private final long start;
    private final long end;

    public Punishment(Type type, String name, String uuid, String operator, String reason, long start, long end) {
        this.type = type;
        this.name = name;
        this.uuid = uuid;
        this.operator = operator;
        this.reason = reason;
        this.start = start;
        this.end = end;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The punished player's UUID. */
    public String getUuid() {
        return uuid;
    }

    public String getOperator() {
        return operator;
    }

    public String getReason() {
        return reason;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}

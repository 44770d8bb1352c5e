/*
 * A player completed an advancement: its key (such as minecraft:story/mine_stone) and, where the
 * server has them, how it is displayed -- title and description as text and as translation keys,
 * the icon item id and the frame (task, goal, challenge).
 */
package eu.mc.sync.logic.model.player;

/**
 * A player completed an advancement.
 */
public class PlayerAdvancementDoneEvent {

    private final String playerName;
    private final String advancementKey;
    private final String title;
    private final String titleKey;
    private final String description;
    private final String descriptionKey;
    private final String icon;
    private final String frame;

    public PlayerAdvancementDoneEvent(String playerName, String advancementKey, String title, String titleKey,
                                      String description, String descriptionKey, String icon, String frame) {
        this.playerName = playerName;
        this.advancementKey = advancementKey;
        this.title = title;
        this.titleKey = titleKey;
        this.description = description;
        this.descriptionKey = descriptionKey;
        this.icon = icon;
        this.frame = frame;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getAdvancementKey() {
        return advancementKey;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    /** The icon's item id, or null. */
    public String getIcon() {
        return icon;
    }

    /** The frame: task, goal or challenge; null when unknown. */
    public String getFrame() {
        return frame;
    }
}

/*
 * The places an item is shown in, as item models name them: the keys of a model's "display"
 * transforms and the values a "display_context" select switches on. byKey maps a key back and
 * answers NONE for any it does not know.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import java.util.Locale;

/** Where an item is drawn, which picks its model display transform. */
public enum DisplayContext {

    NONE("none"),
    THIRD_PERSON_LEFT_HAND("thirdperson_lefthand"),
    THIRD_PERSON_RIGHT_HAND("thirdperson_righthand"),
    FIRST_PERSON_LEFT_HAND("firstperson_lefthand"),
    FIRST_PERSON_RIGHT_HAND("firstperson_righthand"),
    HEAD("head"),
    GUI("gui"),
    GROUND("ground"),
    FIXED("fixed"),
    ON_SHELF("on_shelf");

    private final String key;

    DisplayContext(String key) {
        this.key = key;
    }

    /** The name item models use, such as {@code thirdperson_righthand}. */
    public String key() {
        return key;
    }

    /** The context a model key names; {@link #NONE} for null or an unknown key. */
    public static DisplayContext byKey(String key) {
        if (key != null) {
            String wanted = key.toLowerCase(Locale.ROOT);
            for (DisplayContext context : values()) {
                if (context.key.equals(wanted)) return context;
            }
        }
        return NONE;
    }

    /** Whether the item is held in the left hand, which mirrors the right-hand transform. */
    public boolean leftHand() {
        return this == THIRD_PERSON_LEFT_HAND || this == FIRST_PERSON_LEFT_HAND;
    }
}

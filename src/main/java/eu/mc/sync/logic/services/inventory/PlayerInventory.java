/*
 * One player's inventory as the bot asks for it: the slots of each section (main, armor, offhand
 * and, with the extras, the ender chest) holding item stacks in the game's JSON form {id, count,
 * components}, or the answer that the player is not online. The platform fills it on the player's
 * own thread and only copies stacks there; the item pictures are drawn later, when the answer is
 * written with toJson, so the server thread never waits for a renderer.
 */
package eu.mc.sync.logic.services.inventory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A player's inventory, or why there is none.
 */
public final class PlayerInventory {

    /** Side of the item pictures, in pixels. */
    static final int ICON_SIZE = 32;

    /** One filled slot. */
    private static final class Slot {
        final String section;
        final int index;
        final String stack;

        Slot(String section, int index, String stack) {
            this.section = section;
            this.index = index;
            this.stack = stack;
        }
    }

    private final String name;
    private final boolean online;
    /** For a player who is not online: whether the server has seen them at all. */
    private final boolean known;
    private final boolean pictures;
    private final int selected;
    private final List<Slot> slots;

    private PlayerInventory(String name, boolean online, boolean known, boolean pictures, int selected,
                            List<Slot> slots) {
        this.name = name;
        this.online = online;
        this.known = known;
        this.pictures = pictures;
        this.selected = selected;
        this.slots = slots;
    }

    /**
     * Starts the inventory of an online player.
     *
     * @param pictures whether item pictures are drawn when the answer is written
     */
    public static Builder builder(String name, boolean pictures) {
        return new Builder(name, pictures);
    }

    /** The answer for a player who is not online; {@code known} when they played here before. */
    static PlayerInventory notOnline(String name, boolean known) {
        return new PlayerInventory(name, false, known, false, -1, new ArrayList<Slot>());
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * The answer as JSON: {@code {"player","online":true,"selected","slots":[{"section","slot","stack","png"?}]}}, or
     * {@code {"player","online":false,"known"}}. A picture is drawn only where a renderer is ready.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("player", name);
        json.addProperty("online", online);
        if (!online) {
            json.addProperty("known", known);
            return json.toString();
        }
        json.addProperty("selected", selected);
        ItemRenders.Renderer renderer = pictures ? ItemRenders.ready() : null;
        JsonArray array = new JsonArray();
        for (Slot slot : slots) {
            JsonObject entry = new JsonObject();
            entry.addProperty("section", slot.section);
            entry.addProperty("slot", slot.index);
            entry.add("stack", parsed(slot.stack));
            byte[] png = renderer == null ? null : render(renderer, slot.stack);
            if (png != null) {
                entry.addProperty("png", Base64.getEncoder().encodeToString(png));
            }
            array.add(entry);
        }
        json.add("slots", array);
        return json.toString();
    }

    /** A picture of one stack; a renderer that fails costs only that picture. */
    private static byte[] render(ItemRenders.Renderer renderer, String stack) {
        try {
            return renderer.png(stack, ICON_SIZE);
        } catch (RuntimeException | LinkageError failed) {
            return null;
        }
    }

    private static JsonElement parsed(String stack) {
        try {
            return JsonParser.parseString(stack);
        } catch (RuntimeException malformed) {
            return new JsonObject();
        }
    }

    /** Collects an online player's slots. */
    public static final class Builder {
        private final String name;
        private final boolean pictures;
        private final List<Slot> slots = new ArrayList<Slot>();
        private int selected = -1;

        private Builder(String name, boolean pictures) {
            this.name = name;
            this.pictures = pictures;
        }

        /**
         * A filled slot.
         *
         * @param section {@code main}, {@code armor}, {@code offhand} or {@code ender}
         * @param stack   the stack as {@code {"id","count","components"?}} JSON
         */
        public Builder slot(String section, int index, String stack) {
            slots.add(new Slot(section, index, stack));
            return this;
        }

        /** The hotbar slot in the player's hand, 0 to 8. */
        public Builder selected(int hotbar) {
            this.selected = hotbar;
            return this;
        }

        public PlayerInventory build() {
            return new PlayerInventory(name, true, true, pictures, selected, new ArrayList<Slot>(slots));
        }
    }
}

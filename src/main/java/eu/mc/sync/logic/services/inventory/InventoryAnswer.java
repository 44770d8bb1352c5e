/*
 * Answers an inventory question about a player who is not online. The server's user cache
 * (usercache.json in the server folder) lists everyone who joined recently, so the answer can
 * tell "offline" from "never played here"; a missing or unreadable cache counts as never seen.
 * Names are compared without regard to case, as the game does.
 */
package eu.mc.sync.logic.services.inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Inventory answers that need no online player.
 */
public final class InventoryAnswer {

    /** The user cache of a server is small; a larger file is not read. */
    static final long MAX_CACHE_BYTES = 8L * 1024 * 1024;

    private InventoryAnswer() {
    }

    /** The answer for a player who is not online, saying whether they played here before. */
    public static PlayerInventory notOnline(File serverDirectory, String name) {
        return PlayerInventory.notOnline(name, serverDirectory != null && name != null
                && inUserCache(new File(serverDirectory, "usercache.json"), name));
    }

    private static boolean inUserCache(File cache, String name) {
        if (!cache.isFile() || cache.length() > MAX_CACHE_BYTES) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(cache.toPath(), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonArray()) {
                return false;
            }
            for (JsonElement entry : root.getAsJsonArray()) {
                JsonElement cached = entry.isJsonObject() ? entry.getAsJsonObject().get("name") : null;
                if (cached != null && cached.isJsonPrimitive() && name.equalsIgnoreCase(cached.getAsString())) {
                    return true;
                }
            }
            return false;
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
    }
}

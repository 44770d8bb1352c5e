/*
 * Collects folder and world sizes added by the caller into maps, then renders them as a capped
 * JSON summary. world and outsideWorld return a World to which sizes are added per dimension,
 * while addFolder and markOwn fill the folder map. toJson renders with the full caps and, while
 * the text exceeds 6000 characters, drops the dimensions and then halves the world and folder
 * caps. Each render sorts by size descending with the name as tiebreak, sums trimmed items into a
 * count-and-size remainder and gives sizes in whole MiB.
 */
package eu.mc.sync.logic.services.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns sizes gathered by the caller into the breakdown JSON: the biggest folders of the server folder and the
 * worlds, directly in the server folder or elsewhere on the disk. The names of worlds and dimensions arrive as plain
 * keys from the caller; this class only sums, sorts and caps.
 *
 * <p>
 * The JSON is capped in the number of worlds, dimensions and folders, in name length and in total length.
 */
final class FolderBreakdown {

    /** Caps of the finished JSON. */
    static final int MAX_WORLDS = 16;
    /**
     * The shared budget of 24 can run out before this per-world cap: three worlds with eight
     * listed dimensions each use it all.
     */
    static final int MAX_DIMENSIONS_PER_WORLD = 8;
    // Dimension cap across all worlds.
    static final int MAX_DIMENSIONS = 24;
    static final int MAX_FOLDERS = 10;
    static final int MAX_NAME = 64;
    static final int MAX_JSON = 6000;

    private static final long MIB = 1024 * 1024;

    /** One world with its size and the sizes of its dimensions. */
    static final class World {
        final String name;
        // Lies outside the server folder.
        final boolean outside;
        // Lies on a different drive.
        final boolean otherDrive;
        /**
         * Sum of every add, including sizes with a null dimension that appear in no dimension
         * entry.
         */
        long bytes;
        final Map<String, Long> dimensions = new HashMap<String, Long>();

        World(String name, boolean outside, boolean otherDrive) {
            this.name = name;
            this.outside = outside;
            this.otherDrive = otherDrive;
        }

        void add(String dimension, long size) {
            bytes += size;
            if (dimension != null)
                FolderBreakdown.add(dimensions, dimension, size);
        }
    }

    private final Map<String, World> worlds = new HashMap<String, World>();
    private final Map<String, Long> folders = new HashMap<String, Long>();
    private String own;

    World world(String name) {
        return world(name, false, false);
    }

    World outsideWorld(String name, boolean otherDrive) {
        return world(name, true, otherDrive);
    }

    private World world(String name, boolean outside, boolean otherDrive) {
        // The prefix keeps outside worlds apart from worlds of the same name in the server folder.
        String key = outside ? "\0" + name : name;
        World world = worlds.get(key);
        if (world == null) {
            // The flags come from the first call for a key; later calls return the same World
            // unchanged whatever flags they pass.
            world = new World(name, outside, otherDrive);
            worlds.put(key, world);
        }
        return world;
    }

    void addFolder(String name, long size) {
        add(folders, name, size);
    }

    /** The server's own top folder stays in the report even when it is not among the largest. */
    void markOwn(String name) {
        own = name;
        // Adding 0 puts the name into the folder map without changing a size already added for it.
        add(folders, name, 0);
    }

    /** Bytes of the server's own folder as it was measured, or -1 when there is no measurement. */
    long ownBytes() {
        Long bytes = own == null ? null : folders.get(own);
        // Gives -1 when no folder was marked.
        return bytes == null ? -1 : bytes;
    }

    /** The breakdown as JSON, or null when there is nothing to show. */
    String toJson() {
        if (worlds.isEmpty() && folders.isEmpty())
            return null;
        // If the JSON is too long, first remove the dimensions, then halve worlds and folders instead of leaving out
        // the whole report.
        int maxWorlds = MAX_WORLDS;
        int maxFolders = MAX_FOLDERS;
        int dimensionBudget = MAX_DIMENSIONS;
        String json = toJson(maxWorlds, dimensionBudget, maxFolders);
        // Shrink sequence: the first pass only drops dimensions, then the world and folder caps go
        // 16/10, 8/5, 4/2, 2/1, 1/1. Once both are 1 and dimensions are off, the last result is
        // returned even when it is still over the limit.
        while (json.length() > MAX_JSON && (maxWorlds > 1 || maxFolders > 1 || dimensionBudget > 0)) {
            if (dimensionBudget > 0) {
                dimensionBudget = 0;
            } else {
                maxWorlds = Math.max(1, maxWorlds / 2);
                maxFolders = Math.max(1, maxFolders / 2);
            }
            json = toJson(maxWorlds, dimensionBudget, maxFolders);
        }
        return json;
    }

    private String toJson(int maxWorlds, int dimensionBudget, int maxFolders) {
        JsonObject root = new JsonObject();
        List<World> sorted = new ArrayList<World>(worlds.values());
        Collections.sort(sorted, new Comparator<World>() {
            @Override
            public int compare(World a, World b) {
                return a.bytes != b.bytes ? Long.compare(b.bytes, a.bytes) : a.name.compareTo(b.name);
            }
        });
        if (!sorted.isEmpty()) {
            JsonArray list = new JsonArray();
            int remainingDimensions = dimensionBudget;
            long rest = 0;
            for (int i = 0; i < sorted.size(); i++) {
                World world = sorted.get(i);
                // Worlds past the cap are only summed into the remainder reported under
                // moreWorlds.
                if (i >= maxWorlds) {
                    rest += world.bytes;
                    continue;
                }
                JsonObject entry = entry("name", world.name, world.bytes);
                // The flags are only written when set.
                if (world.outside)
                    entry.addProperty("outside", true);
                if (world.otherDrive)
                    entry.addProperty("otherDrive", true);
                // A single dimension is never listed; the remaining budget is spent in world
                // order, so the largest worlds use it first.
                if (world.dimensions.size() > 1 && remainingDimensions > 0) {
                    JsonArray dims = new JsonArray();
                    for (Map.Entry<String, Long> dim : largest(world.dimensions)) {
                        if (dims.size() >= MAX_DIMENSIONS_PER_WORLD || remainingDimensions == 0)
                            break;
                        dims.add(entry("id", dim.getKey(), dim.getValue()));
                        remainingDimensions--;
                    }
                    entry.add("dims", dims);
                }
                list.add(entry);
            }
            root.add("worlds", list);
            more(root, "moreWorlds", sorted.size() - list.size(), rest);
        }
        if (!folders.isEmpty()) {
            List<Map.Entry<String, Long>> all = largest(folders);
            List<Map.Entry<String, Long>> shown = new ArrayList<Map.Entry<String, Long>>(all.subList(0,
                    Math.min(maxFolders, all.size())));
            // The server's own folder earns its place whatever its rank.
            Map.Entry<String, Long> ownEntry = null;
            for (Map.Entry<String, Long> folder : all) {
                if (folder.getKey().equals(own))
                    ownEntry = folder;
            }
            // Example with a cap of 10: an own folder ranked 14th replaces the 10th entry and is
            // listed last, and the dropped entry joins the remainder. ownEntry is one of the
            // objects in all, so contains here and the identity check below both find it.
            if (ownEntry != null && !shown.contains(ownEntry)) {
                if (shown.size() >= maxFolders)
                    shown.remove(shown.size() - 1);
                shown.add(ownEntry);
            }
            JsonArray list = new JsonArray();
            long rest = 0;
            // The remainder sums every folder not shown, including one pushed out for the own
            // folder.
            for (Map.Entry<String, Long> folder : all) {
                if (!shown.contains(folder))
                    rest += folder.getValue();
            }
            for (Map.Entry<String, Long> folder : shown) {
                JsonObject entry = entry("name", folder.getKey(), folder.getValue());
                if (folder == ownEntry)
                    entry.addProperty("own", true);
                list.add(entry);
            }
            root.add("folders", list);
            more(root, "moreFolders", all.size() - shown.size(), rest);
        }
        return root.toString();
    }

    private static JsonObject entry(String key, String name, long bytes) {
        JsonObject entry = new JsonObject();
        // Names over 64 characters are cut; mib rounds down, so 1,572,864 bytes gives 1 and
        // anything under 1,048,576 gives 0.
        entry.addProperty(key, name.length() <= MAX_NAME ? name : name.substring(0, MAX_NAME));
        entry.addProperty("mib", bytes / MIB);
        return entry;
    }

    /** Mentions the trimmed-off remainder instead of leaving it out without a trace. */
    private static void more(JsonObject root, String key, int count, long bytes) {
        if (count > 0) {
            JsonObject more = new JsonObject();
            more.addProperty("count", count);
            more.addProperty("mib", bytes / MIB);
            root.add(key, more);
        }
    }

    private static void add(Map<String, Long> sizes, String name, long size) {
        Long before = sizes.get(name);
        // Repeated names accumulate, so several adds for one folder or dimension yield their
        // total.
        sizes.put(name, before == null ? size : before + size);
    }

    private static List<Map.Entry<String, Long>> largest(Map<String, Long> sizes) {
        List<Map.Entry<String, Long>> sorted = new ArrayList<Map.Entry<String, Long>>(sizes.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                int bySize = Long.compare(b.getValue(), a.getValue());
                // The name tiebreak makes the order the same on every render, so each shrinking
                // pass of toJson cuts entries from one fixed ranking.
                return bySize != 0 ? bySize : a.getKey().compareTo(b.getKey());
            }
        });
        return sorted;
    }
}

/*
 * Keeps an append-only list of names for each kind, states and biomes, where an id is a name's
 * position in its list and a map gives the reverse lookup. read rebuilds both from the file,
 * ignoring malformed and duplicate lines and cutting off an unfinished last line. state and biome
 * hand out ids at once and queue the new lines, and flush appends the queue and syncs it to disk.
 * Nothing here is synchronized.
 */
package eu.mc.sync.logic.services.timelapse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The growing block and biome dictionary of one area: dictionary.txt, one
 * name per line, 's ' or 'b ' followed by the name. The order of the lines
 * of one kind gives the ids. Ids are never reused. New ids are pending in
 * memory and are appended to the file on flush.
 */
final class AreaDictionary {

    static final String FILE = "dictionary.txt";

    private final File file;
    /**
     * Position in this list is the id; stateIds holds the same pairs the other way round.
     */
    private final List<String> states = new ArrayList<String>();
    private final List<String> biomes = new ArrayList<String>();
    private final Map<String, Integer> stateIds = new HashMap<String, Integer>();
    private final Map<String, Integer> biomeIds = new HashMap<String, Integer>();
    /**
     * Lines for ids already handed out but not yet written; they reach the file only on flush.
     */
    private final StringBuilder pending = new StringBuilder();

    private AreaDictionary(File file) {
        this.file = file;
    }

    /**
     * Reads the dictionary. A partial last line from an interrupted append is
     * cut off from the file.
     */
    static AreaDictionary read(File folder) throws IOException {
        AreaDictionary dictionary = new AreaDictionary(new File(folder, FILE));
        // With no file, the dictionary is empty and ids start at 0.
        if (!dictionary.file.isFile()) return dictionary;

        byte[] bytes = Files.readAllBytes(dictionary.file.toPath());
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] != '\n') end--;
        if (end < bytes.length) {
            try (RandomAccessFile out = new RandomAccessFile(dictionary.file, "rw")) {
                // Shortening the file itself makes the next append start on a fresh line.
                out.setLength(end);
            }
        }
        String text = new String(bytes, 0, end, StandardCharsets.UTF_8);
        for (String line : text.split("\n")) {
            // Skips lines of two characters or fewer and lines without a space as second
            // character, e.g. "s " or "stone"; other kinds fall through both branches below.
            if (line.length() <= 2 || line.charAt(1) != ' ') continue;
            char kind = line.charAt(0);
            String name = line.substring(2);
            // A repeated name keeps its first id and takes no position, so ids count distinct
            // names of each kind in file order.
            if (kind == 's' && !dictionary.stateIds.containsKey(name)) {
                dictionary.stateIds.put(name, dictionary.states.size());
                dictionary.states.add(name);
            } else if (kind == 'b' && !dictionary.biomeIds.containsKey(name)) {
                dictionary.biomeIds.put(name, dictionary.biomes.size());
                dictionary.biomes.add(name);
            }
        }
        return dictionary;
    }

    /** Index of a state, adding a new one if it is unknown. */
    int state(String name) {
        return id('s', name, stateIds, states);
    }

    /** Index of a biome, adding a new one if it is unknown. */
    int biome(String name) {
        return id('b', name, biomeIds, biomes);
    }

    private int id(char kind, String name, Map<String, Integer> ids, List<String> names) {
        Integer id = ids.get(name);
        if (id == null) {
            // a line break would split the entry and corrupt the file
            if (name.indexOf('\n') >= 0) {
                throw new IllegalArgumentException("line break in " + name);
            }
            id = names.size();
            ids.put(name, id);
            names.add(name);
            pending.append(kind).append(' ').append(name).append('\n');
        }
        return id;
    }

    List<String> states() {
        // Read-only views that still show names added later.
        return Collections.unmodifiableList(states);
    }

    List<String> biomes() {
        return Collections.unmodifiableList(biomes);
    }

    /** Appends all pending ids to the file and forces them onto the disk. */
    void flush() throws IOException {
        if (pending.length() == 0) return;
        file.getParentFile().mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(pending.toString().getBytes(StandardCharsets.UTF_8));
        // Appends and syncs the descriptor before the queue is cleared, so a failed write keeps
        // the lines for the next flush; a repeated line is ignored by read.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            bytes.writeTo(out);
            out.getFD().sync();
        }
        pending.setLength(0);
    }
}

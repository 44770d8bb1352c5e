/*
 * Keeps the Discord chat mutes in a text file in the plug-in's data folder, one player name a line
 * (discord-chat-off.txt). Blank lines and lines starting with # are skipped, so an operator may
 * edit the file by hand. Saving writes a temporary file beside it and moves that over the old one,
 * so a crash never leaves half a list. Problems are reported through the warning consumer and
 * never thrown: a missing file is simply an empty list.
 */
package eu.mc.sync.logic.services.player;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The mute file.
 */
public final class FileMuteStore implements DiscordChatMutes.Store {

    private static final String HEADER = "# Players who turned Discord chat off with /mcsync toggle, one name a line.";

    private final File file;
    private final Consumer<String> warn;

    public FileMuteStore(File file, Consumer<String> warn) {
        this.file = file;
        this.warn = warn;
    }

    @Override
    public Set<String> load() {
        Set<String> names = new LinkedHashSet<String>();
        if (!file.isFile()) {
            return names;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String name = line.trim();
                if (!name.isEmpty() && !name.startsWith("#")) {
                    names.add(name);
                }
            }
        } catch (IOException e) {
            warn.accept("Could not read " + file + ", so everyone sees Discord chat for now: " + e.getMessage());
        }
        return names;
    }

    @Override
    public void save(Set<String> names) {
        List<String> lines = new ArrayList<String>();
        lines.add(HEADER);
        lines.addAll(names);
        File temporary = new File(file.getPath() + ".tmp");
        try {
            File folder = file.getAbsoluteFile().getParentFile();
            if (folder != null) {
                Files.createDirectories(folder.toPath());
            }
            Files.write(temporary.toPath(), lines, StandardCharsets.UTF_8);
            try {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notHere) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            warn.accept("Could not save " + file + "; the change holds until the server stops: " + e.getMessage());
        }
    }
}

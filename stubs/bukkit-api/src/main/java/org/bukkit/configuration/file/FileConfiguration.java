/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a configuration kept in a file. Subclasses turn text into values and back; this class reads
 * and writes the file as UTF-8.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/**
 * A configuration file.
 */
public abstract class FileConfiguration extends MemorySection {

    protected FileConfiguration() {
    }

    /** The values as file text. */
    public abstract String saveToString();

    /** Replaces the values by those the text holds. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Writes the values to the file, creating its folder when needed. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Replaces the values by those the file holds. */
    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}

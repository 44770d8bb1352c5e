/*
 * Reads and writes the timelapse settings as one JSON object through JsonFiles; save writes
 * config.toJson() to the same file that load parses.
 */
package eu.mc.sync.logic.services.timelapse;

import java.io.File;
import java.io.IOException;

/**
 * The timelapse settings file. A file that cannot be parsed reads as disabled.
 */
final class ConfigStore {
    private final File file;

    ConfigStore(File file) {
        this.file = file;
    }

    TimelapseConfig load() {
        TimelapseConfig config = TimelapseConfig.parse(JsonFiles.readObject(file));
        return config == null ? TimelapseConfig.DISABLED : config;
    }

    void save(TimelapseConfig config) throws IOException {
        JsonFiles.write(file, config.toJson());
    }
}

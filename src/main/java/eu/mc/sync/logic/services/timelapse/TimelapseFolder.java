/*
 * Resolves the fixed file and folder names under the timelapse data root; nothing is created or
 * checked on disk.
 */
package eu.mc.sync.logic.services.timelapse;

import java.io.File;

/**
 * Paths inside the timelapse data folder.
 */
final class TimelapseFolder {

    private final File root;

    TimelapseFolder(File root) {
        this.root = root;
    }

    File root() {
        return root;
    }

    File config() {
        return new File(root, "config.json");
    }

    File activity() {
        return new File(root, "activity.json");
    }

    File chunks() {
        return new File(root, "chunks.json");
    }

    File scan() {
        return new File(root, "scan.json");
    }

    File areas() {
        return new File(root, "areas");
    }

    File render() {
        return new File(root, "render");
    }

    /**
     * Each area gets its own folder, named by the given id, under areas.
     */
    File area(String id) {
        return new File(areas(), id);
    }
}

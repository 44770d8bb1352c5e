package eu.mc.sync.logic.services.timelapse.render.dump;

import java.nio.file.Path;
import java.util.List;

/**
 * What the dumper needs: the Minecraft client jar and its libraries as plain files, so it can be run as a
 * java process from outside Minecraft.
 */
public interface ClientJar {

    /** The Minecraft client jar. */
    Path jar();

    /** The libraries the client needs. */
    List<Path> libraries();

    /** The Java feature version the client needs at least. */
    int javaVersion();
}

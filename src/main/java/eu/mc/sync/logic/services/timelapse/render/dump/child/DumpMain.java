/*
 * Runs inside the child JVM that Dumper starts. It boots the client's game code, runs each section
 * dumper in a fixed order and writes one JSON object with format, minecraft, sections and errors,
 * which DumpFile later checks field by field. Dumper judges the outcome partly by the exit code: 2
 * for wrong arguments and 0 once the file is written. An exception from boot or writing escapes
 * main before System.exit(0) is reached.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * The child process entry: boots Minecraft from the client jar, dumps every section and writes the
 * dump.json named in the first argument, then exits with 0.
 *
 * <p>A failing section is recorded in the errors part without losing the others (see {@link #section}).
 */
public final class DumpMain {

    /** Version of the sections layout. Bump when something has to be read differently. */
    public static final int FORMAT = 1;

    private DumpMain() {}

    /** Writes the dump.json named in args[0]. */
    @SuppressWarnings("CallToSystemExit")
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: DumpMain <output file>");
            System.exit(2);
        }

        // Version detection and bootstrap must run before any section touches registries or game
        // classes; a failure here aborts the whole dump, not just one section.
        Mc.call(Mc.cls("SharedConstants"), "tryDetectVersion");
        Mc.call(Mc.cls("server.Bootstrap"), "bootStrap");

        // the version the dump is from
        String version = (String) Mc.call(Mc.call(Mc.cls("SharedConstants"), "getCurrentVersion"), "name");

        // TreeMaps write sections and errors sorted by name, whatever the order of the calls
        // below.
        Map<String, Object> sections = new TreeMap<>();
        Map<String, Object> errors = new TreeMap<>();
        section("entityModels", EntityModels::dump, sections, errors);
        section("renderLayers", RenderLayers::dump, sections, errors);
        section("blockTints", BlockTints::dump, sections, errors);
        section("lightEmission", LightEmission::dump, sections, errors);
        section("entityTextures", EntityTextures::dump, sections, errors);
        section("specialModels", SpecialModels::dump, sections, errors);

        // LinkedHashMap keeps the header fields first in the written file.
        Map<String, Object> dump = new LinkedHashMap<>();
        dump.put("format", FORMAT);
        dump.put("minecraft", version);
        dump.put("sections", sections);
        dump.put("errors", errors);

        try (Writer out = Files.newBufferedWriter(Path.of(args[0]), StandardCharsets.UTF_8)) {
            Json.write(dump, out);
        }

        // end the JVM even if threads from the bootstrap are still running
        System.exit(0);
    }

    /**
     * Runs one dump section and puts its result into sections; a failure goes as text into errors, and the
     * remaining sections still run. The time each section took is logged.
     */
    private static void section(String name, Supplier<Object> dump,
                                Map<String, Object> sections, Map<String, Object> errors) {
        // The timing goes to standard error, which Dumper sends into dump.log; e.g. 1_500_000_000
        // ns elapsed prints as 1500 ms.
        long start = System.nanoTime();
        try {
            sections.put(name, dump.get());
            System.err.printf("dump: %s in %d ms%n", name, (System.nanoTime() - start) / 1_000_000);
        } catch (RuntimeException | LinkageError e) {
            errors.put(name, e.toString());
            System.err.println("dump: " + name + " failed");
            e.printStackTrace();
        }
    }
}

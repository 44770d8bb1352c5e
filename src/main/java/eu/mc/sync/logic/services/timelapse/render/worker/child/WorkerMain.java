/*
 * Entry point of the child process: it sets up the stdin/stdout channel, runs the handshake and
 * session, and turns the outcome into the process exit code. serve sends hello, requires an init
 * with a supported protocol, builds the pipeline, encoder and runtime, announces ready, then hands
 * the channel to the session while a heartbeat and parent watch run alongside. Exit codes used
 * here are 0 for a normal end, 2 for a protocol mismatch or channel failure, 4 for a bad config or
 * a renderer that cannot start, and 1 for an uncaught error. Each early failure still sends a bye
 * carrying its code.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.child;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.WorkerParts;
import eu.mc.sync.logic.services.timelapse.render.encode.Encoder;
import eu.mc.sync.logic.services.timelapse.render.encode.VideoSupport;
import eu.mc.sync.logic.services.timelapse.render.job.RenderPipeline;
import eu.mc.sync.logic.services.timelapse.render.job.RenderRuntime;
import eu.mc.sync.logic.services.timelapse.render.worker.WireChannel;
import eu.mc.sync.logic.services.timelapse.render.worker.WorkerConfig;
import eu.mc.sync.logic.services.timelapse.render.worker.WorkerPipelineFactory;
import eu.mc.sync.logic.services.timelapse.render.worker.WorkerProtocol;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

/**
 * The child JVM's entry point: speaks the protocol on stdin and stdout, logs to stderr.
 */
public final class WorkerMain {

    private WorkerMain() {
    }

    public static void main(String[] args) {
        // Protocol and logs stay two channels: nothing printed may ever reach the bytes the
        // server parses. The real stdout is captured first; System.out then goes to stderr.
        FileOutputStream protocol = new FileOutputStream(FileDescriptor.out);
        System.setOut(System.err);
        WireChannel wire = new WireChannel(
                new FileInputStream(FileDescriptor.in),
                protocol,
                line -> System.err.println("[worker] ignored input: " + line));
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Report the uncaught error and stop the process.
            System.err.println("[worker] uncaught on " + thread.getName());
            error.printStackTrace();
            new Outbox(wire).trySend(bye(WorkerProtocol.EXIT_UNCAUGHT));
            Runtime.getRuntime().halt(WorkerProtocol.EXIT_UNCAUGHT); // no shutdown hooks
        });
        int code;
        try {
            code = serve(wire, () -> {
                System.err.println("[worker] the server's process ended");
                Runtime.getRuntime().halt(0); // the server is gone, there is nobody to wait for
            });
        } catch (IOException failed) {
            System.err.println("[worker] the protocol channel failed: " + failed);
            // EXIT_PROTOCOL covers an IOException from the handshake sends or from the session's
            // read loop.
            code = WorkerProtocol.EXIT_PROTOCOL;
        }
        // Unlike the halt calls above, System.exit runs shutdown hooks.
        System.exit(code);
    }

    /**
     * One worker session from handshake to farewell.
     *
     * @return the process exit code
     */
    static int serve(WireChannel wire, Runnable parentGone) throws IOException {
        Outbox out = new Outbox(wire);
        Runtime runtime = Runtime.getRuntime();
        JsonObject hello = Outbox.message("hello");
        hello.addProperty("protocol", WorkerProtocol.PROTOCOL);
        hello.addProperty("pid", ProcessHandle.current().pid());
        hello.addProperty("java", System.getProperty("java.version"));
        hello.addProperty("maxHeap", runtime.maxMemory());
        out.send(hello);

        JsonObject init = wire.read();
        if (init == null) {
            return 0; // the server went away before saying anything: nothing to render for
        }
        JsonElement type = init.get("type");
        if (type == null || !type.isJsonPrimitive() || !"init".equals(type.getAsString())) {
            // Any first message other than init ends the session with EXIT_PROTOCOL before any
            // config is parsed.
            return ended(out, WorkerProtocol.EXIT_PROTOCOL, "expected init, got " + type);
        }

        WorkerConfig config;
        try {
            config = WorkerConfig.parse(init.getAsJsonObject("config"));
        } catch (IllegalArgumentException | ClassCastException bad) {
            return ended(out, WorkerProtocol.EXIT_INIT_FAILED, "bad init: " + bad.getMessage());
        }
        if (config.protocol() != WorkerProtocol.PROTOCOL) {
            return ended(out, WorkerProtocol.EXIT_PROTOCOL,
                    "protocol " + config.protocol() + ", this worker speaks 1");
        }

        // Each snapshot request waits up to 60 seconds for the server's reply.
        RemoteSnapshots snapshots = new RemoteSnapshots(out, WorkerProtocol.SNAPSHOT_TIMEOUT_MILLIS);
        RenderPipeline pipeline;
        try {
            pipeline = factory(config).create(config, snapshots);
            pipeline.open();
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError broken) {
            broken.printStackTrace();
            return ended(out, WorkerProtocol.EXIT_INIT_FAILED, "the renderer could not start: " + broken);
        }

        Encoder encoder = new Encoder(VideoSupport.configure(config.ffmpeg(), config.threads(),
                config.acceptDownload(), config.renderRoot().resolve("lib")));
        // The encoder is built once and handed over through a supplier that always returns the
        // same instance; the cache size is read through config::cacheBytes on each call.
        RenderRuntime render = new RenderRuntime(config.renderRoot().toFile(), pipeline, () -> encoder,
                config::cacheBytes, config.threads(), System.err::println);
        ChildSession session = new ChildSession(out, render, snapshots);
        System.err.println("[worker] ready: " + config.threads() + " threads, " + collectors()
                + ", models baked " + (config.warm() ? "right away" : "when first needed")
                + "; " + render.heap());
        out.send(Outbox.message("ready"));

        int code;
        // The heartbeat starts before the parent watch and the loop, and try-with-resources stops
        // its timer whether session.run returns or throws.
        try (Heartbeat heartbeat = Heartbeat.start(out, session::busy, WorkerProtocol.HEARTBEAT_MILLIS)) {
            Heartbeat.watchParent(config.parentPid(), parentGone);
            code = session.run(wire);
        }
        // The bye goes out only after a normal return; if run throws, the exception reaches main,
        // which exits with code 2.
        out.trySend(bye(code));
        return code;
    }

    /** The names of the JVM's garbage collectors, for the ready line. */
    private static String collectors() {
        StringBuilder names = new StringBuilder();
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            names.append(names.length() == 0 ? "" : ", ").append(collector.getName());
        }
        // With no collectors reported, the ready line says so instead of showing an empty list.
        return names.length() == 0 ? "no collector named" : names.toString();
    }

    /**
     * Instantiates the factory class named by the init config, or the shipped default when
     * none is named.
     */
    private static WorkerPipelineFactory factory(WorkerConfig config)
            throws ReflectiveOperationException {
        if (config.pipelineFactory() == null) {
            return new WorkerParts();
        }
        // The named class must be a WorkerPipelineFactory with a no-argument constructor;
        // otherwise a ReflectiveOperationException or ClassCastException reaches serve, which
        // reports code 4.
        return Class.forName(config.pipelineFactory()).asSubclass(WorkerPipelineFactory.class)
                .getDeclaredConstructor().newInstance();
    }

    private static int ended(Outbox out, int code, String why) {
        out.warn(why);
        out.trySend(bye(code));
        return code;
    }

    private static JsonObject bye(int code) {
        JsonObject bye = Outbox.message("bye");
        bye.addProperty("code", code);
        return bye;
    }
}

/*
 * File requests arrive as an id plus optional inline base64, are queued onto a bounded pool, and
 * each worker decodes the request, checks its signature over the raw bytes and routes it by its op
 * to the map part, the timelapse part, the direct channels or the file operations. Every answer
 * goes back through Relay.answer under the same request id, directly or from a callback. The
 * constructor wires all parts around one config base folder and one storage folder, and the parts
 * share the same settings source, the worker pool and the lazily found Minecraft version. The
 * capability methods turn settings and probes into short wire strings.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.mc.sync.config.McSyncPaths;
import eu.mc.sync.config.TimelapseSettings;
import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.services.command.FileSignatureCheck;
import eu.mc.sync.logic.services.files.rtc.DirectChannels;
import eu.mc.sync.logic.services.files.rtc.WebRtcLibrary;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.map.MapShare;
import eu.mc.sync.platform.LogText;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Serves file requests relayed from the bot: reads and decodes them, checks their signature, and hands them
 * to the file operations, the direct channels, the map or the timelapse part.
 */
public class FileService
{
    /** Worker threads for file requests. */
    static final int THREADS = 3;

    /**
     * Requests that may wait while all THREADS workers are busy: with three running and 64
     * waiting, the next submit is dropped.
     */
    static final int QUEUE = 64;

    public static final int INLINE_LIMIT = 4096;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final Relay relay;
    private final FilesSettings.Source settings;
    private final TimelapseSettings.Source timelapseSettings;
    private final FileOperations operations;
    private final DirectChannels direct;
    private final MapShare map;
    private final TimelapsePart timelapse;
    private final ThreadPoolExecutor work;
    private final FileSignatureCheck signatures;

    /**
     * The Minecraft version the platform reports. Null when the platform cannot answer or answers
     * something that does not look like a version.
     */
    static String runningMinecraft(PlatformAdapter platform)
    {
        try
        {
            String version = platform.minecraftVersion();

            // Trimmed before both the test and the return: " 1.20.4 " gives "1.20.4", while an
            // empty answer or one starting with a letter gives null.
            return version != null && looksLikeVersion(version.trim()) ? version.trim() : null;
        }
        catch (RuntimeException noVolunteer)
        {
            // A platform that throws counts the same as one that gives no version.
            return null;
        }
    }

    /**
     * Shape, not list: it must begin with a digit and stay short, since it is later used in paths.
     */
    private static boolean looksLikeVersion(String version)
    {
        // One leading digit plus at most 31 more characters, so a version is 1 to 32 characters
        // long; "1.21" passes, a 33-character answer fails.
        return version.matches("[0-9][0-9A-Za-z.\\-_ ]{0,31}");
    }

    /** The running Minecraft version once known; asked again from the platform while still unknown. */
    private volatile String minecraft;

    /** The running Minecraft version, or null when the platform does not give a usable one. */
    private String minecraft()
    {
        // Only a usable version is kept: while the platform gives null, every call asks again; two
        // threads asking at once only means the platform is asked twice.
        String known = this.minecraft;

        if (known == null)
        {
            known = runningMinecraft(this.platform);
            this.minecraft = known;
        }

        return known;
    }

    public FileService(PlatformAdapter platform, Gson gson, Relay relay)
    {
        this(platform, gson, relay, new FileSignatureCheck(platform));
    }

    FileService(PlatformAdapter platform, Gson gson, Relay relay, FileSignatureCheck signatures)
    {
        this.platform = platform;
        this.gson = gson;
        this.relay = relay;
        this.signatures = signatures;

        // Either one may be null on its own; only both null is refused below.
        File data = platform.dataDirectory();
        File server = platform.serverDirectory();

        if (data == null && server == null)
        {
            // a platform naming neither cannot place its own config: better a refusal at boot than a
            // first caller meeting the gap
            throw new IllegalStateException("The platform names neither a data nor a server directory");
        }

        // config lives in the data folder, or in the server's config folder when there is none
        File base = data != null ? data : new File(server, "config");
        // Problems the settings source reports go to the server log as severe messages.
        this.settings = new FilesSettings.Source(new File(base, "mc-sync-files.properties"), new Consumer<String>()
        {
            @Override
            public void accept(String message)
            {
                platform.logSevere(message);
            }
        });

        // the platform may supply the timelapse settings; otherwise they are read from mc-sync.properties
        TimelapseSettings.Source fromPlatform = platform.timelapseSettings();

        // Built only when the platform supplies no source of its own; both paths end up behind the
        // same TimelapseSettings.Source.
        this.timelapseSettings = fromPlatform != null ? fromPlatform : TimelapseSettings.Source.properties(new File(base, "mc-sync.properties"));

        // Transient state belongs to the storage directory's work folder, not the data folder that also
        // holds configuration.
        File store = platform.storageDirectory() != null ? platform.storageDirectory() : base;
        // The files work folder is derived from store, which falls back to the config base when
        // the platform names no storage directory.
        File workFolder = McSyncPaths.filesFolder(store);
        // The data folder passed on is base when the platform names none, so operations always
        // gets a non-null data folder; server may still be null.
        this.operations = new FileOperations(gson, this.settings, server, data != null ? data : base, store, workFolder, new FileOperations.Log()
        {
            @Override
            public void info(String message)
            {
                platform.logInfo(message);
            }
        }, new FileOperations.Direct()
        {
            @Override
            public boolean available()
            {
                return DirectChannels.possible();
            }
        }, new FileOperations.Runtime()
        {
            @Override
            public String loader()
            {
                String loader = BuildInfo.get().getLoader();

                // The value "unknown" is mapped to null, so operations sees one marker for a
                // loader that is not known.
                return "unknown".equals(loader) ? null : loader;
            }

            @Override
            public String minecraft()
            {
                // Goes through the cached lookup, so a version the platform only starts giving
                // later is still picked up.
                return FileService.this.minecraft();
            }
        });

        // Up to three threads with 64 waiting slots; with allowCoreThreadTimeOut below, idle
        // threads end after 30 seconds and the pool holds none while quiet.
        this.work = new ThreadPoolExecutor(THREADS, THREADS, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(QUEUE), DaemonThreads.numbered("files"));

        this.work.allowCoreThreadTimeOut(true);

        this.direct = new DirectChannels(new DirectChannels.Host()
        {
            @Override
            public File cache()
            {
                // The natives cache lives under the work folder, so it follows the storage
                // directory rather than the config folder.
                return new File(workFolder, "natives");
            }

            @Override
            public Executor work()
            {
                // Direct channels run their work on this same bounded pool, so they compete with
                // relayed requests for the three workers and the 64 slots.
                return FileService.this.work;
            }

            @Override
            public FileFrame handle(FileFrame request, FileOperations.Caller caller)
            {
                // Requests arriving over a direct channel reach the same operations.handle as
                // relayed ones.
                return FileService.this.operations.handle(request, caller);
            }

            @Override
            public void debug(String message)
            {
                platform.logDebug(message);
            }
        }, gson);

        this.map = new MapShare(new MapShare.Host()
        {
            @Override
            public FilesSettings settings()
            {
                return FileService.this.settings.get();
            }

            @Override
            public File serverDirectory()
            {
                return server;
            }

            @Override
            public File nativesCache()
            {
                // the same natives folder the direct channels use
                return new File(workFolder, "natives");
            }

            @Override
            public void debug(String message)
            {
                platform.logDebug(message);
            }
        }, gson);

        File timelapseFolder = McSyncPaths.timelapseFolder(store);

        // Each host method reads timelapseSettings.get() at the moment it is asked, so the part
        // sees whatever the source holds at that time rather than a copy taken here.
        this.timelapse = TimelapseGate.open(new TimelapsePart.Host()
        {
            @Override
            public PlatformAdapter platform()
            {
                return FileService.this.platform;
            }

            @Override
            public boolean allowed()
            {
                return FileService.this.timelapseSettings.get().enabled();
            }

            @Override
            public boolean readFiles()
            {
                return FileService.this.timelapseSettings.get().readFiles();
            }

            @Override
            public File folder()
            {
                return timelapseFolder;
            }

            @Override
            public String minecraftVersion()
            {
                // the running version first, the built-in one when the platform gives none
                String running = FileService.this.minecraft();

                return running != null ? running : BuildInfo.get().getMinecraftVersion();
            }

            @Override
            public boolean renderAccepted()
            {
                return FileService.this.timelapseSettings.get().acceptDownload();
            }

            @Override
            public String renderManifestUrl()
            {
                return FileService.this.timelapseSettings.get().manifestUrl();
            }

            @Override
            public String renderFfmpeg()
            {
                return FileService.this.timelapseSettings.get().ffmpeg();
            }

            @Override
            public int renderThreads()
            {
                return FileService.this.timelapseSettings.get().threads();
            }

            @Override
            public long renderCacheBytes()
            {
                return FileService.this.timelapseSettings.get().cacheBytes();
            }

            @Override
            public boolean playersOnline()
            {
                // True as soon as one player is online.
                return !FileService.this.platform.onlinePlayers().isEmpty();
            }

            @Override
            public String renderProcess()
            {
                return FileService.this.timelapseSettings.get().process();
            }

            @Override
            public long renderInlineHeap()
            {
                return FileService.this.timelapseSettings.get().inlineHeapBytes();
            }
        });

        // Runs once, while the object is still being built and no request can reach it yet.
        this.operations.cleanUp();
        // The files settings are read once here, during construction, rather than first on a
        // request.
        this.settings.get();
    }

    /**
     * Fetches and answers the request off the calling thread. When the bounded queue is full the request
     * is dropped, not queued.
     *
     * @param inline the request's base64 bytes when they came inline, or null when they have to be fetched
     * from the relay
     */
    public void submit(final String requestId, final String inline)
    {
        // A null or empty id is dropped silently, since no answer could be addressed to it.
        if (requestId == null || requestId.isEmpty())
        {
            return;
        }

        try
        {
            // Throws RejectedExecutionException when three workers run and 64 requests wait, or
            // after shutdown; either way the request gets no answer.
            this.work.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    FileService.this.serve(requestId, inline);
                }
            });
        }
        catch (RejectedExecutionException refused)
        {
            this.platform.logDebug("File request " + requestId + " dropped: too many at once.");
        }
    }

    /** The most this agent will read for one request: the upload cap plus room around it. */
    long maxFrameBytes()
    {
        // Example: a cap of 10485760 bytes gives 10485760 + 524288 + 4 = 11010052; the long
        // literals keep the sum in long arithmetic.
        return this.settings.get().maxUploadBytes() + 512L * 1024L + FileFrame.LENGTH_BYTES;
    }

    /**
     * @param inline the request's base64 bytes when they came inline, or null to fetch them from the relay;
     * either way the request is decoded and signature-checked below
     */
    void serve(String requestId, String inline)
    {
        byte[] bytes;
        FileFrame request;

        try
        {
            // Inline bytes are decoded here, fetched bytes are capped at maxFrameBytes; malformed
            // base64 throws IllegalArgumentException, which the catch below handles.
            bytes = inline != null ? decodeBase64(inline) : this.relay.fetch(requestId, maxFrameBytes());
            request = FileFrame.decode(bytes, this.gson);
        }
        catch (IOException | FileAccessException | IllegalArgumentException unreadable)
        {
            // Without a request there is nothing to address the answer to.
            this.platform.logDebug("File request " + requestId + " unreadable: " + unreadable.getMessage());

            return;
        }

        // Read before the signature check so the refusal log line can name the operation; it may
        // be null.
        String op = request.string("op");
        // The check covers the raw bytes as received, inline or fetched; null means accepted.
        String refusal = this.signatures.refusal(requestId, bytes);

        // A request without a valid signature is answered with a failure rather than ignored, so the caller
        // learns why it was refused.
        if (refusal != null)
        {
            this.platform.logDebug("File request " + requestId + " (" + LogText.oneLine(op) + ") refused: " + refusal);

            // The failure code is "unsigned" only when the refusal text is exactly that message
            // and "signature" for any other refusal; the text itself travels as the message.
            this.relay.answer(requestId, request.failure(new FileAccessException("This server only accepts file requests signed by the MC-Sync bot, and this one is not signed. The bot needs an update.".equals(refusal) ? "unsigned" : "signature", refusal)).encode(this.gson));

            return;
        }

        // map requests are answered by the map part
        if ("map".equals(op))
        {
            // The callback sends the answer whenever the map part calls it; serve returns right
            // after handing over.
            this.map.submit(request, new MapShare.Answer()
            {
                @Override
                public void send(FileFrame answer)
                {
                    FileService.this.relay.answer(requestId, answer.encode(FileService.this.gson));
                }
            });

            return;
        }

        // timelapse requests are answered by the timelapse part, like the map above
        if (op != null && op.startsWith("timelapse."))
        {
            this.timelapse.submit(request, new Consumer<FileFrame>()
            {
                @Override
                public void accept(FileFrame answer)
                {
                    FileService.this.relay.answer(requestId, answer.encode(FileService.this.gson));
                }
            });

            return;
        }

        FileFrame answer;

        try
        {
            // Caller.of may throw FileAccessException, which is answered as a failure just like a
            // refused operation.
            FileOperations.Caller caller = FileOperations.Caller.of(request);

            // "rtc" opens a direct channel; every other op, null included, goes to the file
            // operations.
            answer = "rtc".equals(op) ? this.openDirect(request, caller) : this.operations.handle(request, caller);
        }
        catch (FileAccessException refused)
        {
            answer = request.failure(refused);
        }

        // Frame-level refusals arrive here as failure frames, so the caller always hears back on
        // this path.
        this.relay.answer(requestId, answer.encode(this.gson));
    }

    /**
     * Answers an SDP offer instead of bytes: the bot only carries the negotiation across, the files then
     * travel over the direct channel.
     */
    private FileFrame openDirect(FileFrame request, FileOperations.Caller caller)
    {
        // Read once, so all the checks and ports below come from the same settings value.
        FilesSettings current = this.settings.get();

        try
        {
            // no direct channel while the file feature is off altogether
            if (current.mode() == FilesSettings.Mode.OFF)
            {
                // Mode OFF refuses before p2p is looked at, with the code "disabled" and no
                // message.
                throw new FileAccessException("disabled", null);
            }

            if (!current.p2p())
            {
                // The message "off" marks a deliberate switch-off; the catch below uses it to skip
                // logging.
                throw new FileAccessException("p2p-unavailable", "off");
            }

            // The offer's expiry defaults to 0 when the request carries none.
            String sdp = this.direct.answer(request.string("sdp"), current.stunServers(), current.portRangeBegin(), current.portRangeEnd(), caller, request.number("expires", 0L));
            JsonObject answer = request.answer();

            answer.addProperty("sdp", sdp);

            this.platform.logDebug("Direct file channel offered to " + caller.name + ".");

            return new FileFrame(answer);
        }
        catch (FileAccessException refused)
        {
            // p2p switched off on purpose is not worth a log line on every request
            if ("p2p-unavailable".equals(refused.code()) && !"off".equals(refused.getMessage()))
            {
                // Other reasons, such as those raised by direct.answer, are logged.
                this.platform.logDebug("No direct file channel: " + refused.getMessage());
            }

            return request.failure(refused);
        }
    }

    /** Wire format: "no:off", or "yes:" followed by the mode's wire name. */
    public String capability()
    {
        // Example: mode OFF gives "no:off"; any other mode gives "yes:" plus its wire name.
        FilesSettings.Mode mode = this.settings.get().mode();

        return mode == FilesSettings.Mode.OFF ? "no:off" : "yes:" + mode.wire();
    }

    /**
     * Whether this agent can open a direct channel: "yes", or "no:" followed by "off", "native", a short
     * reason, or "error" for a longer one.
     */
    public String directCapability()
    {
        if (!this.settings.get().p2p())
        {
            return "no:off";
        }

        // Null means the library can run here.
        String reason = WebRtcLibrary.unsupportedReason();

        // Examples: a reason starting with "native" gives "no:native" whatever its length, a
        // 30-character reason gives "no:error", and one of 24 characters or fewer is sent as it
        // is.
        if (reason == null)
        {
            return "yes";
        }

        // long reasons collapse into "error" to keep the wire value short
        return "no:" + (reason.startsWith("native") ? "native" : reason.length() > 24 ? "error" : reason);
    }

    /** The map part's capability, in the same wire shape. */
    public String mapCapability()
    {
        return this.map.capability();
    }

    /** The worlds the map part offers. */
    public String mapWorlds()
    {
        return this.map.worlds();
    }

    /** The timelapse part's capability, in the same wire shape. */
    public String timelapseCapability()
    {
        return this.timelapse.capability();
    }

    /** Whether timelapse videos can be rendered here, in the same wire shape. */
    public String timelapseRenderCapability()
    {
        return this.timelapse.renderCapability();
    }

    /**
     * Whether shots can be captured here. A probe that throws is served as "no:error" instead of reaching
     * the caller.
     */
    public String shotCapability()
    {
        // LinkageError is caught too, so a class missing at run time, such as
        // NoClassDefFoundError, becomes "no:error" instead of reaching the caller.
        try
        {
            return this.timelapse.shotCapability();
        }
        catch (RuntimeException | LinkageError notReadable)
        {
            return "no:error";
        }
    }

    /** Captures one shot for an event; null when that fails. */
    public String eventShot(EventShotRequest event)
    {
        try
        {
            // Same catch as shotCapability: a failing capture turns into null for the caller.
            return this.timelapse.eventShot(event);
        }
        catch (RuntimeException | LinkageError notReadable)
        {
            return null;
        }
    }

    public void startTimelapse()
    {
        this.timelapse.start();
    }

    public void stopTimelapse()
    {
        this.timelapse.stop();
    }

    /** Stops the timelapse, the map, the direct channels and the worker threads. */
    public void shutdown()
    {
        // The timelapse and map stop first, then the direct channels close, and last shutdownNow
        // interrupts running requests and drops queued ones, which then get no answer.
        this.timelapse.stop();
        this.map.shutdown();
        this.direct.closeAll();
        this.work.shutdownNow();
    }

    static byte[] decodeBase64(String text)
    {
        // The basic decoder rejects characters outside the standard alphabet, line breaks
        // included, with IllegalArgumentException.
        return Base64.getDecoder().decode(text);
    }

    /**
     * Supplied by the constructor's caller; fetch runs on worker threads, and answer also runs
     * from the map and timelapse callbacks.
     */
    public interface Relay
    {
        /** Fetches the stored request body, reading at most {@code maxBytes}. */
        byte[] fetch(String requestId, long maxBytes) throws IOException;

        /**
         * frame is an answer already encoded with the service's Gson.
         */
        void answer(String requestId, byte[] frame);
    }
}

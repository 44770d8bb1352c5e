/*
 * Collects the constants both ends of the worker link must agree on: protocol version, timings,
 * the line limit, exit codes, message type names, field names and the fixed values some fields
 * take. Every message is a JSON object whose type field holds one of the type names. WireChannel
 * takes MAX_LINE_BYTES as its default limit and WorkerConfig keys its JSON form by the config
 * field names, so a value changed here changes what both of those classes write and read.
 */
package eu.mc.sync.logic.services.timelapse.render.worker;

/**
 * The wire between the server and its render worker: line-delimited JSON messages, each with a
 * {@code type} field, plus the timings, limits and exit codes both sides share.
 */
public final class WorkerProtocol {
    /** Wire protocol version. */
    public static final int PROTOCOL = 1;

    // Timings, in milliseconds.
    public static final long IDLE_MILLIS = 600_000;
    /**
     * 300,000 ms is five minutes, half of IDLE_MILLIS, which is ten minutes.
     */
    public static final long PARK_MILLIS = 300_000;
    public static final long HEARTBEAT_MILLIS = 5_000;
    /**
     * 60,000 ms is one minute, twelve HEARTBEAT_MILLIS intervals of five seconds.
     */
    public static final long SILENCE_MILLIS = 60_000;
    public static final long HELLO_TIMEOUT_MILLIS = 20_000;
    /**
     * 2,000 ms, two seconds, is the shortest timing here; CANCEL_GRACE_MILLIS allows fifteen times
     * as long.
     */
    public static final long SHUTDOWN_GRACE_MILLIS = 2_000;
    public static final long CANCEL_GRACE_MILLIS = 30_000;
    /**
     * 60,000 ms, the same minute as SILENCE_MILLIS.
     */
    public static final long SNAPSHOT_TIMEOUT_MILLIS = 60_000;
    /** Longest line either side accepts, in UTF-8 bytes. */
    public static final int MAX_LINE_BYTES = 4 << 20;

    // Process exit codes of the worker.
    public static final int EXIT_NORMAL = 0;
    /**
     * Each failure cause has its own value, so the exit status alone tells them apart; 0 keeps the
     * usual meaning of success.
     */
    public static final int EXIT_UNCAUGHT = 1;
    public static final int EXIT_PROTOCOL = 2;
    public static final int EXIT_OUT_OF_MEMORY = 3;
    public static final int EXIT_INIT_FAILED = 4;

    /** Field carrying the message type. Every message has it. */
    public static final String F_TYPE = "type";

    // Worker → parent message types.
    public static final String HELLO = "hello";
    /**
     * Type values are exact strings; the dotted prefixes group the job and look messages.
     */
    public static final String READY = "ready";
    public static final String JOB_PREPARING = "job.preparing";
    public static final String JOB_PLANNED = "job.planned";
    public static final String JOB_FRAME = "job.frame";
    public static final String JOB_SKIPPED = "job.skipped";
    public static final String JOB_ENCODING = "job.encoding";
    public static final String JOB_DONE = "job.done";
    public static final String JOB_FAILED = "job.failed";
    public static final String JOB_ENDED = "job.ended";
    public static final String LOOK_DONE = "look.done";
    public static final String LOOK_FAILED = "look.failed";
    public static final String SNAPSHOT_REQUEST = "snapshot.request";
    public static final String HEARTBEAT = "heartbeat";
    public static final String LOG = "log";
    public static final String BYE = "bye";

    // Parent → worker message types.
    public static final String INIT = "init";
    /**
     * No parent type shares a string with a worker type, so a type value alone shows which way a
     * message travels.
     */
    public static final String JOB_START = "job.start";
    public static final String JOB_PAUSE = "job.pause";
    public static final String JOB_CANCEL = "job.cancel";
    public static final String LOOK = "look";
    public static final String SNAPSHOT_REPLY = "snapshot.reply";
    public static final String CACHE_FORGET = "cache.forget";
    public static final String SHUTDOWN = "shutdown";

    // Field names.
    public static final String F_PROTOCOL = "protocol";
    /**
     * Field names are JSON keys, matched case-sensitively, so both sides must spell them exactly,
     * e.g. maxHeap.
     */
    public static final String F_PID = "pid";
    public static final String F_JAVA = "java";
    public static final String F_MAX_HEAP = "maxHeap";
    public static final String F_JOB_ID = "jobId";
    public static final String F_TOTAL = "total";
    public static final String F_DONE = "done";
    public static final String F_INDEX = "index";
    public static final String F_MILLIS = "millis";
    public static final String F_BYTES = "bytes";
    public static final String F_CONTENT_TYPE = "contentType";
    public static final String F_FILE_NAME = "fileName";
    public static final String F_CODE = "code";
    public static final String F_DETAIL = "detail";
    public static final String F_REASON = "reason";
    public static final String F_ID = "id";
    public static final String F_PATH = "path";
    public static final String F_AREA = "area";
    public static final String F_T = "t";
    public static final String F_HEAP_USED = "heapUsed";
    public static final String F_HEAP_MAX = "heapMax";
    public static final String F_BUSY = "busy";
    public static final String F_LEVEL = "level";
    public static final String F_MESSAGE = "message";
    public static final String F_CONFIG = "config";
    public static final String F_JOB = "job";
    public static final String F_PAUSED = "paused";
    public static final String F_FOUND = "found";
    public static final String F_PREFIX = "prefix";
    public static final String F_KIND = "kind";
    public static final String F_HASH = "hash";
    public static final String F_POSITION = "position";
    public static final String F_BLOCKS = "blocks";
    public static final String F_SETTINGS = "settings";
    public static final String F_WIDTH = "width";
    public static final String F_HEIGHT = "height";
    public static final String F_NAME = "name";
    public static final String F_LEAN = "lean";

    // Fields of the worker config.
    public static final String F_TIMELAPSE_ROOT = "timelapseRoot";
    /**
     * WorkerConfig.toJson writes and WorkerConfig.parse reads these keys, with F_PROTOCOL taken
     * from the general list.
     */
    public static final String F_RENDER_ROOT = "renderRoot";
    public static final String F_VERSION = "version";
    public static final String F_THREADS = "threads";
    public static final String F_FFMPEG = "ffmpeg";
    public static final String F_ACCEPT_DOWNLOAD = "acceptDownload";
    public static final String F_CACHE_BYTES = "cacheBytes";
    public static final String F_PARENT_PID = "parentPid";
    public static final String F_WARM = "warm";
    /** Optional config field. */
    public static final String F_PIPELINE_FACTORY = "pipelineFactory";

    public static final String REASON_CANCELLED = "cancelled";

    // Pause reasons.
    public static final String PAUSE_PLAYERS = "players";
    /**
     * Only these two pause reasons are defined.
     */
    public static final String PAUSE_TICK = "tick";

    /** Values of {@link #F_BUSY}. */
    public static final String BUSY_IDLE = "idle";
    /**
     * BUSY_JOB has the same string as the key F_JOB, one a value of busy and the other a key, so
     * the two constants are not interchangeable even though they compare equal.
     */
    public static final String BUSY_JOB = "job";
    public static final String BUSY_LOOK = "look";
    public static final String BUSY_BOTH = "both";

    /** Values of {@link #F_LEVEL}. */
    public static final String LEVEL_WARN = "warn";
    /**
     * Only warn and debug levels are named here.
     */
    public static final String LEVEL_DEBUG = "debug";

    /** {@code look.failed} codes. */
    public static final String LOOK_MEMORY = "memory";
    /**
     * LOOK_BUSY equals the key F_BUSY as a string; it is a code value, not a field name.
     */
    public static final String LOOK_BUSY = "busy";
    public static final String LOOK_IO = "io";
    public static final String LOOK_ERROR = "error";
    public static final String LOOK_STOPPED = "stopped";

    /**
     * The private constructor and final class leave this a holder of constants with no instances.
     */
    private WorkerProtocol() {
    }
}

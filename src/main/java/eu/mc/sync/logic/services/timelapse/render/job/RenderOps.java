/*
 * Answers the timelapse render requests that arrive as FileFrame messages. handle picks a method
 * by the "op" header, and each method checks ids, areas and formats before it works on the
 * RenderService's queue, store or preview renderer. Each method answers with a header built from
 * request.answer(), or with a named failure code. Only the create ops are gated by the enabled
 * flag and the service capability. Results, previews and meshes are sent in slices of at most
 * CHUNK_BYTES, and the client asks again with the returned "next" offset until the whole file is
 * read.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.files.FileAccessException;
import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.logic.services.timelapse.render.encode.FramePlan;
import eu.mc.sync.logic.services.timelapse.render.encode.RenderJobSettings;
import eu.mc.sync.logic.services.timelapse.render.encode.SnapshotRef;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

/** Request-level handling of the timelapse.render.* ops. */
public final class RenderOps {

    // Named error codes the view turns into text.
    static final String DISABLED = "disabled", BAD_REQUEST = "bad_request", UNKNOWN_AREA = "unknown_area",
            UNKNOWN_SNAPSHOT = "unknown_snapshot", UNKNOWN_JOB = "unknown_job", NO_SNAPSHOTS = "no_snapshots",
            BUSY = "busy", PENDING = "pending", FORMAT_UNAVAILABLE = "format_unavailable",
            RENDER_UNAVAILABLE = "render_unavailable", NOT_READY = "not_ready";

    // Chunk size for streamed results.
    static final int CHUNK_BYTES = 900 * 1024;
    // How long a render request may wait for the renderer.
    static final long WAIT_MILLIS = 12_000;

    // Preview geometry: the default size, and the bounds a requested size is kept within.
    static final int PREVIEW_WIDTH = 480, PREVIEW_HEIGHT = 270, PREVIEW_MIN = 16, PREVIEW_MAX = 1920;

    private final RenderService service;
    private final Areas areas;

    /** Runtime boundary onto the areas module: which areas exist, their snapshots, their settings. */
    public interface Areas {
        boolean isConfigured(String area);
        List<Snapshot> snapshots(String area);
        JsonObject settings(String area);
    }

    /**
     * Pairs a snapshot reference with its hash; time() is the value the "t" header is matched
     * against and the point placed in the frame plan.
     */
    public record Snapshot(SnapshotRef ref, String hash) {
        public long time() { return ref.t(); }
    }

    public RenderOps(RenderService service, Areas areas) {
        this.service = service;
        this.areas = areas;
    }

    /**
     * Dispatches a render op; unknown ops fail with bad_request.
     */
    public FileFrame handle(FileFrame request, boolean enabled) throws IOException {
        String op = request.string("op");
        // A missing op is mapped to the empty string because a switch on a null String throws;
        // this way it falls to the default and fails with bad_request.
        return switch (op == null ? "" : op) {
            case "timelapse.render.start", "timelapse.render.preview", "timelapse.render.mesh" ->
                    create(request, op, enabled);
            case "timelapse.render.list" -> list(request);
            case "timelapse.render.status" -> status(request);
            case "timelapse.render.frame" -> frame(request);
            case "timelapse.render.result" -> result(request);
            case "timelapse.render.cancel" -> cancel(request);
            case "timelapse.render.force" -> force(request);
            case "timelapse.render.release" -> release(request);
            default -> failure(request, BAD_REQUEST);
        };
    }

    /**
     * The create ops: a job is validated and queued, a preview or mesh is rendered once.
     */
    private FileFrame create(FileFrame request, String op, boolean enabled) throws IOException {
        if (!enabled) return failure(request, DISABLED);
        // Any capability other than "yes" has its first three characters, the length of "no:", cut
        // off and sent as "reason"; "no:xyz" is sent as "xyz".
        String capability = service.capability();
        if (!"yes".equals(capability)) {
            FileFrame failure = failure(request, RENDER_UNAVAILABLE);
            failure.header().addProperty("reason", capability.substring("no:".length()));
            return failure;
        }
        String area = request.string("area");
        if (area == null || !areas.isConfigured(area)) return failure(request, UNKNOWN_AREA);

        if ("timelapse.render.start".equals(op)) return start(request, area);
        return look(request, area, "timelapse.render.mesh".equals(op));
    }

    /**
     * Validates and queues a job, answering with its position in the queue.
     */
    private FileFrame start(FileFrame request, String area) throws IOException {
        String id = request.string("jobId"), format = request.string("format");
        // The id is checked by RenderJob.isValidId before any lookup, and the format must be one
        // the service lists as available.
        if (!RenderJob.isValidId(id) || format == null) return failure(request, BAD_REQUEST);
        if (!service.formats().contains(format)) return failure(request, FORMAT_UNAVAILABLE);

        List<Snapshot> snapshots = areas.snapshots(area);
        if (snapshots.isEmpty()) return failure(request, NO_SNAPSHOTS);

        RenderQueue queue = service.queue();

        // The settings sent with the request win over the area's own settings, and markers default
        // to an empty array. The job gets every snapshot ref of the area in list order, and its
        // creation time from the service clock.
        RenderJob job = new RenderJob(id, area, settings(request, area), array(request.header(), "markers"), format,
                snapshots.stream().map(Snapshot::ref).toList(), service.clock().millis());
        // Force is only taken when the header carries the key and flag reads it as true.
        boolean force = request.header().has("force") && request.flag("force");
        if (force) job.force();

        // The queue checks for a known id before it checks capacity, so re-sending a known job
        // answers with EXISTS even when the waiting line is full.
        RenderQueue.Admission admission = queue.add(job);
        if (admission == RenderQueue.Admission.FULL) return failure(request, BUSY);
        // An already known job is answered with the queued one, forced as well when asked.
        RenderJob there = admission == RenderQueue.Admission.EXISTS ? queue.get(id) : job;
        if (force && there != job) service.force(there);

        JsonObject header = request.answer();
        // The position is 0 while the job executes, 1 or more while it waits, and -1 once it is
        // finished.
        header.addProperty("position", queue.position(there));
        return new FileFrame(header);
    }

    /**
     * Renders one preview or mesh frame and streams it back like a result.
     */
    private FileFrame look(FileFrame request, String area, boolean mesh) throws IOException {
        List<Snapshot> snapshots = areas.snapshots(area);
        if (snapshots.isEmpty()) return failure(request, NO_SNAPSHOTS);
        // Without a "t" header the last snapshot in the list is used; with one, the time must
        // match a snapshot exactly or the answer is unknown_snapshot.
        Snapshot shot = snapshots.get(snapshots.size() - 1);
        if (request.header().has("t")) {
            long time = request.number("t", -1);
            shot = snapshots.stream().filter(s -> s.time() == time).findFirst().orElse(null);
            if (shot == null) return failure(request, UNKNOWN_SNAPSHOT);
        }
        // A preview or mesh is fetched in chunks like a result, so every follow-up request calls
        // previews.make again with its own offset.
        long offset = request.number("offset", 0);
        Previews previews = service.previews();
        // A negative offset is a bad request, and a missing preview renderer is answered as busy.
        if (offset < 0 || previews == null) return failure(request, offset < 0 ? BAD_REQUEST : BUSY);

        JsonObject raw = settings(request, area);
        RenderJobSettings settings = RenderJobSettings.parse(raw);
        // The frame plan is built over all snapshots with no markers, so the look is placed at the
        // same fractional position a full render would give this snapshot.
        double position = FramePlan.of(snapshots.stream().map(Snapshot::ref).toList(),
                settings, List.of()).position(shot.time());
        // A mesh takes its size from the render settings. A preview takes the requested width and
        // height, defaulting to 480 by 270, kept in bounds by previewSize.
        Look look = mesh
                ? new Look(Look.Kind.MESH, area, shot.time(), shot.hash(), position, shot.ref().blocks(), raw,
                        settings.size().width(), settings.size().height(), null)
                : new Look(Look.Kind.PREVIEW, area, shot.time(), shot.hash(), position, shot.ref().blocks(), raw,
                        previewSize(request.number("width", PREVIEW_WIDTH), request.number("height", PREVIEW_HEIGHT))[0],
                        previewSize(request.number("width", PREVIEW_WIDTH), request.number("height", PREVIEW_HEIGHT))[1], null);
        File file;
        try {
            // The request waits at most WAIT_MILLIS, 12 seconds. A timeout answers pending so the
            // client can ask again. A rejection for size answers render_unavailable with reason
            // "memory", and any other rejection answers busy.
            file = previews.make(look, WAIT_MILLIS);
        } catch (TimeoutException timeout) {
            return failure(request, PENDING);
        } catch (Previews.Rejected rejected) {
            if (rejected.tooLarge()) {
                FileFrame refused = failure(request, RENDER_UNAVAILABLE);
                refused.header().addProperty("reason", "memory");
                return refused;
            }
            return failure(request, BUSY);
        }
        return chunk(request, file, offset);
    }

    private FileFrame status(FileFrame request) {
        RenderJob job = service.queue().get(request.string("jobId"));
        return job == null ? failure(request, UNKNOWN_JOB)
                : answer(request, job.toStatusJson(service.queue().position(job)));
    }

    /**
     * The whole queue, finished jobs included.
     */
    private FileFrame list(FileFrame request) {
        RenderQueue queue = service.queue();
        JsonArray jobs = new JsonArray();
        // Each job's status carries its live queue position, computed under the queue's lock one
        // job at a time.
        for (RenderJob job : queue.all()) jobs.add(job.toStatusJson(queue.position(job)));
        JsonObject header = request.answer();
        header.add("jobs", jobs);
        return new FileFrame(header);
    }

    /**
     * The newest frame written so far, shrunk until it fits one chunk, together with the count of frames done.
     */
    private FileFrame frame(FileFrame request) throws IOException {
        RenderJob job = service.queue().get(request.string("jobId"));
        if (job == null) return failure(request, UNKNOWN_JOB);
        // No frame written yet answers not_ready rather than an empty image.
        File latest = service.store().latestFrame(job);
        if (latest == null) return failure(request, NOT_READY);

        // A frame that already fits one chunk is sent as its file bytes unchanged; only a larger
        // one is decoded and shrunk.
        byte[] png = Files.readAllBytes(latest.toPath());
        if (png.length > CHUNK_BYTES) {
            BufferedImage picture = ImageIO.read(latest);
            if (picture == null) return failure(request, NOT_READY); // the frame could not be read as an image
            png = smaller(picture);
        }
        JsonObject header = request.answer();
        header.addProperty("done", job.done());
        return new FileFrame(header, png);
    }

    /**
     * Half-size any number of times until the frame fits one chunk, a floor of one pixel always fits.
     */
    static byte[] smaller(BufferedImage picture) throws IOException {
        // Each pass halves both sides with a floor of 1, draws with area averaging into an ARGB
        // image and encodes it as PNG. It stops once the PNG is at most CHUNK_BYTES or the width
        // has reached 1. For example, 4000x3000 becomes 2000x1500 and then 1000x750, stopping at
        // the first size whose PNG fits.
        BufferedImage current = picture;
        while (true) {
            int width = Math.max(1, current.getWidth() / 2), height = Math.max(1, current.getHeight() / 2);
            BufferedImage half = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            half.getGraphics().drawImage(current.getScaledInstance(width, height, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(half, "png", out);
            if (out.size() <= CHUNK_BYTES || width == 1) return out.toByteArray();
            current = half;
        }
    }

    private FileFrame result(FileFrame request) throws IOException {
        RenderJob job = service.queue().get(request.string("jobId"));
        if (job == null) return failure(request, UNKNOWN_JOB);
        // Only a DONE job is asked for its result file, and the store may still return null; both
        // cases answer not_ready.
        File result = job.state() == RenderJob.State.DONE ? service.store().result(job) : null;
        if (result == null) return failure(request, NOT_READY);
        return chunk(request, result, request.number("offset", 0));
    }

    private FileFrame cancel(FileFrame request) throws IOException {
        RenderQueue queue = service.queue();
        RenderJob job = queue.get(request.string("jobId"));
        if (job == null) return failure(request, UNKNOWN_JOB);
        // The answer shows the status right after cancelling. A waiting job is already finished at
        // this point, while a running one may still show position 0.
        service.cancel(job);
        return answer(request, job.toStatusJson(queue.position(job)));
    }

    /** Forces a job and answers with its status. */
    private FileFrame force(FileFrame request) {
        RenderQueue queue = service.queue();
        RenderJob job = queue.get(request.string("jobId"));
        if (job == null) return failure(request, UNKNOWN_JOB);
        // The answer carries the job's status and position as they are right after forcing.
        service.force(job);
        return answer(request, job.toStatusJson(queue.position(job)));
    }

    /**
     * Drops a job and frees its space; unknown jobs are a no-op, so a re-sent release is harmless.
     */
    private FileFrame release(FileFrame request) {
        RenderQueue queue = service.queue();
        RenderJob job = queue.get(request.string("jobId"));
        // The answer's "released" flag tells whether a job was actually found and released.
        if (job != null) service.release(job);
        JsonObject header = request.answer();
        header.addProperty("released", job != null);
        return new FileFrame(header);
    }

    /**
     * Returns one bounded slice of a file: no message ever holds more than {@link #CHUNK_BYTES}.
     */
    private FileFrame chunk(FileFrame request, File file, long offset) throws IOException {
        // A fresh read-only handle is opened per slice. Offset equal to total is allowed and
        // returns an empty slice without "next", while an offset beyond total is a bad request.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long total = in.length();
            if (offset < 0 || offset > total) return failure(request, BAD_REQUEST);
            // The slice length is the smaller of CHUNK_BYTES (921600) and the remaining bytes, so
            // the int cast cannot overflow. For a 2,000,000-byte file, offset 0 gives next 921600,
            // then next 1843200, and the last slice holds 156800 bytes with no "next".
            byte[] bytes = new byte[(int) Math.min(CHUNK_BYTES, total - offset)];
            in.seek(offset);
            in.readFully(bytes);
            JsonObject header = request.answer();
            header.addProperty("total", total);
            header.addProperty("offset", offset);
            if (offset + bytes.length < total) header.addProperty("next", offset + bytes.length);
            return new FileFrame(header, bytes);
        }
    }

    private JsonObject settings(FileFrame request, String area) {
        // Settings count as sent only when the header holds a JSON object under "settings"; any
        // other value falls back to the area's settings.
        JsonElement sent = request.header().get("settings");
        return sent != null && sent.isJsonObject() ? sent.getAsJsonObject() : areas.settings(area);
    }

    /** The preview size scaled down to at most {@link #PREVIEW_MAX} on its longer side, aspect kept, each side at least {@link #PREVIEW_MIN}. */
    static int[] previewSize(long width, long height) {
        // Sides below 1 count as 1, and the scale never exceeds 1, so a preview is only shrunk,
        // never enlarged. 3840x2160 scales by 0.5 to 1920x1080. 10x10000 scales by 0.192 to
        // 2x1920, and its short side is then raised to 16.
        double w = Math.max(1, width), h = Math.max(1, height);
        double scale = Math.min(1.0, (double) PREVIEW_MAX / Math.max(w, h));
        return new int[] { (int) Math.max(PREVIEW_MIN, Math.round(w * scale)),
                (int) Math.max(PREVIEW_MIN, Math.round(h * scale)) };
    }

    private static JsonArray array(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // A missing or non-array value gives a new empty array, so the job never holds a null
        // marker list.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static FileFrame answer(FileFrame request, JsonObject body) {
        JsonObject header = request.answer();
        // The status fields are copied onto the answer header, so the status values appear at the
        // top level of the reply.
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) header.add(entry.getKey(), entry.getValue());
        return new FileFrame(header);
    }

    private static FileFrame failure(FileFrame request, String code) {
        // The code is carried by the exception and turned into a failure frame by the request
        // itself.
        return request.failure(new FileAccessException(code, null));
    }
}

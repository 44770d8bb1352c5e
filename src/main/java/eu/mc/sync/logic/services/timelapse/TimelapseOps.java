/*
 * Answers the timelapse request frames by checking the op name, the platform capability and the
 * enabled flag, then either replying directly or handing the frame to the shot or render handlers.
 * Status replies are built by one shared builder over a slice of the configured areas, and each
 * area's snapshot list is capped by a per-area share of a snapshot budget. The status frame, the
 * status pages and the snapshot listing are kept under a byte limit: they rebuild with a smaller
 * budget, or stop adding areas or entries, until the serialized UTF-8 size fits. Failures go back
 * as a frame carrying one of the short error codes below.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.mc.sync.logic.services.files.FileAccessException;
import eu.mc.sync.logic.services.files.FileFrame;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Routes the {@code timelapse.*} ops to the owning part objects, and answers
 *  with the {@code unsupported} / {@code disabled} errors where they cannot run.
 *  Owns the status frame (bounded, paged) and the small global ops. */
final class TimelapseOps {
    /**
     * Error codes placed in failure frames; the text of each string is what the requester
     * receives.
     */
    static final String UNSUPPORTED = "unsupported";
    static final String DISABLED = "disabled";
    static final String UNKNOWN_AREA = "unknown_area";
    static final String UNKNOWN_SNAPSHOT = "unknown_snapshot";
    static final String BUSY = "busy";
    static final String BAD_REQUEST = "bad_request";
    static final String IO = "io";

    /** Uncompressed byte budget per render chunk frame. */
    static final int CHUNK_BYTES = 900 * 1024;

    /** Starting snapshot budget when a status frame has to be thinned. */
    static final int STATUS_SNAPSHOTS = 600;
    /** Maximum serialized size of a status frame or page. */
    static final int STATUS_MAX_BYTES = 48 * 1024;

    /**
     * Source of the config, the store, the render state and the capability that every op reads; it
     * is shared with the shot and render handlers.
     */
    private final TimelapseService service;

    TimelapseOps(TimelapseService service) {
        this.service = service;
    }

    /**
     * Status is answered before the capability check, so it works on every platform. Shot, render,
     * config, snapshots and delete then run whether or not timelapse is enabled, and only capture
     * and detect require it. An IOException becomes the plain io code; any other RuntimeException
     * also becomes io, with the exception's simple class name as detail.
     */
    FileFrame handle(FileFrame request) {
        String op = request.string("op");
        try {
            if ("timelapse.status".equals(op)) {
                // Paged only when an offset is given; otherwise a single
                // byte-bounded frame.
                if (!request.header().has("offset")) {
                    return answer(request, status());
                }
                // The key is known to be present here, so the -1 default only covers a value that
                // number() cannot read; both that and a value above int range are rejected before
                // the cast.
                long offset = request.number("offset", -1);
                if (offset < 0 || offset > Integer.MAX_VALUE) {
                    return failure(request, BAD_REQUEST);
                }
                return answer(request, statusPage((int) offset));
            }
            String capability = service.capability();
            if (capability.equals("no:platform")) {
                return failure(request, UNSUPPORTED);
            }
            if (!capability.equals("yes")) {
                return failure(request, DISABLED);
            }
            if (op != null && op.startsWith("timelapse.shot.")) {
                return service.shots().handle(request);
            }
            if (op != null && op.startsWith("timelapse.render.")) {
                // The render handler receives the enabled flag and decides by itself what it
                // allows while timelapse is disabled.
                return service.renderOps().handle(request, service.state().config().enabled());
            }
            if ("timelapse.config".equals(op)) {
                return config(request);
            }
            if ("timelapse.snapshots".equals(op)) {
                return snapshots(request);
            }
            if ("timelapse.delete".equals(op)) {
                return delete(request);
            }
            if (!service.state().config().enabled()) {
                return failure(request, DISABLED);
            }
            if ("timelapse.capture".equals(op)) {
                return capture(request);
            }
            if ("timelapse.detect".equals(op)) {
                return detect(request);
            }
            return failure(request, BAD_REQUEST);
        } catch (IOException e) {
            return failure(request, IO);
        } catch (RuntimeException e) {
            return request.failure(new FileAccessException(IO,
                    e.getClass().getSimpleName()));
        }
    }

    /**
     * A config that fails to parse is rejected whole and nothing is applied. On success the reply
     * is the first status page built from the new config.
     */
    private FileFrame config(FileFrame request) throws IOException {
        JsonObject json = TimelapseJson.object(request.header(), "config");
        TimelapseConfig config = TimelapseConfig.parse(json);
        if (config == null) {
            return failure(request, BAD_REQUEST);
        }
        service.applyConfig(config);
        return answer(request, statusPage(0));
    }

    /**
     * An offset past the end gives an empty list with no next key. Otherwise entries are added
     * until the byte budget is reached, and next points at the first entry left out.
     */
    private FileFrame snapshots(FileFrame request) {
        String area = request.string("area");
        if (!isKnownArea(area)) {
            return failure(request, UNKNOWN_AREA);
        }
        long offset = request.number("offset", 0);
        if (offset < 0) {
            return failure(request, BAD_REQUEST);
        }
        List<SnapshotEntry> all = service.store().snapshots(area);
        JsonObject header = request.answer();
        header.addProperty("total", all.size());
        JsonArray list = new JsonArray();
        header.add("snapshots", list);
        // Reserve room for a "next" key up front, so it still fits once the
        // snapshot entries fill the byte budget.
        int used = size(header) + ",\"next\":".length()
                + String.valueOf(all.size()).length();
        int index = (int) Math.min(offset, all.size());
        for (; index < all.size(); index++) {
            JsonObject entry = all.get(index).toStatusJson();
            // One extra byte is counted for the comma before every entry except the first.
            int more = size(entry) + (list.size() == 0 ? 0 : 1);
            // The first entry is always added, even if it is larger than the budget, so every page
            // moves forward by at least one entry.
            if (list.size() > 0 && used + more > STATUS_MAX_BYTES) {
                break;
            }
            list.add(entry);
            used += more;
        }
        if (index < all.size()) {
            header.addProperty("next", index);
        }
        return new FileFrame(header);
    }

    private FileFrame delete(FileFrame request) throws IOException {
        String area = request.string("area");
        if (!isKnownArea(area)) {
            return failure(request, UNKNOWN_AREA);
        }
        // Without a t key, which stays null and the whole area is deleted. With a t key, that one
        // snapshot must exist first.
        long time = request.number("t", -1);
        Long which = request.header().has("t") ? Long.valueOf(time) : null;
        if (which != null && !service.store().has(area, which.longValue())) {
            return failure(request, UNKNOWN_SNAPSHOT);
        }
        JsonObject header = request.answer();
        header.addProperty("deleted", service.store().delete(area, which));
        if (which == null) {
            // The render state for the area is dropped only after a whole-area delete.
            service.render().forgetArea(area);
        }
        return new FileFrame(header);
    }

    private FileFrame capture(FileFrame request) {
        String area = request.string("area");
        // Stricter than isKnownArea: an area that exists only in the store, with no config entry,
        // cannot be captured.
        if (area == null || service.state().config().area(area) == null) {
            return failure(request, UNKNOWN_AREA);
        }
        if (!service.queueCapture(area)) {
            return failure(request, BUSY);
        }
        JsonObject header = request.answer();
        header.addProperty("queued", Boolean.TRUE);
        return new FileFrame(header);
    }

    private FileFrame detect(FileFrame request) throws IOException {
        // A null result means a detection is already running, which is reported as busy.
        List<Candidate> candidates = service.detectNow();
        if (candidates == null) {
            return failure(request, BUSY);
        }
        JsonObject header = request.answer();
        header.add("candidates", candidatesJson(candidates));
        header.add("detect", service.state().detectProgress().toJson());
        return new FileFrame(header);
    }

    private boolean isKnownArea(String area) {
        // An id is accepted if it is valid, is not an event-shot id, and is either configured or
        // still has stored snapshots, so a deleted area's data can still be listed and removed.
        return AreaSettings.isValidId(area) && !EventShots.isShot(area) &&
                (service.state().config().area(area) != null || service.store().areaIds().contains(area));
    }

    /** The byte-bounded status over every area. */
    JsonObject status() {
        TimelapseConfig config = service.state().config();
        List<String> worlds = service.worlds();
        int all = config.areas().size();
        // The first attempt has no snapshot limit. If it is too large, the budget runs 600, 300,
        // 150, 75, 37, 18, 9, 4, 2, 1 until the frame fits. A last build with no snapshots at all
        // is the final fallback.
        JsonObject status = status(config, worlds, false, 0, all, Integer.MAX_VALUE);
        int budget = STATUS_SNAPSHOTS;
        while (budget > 0 && size(status) > STATUS_MAX_BYTES) {
            status = status(config, worlds, false, 0, all, budget);
            budget /= 2;
        }
        if (size(status) > STATUS_MAX_BYTES) {
            // Still too big: send the areas without any snapshots.
            status = status(config, worlds, false, 0, all, 0);
        }
        return status;
    }

    /** One page of the areas for a paged status request, starting at
     *  {@code offset}. */
    JsonObject statusPage(int offset) {
        TimelapseConfig config = service.state().config();
        List<String> worlds = service.worlds();
        int total = config.areas().size();
        int from = Math.min(offset, total);
        // The page without areas is the fallback.
        JsonObject page = status(config, worlds, true, from, from, 0);
        // The budget is kept across iterations: once it has been lowered for one area, every later
        // area on the page is built with that lower budget.
        int budget = Integer.MAX_VALUE;
        for (int to = from; to < total; to++) {
            JsonObject bigger = status(config, worlds, true, from, to + 1, budget);
            // Thinning is allowed only while the page holds at most 16 areas. After that, an area
            // that does not fit ends the page and is not squeezed in by thinning.
            boolean mayThin = to - from < MIN_AREAS_PER_FRAME;
            while (mayThin && budget > 0 && size(bigger) > STATUS_MAX_BYTES) {
                // The first cut goes from unlimited to 600, and each cut after that halves the
                // budget.
                budget = budget == Integer.MAX_VALUE
                        ? STATUS_SNAPSHOTS : budget / 2;
                bigger = status(config, worlds, true, from, to + 1, budget);
            }
            // The first area of a page is kept even if it is too large, so paging always moves
            // forward.
            if (to > from && size(bigger) > STATUS_MAX_BYTES) {
                break;
            }
            page = bigger;
        }
        return page;
    }

    /**
     * Measures the compact serialized form in UTF-8 bytes, the same unit the limits use; it
     * reserializes the whole object on every call.
     */
    private static int size(JsonObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /** Number of areas in a page up to which the snapshot budget may still be
     *  thinned to make them fit. */
    private static final int MIN_AREAS_PER_FRAME = 16;

    /**
     * The store adds at most maxSnapshots of this area's snapshots, and the state adds the area's
     * run and plan info, both written into the area's own JSON.
     */
    private JsonObject areaStatus(AreaSettings area, int maxSnapshots) {
        JsonObject json = area.toJson();
        service.store().putStatus(area, service.heights(area.world()), maxSnapshots, json);
        service.state().putRun(area.id(), service.plan(area), json);
        return json;
    }

    private static JsonArray candidatesJson(List<Candidate> candidates) {
        JsonArray list = new JsonArray();
        for (Candidate candidate : candidates) {
            list.add(candidate.toJson());
        }
        return list;
    }

    /**
     * Copies every property of body into the request's answer header; a body key with the same
     * name replaces what the answer header already held.
     */
    private static FileFrame answer(FileFrame request, JsonObject body) {
        JsonObject header = request.answer();
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            header.add(entry.getKey(), entry.getValue());
        }
        return new FileFrame(header);
    }

    FileFrame failure(FileFrame request, String code) {
        return request.failure(new FileAccessException(code, null));
    }

    /** Fair share of the snapshot budget: areas claim in ascending count
     *  order, each at most an even split of what is still left. Shares sum
     *  to at most {@code budget}. */
    static int[] shares(int[] counts, int budget) {
        Integer[] order = new Integer[counts.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Integer.compare(counts[a], counts[b]);
            }
        });
        int[] shares = new int[counts.length];
        int left = budget;
        for (int i = 0; i < order.length; i++) {
            int share = Math.min(counts[order[i]], left / (order.length - i));
            shares[order[i]] = share;
            left -= share;
        }
        return shares;
    }

    private JsonObject status(TimelapseConfig config, List<String> worldNames,
                              boolean paged, int from, int to, int snapshotBudget) {
        JsonObject status = new JsonObject();
        String capability = service.capability();
        status.addProperty("supported", "yes".equals(capability));
        status.addProperty("capability", capability);
        status.addProperty("enabled", config.enabled());
        JsonArray worlds = new JsonArray();
        for (String world : worldNames) {
            worlds.add(new JsonPrimitive(world));
        }
        status.add("worlds", worlds);
        // Requires 0 <= from <= to <= the number of areas; the callers clamp from to the total,
        // and to never passes it.
        List<AreaSettings> configured = config.areas().subList(from, to);
        int[] counts = new int[configured.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = service.store().count(configured.get(i).id());
        }
        int[] shares = shares(counts, snapshotBudget);
        JsonArray areas = new JsonArray();
        for (int i = 0; i < counts.length; i++) {
            areas.add(areaStatus(configured.get(i), shares[i]));
        }
        status.add("areas", areas);
        int total = config.areas().size();
        // Only paged replies carry areasTotal and next, and next is the index of the first area
        // not on this page.
        if (paged) {
            status.addProperty("areasTotal", total);
            if (to < total) {
                status.addProperty("next", to);
            }
        }
        status.add("candidates", candidatesJson(service.state().candidates()));
        status.add("render", service.render().statusJson());
        status.addProperty("diskBytes", service.store().diskBytes());
        status.addProperty("activityChunks", service.activity().size());
        long lastDetect = service.state().lastDetect();
        // Detection progress is included only after a detection has recorded a positive time.
        if (lastDetect > 0) {
            status.addProperty("lastDetect", lastDetect);
            status.add("detect", service.state().detectProgress().toJson());
        }
        return status;
    }
}

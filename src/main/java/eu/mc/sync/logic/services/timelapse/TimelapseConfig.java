/*
 * Holds the timelapse settings as an immutable value read from and written to JSON. parse rejects
 * other versions and clamps or defaults every field. It also drops areas past the limit or with a
 * repeated folder key, and dismissed boxes past MAX_DISMISSED. toJson writes the same shape back.
 * withAreas returns a changed copy instead of changing this one. isDismissed and isTaken decide
 * whether a suggested box may be offered, by testing the dismissed boxes and then every user
 * area's base for half coverage.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The timelapse configuration: automatic area detection, retention, dismissed suggestions and every
 * user area with its settings. Unknown fields are ignored and broken values fall back to a default.
 */
public final class TimelapseConfig {

    /**
     * Written as "v"; parse accepts only 1, and a config without "v" is read as version 1.
     */
    public static final int VERSION = 1;
    /** Upper bound of the configurable area limit. */
    public static final int MAX_AREA_LIMIT = 500;
    /** Area limit used when none is configured. */
    public static final int DEFAULT_AREA_LIMIT = 16;
    /**
     * Also caps the near ring's edges and height in SurroundingsCapture.
     */
    public static final int MAX_EDGE = 1024;
    public static final int WORLD_LIMIT = 30_000_000;
    /**
     * Enforced only when parsing; any entries past the first 256 are dropped.
     */
    static final int MAX_DISMISSED = 256;
    static final double DEFAULT_MIN_COVERAGE = 0.60;
    public static final boolean DEFAULT_RENDER_ONLY_WHEN_EMPTY = true;

    /** Timelapse disabled and nothing set up. */
    public static final TimelapseConfig DISABLED =
        new TimelapseConfig(false, AutoDetectSettings.OFF, RetentionSettings.DEFAULT,
            DEFAULT_MIN_COVERAGE, DEFAULT_AREA_LIMIT, Collections.<WorldBox>emptyList(), Collections.<AreaSettings>emptyList());

    private final boolean enabled;
    private final AutoDetectSettings autoDetect;
    private final RetentionSettings retention;
    private final double minCoverage;
    private final int areaLimit;
    private final List<WorldBox> dismissed;
    private final List<AreaSettings> areas;
    /**
     * Kept nullable so an unset value survives a round trip: toJson omits "render" when it is
     * null, and the getter then reports true.
     */
    private final Boolean renderOnlyWhenEmpty;

    /**
     * Leaves the render setting unset.
     */
    TimelapseConfig(boolean enabled, AutoDetectSettings autoDetect, RetentionSettings retention,
                    double minCoverage, int areaLimit, List<WorldBox> dismissed, List<AreaSettings> areas) {
        this(enabled, autoDetect, retention, minCoverage, areaLimit, dismissed, areas, null);
    }

    TimelapseConfig(boolean enabled, AutoDetectSettings autoDetect, RetentionSettings retention,
                    double minCoverage, int areaLimit, List<WorldBox> dismissed, List<AreaSettings> areas,
                    Boolean renderOnlyWhenEmpty) {
        this.renderOnlyWhenEmpty = renderOnlyWhenEmpty;
        this.enabled = enabled;
        this.autoDetect = autoDetect;
        this.retention = retention;
        this.minCoverage = minCoverage;
        this.areaLimit = areaLimit;
        // Copied and wrapped, so later changes to the caller's lists do not reach this object, and
        // the getters hand out read-only views.
        this.dismissed = Collections.unmodifiableList(new ArrayList<>(dismissed));
        this.areas = Collections.unmodifiableList(new ArrayList<>(areas));
    }

    /** Reads the timelapse configuration; null for a missing object or a foreign version. */
    public static TimelapseConfig parse(JsonObject root) {
        if (root == null || TimelapseJson.whole(root, "v", 1L) != VERSION) {
            return null;
        }
        // Clamped to 1..MAX_AREA_LIMIT, with 16 when absent. It is read before the areas because
        // it limits how many of them are kept.
        int areaLimit = TimelapseJson.clamped(root, "areaLimit", DEFAULT_AREA_LIMIT, 1, MAX_AREA_LIMIT);
        List<AreaSettings> areas = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JsonObject object : objects(TimelapseJson.array(root, "areas"))) {
            AreaSettings area = AreaSettings.parse(object);
            // Entries keep file order. Unparsable ones, those past the limit and any whose
            // folderKey was already seen are skipped, so with a limit of 2 and three valid areas
            // the third is dropped and the first of two duplicates wins.
            if (area == null || areas.size() >= areaLimit || !ids.add(area.folderKey())) {
                continue;
            }
            areas.add(area);
        }
        List<WorldBox> dismissed = new ArrayList<>();
        for (JsonObject object : objects(TimelapseJson.array(root, "dismissed"))) {
            WorldBox boxed = WorldBox.parse(object);
            // Once 256 are kept, later valid entries are ignored.
            if (boxed != null && dismissed.size() < MAX_DISMISSED) {
                dismissed.add(boxed);
            }
        }
        // Clamped into 0..1 below: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        double minCoverage = TimelapseJson.number(root, "minCoverage", DEFAULT_MIN_COVERAGE);
        return new TimelapseConfig(
            TimelapseJson.flag(root, "enabled", false),
            AutoDetectSettings.parse(TimelapseJson.object(root, "autoDetect")),
            RetentionSettings.parse(TimelapseJson.object(root, "retention")),
            Math.max(0.0, Math.min(1.0, minCoverage)),
            areaLimit,
            dismissed, areas,
            renderOnlyWhenEmpty(TimelapseJson.object(root, "render")));
    }

    /** The stored render setting; null when absent or not a boolean. */
    private static Boolean renderOnlyWhenEmpty(JsonObject render) {
        // A missing render object, a missing key or a non-boolean value such as a string all give
        // null.
        JsonElement element = render == null ? null : render.get("onlyWhenEmpty");
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        return null;
    }

    /**
     * A null array gives an empty list, and elements that are not objects are skipped.
     */
    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>();
        if (array == null) {
            return objects;
        }
        for (JsonElement element : array) {
            if (element.isJsonObject()) {
                objects.add(element.getAsJsonObject());
            }
        }
        return objects;
    }

    /**
     * Always writes the current version; "render" is written only when the setting was given.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("v", VERSION);
        json.addProperty("enabled", enabled);
        json.add("autoDetect", autoDetect.toJson());
        json.add("retention", retention.toJson());
        json.addProperty("minCoverage", minCoverage);
        json.addProperty("areaLimit", areaLimit);
        JsonArray dismissedJson = new JsonArray();
        for (WorldBox boxed : dismissed) {
            dismissedJson.add(boxed.toJson());
        }
        json.add("dismissed", dismissedJson);
        JsonArray areasJson = new JsonArray();
        for (AreaSettings area : areas) {
            areasJson.add(area.toJson());
        }
        json.add("areas", areasJson);
        if (renderOnlyWhenEmpty != null) {
            JsonObject render = new JsonObject();
            render.addProperty("onlyWhenEmpty", renderOnlyWhenEmpty);
            json.add("render", render);
        }
        return json;
    }

    /** A copy with {@code more} added up to the limit; existing ids keep their settings. */
    TimelapseConfig withAreas(List<AreaSettings> more) {
        // New areas are appended after the existing ones. An area whose folderKey is already
        // present, or any area once areaLimit is reached, is dropped, so existing entries keep
        // their settings.
        List<AreaSettings> all = new ArrayList<>(areas);
        Set<String> ids = new HashSet<>();
        for (AreaSettings area : areas) {
            ids.add(area.folderKey());
        }
        for (AreaSettings area : more) {
            if (all.size() < areaLimit && ids.add(area.folderKey())) {
                all.add(area);
            }
        }
        return new TimelapseConfig(enabled, autoDetect, retention, minCoverage, areaLimit, dismissed, all, renderOnlyWhenEmpty);
    }

    /**
     * Matches on id, not folderKey; returns the first match, or null when none matches.
     */
    public AreaSettings area(String id) {
        for (AreaSettings area : areas) {
            if (area.id().equals(id)) {
                return area;
            }
        }
        return null;
    }

    /** Whether a box in {@code world} was turned down by the user and must not be re-suggested. */
    boolean isDismissed(String world, Box box) {
        // One dismissed box that covers half of the given box is enough.
        for (WorldBox boxed : dismissed) {
            if (boxed.coversHalfOf(world, box)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a suggestion may not be offered: it was turned down, or a user area's base covers at
     * least half of it.
     */
    boolean isTaken(String world, Box box) {
        if (isDismissed(world, box)) {
            return true;
        }
        for (AreaSettings area : areas) {
            // Each area's base is paired with its world so that it goes through the same
            // half-coverage test as the dismissed boxes.
            if (new WorldBox(area.world(), area.base()).coversHalfOf(world, box)) {
                return true;
            }
        }
        return false;
    }

    public boolean enabled() {
        return enabled;
    }

    public AutoDetectSettings autoDetect() {
        return autoDetect;
    }

    public RetentionSettings retention() {
        return retention;
    }

    public double minCoverage() {
        return minCoverage;
    }

    public int areaLimit() {
        return areaLimit;
    }

    public List<WorldBox> dismissed() {
        return dismissed;
    }

    public List<AreaSettings> areas() {
        return areas;
    }

    /** The render-only-when-empty setting; true when it is not set. */
    public boolean renderOnlyWhenEmpty() {
        return renderOnlyWhenEmpty == null ? true : renderOnlyWhenEmpty;
    }
}

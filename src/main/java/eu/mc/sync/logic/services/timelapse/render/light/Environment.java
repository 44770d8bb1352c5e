/*
 * Builds every visual attribute for one dimension, biome and moment by layering fallbacks, then
 * the dimension type, then the biome, then the type's timelines and finally the weather. Each
 * later layer either replaces a value or folds into it through a modifier. The finished
 * Environment just holds that map together with the skybox, the face shading and the rain. The
 * samplers read it through get and value.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Sky;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/// The light environment of a dimension and biome at one moment — the visual attributes
/// layered from the dimension type, the biome, the type's timelines and the weather, along
/// with the skybox, the per-face shading and the rain.
public final class Environment {

	/// A dimension's background sky.
	enum Skybox { OVERWORLD, NONE, END }

	/// The per-face shading of ordinary dimensions.
	static final float[] DEFAULT_SHADING = new float[] {
			0.5f, 1.0f, 0.8f, 0.8f, 0.6f, 0.6f
	};

	/// The per-face shading of dimensions with nether cardinal light.
	static final float[] NETHER_SHADING = new float[] {
			0.9f, 0.9f, 0.8f, 0.8f, 0.6f, 0.6f
	};

	/**
	 * Holds every Attribute once of() returns, because all fallbacks are put in before any
	 * layering. get therefore never gives null for an environment built there.
	 */
	private final EnumMap<Attribute, float[]> values;
	private final Skybox skybox;
	/**
	 * Six per-face multipliers. This is one of the shared static arrays, handed out by shading()
	 * without a copy.
	 */
	private final float[] shading;
	/// 0.0 in clear weather, 1.0 otherwise.
	private final float rain;

	Environment(final EnumMap<Attribute, float[]> values, final Skybox skybox, final float[] shading, final float rain) {
		this.values = values;
		this.skybox = skybox;
		this.shading = shading;
		this.rain = rain;
	}

	/// The dimension's background sky.
	Skybox skybox() { return this.skybox; }

	/// The per-face shading.
	float[] shading() { return this.shading; }

	/// The rain, 0.0 in clear weather and 1.0 otherwise.
	float rain() { return this.rain; }

	/// An attribute's components, for the samplers to read.
	float[] get(final Attribute attribute) { return this.values.get(attribute); }

	/// A float attribute's value.
	float value(final Attribute attribute) { return this.values.get(attribute)[0]; }

	/// The environment of `dimension` and `biome` (`null` for none) under `sky`: the attributes'
	/// fallbacks, then the dimension type's attributes (the overworld's type standing in for a
	/// missing one), then the biome's, then the type's timelines at the sky's day time, and the
	/// weather last.
	public static Environment of(final Assets assets, final String dimension, final String biome, final Sky sky) {
		// A missing type falls back to the overworld's, then to an empty object. An empty type
		// leaves the fallbacks, no timelines, the OVERWORLD skybox and DEFAULT_SHADING.
		final var type = json(assets, "dimension_type/" + Ids.path(dimension) + ".json")
				.or(() -> json(assets, "dimension_type/overworld.json"))
				.orElseGet(JsonObject::new);

		final var values = new EnumMap<Attribute, float[]>(Attribute.class);
		for (final var attribute : Attribute.values()) {values.put(attribute, attribute.fallback());}
		// Gson returns null for an absent "attributes" member, and layer returns early on null.
		layer(values, type.getAsJsonObject("attributes"));

		if (biome != null) {
			json(assets, "worldgen/biome/" + Ids.path(biome) + ".json").ifPresent(json -> layer(values, json.getAsJsonObject("attributes")));
		}

		// Timelines apply in the set's insertion order. Each folds over the values left by the one
		// before, so the order can change the result.
		for (final var timeline : timelines(assets, type.get("timelines"))) {
			json(assets, "timeline/" + Ids.path(timeline) + ".json").ifPresent(t -> timeline(values, t, sky.dayTime()));
		}

		// Weather comes last, so it works on the values the timelines produced for this time of
		// day.
		Weather.apply(sky.weather(), values);

		final Skybox skybox;
		// Any other or missing skybox string gives OVERWORLD.
		switch (Json.string(type, "skybox", "overworld")) {
			case "none" -> skybox = Skybox.NONE;
			case "end" -> skybox = Skybox.END;
			default -> skybox = Skybox.OVERWORLD;
		}
		final var shading = "nether".equals(Json.string(type, "cardinal_light", "default")) ? NETHER_SHADING : DEFAULT_SHADING;
		// Any nonzero weather counts as full rain, 1.0.
		return new Environment(values, skybox, shading, sky.weather() == Weather.CLEAR ? 0.0f : 1.0f);
	}

	/// Overrides each attribute the object names, each through its own kind — or, for an
	/// object carrying an `argument`, through its named modifier applied to the value so far.
	private static void layer(final EnumMap<Attribute, float[]> values, final JsonObject attributes) {
		if (attributes == null) return;

		for (final var entry : attributes.entrySet()) {
			final var attribute = Attribute.byId(entry.getKey());

			// Ids outside the Attribute set are skipped, as are the keys a modifier or value would
			// carry for them.
			if (attribute == null) continue;

			final var value = entry.getValue();

			// A modifier over the current value; an unknown modifier leaves it unchanged.
			if (value.isJsonObject() && value.getAsJsonObject().has("argument")) {
				// An object without "argument" is not treated as a modifier; it falls through to
				// parse as a plain value.
				final var layer = value.getAsJsonObject();
				final var modifier = Modifier.of(Json.string(layer, "modifier", null));

				// The argument is parsed with the attribute's own kind, so a colour modifier
				// receives colour components of the same length.
				if (modifier != null) {values.put(attribute, modifier.apply(values.get(attribute), attribute.parse(layer.get("argument"))));}
				continue;
			}

			values.put(attribute, attribute.parse(value));
		}
	}

	/// Applies each of a timeline's tracks at `dayTime`, sampled and folded over the
	/// attribute's current value by the track's modifier.
	private static void timeline(final EnumMap<Attribute, float[]> values, final JsonObject timeline, final long dayTime) {
		// A timeline without period_ticks has period 0.
		final var period = timeline.has("period_ticks") ? timeline.get("period_ticks").getAsInt() : 0;
		final var tracks = timeline.getAsJsonObject("tracks");

		// No tracks: nothing to apply.
		if (tracks == null) return;

		for (final var entry : tracks.entrySet()) {
			final var attribute = Attribute.byId(entry.getKey());
			final var track = (attribute == null) ? null : Track.of(attribute, entry.getValue().getAsJsonObject(), period);
			// The track's sample at dayTime is combined with the current value by the track's own
			// modifier, and the result replaces it.
			if (track != null) {values.put(attribute, track.modifier.apply(values.get(attribute), track.sample(dayTime)));}
		}
	}

	/// The timeline ids a dimension type references — a bare id, an object with an `id`, or
	/// an array of these; a `#`-prefixed id names a timeline tag, whose values are expanded
	/// in turn.
	private static Set<String> timelines(final Assets assets, final JsonElement refs) {
		// A LinkedHashSet drops repeated ids while keeping the order they were first seen,
		// including ids reached through tags.
		final Set<String> ids = new LinkedHashSet<>();
		if (refs == null) return ids;

		final List<JsonElement> entries = new ArrayList<>();

		if (refs.isJsonArray()) {refs.getAsJsonArray().forEach(entries::add);}
		else {entries.add(refs);}

		for (final var element : entries) {
			// The object form reads its "id" member; any other entry is read as a string id.
			final var id = element.isJsonObject() ? element.getAsJsonObject().get("id").getAsString() : element.getAsString();

			if (!id.startsWith("#")) {
				ids.add(id);
				continue;
			}

			final var tag = json(assets, "tags/timeline/" + Ids.path(id.substring(1)) + ".json");
			// A missing tag file yields an empty array, so it adds no ids.
			final var values = tag.map(object -> object.getAsJsonArray("values")).orElseGet(JsonArray::new);

			// Recursing lets a tag's values be bare ids, objects or further "#" tags, each
			// expanded the same way.
			ids.addAll(timelines(assets, values));
		}

		return ids;
	}

	/// Reads the JSON at `id` from the assets — absent, or not an object, answers empty.
	private static Optional<JsonObject> json(final Assets assets, final String id) {
		// Answers empty both when the asset is absent and when its JSON is not an object, so
		// callers only ever see objects.
		return assets.data(id).filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject);
	}

}

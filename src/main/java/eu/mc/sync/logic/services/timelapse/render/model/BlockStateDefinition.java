/*
 * Holds one blockstate JSON as variant selectors, kept in file order, and as multipart cases with
 * their conditions. select turns a BlockState into lists of weighted variants that BlockModels
 * bakes, one list per applied part.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.BlockState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed blockstate definition: {@code variants} selectors and {@code multipart} cases.
 */
final class BlockStateDefinition {

	/** Selected parts, each a list of weighted variants. */
	record Selection(List<List<Variant>> parts, boolean multipart) {
		static final Selection NONE = new Selection(List.of(), false);
	}

	private final Map<Map<String, String>, List<Variant>> variants;
	private final List<Case> multipart;

	/** One multipart case: the condition and the variants it applies. */
	private record Case(Condition when, List<Variant> apply) {
	}

	private BlockStateDefinition(Map<Map<String, String>, List<Variant>> variants, List<Case> multipart) {
		this.variants = variants;
		this.multipart = multipart;
	}

	static BlockStateDefinition parse(JsonObject json) {
		// Insertion order is file order, which matters because variant() returns the first
		// matching entry.
		var variants = new LinkedHashMap<Map<String, String>, List<Variant>>();
		if (json.has("variants")) {
			for (var entry : json.getAsJsonObject("variants").entrySet()) {
				variants.put(selector(entry.getKey()), weighted(entry.getValue()));
			}
		}
		var multipart = new ArrayList<Case>();
		if (json.has("multipart")) {
			for (var element : json.getAsJsonArray("multipart")) {
				var part = element.getAsJsonObject();
				// A case without a when condition applies to every state.
				var when = part.has("when") ? Condition.parse(part.getAsJsonObject("when")) : Condition.ALWAYS;
				multipart.add(new Case(when, weighted(part.get("apply"))));
			}
		}
		return new BlockStateDefinition(variants, multipart);
	}

	/**
	 * A strictly matching variant first, then every matching multipart case, then a variant
	 * that matches ignoring properties the state lacks.
	 */
	Selection select(BlockState state) {
		var single = variant(state, true);
		if (single != null) {
			return new Selection(List.of(single), false);
		}
		if (!multipart.isEmpty()) {
			var parts = new ArrayList<List<Variant>>();
			for (var part : multipart) {
				if (part.when().test(state)) {
					parts.add(part.apply());
				}
			}
			// A definition with multipart cases always returns here, even when no case matches.
			// Such a result has no parts, and the loose variant fallback is not tried.
			return new Selection(List.copyOf(parts), true);
		}
		var loose = variant(state, false);
		return loose == null ? Selection.NONE : new Selection(List.of(loose), false);
	}

	/** First matching variant; with {@code strict} every selector property must be present in the state. */
	private List<Variant> variant(BlockState state, boolean strict) {
		for (var entry : variants.entrySet()) {
			if (matches(entry.getKey(), state, strict)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static boolean matches(Map<String, String> selector, BlockState state, boolean strict) {
		for (var property : selector.entrySet()) {
			var value = state.get(property.getKey());
			// A missing property fails in strict mode and is ignored in loose mode. A property
			// that is present must equal the selector's value in both modes. An empty selector
			// matches every state.
			if (value == null ? strict : !value.equals(property.getValue())) {
				return false;
			}
		}
		return true;
	}

	/** {@code "axis=y,persistent=false"} → {@code {axis=y, persistent=false}}. */
	private static Map<String, String> selector(String key) {
		var map = new LinkedHashMap<String, String>();
		for (var pair : key.split(",")) {
			var equals = pair.indexOf('=');
			// equals > 0 skips pieces without '=' or with an empty name, so the key "" gives an
			// empty selector that matches any state.
			if (equals > 0) {
				map.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		}
		return Map.copyOf(map);
	}

	/** A single variant object, or an array of weighted variants. */
	private static List<Variant> weighted(JsonElement json) {
		// A lone object becomes a one-element list; any other element is read as an array, and
		// each entry is parsed in order.
		if (json.isJsonObject()) {
			return List.of(Variant.parse(json.getAsJsonObject()));
		}
		var list = new ArrayList<Variant>();
		for (var element : json.getAsJsonArray()) {
			list.add(Variant.parse(element.getAsJsonObject()));
		}
		return List.copyOf(list);
	}
}

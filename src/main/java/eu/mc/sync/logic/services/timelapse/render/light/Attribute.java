/*
 * Maps each visual attribute the renderer follows to the way its JSON value becomes float
 * components and to the value it starts from. Environment seeds every attribute from its fallback
 * and then overrides it through parse, for ids that byId recognises. RGB values have three
 * components, ARGB values four with alpha last, and floats and phases one. interpolates tells
 * keyframe code whether those components may be blended.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import com.google.gson.JsonElement;

import java.util.Arrays;

/// One of the visual environment attributes the renderer reads, each `minecraft:visual/<name>`,
/// together with the kind of value it holds and its fallback.
enum Attribute {

	/**
	 * An RGB attribute keeps only r, g and b, so the top byte of its packed fallback never reaches
	 * the components. ARGB entries such as CLOUD_COLOR keep that byte as a fourth component, so
	 * 0x00000000 becomes {0, 0, 0, 0}.
	 */
	SKY_COLOR("sky_color", Kind.RGB, 0xff000000),
	FOG_COLOR("fog_color", Kind.RGB, 0xff000000),
	CLOUD_COLOR("cloud_color", Kind.ARGB, 0x00000000),
	CLOUD_HEIGHT("cloud_height", 192.33F),
	SUNRISE_SUNSET_COLOR("sunrise_sunset_color", Kind.ARGB, 0x00000000),
	SUN_ANGLE("sun_angle", 0.0F),
	MOON_ANGLE("moon_angle", 0.0F),
	STAR_ANGLE("star_angle", 0.0F),
	STAR_BRIGHTNESS("star_brightness", 0.0F),
	/**
	 * For PHASE the int is stored unchanged as the single component: an index into MOON_PHASES,
	 * where 0 is "full_moon".
	 */
	MOON_PHASE("moon_phase", Kind.PHASE, 0),
	SKY_LIGHT_COLOR("sky_light_color", Kind.RGB, 0xffffffff),
	SKY_LIGHT_FACTOR("sky_light_factor", 1.0F),
	AMBIENT_LIGHT_COLOR("ambient_light_color", Kind.RGB, 0xff000000),
	BLOCK_LIGHT_TINT("block_light_tint", Kind.RGB, 0xffffd88c);

	/// The moon phase names; a phase's value is its index here.
	static final String[] MOON_PHASES = {"full_moon", "waning_gibbous", "third_quarter",
			"waning_crescent", "new_moon", "waxing_crescent", "first_quarter", "waxing_gibbous"};

	/// How an attribute's value is stored and read.
	enum Kind { FLOAT, RGB, ARGB, PHASE }

	final String id;
	final Kind kind;

	/// The attribute's fallback value, as components.
	private final float[] fallback;

	Attribute(final String name, final Kind kind, final int argb) {
		this.id = "minecraft:visual/" + name;
		this.kind = kind;
		// The PHASE branch has to come first, because unpack would turn the index into three
		// colour components.
		this.fallback = kind == Kind.PHASE ? new float[] {argb} : Colours.unpack(argb, kind == Kind.ARGB);
	}

	Attribute(final String name, final float value) {
		this.id = "minecraft:visual/" + name;
		this.kind = Kind.FLOAT;
		this.fallback = new float[] {value};
	}

	/// A copy of the attribute's fallback, component for component.
	float[] fallback() { return this.fallback.clone(); }

	/// Reads `json`'s value as this attribute's components. Colours come either as a packed
	/// number or as a hex string; a moon phase comes as its name, an unknown name reading as
	/// the first phase.
	float[] parse(final JsonElement json) {
		return switch (this.kind) {
			case FLOAT -> new float[] {json.getAsFloat()};
			case RGB, ARGB ->
					json.getAsJsonPrimitive().isNumber() ? Colours.unpack(json.getAsInt(), this.kind == Kind.ARGB)
							: Colours.parse(json.getAsString(), this.kind == Kind.ARGB);
			// indexOf gives -1 for a name that is not listed, and max clamps that to 0. "new_moon"
			// reads as 4, while "blue_moon" reads as 0.
			case PHASE ->
					new float[] {Math.max(0, Arrays.asList(MOON_PHASES).indexOf(json.getAsString()))};
		};
	}

	/// Whether the attribute's components may be interpolated between keyframes. A phase is an
	/// index, not an amount, so it is not.
	boolean interpolates() {
		return this.kind != Kind.PHASE;
	}

	/// The [Attribute] named by `id`, or `null` for one this set does not follow.
	static Attribute byId(final String id) {
		// This is a linear scan over the fourteen constants. The ids are all distinct, so the
		// first match is the only one.
		for (final Attribute attribute : values())
			if (attribute.id.equals(id)) return attribute;
		return null;
	}

}

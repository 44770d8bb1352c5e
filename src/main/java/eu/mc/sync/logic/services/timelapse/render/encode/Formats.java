/*
 * Reports which OutputFormat values can be produced: the two video formats follow their flags, and
 * every other format is always available.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.util.Arrays;
import java.util.List;

/**
 * The output formats this instance can write; MP4 and WebM depend on the available video support.
 */
public record Formats(boolean mp4, boolean webm) {
	public boolean supports(OutputFormat format) {
		// The switch names every constant with no default, so a new OutputFormat stops compiling
		// here until it is assigned.
		return switch (format) {
			case MP4 -> mp4;
			case WEBM -> webm;
			case GIF, APNG, ZIP, SHEET -> true;
		};
	}

	/**
	 * The supported formats as wire values, in declaration order.
	 */
	public List<String> wire() {
		return Arrays.stream(OutputFormat.values()).filter(this::supports).map(OutputFormat::wire).toList();
	}
}

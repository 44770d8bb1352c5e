/*
 * Turns the pipeline's readiness and the chosen backend's availability into a capability string
 * and a status JSON. Readiness wins first: disabled, downloading or failed decide the answer. Only
 * otherwise does room() ask the inline memory or the worker. toJson calls capability() and maps
 * its string back into state and reason fields. It also adds version, formats, thread and queue
 * counts, disk use and the backend kind.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.worker.host.WorkerAvailability;

import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The renderer's capability and status, from its readiness and its backend.
 */
final class RenderStatus {

	private final RenderPipeline pipeline;
	private final RenderMemory inline;
	private final BackendChoice backends;
	private final Supplier<List<String>> formats;
	private final IntSupplier threads;
	private final IntSupplier queued;
	private final LongSupplier diskBytes;

	RenderStatus(RenderPipeline pipeline, RenderMemory inline, BackendChoice backends, Supplier<List<String>> formats,
				 IntSupplier threads, IntSupplier queued, LongSupplier diskBytes) {
		this.pipeline = pipeline;
		this.inline = inline;
		this.backends = backends;
		this.formats = formats;
		this.threads = threads;
		this.queued = queued;
		this.diskBytes = diskBytes;
	}

	/**
	 * {@code yes} or {@code no:<reason>}. A readiness that cannot be read is {@code no:error}.
	 */
	String capability() {
		// An exception while reading readiness gives no:error instead of propagating.
		RenderReadiness readiness = readinessOrNull();
		if (readiness == null) {
			return "no:error";
		}
		switch (readiness.state()) {
			case DISABLED -> {
				return "no:accept";
			}
			case DOWNLOADING -> {
				return "no:downloading";
			}
			case FAILED -> {
				// an unset reason still names a code
				return "no:" + (readiness.reason() == null ? "error" : readiness.reason());
			}
			// Any other readiness state falls through, and the backend decides.
			default -> {
			}
		}
		return room();
	}

	/**
	 * Whether the chosen backend can render now.
	 */
	private String room() {
		// Inline rendering depends only on inline memory. Every other backend kind is judged by
		// worker availability.
		if ("inline".equals(this.backends.kind())) {
			return this.inline.canRender() ? "yes" : "no:memory";
		}
		WorkerAvailability worker = this.backends.workerAvailability();
		if (worker.usable()) {
			return "yes";
		}
		if ("memory".equals(worker.reason())) {
			return "no:memory";
		}
		// Worker reasons other than memory and java all become no:error.
		return "java".equals(worker.reason()) ? "no:java" : "no:error";
	}

	/**
	 * The same readiness and capability as JSON, with state, reason, version, formats and counts.
	 */
	JsonObject toJson() {
		JsonObject json = new JsonObject();
		String capability = capability();
		RenderReadiness readiness = readinessOrNull();
		// The capability string picks the state. For example, no:java gives state failed with
		// reason java. Readiness is read a second time below for progress and version.
		switch (capability) {
			case "yes" -> json.addProperty("state", "ready");
			case "no:accept" -> {
				json.addProperty("state", "disabled");
				json.addProperty("reason", "accept");
			}
			case "no:downloading" -> {
				json.addProperty("state", "downloading");
				json.addProperty("reason", "downloading");
				// An unreadable readiness reports progress 0.0.
				json.addProperty("progress", readiness == null ? 0.0 : readiness.progress());
			}
			default -> {
				json.addProperty("state", "failed");
				// Strips the no: prefix, so no:memory becomes reason memory.
				json.addProperty("reason", capability.substring("no:".length()));
			}
		}
		if (readiness != null && readiness.version() != null) {
			json.addProperty("version", readiness.version());
		}
		JsonArray formats = new JsonArray();
		if ("yes".equals(capability)) { // formats only when something can render
			this.formats.get().forEach(formats::add);
		}
		json.add("formats", formats);
		json.addProperty("threads", this.threads.getAsInt());
		json.addProperty("queue", this.queued.getAsInt());
		json.addProperty("diskBytes", this.diskBytes.getAsLong());
		// which process renders, and why it fell back when it did
		json.addProperty("process", this.backends.kind());
		// processReason is present only when BackendChoice reports a fallback.
		String fallback = this.backends.fallbackReason();
		if (fallback != null) {
			json.addProperty("processReason", fallback);
		}
		return json;
	}

	/**
	 * The pipeline's readiness, or null when reading it throws.
	 */
	private RenderReadiness readinessOrNull() {
		try {
			return this.pipeline.readiness();
		} catch (RuntimeException e) {
			return null;
		}
	}
}

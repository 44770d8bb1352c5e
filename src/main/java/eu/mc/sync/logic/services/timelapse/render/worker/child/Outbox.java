/*
 * Wraps the wire channel with a factory for typed JSON messages and two ways to send: one passes
 * on the channel's IOException, the other logs it to stderr and carries on. warn both prints
 * locally and forwards the text to the server as a log message.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.child;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.worker.WireChannel;

import java.io.IOException;

/**
 * Everything the worker says. {@link #send} throws when the channel fails; {@link #trySend}
 * drops the message instead, for reports whose loss is recoverable.
 * Kept thin on purpose: it only packages and sends.
 */
final class Outbox {

    private final WireChannel wire;

    Outbox(WireChannel wire) {
        this.wire = wire;
    }

    static JsonObject message(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return message;
    }

    void send(JsonObject message) throws IOException {
        wire.send(message);
    }

    /** Logs to stderr and drops the message if it cannot be sent. */
    void trySend(JsonObject message) {
        try {
            wire.send(message);
        } catch (IOException gone) {
            // Only the message's type is printed, not its whole body.
            System.err.println("[worker] could not send " + message.get("type") + ": " + gone);
        }
    }

    /** Goes to stderr and, as a log message, to the server. */
    void warn(String text) {
        System.err.println("[worker] " + text);
        JsonObject message = message("log");
        message.addProperty("level", "warn");
        message.addProperty("message", text);
        // Uses trySend so a warning about a broken channel cannot itself throw.
        trySend(message);
    }
}

/*
 * A render that could not be made, with a stable code next to the message: format_unavailable,
 * render_unavailable, no_snapshots, memory or error. A "memory" failure is normally the kind that
 * may succeed later, when more heap is free; tooLarge and of make the kind that never fits, which
 * keeps the code "memory" but is marked isTooLarge, so JobRunner does not retry it and Previews
 * refuses it for good. Checked and a direct Exception, so it never hides in the IOException or
 * RuntimeException branches of the callers' multi-catches.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.api.RenderBudget;

/**
 * A failed render, with a machine-readable code next to the message.
 */
public final class RenderFailure extends Exception {
    private final String code;
    /** Whether the render can never fit, as opposed to not fitting now. */
    private final boolean tooLarge;

    /**
     * @param code    the fixed reason keyword
     * @param message operator-facing detail
     */
    public RenderFailure(String code, String message) {
        this(code, message, false);
    }

    private RenderFailure(String code, String message, boolean tooLarge) {
        super(message);
        this.code = code;
        this.tooLarge = tooLarge;
    }

    /** A render too large for any heap this server can give it. */
    public static RenderFailure tooLarge(String message) {
        return new RenderFailure("memory", message, true);
    }

    /** A budget error that stays when even the heap's ceiling is too small: too large, with the error as cause. */
    public static RenderFailure of(RenderBudget.BudgetTooSmall e) {
        RenderFailure failure = tooLarge(e.getMessage());
        failure.initCause(e);
        return failure;
    }

    /** The fixed reason keyword. */
    public String code() {
        return code;
    }

    /** Whether the render can never fit, so asking again is pointless. */
    public boolean isTooLarge() {
        return tooLarge;
    }
}

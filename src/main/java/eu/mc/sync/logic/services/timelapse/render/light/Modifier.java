/*
 * Names the ways one float vector can be combined onto another: of parses a modifier name and
 * apply does the arithmetic.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

/**
 * How an argument vector is combined onto a subject vector.
 */
enum Modifier {
    OVERRIDE, ADD, SUBTRACT, MULTIPLY, MINIMUM, MAXIMUM;

    /** the modifier by name (case-insensitive), {@link #OVERRIDE} when absent, or {@code null} for unknown. */
    static Modifier of(String name) {
        if (name == null) {
            return OVERRIDE;              // absent means override
        }
        for (Modifier candidate : values()) {
            // Matching is by enum name ignoring case, so "add" and "ADD" both give ADD.
            if (candidate.name().equalsIgnoreCase(name)) {
                return candidate;
            }
        }
        // Returning null lets callers tell an unrecognised name apart from a missing one, which
        // yields OVERRIDE.
        return null;
    }

    /**
     * Combines {@code source} onto {@code subject}. {@link #OVERRIDE} returns a copy of the source.
     * Every other modifier works component-wise on a copy of the subject, so the subject's
     * components beyond the shorter length pass through unchanged and the source's excess
     * components are ignored.
     */
    float[] apply(float[] subject, float[] source) {
        if (this == OVERRIDE) {
            // The result takes the source's length, whatever the subject's length is.
            return source.clone();
        }
        float[] result = subject.clone();
        // Example: ADD of subject (1, 2, 3) and source (10, 20) gives (11, 22, 3).
        for (int i = 0; i < Math.min(result.length, source.length); i++) {
            result[i] = switch (this) {
                case OVERRIDE -> source[i];
                case ADD -> subject[i] + source[i];
                case SUBTRACT -> subject[i] - source[i];
                case MULTIPLY -> subject[i] * source[i];
                case MINIMUM -> Math.min(subject[i], source[i]);
                case MAXIMUM -> Math.max(subject[i], source[i]);
            };
        }
        return result;
    }
}

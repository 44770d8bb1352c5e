/*
 * Flattens text that came from outside (commands, ids, file names from Discord) before it goes
 * into a log line, so a line break or control character in it cannot start a forged line of its
 * own in the server log.
 */
package eu.mc.sync.platform;

import java.util.regex.Pattern;

/**
 * Safe log text.
 */
public final class LogText {

    /** Any line break (CR LF counts as one) and any other control character. */
    private static final Pattern BREAKS = Pattern.compile("\\R|\\p{Cntrl}");

    private LogText() {
    }

    /**
     * The text on one line: each line break or control character becomes a space. Null gives
     * {@code "null"}, as string concatenation would.
     */
    public static String oneLine(String text) {
        return text == null ? "null" : BREAKS.matcher(text).replaceAll(" ");
    }
}

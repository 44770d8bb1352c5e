/*
 * Reads and orders Minecraft release numbers such as 1.20.4, 1.21 or 26.1: dot-separated whole
 * numbers, compared part by part, a missing part counting as 0 (so 1.21 equals 1.21.0 and comes
 * before 1.21.1). Anything else (snapshots like 24w14a, pre-release suffixes) does not parse, and
 * callers treat it as unknown.
 */
package eu.mc.sync.logic;

import java.util.regex.Pattern;

/**
 * Minecraft version numbers.
 */
public final class McVersions {

    private static final Pattern RELEASE = Pattern.compile("\\d+(\\.\\d+)*");

    private McVersions() {
    }

    /** Whether the text is a release number this class can compare. */
    public static boolean parses(String version) {
        return version != null && RELEASE.matcher(version.trim()).matches();
    }

    /**
     * Negative, zero or positive as {@code a} is older than, equal to or newer than {@code b}.
     * Both must parse.
     *
     * @throws IllegalArgumentException when one of them does not parse
     */
    public static int compare(String a, String b) {
        int[] left = parts(a);
        int[] right = parts(b);
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int x = i < left.length ? left[i] : 0;
            int y = i < right.length ? right[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /** The release line: the first two parts, such as {@code 1.21} for 1.21.4. */
    static String line(String version) {
        int[] parts = parts(version);
        return parts[0] + "." + (parts.length > 1 ? parts[1] : 0);
    }

    private static int[] parts(String version) {
        if (!parses(version)) {
            throw new IllegalArgumentException("Not a Minecraft release number: " + version);
        }
        String[] texts = version.trim().split("\\.");
        int[] parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            try {
                parts[i] = Integer.parseInt(texts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a Minecraft release number: " + version, e);
            }
        }
        return parts;
    }
}

/*
 * A version of MC-Sync as the build and Modrinth write it, reduced to what a comparison needs: the
 * dotted numbers and an optional pre-release tail. parse splits "1.4.2-beta.3+paper" into the
 * numbers 1, 4, 2 and the tail "beta.3", dropping a leading "v" and any "+build" part. A release
 * is newer than any pre-release of the same numbers, and two tails compare part by part, numbers
 * as numbers.
 */
package eu.mc.sync.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A comparable plug-in version.
 */
public final class ModVersion {

    /** Numbers, then an optional pre-release tail, then an optional build tail that is ignored. */
    private static final Pattern FORM =
            Pattern.compile("[vV]?(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]*)?");

    private final String text;
    private final long[] numbers;
    /** Null for a release. */
    private final String[] tail;

    private ModVersion(String text, long[] numbers, String[] tail) {
        this.text = text;
        this.numbers = numbers;
        this.tail = tail;
    }

    /**
     * Reads a version such as {@code 1.4.2}, {@code v1.4.2} or {@code 1.4.2-beta.3}; null when the text is none.
     */
    public static ModVersion parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        Matcher matcher = FORM.matcher(trimmed);
        if (!matcher.matches()) {
            return null;
        }
        String[] parts = matcher.group(1).split("\\.");
        long[] numbers = new long[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Long.parseLong(parts[i]);
            }
        } catch (NumberFormatException tooLong) {
            return null;
        }
        String tail = matcher.group(2);
        return new ModVersion(trimmed, numbers, tail == null ? null : tail.toLowerCase(Locale.ROOT).split("[.-]"));
    }

    /** Whether this version comes after {@code other}; false for null. */
    public boolean isNewerThan(ModVersion other) {
        return other != null && compareTo(other) > 0;
    }

    private int compareTo(ModVersion other) {
        // Missing numbers count as 0, so 1.4 and 1.4.0 are the same version.
        int length = Math.max(numbers.length, other.numbers.length);
        for (int i = 0; i < length; i++) {
            long mine = i < numbers.length ? numbers[i] : 0;
            long theirs = i < other.numbers.length ? other.numbers[i] : 0;
            if (mine != theirs) {
                return Long.compare(mine, theirs);
            }
        }
        // Same numbers: the release wins over any pre-release.
        if (tail == null || other.tail == null) {
            return tail == null ? (other.tail == null ? 0 : 1) : -1;
        }
        return compareTails(tail, other.tail);
    }

    /** Pre-release tails part by part: numbers as numbers and below words, words alphabetically, longer wins. */
    private static int compareTails(String[] a, String[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            List<Long> numbers = new ArrayList<>(2);
            for (String part : new String[] {a[i], b[i]}) {
                numbers.add(part.matches("\\d{1,18}") ? Long.valueOf(part) : null);
            }
            int order;
            if (numbers.get(0) != null && numbers.get(1) != null) {
                order = Long.compare(numbers.get(0), numbers.get(1));
            } else if (numbers.get(0) != null || numbers.get(1) != null) {
                order = numbers.get(0) != null ? -1 : 1;
            } else {
                order = a[i].compareTo(b[i]);
            }
            if (order != 0) {
                return order;
            }
        }
        return Integer.compare(a.length, b.length);
    }

    /** The version as it was written, without surrounding spaces. */
    @Override
    public String toString() {
        return text;
    }
}

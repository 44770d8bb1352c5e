/*
 * Breaks styled runs into lines greedily. wrap feeds code points one at a time into a Line, which
 * records each code point's owning run and advance. When the next code point would overflow, the
 * Line gives back everything after its last space as the start of the next line. finish strips
 * trailing spaces and regroups consecutive code points from the same run into new Runs. width
 * measures a finished line with the same GameFont advances.
 */
package eu.mc.sync.logic.services.timelapse.render.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Code-point wrapping over styled runs at font-metric width: wrap at spaces when possible,
 * mid-word otherwise. Widths are per-glyph advances, one extra pixel for bold.
 */
public final class TextLayout {

    private TextLayout() {
    }

    /** The component's runs broken into lines that fit the width budget. */
    public static List<List<TextComponents.Run>> wrap(List<TextComponents.Run> runs,
                                                      GameFont font, int limit) {
        List<List<TextComponents.Run>> lines = new ArrayList<>();
        Line line = new Line();
        for (TextComponents.Run run : runs) {
            String text = run.text();
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
                int cp = text.codePointAt(i);
                // A newline always ends the current line, even an empty one, so blank lines
                // survive; the newline itself is never stored.
                if (cp == '\n') {
                    lines.add(line.finish());
                    line = new Line();
                    continue;
                }
                int advance = font.advance(cp, run.bold());
                // Spaces never trigger a break, so they may run past the limit and are then
                // stripped by finish. The first code point of an empty line is always placed, even
                // when wider than the limit. Example: at limit 20 and width 18, an 'x' of advance
                // 6 reaches 24 and breaks.
                if (line.width + advance > limit && !line.isEmpty() && cp != ' ') {
                    // With no space on the line, rest is empty: the whole line is emitted and the
                    // overflowing code point starts the next one.
                    Line rest = line.breakAtSpace();
                    lines.add(line.finish());
                    line = rest;
                    if (line.width + advance > limit && !line.isEmpty()) {
                        lines.add(line.finish());
                        line = new Line();
                    }
                }
                line.add(run, cp, advance);
            }
        }
        // A final empty line is dropped, so an empty run list yields an empty list.
        if (!line.isEmpty()) {
            lines.add(line.finish());
        }
        return lines;
    }

    public static int width(List<TextComponents.Run> line, GameFont font) {
        int width = 0;
        for (TextComponents.Run run : line) {
            // Uses the same per-code-point advances as wrap, so it matches the width the line had
            // while it was being built.
            width += font.width(run.text(), run.bold());
        }
        return width;
    }

    private static final class Line {
        /**
         * Parallel lists sharing one index per code point; width is always the sum of advances.
         */
        private final List<TextComponents.Run> owners = new ArrayList<>();
        private final List<Integer> codePoints = new ArrayList<>();
        private final List<Integer> advances = new ArrayList<>();
        private int width;

        void add(TextComponents.Run run, int cp, int advance) {
            owners.add(run);
            codePoints.add(cp);
            advances.add(advance);
            width += advance;
        }

        boolean isEmpty() {
            return codePoints.isEmpty();
        }

        /** Moves everything after the last space into the returned carry-over line. */
        Line breakAtSpace() {
            Line rest = new Line();
            // 32 is the space code point, compared by Integer equality.
            int space = codePoints.lastIndexOf(32);
            if (space < 0) {
                return rest;    // no space: the line breaks mid-word
            }
            for (int i = space + 1; i < codePoints.size(); i++) {
                rest.add(owners.get(i), codePoints.get(i), advances.get(i));
            }
            // Truncating to the space's index removes the space too: "ab cd" becomes "ab" here,
            // with "cd" carried over.
            while (codePoints.size() > space) {
                remove();
            }
            return rest;
        }

        private void remove() {
            int last = codePoints.size() - 1;
            width -= advances.remove(last);
            codePoints.remove(last);
            owners.remove(last);
        }

        /** The finished line with trailing spaces stripped and runs stitched. */
        List<TextComponents.Run> finish() {
            // Only trailing spaces are removed; leading spaces on a carried-over line stay.
            while (!codePoints.isEmpty() && codePoints.get(codePoints.size() - 1) == ' ') {
                remove();
            }
            List<TextComponents.Run> runs = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            TextComponents.Run current = null;
            for (int i = 0; i < codePoints.size(); i++) {
                // Owners are compared by identity, so two separate Runs with identical style stay
                // separate runs.
                if (owners.get(i) != current && current != null) {
                    runs.add(new TextComponents.Run(text.toString(), current.colour(),
                            current.bold(), current.italic()));
                    text.setLength(0);
                }
                current = owners.get(i);
                text.appendCodePoint(codePoints.get(i));
            }
            if (current != null) {
                runs.add(new TextComponents.Run(text.toString(), current.colour(),
                        current.bold(), current.italic()));
            }
            return runs;
        }
    }
}

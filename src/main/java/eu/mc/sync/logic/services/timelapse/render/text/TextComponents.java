/*
 * Flattens a JSON text component into styled Runs by depth-first recursion. append branches on
 * primitive, array or object. An object derives its Style from its parent, emits its text,
 * translate or keybind content, then recurses into extra with that style. Translation patterns
 * come from the supplied function, and their arguments are rendered by recursing back into append.
 * Literal strings are split further wherever § formatting codes change the style. Recursion below
 * MAX_DEPTH levels is dropped silently.
 */
package eu.mc.sync.logic.services.timelapse.render.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A text component to styled runs: nested components, translations (%s and %1$s placeholders),
 * colour names and hex, and legacy section codes.
 */
public final class TextComponents {

    /** One contiguous run of uniformly styled text. */
    public record Run(String text, Integer colour, boolean bold, boolean italic) {
    }

    /**
     * A null colour means no colour was set anywhere up the chain. Styles are immutable and passed
     * down the recursion.
     */
    private record Style(Integer colour, boolean bold, boolean italic) {
        static final Style PLAIN = new Style(null, false, false);
    }

    private static final Map<String, Integer> NAMED = Map.ofEntries(
            Map.entry("black", 0x000000), Map.entry("dark_blue", 0x0000AA),
            Map.entry("dark_green", 0x00AA00), Map.entry("dark_aqua", 0x00AAAA),
            Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA),
            Map.entry("gold", 0xFFAA00), Map.entry("gray", 0xAAAAAA),
            Map.entry("dark_gray", 0x555555), Map.entry("blue", 0x5555FF),
            Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF),
            Map.entry("red", 0xFF5555), Map.entry("light_purple", 0xFF55FF),
            Map.entry("yellow", 0xFFFF55), Map.entry("white", 0xFFFFFF));
    /**
     * Indexes line up with CODE_NAMES: §c is index 12, which maps to "red" and then to 0xFF5555.
     */
    private static final String CODES = "0123456789abcdef";
    private static final String[] CODE_NAMES = {"black", "dark_blue", "dark_green", "dark_aqua",
            "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua",
            "red", "light_purple", "yellow", "white"};
    private static final int MAX_DEPTH = 32;

    /**
     * Returns null for unknown keys; translate then falls back to the fallback field or to the key
     * itself.
     */
    private final Function<String, String> translations;

    public TextComponents(Function<String, String> translations) {
        this.translations = translations;
    }

    /** The flattened run list, in display order. */
    public List<Run> runs(JsonElement component) {
        List<Run> runs = new ArrayList<>();
        // Each call starts from PLAIN with a new list; the instance holds no state besides the
        // lookup function.
        append(component, Style.PLAIN, runs, 0);
        return runs;
    }

    private void append(JsonElement element, Style style, List<Run> runs, int depth) {
        if (element == null || element.isJsonNull() || depth > MAX_DEPTH) {
            return;
        }
        if (element.isJsonPrimitive()) {
            // A string may itself hold a JSON-encoded component.
            String text = element.getAsString();
            JsonElement nested = nestedJson(text);
            if (nested != null) {
                // Nesting counts toward depth, so a string that keeps decoding to another string
                // stops at MAX_DEPTH.
                append(nested, style, runs, depth + 1);
            } else {
                literal(text, style, runs);
            }
            return;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            if (array.isEmpty()) {
                return;
            }
            // The first element is the parent; siblings inherit the style it opened.
            Style first = array.get(0).isJsonObject() ? style(array.get(0).getAsJsonObject(), style) : style;
            // The first element itself is rendered with the incoming style. So
            // [{"text":"a","color":"red"},"b"] gives "a" red, and "b" red through inheritance.
            append(array.get(0), style, runs, depth + 1);
            for (int i = 1; i < array.size(); i++) {
                append(array.get(i), first, runs, depth + 1);
            }
            return;
        }
        JsonObject object = element.getAsJsonObject();
        Style own = style(object, style);
        // Only one content field is used, in the order text, translate, keybind; a keybind shows
        // its raw key name.
        if (object.has("text")) {
            literal(object.get("text").getAsString(), own, runs);
        } else if (object.has("translate")) {
            translate(object, own, runs, depth);
        } else if (object.has("keybind")) {
            literal(object.get("keybind").getAsString(), own, runs);
        }
        if (object.has("extra") && object.get("extra").isJsonArray()) {
            for (JsonElement extra : object.getAsJsonArray("extra")) {
                // extra children inherit this object's resolved style, not the incoming one.
                append(extra, own, runs, depth + 1);
            }
        }
    }

    /** The parsed value when the string is itself a JSON component, null otherwise. */
    private static JsonElement nestedJson(String text) {
        String trimmed = text.trim();
        // Parsing is attempted only when the trimmed text starts with {, [ or a quote. "hello"
        // stays literal, and any parse failure falls back to literal text.
        if (trimmed.isEmpty() || "{[\"".indexOf(trimmed.charAt(0)) < 0) {
            return null;
        }
        try {
            return JsonParser.parseString(trimmed);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void translate(JsonObject object, Style style, List<Run> runs, int depth) {
        String key = object.get("translate").getAsString();
        // The pattern is the translation if one exists, otherwise fallback, otherwise the key
        // itself.
        String pattern = translations.apply(key);
        if (pattern == null) {
            pattern = object.has("fallback") ? object.get("fallback").getAsString() : key;
        }
        // Without a usable with array, every placeholder renders as nothing.
        JsonArray with = object.has("with") && object.get("with").isJsonArray()
                ? object.getAsJsonArray("with") : new JsonArray();
        int next = 0;
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A % that ends the pattern is copied literally.
            if (c == '%' && i + 1 < pattern.length()) {
                char d = pattern.charAt(i + 1);
                int argument = -1;
                int skip = 1;
                if (d == 's') {
                    argument = next++;
                } else if (Character.isDigit(d) && i + 3 < pattern.length()
                        && pattern.charAt(i + 2) == '$' && pattern.charAt(i + 3) == 's') {
                    argument = d - '1';
                    skip = 3;
                } else if (d == '%') {
                    // %% emits a single %.
                    plain.append('%');
                    i++;
                    continue;
                }
                if (argument >= 0) {
                    // The pending text is flushed before the argument so the runs stay in display
                    // order.
                    literal(plain.toString(), style, runs);
                    plain.setLength(0);
                    // An index past the end of with renders nothing, but the placeholder is still
                    // consumed.
                    if (argument < with.size()) {
                        append(with.get(argument), style, runs, depth + 1);
                    }
                    // Together with the loop's increment, this steps past the whole placeholder:
                    // two chars for %s and four for %1$s.
                    i += skip;
                    continue;
                }
            }
            plain.append(c);
        }
        literal(plain.toString(), style, runs);
    }

    private static Style style(JsonObject object, Style parent) {
        // An unparseable or non-primitive color keeps the parent's colour.
        Integer colour = parent.colour();
        if (object.has("color") && object.get("color").isJsonPrimitive()) {
            Integer parsed = colour(object.get("color").getAsString());
            if (parsed != null) {
                colour = parsed;
            }
        }
        return new Style(colour, flag(object, "bold", parent.bold()), flag(object, "italic", parent.italic()));
    }

    private static boolean flag(JsonObject object, String name, boolean inherited) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive()) {
            return inherited;
        }
        // Numeric flags count as true when non-zero.
        return value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : value.getAsInt() != 0;
    }

    /** A colour name, "#RRGGBB" or null when unparseable. */
    public static Integer colour(String value) {
        // "#FF5555" parses to 0xFF5555. Any other length falls through to the name table, and bad
        // hex returns null.
        if (value.startsWith("#") && value.length() == 7) {
            try {
                return Integer.parseInt(value.substring(1), 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return NAMED.get(value);
    }

    private static void literal(String text, Style style, List<Run> runs) {
        Style current = style;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A lone § at the end of the text is kept as text.
            if (c == '§' && i + 1 < text.length()) {
                // Every code splits the run, including codes that change nothing, such as §k.
                flush(run, current, runs);
                char code = Character.toLowerCase(text.charAt(++i));
                int colour = CODES.indexOf(code);
                if (colour >= 0) {
                    // A colour code resets bold and italic, so "§lA§cB" gives "A" bold and "B" red
                    // but not bold.
                    current = new Style(NAMED.get(CODE_NAMES[colour]), false, false);
                } else if (code == 'l') {
                    current = new Style(current.colour(), true, current.italic());
                } else if (code == 'o') {
                    current = new Style(current.colour(), current.bold(), true);
                } else if (code == 'r') {
                    // Returns to the style literal was called with, not to PLAIN.
                    current = style;
                }
            } else {
                run.append(c);
            }
        }
        flush(run, current, runs);
    }

    private static void flush(StringBuilder run, Style style, List<Run> runs) {
        // Empty buffers are skipped, so consecutive codes never produce empty runs.
        if (run.length() > 0) {
            runs.add(new Run(run.toString(), style.colour(), style.bold(), style.italic()));
            run.setLength(0);
        }
    }
}

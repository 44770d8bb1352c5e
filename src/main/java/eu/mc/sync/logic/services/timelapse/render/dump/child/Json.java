/*
 * Writes the dump's value tree as compact JSON with nothing but the JDK, since Gson is not on the
 * child's class path. Maps become objects (keys written with String.valueOf, in the map's order),
 * lists arrays, strings escaped strings, booleans and numbers bare. JSON has no NaN or infinity,
 * so those floats are written as null, as is null itself. Any other object is written as its
 * string. Top-level only: Dumper copies exactly this class file into the child.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/** A minimal JSON writer for the tree that {@link Values} and the section dumpers build. */
final class Json {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Json() {}

    /** Writes the value and everything below it. */
    static void write(Object value, Writer out) throws IOException {
        if (value == null) {
            out.write("null");
        } else if (value instanceof Map<?, ?> map) {
            out.write('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) {
                    out.write(',');
                }
                first = false;
                string(String.valueOf(e.getKey()), out);
                out.write(':');
                write(e.getValue(), out);
            }
            out.write('}');
        } else if (value instanceof List<?> list) {
            out.write('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    out.write(',');
                }
                write(list.get(i), out);
            }
            out.write(']');
        } else if (value instanceof Boolean) {
            out.write(value.toString());
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // toString of the boxed value keeps a float's short form (0.1f stays 0.1)
            out.write(Double.isFinite(d) ? value.toString() : "null");
        } else if (value instanceof Number) {
            out.write(value.toString());
        } else {
            string(value.toString(), out);
        }
    }

    private static void string(String s, Writer out) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.write('\\');
                out.write(c);
            } else if (c == '\n') {
                out.write("\\n");
            } else if (c == '\r') {
                out.write("\\r");
            } else if (c == '\t') {
                out.write("\\t");
            } else if (c < 0x20) {
                out.write("\\u00");
                out.write(HEX[c >> 4]);
                out.write(HEX[c & 15]);
            } else {
                out.write(c);
            }
        }
        out.write('"');
    }
}

/*
 * Lenient readers for the JSON the renderer consumes: asset files, model definitions and entity
 * NBT converted to JSON. Every reader takes a fallback and never throws, so a missing key, a JSON
 * null or a value of the wrong kind gives the fallback instead of an error.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Static JSON getters with fallbacks. */
public final class Json {

    private Json() {}

    /** The text under key, fallback (which may be null) when missing, null or not a primitive. */
    public static String string( JsonObject o, String key, String fallback ) {
        String value = string( get( o, key ) );
        return value == null ? fallback : value;
    }

    /** The text of an element, null for a missing, null or non-primitive element. */
    public static String string( JsonElement e ) {
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /**
     * A flag. Converted NBT holds byte tags as numbers, so a number counts too: any value other
     * than 0 is true.
     */
    public static boolean bool( JsonObject o, String key, boolean fallback ) {
        JsonPrimitive p = primitive( o, key );
        if ( p == null )
            return fallback;
        if ( p.isBoolean() )
            return p.getAsBoolean();
        return p.isNumber() ? p.getAsDouble() != 0 : fallback;
    }

    /** An int, fallback when missing or not a number; fractions are cut toward zero. */
    public static int integer( JsonObject o, String key, int fallback ) {
        JsonPrimitive p = number( o, key );
        return p == null ? fallback : (int) p.getAsDouble();
    }

    /** A long, fallback when missing or not a number; fractions are cut toward zero. */
    public static long whole( JsonObject o, String key, long fallback ) {
        JsonPrimitive p = number( o, key );
        return p == null ? fallback : p.getAsNumber().longValue();
    }

    /** A double, fallback (NaN is allowed) when missing or not a number. */
    public static double number( JsonObject o, String key, double fallback ) {
        JsonPrimitive p = number( o, key );
        return p == null ? fallback : p.getAsDouble();
    }

    /** The object under key, an empty object when missing or not an object; never null. */
    public static JsonObject object( JsonObject o, String key ) {
        JsonElement e = get( o, key );
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /**
     * A resource id without the minecraft namespace, {@code minecraft:temperate} gives
     * {@code temperate}; the fallback is returned as given.
     */
    public static String id( JsonObject o, String key, String fallback ) {
        String value = string( get( o, key ) );
        return value == null ? fallback : Ids.path( value );
    }

    /** Three floats from an array such as a model pivot, each missing or bad element is fallback. */
    public static float[] triple( JsonElement e, float fallback ) {
        return triple( e, new float[]{ fallback, fallback, fallback } );
    }

    /**
     * Three floats under key, each missing or bad element taken from fallback; a fresh array, so
     * callers may change it without touching a shared default.
     */
    public static float[] triple( JsonObject o, String key, float[] fallback ) {
        return triple( get( o, key ), fallback );
    }

    private static float[] triple( JsonElement e, float[] fallback ) {
        float[] out = fallback.clone();
        if ( e == null || !e.isJsonArray() )
            return out;
        JsonArray array = e.getAsJsonArray();
        for ( int i = 0; i < 3 && i < array.size(); i++ ) {
            JsonElement item = array.get( i );
            if ( item.isJsonPrimitive() && item.getAsJsonPrimitive().isNumber() )
                out[ i ] = item.getAsFloat();
        }
        return out;
    }

    private static JsonPrimitive number( JsonObject o, String key ) {
        JsonPrimitive p = primitive( o, key );
        return p != null && p.isNumber() ? p : null;
    }

    private static JsonPrimitive primitive( JsonObject o, String key ) {
        JsonElement e = get( o, key );
        return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
    }

    // A null object reads as empty, and JSON null as missing.
    private static JsonElement get( JsonObject o, String key ) {
        JsonElement e = o == null ? null : o.get( key );
        return e == null || e.isJsonNull() ? null : e;
    }
}

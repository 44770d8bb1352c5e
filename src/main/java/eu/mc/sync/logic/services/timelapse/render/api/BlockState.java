/*
 * Splits a block state string into a namespaced block id and an ordered, read-only property map,
 * then reads single properties from that map. parse does the full split once, while blockOf only
 * cuts off the block part for callers that need nothing else.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A block state string like {@code minecraft:piston[extended=true,facing=north]}.
 * Empty property list when the state has no brackets.
 */
public record BlockState( String block, Map<String, String> properties ) {

    /** Parse once if you need more than one property, otherwise use the static helpers. */
    public static BlockState parse( String state ) {

        var trimmed = state.strip();
        var open = trimmed.indexOf( '[' );
        // Without a bracket the whole trimmed string is the block, and bare names get the
        // minecraft namespace through Ids.namespaced, so stone[a=b] gives minecraft:stone.
        var block = Ids.namespaced( open < 0 ? trimmed : trimmed.substring( 0, open ) );
        if ( open < 0 )
          return new BlockState( block, Map.of() );

        var close = trimmed.lastIndexOf( ']' );
        // A missing closing bracket is tolerated because the body then runs to the end, so
        // piston[facing=north still yields facing=north.
        var body = trimmed.substring( open + 1, close > open ? close : trimmed.length() );
        var properties = new LinkedHashMap<String, String>();
        for ( var part : body.split( "," ) ) {
          var eq = part.indexOf( '=' );
          // Parts without '=' or with an empty key, such as the empty part of stone[] or =x, are
          // skipped. A repeated key keeps its last value but stays in the position where it first
          // appeared.
          if ( eq > 0 )
            properties.put( part.substring( 0, eq ).strip(), part.substring( eq + 1 ).strip() );
        }
        return new BlockState( block, Collections.unmodifiableMap( properties ) );
    }

    /** The block without any properties, {@code minecraft:piston[facing=north]} gives {@code minecraft:piston}. */
    public static String blockOf( String state ) {
        var open = state.indexOf( '[' );
        return Ids.namespaced( ( open < 0 ? state : state.substring( 0, open ) ).strip() );
    }

    /** The block path without the namespace. */
    public String path() { return block.substring( block.indexOf( ':' ) + 1 ); }

    public String get( String property ) { return properties.get( property ); }

    public String get( String property, String fallback ) { return properties.getOrDefault( property, fallback ); }

    /**
     * Falls back both when the property is missing and when it is not a decimal int, so level=abc
     * with fallback 0 gives 0.
     */
    public int getInt( String property, int fallback ) {
        var value = properties.get( property );
        if ( value == null )
          return fallback;
        try {
          return Integer.parseInt( value );
        } catch ( NumberFormatException ignored ) {
          return fallback;
        }
    }

    /**
     * Only the exact lower-case text true counts, so a missing property and a value such as TRUE
     * are both false.
     */
    public boolean is( String property ) { return "true".equals( properties.get( property ) ); }
}

package eu.mc.sync.logic.services.timelapse.render.api;

import com.google.gson.JsonElement;

import java.util.Optional;

/**
 * Read only view of the asset files. A missing asset is an empty result.
 */
public interface Assets {

    /** The version these assets belong to. */
    String version();

    /** A json asset. */
    Optional<JsonElement> json( String path );

    /** A json data asset. */
    Optional<JsonElement> data( String path );

    /** A texture asset. */
    Optional<Texture> texture( String path );

    /** Raw asset bytes. */
    Optional<byte[]> raw( String path );

    /** A dumped json document, if there is one. */
    Optional<JsonElement> dump( String name );
}

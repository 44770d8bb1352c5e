/*
 * Converts resource ids between the bare and namespaced forms and maps them to asset paths, where
 * the minecraft namespace is left implicit.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

/** Minecraft resource id handling, ids are namespaced, bare paths are minecraft. */
public final class Ids {

    private static final String MINECRAFT = "minecraft:";

    private Ids() {}

    /** The path part of an id, {@code minecraft:chest} gives {@code chest}. */
    public static String path( String id ) {
        return id.startsWith( MINECRAFT ) ? id.substring( MINECRAFT.length() ) : id;
    }

    /** A namespaced id, bare paths get the minecraft namespace. */
    public static String namespaced( String id ) {
        // Any colon counts as a namespace, so an id that already has one comes back unchanged.
        return id.indexOf( ':' ) < 0 ? MINECRAFT + id : id;
    }

    /** The asset path of an id, for example {@code minecraft:block/stone}, folder {@code textures/}, extension {@code .png}. */
    public static String assetPath( String id, String folder, String extension ) {
        var full = namespaced( id );
        var colon = full.indexOf( ':' );
        var path = folder + full.substring( colon + 1 ) + extension;
        // Only ids outside minecraft keep their namespace prefix: minecraft:block/stone with
        // textures/ and .png gives textures/block/stone.png, while mod:block/x gives
        // mod:textures/block/x.png.
        return full.startsWith( MINECRAFT ) ? path : full.substring( 0, colon + 1 ) + path;
    }
}

/*
 * Names one chunk, or one region file when the coordinates are region ones, in a world. Its text
 * form "world:x:z" is kept in activity.json and chunks.json and parsed back by parse. World names
 * may hold ':' or '/' themselves, so parse takes the coordinates from the end of the text.
 */
package eu.mc.sync.logic.services.timelapse;

/**
 * A chunk (or region) position in a named world, usable as a map key.
 */
record ChunkKey(String world, int x, int z) {

    /** The key dx and dz steps away in the same world. */
    ChunkKey offset(int dx, int dz) {
        return new ChunkKey(world, x + dx, z + dz);
    }

    /**
     * The key written by toString, or null when the text is null or not of that form. Only the
     * last two ':' separate coordinates, so "a:b:3:-4" is world "a:b" at 3, -4.
     */
    static ChunkKey parse(String text) {
        if (text == null) {
            return null;
        }
        int last = text.lastIndexOf(':');
        int middle = last <= 0 ? -1 : text.lastIndexOf(':', last - 1);
        if (middle < 0) {
            return null;
        }
        try {
            return new ChunkKey(text.substring(0, middle), Integer.parseInt(text.substring(middle + 1, last)),
                    Integer.parseInt(text.substring(last + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "world:x:z", read back by parse. */
    @Override
    public String toString() {
        return world + ":" + x + ":" + z;
    }
}

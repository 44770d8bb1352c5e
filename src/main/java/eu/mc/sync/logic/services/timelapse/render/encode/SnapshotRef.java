package eu.mc.sync.logic.services.timelapse.render.encode;

/**
 * A snapshot reference: its time, whether it is unchanged from its
 * predecessor, and its block count.
 */
public record SnapshotRef(long t, boolean unchanged, long blocks) {}

package eu.mc.sync.logic.services.timelapse.render.api;

import com.google.gson.JsonObject;

/** One entity, coordinates absolute. */
public record EntityData( String type, double x, double y, double z, float yaw, float pitch, JsonObject data ) {}

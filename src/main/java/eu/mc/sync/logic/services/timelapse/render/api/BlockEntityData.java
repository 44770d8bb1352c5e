package eu.mc.sync.logic.services.timelapse.render.api;

import com.google.gson.JsonObject;

/** One block entity with its data, coordinates absolute. */
public record BlockEntityData( int x, int y, int z, String type, JsonObject data ) {}

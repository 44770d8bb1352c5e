/*
 * Gets the player skins a scene will draw onto disk before it is meshed, because meshing only
 * reads the skin cache and never downloads. The URLs come from the snapshot: players carry theirs
 * in their own data, mannequins and player heads in their "profile" object (written by
 * RenderNbt.skin). Only what the scene shows is asked for, and the downloads stop as soon as the
 * render is cancelled.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.encode.RenderJobSettings;
import eu.mc.sync.logic.services.timelapse.render.raster.Checkpoint;
import eu.mc.sync.logic.services.timelapse.render.skin.SkinCache;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Skin downloads ahead of a render.
 */
final class SkinPrefetch {

    private static final String PLAYER = "minecraft:player";

    private SkinPrefetch() {
    }

    /** The skin URLs of the players, mannequins and player heads the scene shows, each once. */
    static Collection<String> urls(RenderWorld world, RenderJobSettings.Scene scene) {
        Set<String> urls = new LinkedHashSet<>();
        for (EntityData entity : world.entities()) {
            // Players follow the players switch, everything else the entities switch, as in the
            // mesh passes.
            if (PLAYER.equals(entity.type())) {
                if (scene.players()) {
                    add(urls, entity.data());
                }
            } else if (scene.entities()) {
                add(urls, Json.object(entity.data(), "profile"));
            }
        }
        if (scene.blockEntities()) {
            for (BlockEntityData blockEntity : world.blockEntities()) {
                add(urls, Json.object(blockEntity.data(), "profile"));
            }
        }
        return urls;
    }

    /** Downloads what the cache lacks; an interrupted render stops between two downloads. */
    static void fetch(SkinCache skins, Collection<String> urls, Checkpoint checkpoint) throws InterruptedException {
        if (skins == null || urls.isEmpty()) {
            return;
        }
        boolean[] stopped = {false};
        skins.prefetch(urls, () -> {
            try {
                checkpoint.pass();
                return false;
            } catch (InterruptedException e) {
                stopped[0] = true;
                return true;
            }
        });
        if (stopped[0]) {
            throw new InterruptedException("skin prefetch cancelled");
        }
    }

    private static void add(Set<String> urls, JsonObject profile) {
        String url = Json.string(profile, "skin", null);
        if (url != null && !url.isEmpty()) {
            urls.add(url);
        }
    }
}

/*
 * Builds the entityTextures section from two sources: the renderer report and the static tables
 * under the entity renderer package path. The LinkedHashMap keeps renderers before tables in the
 * output.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The textures of the entity renderers in the client jar: what the renderers report, plus the static
 * tables found in the entity renderer package (see StaticTables).
 */
final class EntityTextures {

    private EntityTextures() {}

    static Map<String, Object> dump() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("renderers", Renderers.entities());
        out.put("tables", StaticTables.scan(List.of("net/minecraft/client/renderer/entity/")));
        return out;
    }
}

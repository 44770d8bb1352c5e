/*
 * Gathers the block-entity renderer dump and the static tables of the Sheets class and of the
 * blockentity and special packages into one insertion-ordered map.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The models outside the block table: the block-entity renderers, and the static tables of the
 * sheet, block-entity renderer and special renderer classes.
 */
final class SpecialModels {
  private SpecialModels() {}

  static Map<String, Object> dump() {
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("renderers", Renderers.blockEntities());
    // The Sheets prefix has no trailing slash, so nested classes such as Sheets$X match too; all
    // prefixes must lie under net/minecraft/client/ because scan strips that package from its
    // keys.
    out.put("tables", StaticTables.scan(List.of(
        "net/minecraft/client/renderer/Sheets",
        "net/minecraft/client/renderer/blockentity/",
        "net/minecraft/client/renderer/special/")));
    return out;
  }
}

/*
 * Resolves which equipment asset an item uses in a slot and loads that asset's texture layers.
 * asset() prefers the item's "equippable" component and otherwise derives the asset from the item
 * id. layers() reads equipment/<path>.json, caches it per path, and returns each layer's texture
 * with its tint, applying dye colour. worn() gathers an entity's items by slot name from the
 * "equipment" object and from legacy arrays.
 */
package eu.mc.sync.logic.services.timelapse.render.object;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class EquipmentAssets {
  /**
   * tint is an RGB value, with 0xFFFFFF leaving the texture uncoloured.
   */
  public record Layer(String texture, int tint) {
  }

  public record ArmorSlot(String slot, String layer) {
    public String layerType(boolean baby) {
      // Baby models use one layer list for every slot; adults use a separate list for leggings
      // only.
      return baby ? "humanoid_baby" : slot.equals("legs") ? "humanoid_leggings" : "humanoid";
    }
  }

  /**
   * Callers iterate in this order: chest, legs, feet, head.
   */
  public static final List<ArmorSlot> ARMOR = List.of(
      new ArmorSlot("chest", "chestplate"), new ArmorSlot("legs", "leggings"),
      new ArmorSlot("feet", "boots"), new ArmorSlot("head", "helmet"));

  /**
   * Maps an item id's last segment to the slot it fits.
   */
  private static final Map<String, String> PIECES = Map.of(
      "helmet", "head", "chestplate", "chest", "leggings", "legs", "boots", "feet");
  /**
   * Maps a material prefix to its asset name; only "golden" differs, becoming "gold".
   */
  private static final Map<String, String> MATERIALS = Map.of(
      "leather", "leather", "chainmail", "chainmail", "iron", "iron", "golden", "gold",
      "diamond", "diamond", "netherite", "netherite", "copper", "copper");

  private final Assets assets;
  /**
   * Misses are cached as empty Optionals, so a missing file is not looked up again.
   */
  private final Map<String, Optional<JsonObject>> files = new ConcurrentHashMap<>();

  public EquipmentAssets(Assets assets) {
    this.assets = assets;
  }

  public static String asset(ItemStack stack, String slot) {
    JsonElement equippable = stack.component("equippable");
    if (equippable != null && equippable.isJsonObject()) {
      JsonObject e = equippable.getAsJsonObject();
      // A component without "slot" fits any slot; without "asset_id" the result is null.
      boolean fits = !e.has("slot") || e.get("slot").getAsString().equals(slot);
      return fits && e.has("asset_id") ? e.get("asset_id").getAsString() : null;
    }
    String asset = byName(stack.path(), slot);
    // Assets derived from the name always get the "minecraft:" namespace.
    return asset == null ? null : "minecraft:" + asset;
  }

  // Derives the equipment asset from the item id when no equippable component is present
  private static String byName(String item, String slot) {
    // Example: "diamond_chestplate" for "chest" splits at the last underscore into "diamond" and
    // "chestplate", gives "diamond"; "golden_horse_armor" for "body" gives "gold".
    return switch (item) {
      case "turtle_helmet" -> slot.equals("head") ? "turtle_scute" : null;
      case "saddle" -> slot.equals("saddle") ? "saddle" : null;
      case "wolf_armor" -> slot.equals("body") ? "armadillo_scute" : null;
      default -> {
        // Carpets and harnesses use their full item id as the asset.
        if (item.endsWith("_carpet") || item.endsWith("_harness"))
          yield slot.equals("body") ? item : null;
        for (String suffix : new String[]{"_horse_armor", "_nautilus_armor"})
          if (item.endsWith(suffix)) {
            // An unknown material prefix yields null.
            yield slot.equals("body") ? MATERIALS.get(item.substring(0, item.length() - suffix.length())) : null;
          }
        int cut = item.lastIndexOf('_');
        String piece = cut < 0 ? null : item.substring(cut + 1);
        if (piece != null && slot.equals(PIECES.get(piece))) {
          yield MATERIALS.get(item.substring(0, cut));
        }
        yield null;
      }
    };
  }

  public List<Layer> layers(String asset, String layerType, ItemStack stack) {
    // Keyed by the id's path, without its namespace; JSON that is not an object counts as missing.
    JsonObject file = files.computeIfAbsent(Ids.path(asset), a -> assets
            .json("equipment/" + a + ".json").filter(JsonElement::isJsonObject)
            .map(JsonElement::getAsJsonObject))
        .orElse(null);
    JsonElement list = file == null ? null : Json.object(file, "layers").get(layerType);
    // A missing file or layer type yields an empty list, not an error.
    if (list == null || !list.isJsonArray())
      return List.of();
    List<Layer> out = new ArrayList<>();
    for (JsonElement e : list.getAsJsonArray()) {
      JsonObject layer = e.getAsJsonObject();
      String texture = "entity/equipment/" + layerType + "/" + Ids.path(layer.get("texture").getAsString());
      if (!layer.has("dyeable")) {
        out.add(new Layer(texture, 0xFFFFFF));
        continue;
      }
      // Dye takes precedence over "color_when_undyed"; a dyeable layer with neither is left out.
      Integer dye = dyeColor(stack);
      JsonObject dyeable = Json.object(layer, "dyeable");
      if (dye != null)
        out.add(new Layer(texture, dye));
      else if (dyeable.has("color_when_undyed"))
        out.add(new Layer(texture, dyeable.get("color_when_undyed").getAsInt() & 0xFFFFFF));
    }
    return out;
  }

  /**
   * The "equipment" object wins; the legacy arrays only fill slots still empty, via putIfAbsent.
   */
  public static Map<String, ItemStack> worn(JsonObject nbt) {
    Map<String, ItemStack> slots = new LinkedHashMap<>();
    for (Map.Entry<String, JsonElement> entry : Json.object(nbt, "equipment").entrySet()) {
      ItemStack stack = ItemStack.parse(entry.getValue());
      if (stack != null)
        slots.put(entry.getKey(), stack);
    }
    // Index 0 is the main hand and 1 the offhand; ArmorItems runs from feet to head.
    list(nbt, "HandItems", new String[]{"mainhand", "offhand"}, slots);
    list(nbt, "ArmorItems", new String[]{"feet", "legs", "chest", "head"}, slots);
    return slots;
  }

  private static void list(JsonObject nbt, String key, String[] names, Map<String, ItemStack> slots) {
    JsonElement e = nbt == null ? null : nbt.get(key);
    if (e == null || !e.isJsonArray())
      return;
    JsonArray a = e.getAsJsonArray();
    // Array entries beyond the known names are ignored, and shorter arrays fill only their leading
    // slots.
    for (int i = 0; i < names.length && i < a.size(); i++) {
      ItemStack stack = ItemStack.parse(a.get(i));
      if (stack != null)
        slots.putIfAbsent(names[i], stack);
    }
  }

  /**
   * Accepts a bare integer or an object with "rgb"; high bits are masked, so 0xFF112233 gives
   * 0x112233; null when undyed.
   */
  static Integer dyeColor(ItemStack stack) {
    JsonElement e = stack.component("dyed_color");
    if (e != null && e.isJsonPrimitive())
      return e.getAsInt() & 0xFFFFFF;
    if (e != null && e.isJsonObject() && e.getAsJsonObject().has("rgb"))
      return e.getAsJsonObject().get("rgb").getAsInt() & 0xFFFFFF;
    return null;
  }
}

/*
 * Instantiates every registered entity and block-entity renderer against a context built around a
 * recording model-root set. For each renderer it dumps the class, readable fields, render layers
 * and texture, together with what the roots hand back after it. Both entry points share one flow:
 * roots, then a model set and context built by construct, then one sorted entry per provider. A
 * failure while creating or reading one renderer is stored as that entry's error string, so the
 * remaining providers are still dumped.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Renderers {
  private Renderers() {}

  static Map<String, Object> entities() {
    RecordingRoots roots = roots();
    Object context = construct(Mc.cls("client.renderer.entity.EntityRendererProvider$Context"), modelSet(roots));
    Map<?, ?> providers = (Map<?, ?>)Mc.get(Mc.cls("client.renderer.entity.EntityRenderers"), "PROVIDERS");
    Object types = Mc.registry("ENTITY_TYPE");

    Map<String, Object> out = new TreeMap<>();
    for (Map.Entry<?, ?> e : providers.entrySet()) {
      Map<String, Object> entry = new TreeMap<>();
      try {
        // Any RuntimeException or LinkageError from here on ends this entry's dump and adds
        // "error", but keeps the keys already written.
        Object renderer = Mc.call(e.getValue(), "create", context);
        entry.put("renderer", simpleName(renderer));
        // Fields declared on EntityRenderer and its superclasses are left out, so only the
        // renderer's own chain below it is dumped.
        entry.put("fields", fields(renderer, "net.minecraft.client.renderer.entity.EntityRenderer"));
        // The field check guards renderers without a layers field; only a non-empty list yields a
        // renderLayers key.
        Object layers = has(renderer, "layers") ? Mc.get(renderer, "layers") : null;
        if (layers instanceof List<?> list && !list.isEmpty()) {
          List<Object> renderLayers = new ArrayList<>();
          for (Object layer : list) {
            Map<String, Object> l = new TreeMap<>();
            l.put("class", simpleName(layer));
            Map<String, Object> f = fields(layer, "net.minecraft.client.renderer.entity.layers.RenderLayer");
            if (!f.isEmpty())
              l.put("fields", f);
            renderLayers.add(l);
          }
          entry.put("renderLayers", renderLayers);
        }
        texture(renderer, entry);
      } catch (RuntimeException | LinkageError ex) {
        entry.put("error", ex.toString());
      }
      // Drained after the try, so it runs for failed creations too and each entry gets what drain
      // returns after its own renderer.
      entry.put("modelLayers", roots.drain());
      out.put(Mc.key(types, e.getKey()), entry);
    }
    return out;
  }

  static Map<String, Object> blockEntities() {
    RecordingRoots roots = roots();
    Object context = construct(Mc.cls("client.renderer.blockentity.BlockEntityRendererProvider$Context"), modelSet(roots));
    Map<?, ?> providers = (Map<?, ?>)Mc.get(Mc.cls("client.renderer.blockentity.BlockEntityRenderers"), "PROVIDERS");
    Object types = Mc.registry("BLOCK_ENTITY_TYPE");

    Map<String, Object> out = new TreeMap<>();
    for (Map.Entry<?, ?> e : providers.entrySet()) {
      Map<String, Object> entry = new TreeMap<>();
      try {
        Object renderer = Mc.call(e.getValue(), "create", context);
        entry.put("renderer", simpleName(renderer));
        // Stopping at java.lang.Object dumps every declared field of the renderer's class chain
        // except those of Object itself.
        entry.put("fields", fields(renderer, "java.lang.Object"));
      } catch (RuntimeException | LinkageError ex) {
        entry.put("error", ex.toString());
      }
      entry.put("modelLayers", roots.drain());
      out.put(Mc.key(types, e.getKey()), entry);
    }
    return out;
  }

  private static void texture(Object renderer, Map<String, Object> entry) {
    try {
      Object state = Mc.call(renderer, "createRenderState");
      Object texture = Mc.call(renderer, "getTextureLocation", state);
      // A null or missingno texture leaves no key, and any failure in this method is swallowed, so
      // it never marks the entry as an error.
      if (texture != null && !texture.toString().equals("minecraft:missingno"))
        entry.put("texture", texture.toString());
    } catch (RuntimeException | LinkageError ex) {
    }
  }

  /**
   * Each call builds a fresh RecordingRoots from the createRoots default map, so the entity and
   * block-entity dumps never share one.
   */
  private static RecordingRoots roots() {
    @SuppressWarnings("unchecked")
    Map<Object, Object> defaults = (Map<Object, Object>)Mc.call(Mc.cls("client.model.geom.LayerDefinitions"), "createRoots");
    return new RecordingRoots(defaults);
  }

  private static Object modelSet(RecordingRoots roots) {
    return construct(Mc.cls("client.model.geom.EntityModelSet"), roots);
  }

  // Calls the constructor with the most parameters, passing {@code only} wherever it fits and null elsewhere.
  private static Object construct(Class<?> type, Object only) {
    // Only a strictly larger count replaces the current pick, so among constructors of equal width
    // the first one returned wins.
    Constructor<?> widest = null;
    for (Constructor<?> c : type.getDeclaredConstructors())
      if (widest == null || c.getParameterCount() > widest.getParameterCount())
        widest = c;
    if (widest == null)
      throw new IllegalStateException("No constructor of " + type.getName());
    Class<?>[] params = widest.getParameterTypes();
    Object[] args = new Object[params.length];
    // Every parameter whose type accepts only receives it; for example, a constructor (A,
    // EntityModelSet, B) is called as (null, modelSet, null).
    for (int i = 0; i < params.length; i++)
      if (params[i].isInstance(only))
        args[i] = only;
    try {
      // setAccessible lets private constructors be used.
      widest.setAccessible(true);
      return widest.newInstance(args);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot construct " + type.getName(), e);
    }
  }

  // Non-static declared fields, walked up to {@code stop} (exclusive), without synthetic fields and
  // {@code layers}; fields that cannot be read or dumped are left out.
  private static Map<String, Object> fields(Object object, String stop) {
    Map<String, Object> out = new TreeMap<>();
    // Walks from the concrete class upward, so the containsKey check lets a subclass field hide a
    // same-named superclass field; if stop is never met, the walk reaches and includes Object.
    for (Class<?> c = object.getClass(); c != null && !c.getName().equals(stop); c = c.getSuperclass())
      for (Field field : c.getDeclaredFields()) {
        // layers is excluded because entities dumps it separately as renderLayers.
        if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || out.containsKey(field.getName()) || field.getName().equals("layers"))
          continue;
        try {
          field.setAccessible(true);
          Object value = Values.of(field.get(object));
          // Values that convert to SKIP or null, and fields that throw on access, are simply
          // absent.
          if (value != Values.SKIP && value != null)
            out.put(field.getName(), value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
      }
    return out;
  }

  /**
   * Searches the declared fields of every class in the chain, private ones included.
   */
  private static boolean has(Object object, String field) {
    for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
        if (f.getName().equals(field))
          return true;
    return false;
  }

  private static String simpleName(Object object) {
    String name = object.getClass().getName();
    // For example, "net.minecraft.client.renderer.entity.X" becomes "renderer.entity.X"; names
    // outside that package stay whole.
    return name.startsWith("net.minecraft.client.") ? name.substring("net.minecraft.client.".length()) : name;
  }
}

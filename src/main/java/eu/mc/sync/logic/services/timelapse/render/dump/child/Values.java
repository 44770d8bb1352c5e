/*
 * Converts arbitrary client objects into a JSON-shaped tree of null, strings, booleans, boxed
 * numbers, lists and string-keyed maps. of tries fixed cases in order: scalars, enums, optionals,
 * named math types, registry entries, maps, collections, arrays and records, then falls back to
 * plain field dumping. SKIP propagates, so any child that cannot be converted makes its whole
 * enclosing map, list, record or object SKIP, and callers drop it. Depth grows by one per nesting
 * level and is capped.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/** Reflective materialization of client-jar values into the dump's JSON vocabulary. */
final class Values {
  /** Marks a value that cannot be dumped. */
  static final Object SKIP = new Object();

  /**
   * A value reached at depth 9 or more is SKIP, which in turn skips every container around it.
   */
  private static final int MAX_DEPTH = 8;
  private static final List<String> REGISTRIES = List.of("BLOCK", "ITEM", "ENTITY_TYPE", "BLOCK_ENTITY_TYPE");

  private Values() {}

  static Object of(Object value) {
    return of(value, 0);
  }

  private static Object of(Object value, int depth) {
    if (depth > MAX_DEPTH)
      return SKIP;
    if (value == null || value instanceof String || value instanceof Boolean)
      return value;
    // Only the six boxed primitive number types pass; BigInteger, BigDecimal and atomic numbers
    // become SKIP.
    if (value instanceof Number n)
      return n instanceof Float || n instanceof Double || n instanceof Integer || n instanceof Long
          || n instanceof Short || n instanceof Byte ? n : SKIP;
    if (value instanceof Enum<?> e)
      return enumName(e);
    // An empty Optional becomes null, which callers treat as absent; a present one is unwrapped
    // one level deeper.
    if (value instanceof Optional<?> o)
      return o.isPresent() ? of(o.get(), depth + 1) : null;

    // Only exact class names match here, so subclasses of these types fall through to the later
    // cases.
    switch (value.getClass().getName()) {
      case "net.minecraft.resources.Identifier":
      case "net.minecraft.client.model.geom.ModelLayerLocation":
        return value.toString();
      case "com.mojang.math.Transformation":
        return matrix(Mc.call(value, "getMatrix"));
    }
    // Superinterfaces are checked too, so implementing a subinterface of Matrix4fc counts.
    if (implementsName(value.getClass(), "org.joml.Matrix4fc"))
      return matrix(value);
    if (implementsName(value.getClass(), "org.joml.Vector3fc"))
      return List.of(Mc.call(value, "x"), Mc.call(value, "y"), Mc.call(value, "z"));
    if (implementsName(value.getClass(), "org.joml.Quaternionfc"))
      return List.of(Mc.call(value, "x"), Mc.call(value, "y"), Mc.call(value, "z"), Mc.call(value, "w"));

    // The registry lookup comes before the collection cases; a value of a registered type whose
    // key is null falls through to them.
    String registered = registered(value);
    if (registered != null)
      return registered;

    if (value instanceof Map<?, ?> map) {
      Map<String, Object> out = new TreeMap<>();
      for (Map.Entry<?, ?> e : map.entrySet()) {
        Object key = of(e.getKey(), depth + 1);
        Object item = of(e.getValue(), depth + 1);
        // Keys must convert to a scalar: a null, map or list key, or any SKIP, skips the whole
        // map, while null values are kept. Keys are stringified, so 1 and "1" collide and the
        // later one wins.
        if (key == SKIP || key == null || key instanceof Map || key instanceof List || item == SKIP)
          return SKIP;
        out.put(String.valueOf(key), item);
      }
      return out;
    }
    if (value instanceof Collection<?> collection)
      return list(collection.toArray(), depth);
    if (value.getClass().isArray()) {
      // Array.get boxes primitives, so int[] {1, 2} becomes [1, 2].
      Object[] items = new Object[Array.getLength(value)];
      for (int i = 0; i < items.length; i++)
        items[i] = Array.get(value, i);
      return list(items, depth);
    }
    if (value.getClass().isRecord()) {
      Map<String, Object> out = new TreeMap<>();
      for (RecordComponent component : value.getClass().getRecordComponents()) {
        // Components are read through their accessor methods by name.
        Object item = of(Mc.call(value, component.getName()), depth + 1);
        if (item == SKIP)
          return SKIP;
        out.put(component.getName(), item);
      }
      return out;
    }
    return plain(value, depth);
  }

  /**
   * Declared instance fields of a plain {@code net.minecraft} class: a direct subclass of Object,
   * neither a model class nor synthetic or anonymous. Anything else is skipped.
   */
  private static Object plain(Object value, int depth) {
    Class<?> type = value.getClass();
    // Model classes, synthetic and anonymous classes, and anything whose superclass is not Object
    // are skipped rather than dumped empty.
    if (!type.getName().startsWith("net.minecraft.") || type.getName().startsWith("net.minecraft.client.model.")
        || type.isSynthetic() || type.isAnonymousClass() || type.getSuperclass() != Object.class)
      return SKIP;
    Map<String, Object> out = new TreeMap<>();
    for (Field field : type.getDeclaredFields()) {
      // A single field whose value converts to SKIP skips the whole object.
      if (Modifier.isStatic(field.getModifiers()))
        continue;
      Object item = of(Mc.get(value, field.getName()), depth + 1);
      if (item == SKIP)
        return SKIP;
      out.put(field.getName(), item);
    }
    // A class with no instance fields yields SKIP rather than an empty map.
    return out.isEmpty() ? SKIP : out;
  }

  private static Object list(Object[] items, int depth) {
    List<Object> out = new ArrayList<>(items.length);
    for (Object item : items) {
      Object v = of(item, depth + 1);
      if (v == SKIP)
        return SKIP;
      out.add(v);
    }
    return out;
  }

  /** The enum's serialized name if it has one; the lower-cased raw name is the fallback. */
  static String enumName(Enum<?> e) {
    try {
      // A non-string result from getSerializedName, or an IllegalStateException, leads to the
      // fallback, so NORTH_EAST becomes "north_east".
      Object name = Mc.call(e, "getSerializedName");
      if (name instanceof String s)
        return s;
    } catch (IllegalStateException ignored) {
    }
    return e.name().toLowerCase(Locale.ROOT);
  }

  private static List<Object> matrix(Object matrix) {
    float[] m = new float[16];
    // get fills the 16-float array, which is then boxed into a list.
    Mc.call(matrix, "get", new Object[] { m });
    List<Object> out = new ArrayList<>(16);
    for (float f : m)
      out.add(f);
    return out;
  }

  /** Registry entries are dumped as their key. */
  private static String registered(Object value) {
    // Registries are tried in list order and the first whose entry type matches decides; if none
    // matches, null is returned.
    for (String name : REGISTRIES) {
      Object registry = Mc.registry(name);
      Class<?> entryType = entryType(name);
      if (entryType.isInstance(value)) {
        Object key = Mc.call(registry, "getKey", value);
        return key == null ? null : key.toString();
      }
    }
    return null;
  }

  private static Class<?> entryType(String registry) {
    switch (registry) {
      case "BLOCK":
        return Mc.cls("world.level.block.Block");
      case "ITEM":
        return Mc.cls("world.item.Item");
      case "ENTITY_TYPE":
        return Mc.cls("world.entity.EntityType");
      // The default branch serves BLOCK_ENTITY_TYPE and any other name.
      default:
        return Mc.cls("world.level.block.entity.BlockEntityType");
    }
  }

  private static boolean implementsName(Class<?> type, String name) {
    for (Class<?> c = type; c != null; c = c.getSuperclass())
      for (Class<?> i : c.getInterfaces())
        if (i.getName().equals(name) || implementsName(i, name))
          return true;
    return false;
  }
}

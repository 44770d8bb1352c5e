/*
 * Enumerates a block's states and reduces a function over them to the smallest table that still
 * reproduces it. table first finds the properties whose change alters the function's result, then
 * samples the function once per combination of those properties. The resulting keys are sorted
 * strings built from property names and value names.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;

/** Blockstate enumeration: all states, and state-keyed collection reduced to the axes it varies over. */
final class States {
  private States() {}

  /** All states of the block. */
  static List<?> all(Object block) {
    return (List<?>)Mc.call(Mc.call(block, "getStateDefinition"), "getPossibleStates");
  }

  static Object defaultState(Object block) {
    return Mc.call(block, "defaultBlockState");
  }

  /**
   * Reduces a state-keyed function to its shape: the properties over which it varies, with its
   * values keyed by those properties' values, or its value for the default state if it varies over none.
   */
  static Object table(Object block, Function<Object, Object> f) {
    // Properties are tested one at a time: a property counts as relevant if changing only it, from
    // any state, changes the result under Objects.equals.
    List<?> states = all(block);
    List<Object> relevant = new ArrayList<>();
    for (Object property : (Iterable<?>)Mc.call(Mc.call(block, "getStateDefinition"), "getProperties"))
      if (changes(states, property, f))
        relevant.add(property);

    // With no relevant property, the bare value for the default state is returned rather than a
    // map.
    if (relevant.isEmpty())
      return f.apply(defaultState(block));

    Map<String, Object> values = new TreeMap<>();
    // For a block with facing and lit where f depends only on facing, this yields keys like
    // "facing=north", and putIfAbsent keeps the first state's value for each key.
    for (Object state : states)
      values.putIfAbsent(key(state, relevant), f.apply(state));
    List<String> names = new ArrayList<>();
    for (Object property : relevant)
      names.add((String)Mc.call(property, "getName"));

    Map<String, Object> out = new TreeMap<>();
    out.put("properties", names);
    out.put("values", values);
    return out;
  }

  private static boolean changes(List<?> states, Object property, Function<Object, Object> f) {
    for (Object state : states) {
      // Each property costs one application of f per state plus one per state and possible value.
      Object here = f.apply(state);
      for (Object value : (Iterable<?>)Mc.call(property, "getPossibleValues"))
        if (!Objects.equals(here, f.apply(Mc.call(state, "setValue", property, value))))
          return true;
    }
    return false;
  }

  private static String key(Object state, List<Object> properties) {
    StringBuilder key = new StringBuilder();
    for (Object property : properties) {
      if (key.length() > 0)
        key.append(',');
      Object value = Mc.call(state, "getValue", property);
      // Each value is rendered by the property's own getName(value), giving names like north
      // rather than toString output.
      key.append(Mc.call(property, "getName")).append('=').append(Mc.call(property, "getName", value));
    }
    return key.toString();
  }
}

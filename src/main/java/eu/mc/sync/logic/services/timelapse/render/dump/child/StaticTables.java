/*
 * Collects the static fields of client classes as dumpable values. scan opens the jar containing
 * the Sheets class, picks class entries under the given path prefixes, and asks fields for each
 * class's static values; classes with nothing dumpable are dropped. fields converts each value
 * through Values and expands enum constants through constant into their instance fields. Failures
 * are logged to standard error and only narrow the output, except a failure to read the jar
 * itself.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The renderer-side static tables, read as values from every class of the client jar whose path
 * starts with one of the given prefixes and that declares one.
 */
final class StaticTables {
  private StaticTables() {}

  /** Keys are class names relative to {@code net.minecraft.client.}. */
  static Map<String, Object> scan(List<String> packages) {
    Map<String, Object> out = new TreeMap<>();
    try (ZipFile jar = new ZipFile(clientJar().toFile())) {
      Enumeration<? extends ZipEntry> e = jar.entries();
      while (e.hasMoreElements()) {
        String name = e.nextElement().getName();
        // Prefixes are matched against the raw entry path, so they must use slashes.
        if (!name.endsWith(".class") || packages.stream().noneMatch(name::startsWith))
          continue;
        // For example, "net/minecraft/client/renderer/Sheets.class" becomes
        // "net.minecraft.client.renderer.Sheets", keyed as "renderer.Sheets".
        String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
        Map<String, Object> fields = fields(className);
        if (!fields.isEmpty())
          out.put(className.substring("net.minecraft.client.".length()), fields);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Client jar unreadable", e);
    }
    return out;
  }

  /** Initializes the class; a class which cannot be loaded is skipped and logged. */
  static Map<String, Object> fields(String className) {
    Map<String, Object> out = new TreeMap<>();
    Field[] fields;
    try {
      // The one-argument forName initializes the class, so its static initializers run here; a
      // missing class or a LinkageError leaves it out.
      fields = Class.forName(className).getDeclaredFields();
    } catch (ReflectiveOperationException | LinkageError e) {
      System.err.println("dump: no tables from " + className + ": " + e);
      return out;
    }
    for (Field field : fields)
      if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !field.getName().equals("LOGGER")) {
        try {
          field.setAccessible(true);
          Object value = field.isEnumConstant() ? constant((Enum<?>)field.get(null)) : Values.of(field.get(null));
          // Besides SKIP and null, empty maps are dropped too.
          if (value != Values.SKIP && value != null && (!(value instanceof Map<?, ?> m) || !m.isEmpty()))
            out.put(field.getName(), value);
        } catch (LinkageError e) {
          // A LinkageError on one field abandons the rest of this class and returns what was
          // collected so far; other failures skip only that field.
          System.err.println("dump: no tables from " + className + ": " + e);
          return out;
        } catch (ReflectiveOperationException | RuntimeException e) {
          System.err.println("dump: skipped " + className + "." + field.getName() + ": " + e);
        }
      }
    return out;
  }

  private static Object constant(Enum<?> constant) {
    Map<String, Object> out = new TreeMap<>();
    out.put("name", Values.enumName(constant));
    for (Field field : constant.getDeclaringClass().getDeclaredFields())
      if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
        field.setAccessible(true);
        try {
          Object value = Values.of(field.get(constant));
          if (value != Values.SKIP && value != null)
            out.put(field.getName(), value);
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    // A constant with no dumpable instance fields collapses to its name string; otherwise it
    // becomes a map of name plus those fields. Only fields declared on the constant's declaring
    // class are read.
    return out.size() == 1 ? out.get("name") : out;
  }

  private static Path clientJar() {
    try {
      // The jar is located as the code source of the Sheets class, so that class must come from a
      // file ZipFile can open.
      return Path.of(Mc.cls("client.renderer.Sheets").getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }
}

/*
 * Keeps the plug-in's config.yml in step with the plug-in. run adds every setting a newer version
 * brought (the defaults in the jar's config.yml) to an older file, leaving the values already set
 * alone: whole new sections are appended as the default file words them, while a setting new to an
 * existing section makes it write the file again from its values. unreadable tells whether the file can be read at all, so a broken file is reported
 * rather than silently replaced by defaults. timelapseKeys flattens the timelapse section into
 * the dotted properties TimelapseSettings reads. saveToken writes a token from /mcsync connect by
 * editing only the api.token line, so the operator's comments and layout stay as they were; only
 * a file without that line is rewritten from its values.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.config.FileConfig;
import eu.mc.sync.config.TokenSave;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Migrates, checks and edits config.yml.
 */
final class BukkitConfigUpdate {

    static final String FILE = "config.yml";
    /** The section TimelapseSettings reads, and the prefix of its property names. */
    static final String TIMELAPSE = "timelapse";

    /** A top-level key line; its indentation is zero. */
    private static final Pattern TOP_KEY = Pattern.compile("^([A-Za-z0-9_.-]+)\\s*:.*$");
    /** The token line inside the api section. */
    private static final Pattern TOKEN_LINE = Pattern.compile("^(\\s+)token\\s*:.*$");

    private BukkitConfigUpdate() {}

    /**
     * Adds the settings the default config.yml has and the file lacks.
     *
     * @return whether the file was changed (the caller then reloads it)
     */
    static boolean run(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), FILE);
        YamlConfiguration defaults = defaults(plugin);
        if (defaults == null || !file.isFile()) return false;
        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(file);
        } catch (IOException | InvalidConfigurationException unreadable) {
            // A file that cannot be read is left untouched; unreadable() reports it.
            return false;
        }
        boolean added = false;
        boolean wholeSections = true;
        Set<String> present = new LinkedHashSet<>(current.getKeys(false));
        Set<String> missingSections = new LinkedHashSet<>();
        for (String path : defaults.getKeys(true)) {
            Object value = defaults.get(path);
            // Only leaves are copied; a missing section arrives with its leaves.
            if (value instanceof ConfigurationSection || current.get(path) != null) continue;
            current.set(path, value);
            added = true;
            String top = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            if (present.contains(top)) wholeSections = false;
            missingSections.add(top);
        }
        if (!added) return false;
        try {
            // New sections are appended as the default file words them, comments and all, so the
            // operator's own file stays as it was; settings new inside an existing section need
            // the whole file written again.
            write(file.toPath(), wholeSections
                    ? appended(Files.readString(file.toPath(), StandardCharsets.UTF_8), defaultText(plugin), missingSections)
                    : current.saveToString());
            plugin.getLogger().info("MC-Sync: config.yml was brought up to date with the new settings of this version.");
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("MC-Sync: could not add the new settings to config.yml: " + e.getMessage());
            return false;
        }
    }

    /**
     * The file text with the given top-level sections of the default text added at its end, each
     * with the comment lines right above it.
     */
    static String appended(String text, String defaults, Set<String> sections) {
        StringBuilder out = new StringBuilder(text);
        if (!text.isEmpty() && !text.endsWith("\n")) out.append('\n');
        String[] lines = defaults.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            Matcher top = TOP_KEY.matcher(lines[i]);
            if (!top.matches() || !sections.contains(top.group(1))) continue;
            int from = i;
            while (from > 0 && lines[from - 1].startsWith("#")) from--;
            int end = i + 1;
            while (end < lines.length && !TOP_KEY.matcher(lines[end]).matches()) end++;
            // The comments above the next section belong to it.
            while (end > i + 1 && lines[end - 1].startsWith("#")) end--;
            out.append('\n');
            for (int line = from; line < end; line++) {
                if (line == end - 1 && lines[line].isEmpty()) break;
                out.append(lines[line]).append('\n');
            }
        }
        return out.toString();
    }

    /** Why config.yml cannot be read, or null when it can (or does not exist). */
    static String unreadable(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), FILE);
        if (!file.isFile()) return null;
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (IOException | InvalidConfigurationException e) {
            return "MC-Sync: config.yml cannot be read, so the defaults apply until it is fixed: "
                    + e.getMessage();
        }
    }

    /**
     * The timelapse section of the file as flat properties, such as
     * {@code timelapse.render.threads=auto}; empty when the file has no such section.
     *
     * @throws IOException when the file cannot be read or parsed
     */
    static Properties timelapseKeys(File file) throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (InvalidConfigurationException e) {
            throw new IOException(file + " cannot be read: " + e.getMessage(), e);
        }
        Properties keys = new Properties();
        ConfigurationSection section = config.getConfigurationSection(TIMELAPSE);
        if (section == null) return keys;
        for (String path : section.getKeys(true)) {
            Object value = section.get(path);
            if (value != null && !(value instanceof ConfigurationSection)) {
                keys.setProperty(TIMELAPSE + "." + path, String.valueOf(value));
            }
        }
        return keys;
    }

    /** Writes {@code token} as api.token into config.yml. */
    static TokenSave saveToken(JavaPlugin plugin, String token) {
        File file = new File(plugin.getDataFolder(), FILE);
        try {
            String text = file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
            String updated = withToken(text, token);
            if (updated == null) {
                // No api.token line to edit: set it through the values, which loses the comments.
                YamlConfiguration config = new YamlConfiguration();
                config.loadFromString(text);
                config.set("api.token", token);
                updated = config.saveToString();
            }
            write(file.toPath(), updated);
            return TokenSave.saved(file);
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            return TokenSave.failed(file, e.getMessage());
        }
    }

    /**
     * The text with the token line of the top-level api section set to the token, or null when
     * there is no such line.
     */
    static String withToken(String text, String token) {
        String[] lines = text.split("\n", -1);
        boolean inApi = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher top = TOP_KEY.matcher(line);
            if (top.matches()) {
                inApi = "api".equals(top.group(1));
                continue;
            }
            Matcher tokenLine = TOKEN_LINE.matcher(line);
            if (inApi && tokenLine.matches()) {
                lines[i] = tokenLine.group(1) + "token: " + quoted(token);
                return String.join("\n", lines);
            }
        }
        return null;
    }

    /** A double-quoted YAML scalar. */
    private static String quoted(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The default config.yml from the jar; null when it is missing or unreadable. */
    private static YamlConfiguration defaults(JavaPlugin plugin) {
        String text = defaultText(plugin);
        if (text == null) return null;
        try {
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.loadFromString(text);
            return defaults;
        } catch (InvalidConfigurationException e) {
            return null;
        }
    }

    /** The text of the default config.yml in the jar; null when it is missing or unreadable. */
    private static String defaultText(JavaPlugin plugin) {
        try (InputStream in = plugin.getResource(FILE)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Replaces the file in one step, so a crash never leaves half a config, and keeps it private. */
    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, text, StandardCharsets.UTF_8);
        FileConfig.ownerOnly(temp);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException notHere) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

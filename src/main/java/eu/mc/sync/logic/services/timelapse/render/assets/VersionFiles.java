/*
 * Extracts, from the version manifest and a version json, the client jar download and the library
 * downloads this platform needs. parse finds the client entry, maps the JVM's os.name and os.arch
 * to launcher names, filters libraries through allowed and keeps each artifact path once.
 * Download.of checks every entry's fields and path before it becomes a record.
 */
package eu.mc.sync.logic.services.timelapse.render.assets;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Json;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/// The parts of the launcher's two json files this download actually needs. Library rules are read
/// as the launcher reads them: rules with features are skipped, only os name and architecture are
/// evaluated, and the last matching rule decides.
record VersionFiles(String id, Download client, List<Download> libraries)
{
	/**
	 * path is relative to the libraries folder for a library; for the client it is the literal
	 * client.jar.
	 */
	record Download(String url, String sha1, long size, String path)
	{
		static Download of(JsonObject download, String path) throws IOException
		{
			var url = download.get("url");
			var sha1 = download.get("sha1");
			var size = download.get("size");
			if(url == null || sha1 == null || size == null)
				throw new IOException("incomplete download entry for " + path);
			// The version json comes from the network; a path that escapes the libraries folder must
			// not turn into a delete or write outside it.
			if(! safe(path))
				throw new IOException("unsafe library path " + path);
			return new Download(url.getAsString(), sha1.getAsString(), size.getAsLong(), path);
		}

		private static boolean safe(String path)
		{
			// Rejects absolute paths, backslashes and any colon, which also excludes drive
			// letters.
			if(path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":"))
				return false;
			// Example: a/../b fails on its .. segment and a//b on its empty segment, while
			// org/x/y.jar passes.
			for(var part : path.split("/"))
				if(part.isEmpty() || part.equals("..") || part.equals("."))
					return false;
			return true;
		}
	}

	/// The one entry of the version index this download cares about.
	record ManifestEntry(String url, String sha1)
	{
		static ManifestEntry find(JsonObject manifest, String version) throws IOException
		{
			var versions = manifest.getAsJsonArray("versions");
			if(versions != null)
				for(var element : versions)
				{
					var entry = element.getAsJsonObject();
					// Entries are matched by id; the first match ends the search, whether or not
					// it carries a url.
					if(version.equals(Json.string(entry, "id", null)))
					{
						// Only the first entry with the id counts.
						var url = Json.string(entry, "url", null);
						if(url == null)
							break;
						// sha1 is null when the entry has none, and it is passed on as it is.
						return new ManifestEntry(url, Json.string(entry, "sha1", null));
					}
				}
			throw new IOException("Mojang does not list Minecraft " + version);
		}
	}

	static VersionFiles parse(JsonObject version, String osName, String osArch) throws IOException
	{
		var downloads = version.getAsJsonObject("downloads");
		var client = downloads == null ? null : downloads.getAsJsonObject("client");
		if(client == null)
			throw new IOException("the version json names no client jar");

		var os = launcherOs(osName);
		var arch = launcherArch(osArch);
		// A path listed twice keeps its first entry.
		var libraries = new LinkedHashMap<String, Download>();
		var list = version.getAsJsonArray("libraries");
		if(list != null)
			for(var element : list)
			{
				var library = element.getAsJsonObject();
				// Libraries excluded by their rules are dropped before their downloads are read.
				if(! allowed(library.getAsJsonArray("rules"), os, arch))
					continue;
				var libraryDownloads = library.getAsJsonObject("downloads");
				var artifact = libraryDownloads == null ? null : libraryDownloads.getAsJsonObject("artifact");
				// A library without an artifact path is skipped rather than failing the whole
				// parse.
				if(artifact == null || Json.string(artifact, "path", null) == null)
					continue;
				var entry = Download.of(artifact, Json.string(artifact, "path", null));
				libraries.putIfAbsent(entry.path(), entry);
			}
		var id = Json.string(version, "id", null);
		// A missing id becomes the empty string; the client is labelled client.jar so that it
		// passes the path check.
		return new VersionFiles(id == null ? "" : id, Download.of(client, "client.jar"), List.copyOf(libraries.values()));
	}

	/// The launcher's rule semantics, restricted to what this environment can decide.
	static boolean allowed(JsonArray rules, String os, String arch)
	{
		// A library without rules is allowed; once rules exist, it starts out disallowed.
		if(rules == null || rules.isEmpty())
			return true;
		var allowed = false;
		for(var element : rules)
		{
			var rule = element.getAsJsonObject();
			if(rule.has("features"))
				continue;
			var condition = rule.getAsJsonObject("os");
			if(condition != null)
			{
				var name = Json.string(condition, "name", null);
				var requiredArch = Json.string(condition, "arch", null);
				// A rule whose os name or arch differs is skipped; a condition the rule leaves out
				// matches anything.
				if((name != null && ! name.equals(os)) || (requiredArch != null && ! requiredArch.equals(arch)))
					continue;
			}
			// Each matching rule overwrites the result, so the last one decides. Example: allow,
			// then disallow for osx, leaves osx excluded and every other os allowed.
			allowed = "allow".equals(Json.string(rule, "action", null));
		}
		return allowed;
	}

	static String launcherOs(String osName)
	{
		var name = osName.toLowerCase(Locale.ROOT);
		if(name.contains("win"))
			return "windows";
		if(name.contains("mac") || name.contains("darwin"))
			return "osx";
		// Anything else, including an empty name, maps to linux.
		return "linux";
	}

	static String launcherArch(String osArch)
	{
		var arch = osArch.toLowerCase(Locale.ROOT);
		// x86 and i386 through i686 map to x86; other architectures, such as amd64, pass through
		// lowercased.
		return arch.equals("x86") || arch.matches("i[3-6]86") ? "x86" : arch;
	}
}

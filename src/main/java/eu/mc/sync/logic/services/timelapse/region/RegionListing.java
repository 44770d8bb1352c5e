/*
 * Lists one folder's region files from names and file attributes alone. A glob narrows the
 * entries, and a pattern then pulls out two signed coordinates. Only regular files larger than the
 * header are recorded, with their coordinates, modification time and size. Results come back in
 * directory order, and listing stops at MAX_LISTED or at the first error, keeping what was found
 * so far.
 */
package eu.mc.sync.logic.services.timelapse.region;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the region files worth reading, by file name and size, without reading anything
 * inside them.
 *
 * <p>An untouched region is not zero bytes but two empty sector tables, 8 KiB.
 */
public final class RegionListing {

	/** The most regions listed from one folder. */
	public static final int MAX_LISTED = 40_000;

	/** A region file of only a header carries no chunks. */
	public static final long EMPTY_BYTES = 8 * 1024;

	/** One listed region: its coordinates, modification time and file size. */
	public record Region(int x, int z, long modifiedMillis, long bytes) {}

	/**
	 * At most seven digits keeps parseInt within int range. For example, "r.-3.12.mca" gives x =
	 * -3 and z = 12.
	 */
	private static final Pattern NAME = Pattern.compile("r\\.(-?\\d{1,7})\\.(-?\\d{1,7})\\.mca");

	private RegionListing() {
	}

	/** Lists the non-empty region files of a folder; an error ends the listing with what was found. */
	public static List<Region> of(Path regionFolder) {
		List<Region> regions = new ArrayList<>();

		// The glob is loose; NAME checks the coordinates.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(regionFolder, "r.*.mca")) {
			for (Path file : files) {
				Matcher name = NAME.matcher(file.getFileName().toString());
				if (!name.matches()) {
					continue;
				}

				BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
				// A file of exactly 8192 bytes is left out, since only sizes strictly above the
				// header count.
				if (attributes.isRegularFile() && attributes.size() > EMPTY_BYTES) {
					regions.add(new Region(Integer.parseInt(name.group(1)),
							Integer.parseInt(name.group(2)),
							attributes.lastModifiedTime().toMillis(), attributes.size()));
				}

				// The cap is checked after each addition, so the list stops at exactly MAX_LISTED.
				if (regions.size() >= MAX_LISTED) {
					break;
				}
			}
		} catch (IOException | RuntimeException e) {
			// Whatever was listed before the error is kept.
		}

		return regions;
	}
}

/*
 * Keeps skin textures, keyed by the hex hash in their URL, as hash.png on disk and decoded in
 * memory. skin answers from memory, then disk, and never uses the network. prefetch does the
 * downloading and also tidies the directory at most hourly. A file's modified time records its
 * last use: every disk hit, requested prefetch and store renews it, and tidy deletes by that time.
 * Downloads are decoded before storing, and decode turns every skin into one 64x64 ARGB layout.
 */
package eu.mc.sync.logic.services.timelapse.render.skin;

import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.rest.util.Downloads;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The on-disk cache of Mojang skin textures.
 * <p>
 * Files live directly under the cache directory as hash.png. Decoded
 * textures are also held in a bounded in-memory map; a failed download is
 * retried at most every {@link #RETRY_AFTER}.
 */
public final class SkinCache {

    /**
     * Cap for one PNG, checked by decode on disk reads and downloads alike.
     */
    static final int MAX_BYTES = 256 * 1024;
    static final int MEMORY = 256;
    /**
     * MEMORY and MISSES bound the two LRU maps below.
     */
    static final int MISSES = 1024;
    static final Duration RETRY_AFTER = Duration.ofMinutes(30);

    /** Aging out after this long; any cache hit renews a skin. */
    static final Duration KEEP_UNUSED = Duration.ofDays(30);

    /**
     * When the cache still outgrows this after the unused skins have aged
     * out, the least recently used ones leave first.
     */
    static final long MAX_DISK_BYTES = 64L * 1024 * 1024;

    /** Minimum time between two walks of the cache directory. */
    static final Duration TIDY_EVERY = Duration.ofHours(1);

    private static final Pattern SKIN_URL = Pattern.compile("https?://textures\\.minecraft\\.net/texture/([0-9a-fA-F]{1,128})");

    /**
     * The texture hash behind a Mojang skin URL, null for anything else.
     */
    static String hashOf(String url) {
        if (url == null) {
            return null;
        }
        // Whole-string match after trimming, lowercased so both hex cases share one file: a
        // matching URL ending in /texture/AB12 with a trailing space gives ab12, while an extra
        // path segment or a query gives null.
        Matcher matcher = SKIN_URL.matcher(url.trim());
        return matcher.matches() ? matcher.group(1).toLowerCase(Locale.ROOT) : null;
    }

    private final Path directory;
    private final BooleanSupplier downloadsAllowed;
    private final Fetcher fetcher;
    private final Clock clock;
    /**
     * loaded holds decoded textures; misses holds the time of each hash's last failed download.
     */
    private final Map<String, Texture> loaded = lru(MEMORY);
    private final Map<String, Instant> misses = lru(MISSES);

    /**
     * Time of the last tidy; null until the first prefetch.
     */
    private Instant tidied;

    /**
     * @param downloadsAllowed whether skins may currently be downloaded
     */
    public SkinCache(Path directory, BooleanSupplier downloadsAllowed) {
        this(directory, downloadsAllowed, httpFetcher(), Clock.systemUTC());
    }

    SkinCache(Path directory, BooleanSupplier downloadsAllowed, Fetcher fetcher, Clock clock) {
        this.directory = directory;
        this.downloadsAllowed = downloadsAllowed;
        this.fetcher = fetcher;
        this.clock = clock;
    }

    private static <V> Map<String, V> lru(int capacity) {
        // Access order makes every get move its entry to the tail, so the head is least recently
        // used and is evicted once size passes capacity. Since get changes the map, the map is
        // wrapped synchronized.
        return Collections.synchronizedMap(new LinkedHashMap<String, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
                return size() > capacity;
            }
        });
    }

    /**
     * The cached texture behind a profile's skin URL. Empty when the URL
     * carries no hash or the skin has not been fetched yet.
     */
    public Optional<Texture> skin(String url) {
        String hash = hashOf(url);
        if (hash == null) {
            return Optional.empty();
        }
        Texture known = loaded.get(hash);
        if (known != null) {
            return Optional.of(known);
        }
        // A disk hit renews the file and is promoted to memory; a file that fails to read or
        // decode gives empty on every call.
        Optional<Texture> fromDisk = fromDisk(hash);
        fromDisk.ifPresent(texture -> loaded.put(hash, texture));
        return fromDisk;
    }

    /**
     * Downloads the skins behind the given URLs that are neither cached nor
     * recently failed.
     */
    public void prefetch(Collection<String> urls) {
        prefetch(urls, () -> false);
    }

    /**
     * As {@link #prefetch(Collection)}, but checked between downloads, so a
     * caller with a deadline can stop waiting on the network instead of
     * burning it to the end.
     */
    public void prefetch(Collection<String> urls, BooleanSupplier enough) {
        tidyNowAndThen();
        // Duplicates are dropped, and first-seen order is kept.
        for (String url : new LinkedHashSet<>(urls)) {
            // Checked before each URL, so a stop leaves the rest for a later call.
            if (enough.getAsBoolean()) {
                return;
            }
            String hash = hashOf(url);
            if (hash == null) {
                continue;
            }
            if (Files.isRegularFile(file(hash))) {
                // A requested skin counts as used, so skins no longer
                // requested age out.
                touch(file(hash));
                continue;
            }
            // A skin held only in memory, whose file could not be written, is not downloaded
            // again.
            if (loaded.containsKey(hash)) {
                continue;
            }
            Instant missed = misses.get(hash);
            // A miss at time T blocks retries until T + 30 minutes. Once more than 1024 hashes
            // have missed, the oldest entry is forgotten and may retry at once.
            if (missed != null && clock.instant().isBefore(missed.plus(RETRY_AFTER))) {
                continue;
            }
            // Ends the whole pass, not only this URL.
            if (!downloadsAllowed.getAsBoolean()) {
                return;
            }
            Optional<Texture> texture = download(hash);
            if (texture.isPresent()) {
                loaded.put(hash, texture.get());
                misses.remove(hash);
            } else {
                misses.put(hash, clock.instant());
            }
        }
    }

    private Path file(String hash) {
        return directory.resolve(hash + ".png");
    }

    private Optional<Texture> fromDisk(String hash) {
        Path file = file(hash);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        touch(file);
        return decode(hash, read(file));
    }

    /** Renews a skin's life: its modified time is its last use. */
    private void touch(Path file) {
        try {
            Files.setLastModifiedTime(file, FileTime.from(clock.instant()));
        } catch (IOException ignored) {
            // Losing a renewal only shortens a skin's life.
        }
    }

    /** At most one walk per {@link #TIDY_EVERY}. */
    private synchronized void tidyNowAndThen() {
        Instant now = clock.instant();
        // Runs on the first call and once a full hour has passed: tidied at T, a call at T + 59
        // min skips and one at T + 60 min walks.
        if (tidied == null || !now.isBefore(tidied.plus(TIDY_EVERY))) {
            tidied = now;
            tidy();
        }
    }

    /**
     * Deletes the files unused for longer than {@link #KEEP_UNUSED}, then the
     * least recently used ones while the cache exceeds
     * {@link #MAX_DISK_BYTES}.
     */
    void tidy() {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            for (Path entry : entries) {
                if (Files.isRegularFile(entry)) {
                    files.add(entry);
                }
            }
        } catch (IOException ignored) {
            return;
        }
        Map<Path, Instant> used = new HashMap<>();
        Map<Path, Long> sizes = new HashMap<>();
        for (Path file : files) {
            try {
                // A file whose attributes cannot be read counts as never used and empty, so it
                // sorts first and is deleted without lowering total.
                used.put(file, Files.getLastModifiedTime(file).toInstant());
                sizes.put(file, Files.size(file));
            } catch (IOException vanished) {
                used.put(file, Instant.EPOCH);
                sizes.put(file, 0L);
            }
        }
        // Oldest first, so every file before the break is deleted.
        files.sort(Comparator.comparing(used::get));
        Instant cutoff = clock.instant().minus(KEEP_UNUSED);
        long total = sizes.values().stream().mapToLong(Long::longValue).sum();
        // Example: 70 MiB in all, every file within 30 days, oldest files 4 and 3 MiB. The first
        // deletion leaves 66 MiB, the second 63 MiB, and the loop breaks at the next file.
        for (Path file : files) {
            // Oldest first: everything past the age is gone, and the space
            // is regained from the oldest still standing.
            if (!used.get(file).isBefore(cutoff) && total <= MAX_DISK_BYTES) {
                break;
            }
            // A failed delete leaves total unchanged, so newer files go in its place.
            try {
                Files.deleteIfExists(file);
                total -= sizes.get(file);
            } catch (IOException ignored) {
                // Left for the next pass.
            }
        }
    }

    private Optional<Texture> download(String hash) {
        byte[] png;
        try {
            // The hash is hex only, so the built string always forms a valid URI.
            png = fetcher.fetch(URI.create("https://textures.minecraft.net/texture/" + hash));
        } catch (IOException e) {
            return Optional.empty();
        }
        // Stored only after it decodes, so bytes that are not a usable skin never reach disk.
        Optional<Texture> texture = decode(hash, png);
        if (texture.isPresent()) {
            store(file(hash), png);
        }
        return texture;
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            return null;
        }
    }

    private void store(Path file, byte[] png) {
        try {
            // Written whole and renamed into place, so a crash or a
            // concurrent read never sees a torn file. Hashes are immutable,
            // so whichever concurrent writer lands is correct.
            Files.createDirectories(directory);
            // The partial file sits in the same directory as the target, so the atomic move stays
            // within one directory.
            Path partial = file.resolveSibling(file.getFileName() + ".part");
            Files.write(partial, png);
            Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            touch(file);
        } catch (IOException ignored) {
            // A cache that cannot write still serves from memory.
        }
    }

    /**
     * The bytes as a texture. Legacy 64x32 skins are completed to the 64x64
     * layout, their missing faces mirrored from the available ones, so the
     * model sees one format.
     */
    static Optional<Texture> decode(String hash, byte[] png) {
        // A null from a failed read is rejected here too.
        if (png == null || png.length > MAX_BYTES) {
            return Optional.empty();
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException e) {
            return Optional.empty();
        }
        // ImageIO.read gives null for an unrecognised format; only 64x32 and 64x64 images pass.
        if (image == null || image.getWidth() != 64 || (image.getHeight() != 32 && image.getHeight() != 64)) {
            return Optional.empty();
        }
        // Row stride 64, so pixel (x, y) sits at y * 64 + x, the indexing every helper below uses.
        int[] argb = image.getRGB(0, 0, 64, image.getHeight(), null, 0, 64);
        return Optional.of(Texture.still("skin:" + hash, 64, 64, normalise(argb, image.getHeight() == 32)));
    }

    /**
     * Completes a skin to the 64x64 layout and applies its alpha rules: the
     * base layers are made opaque, and a legacy overlay region that is fully
     * opaque becomes fully transparent.
     */
    static int[] normalise(int[] argb, boolean legacy) {
        int[] out = new int[4096];
        // A legacy skin fills only rows 0 to 31; the rest starts as 0, fully transparent, until
        // the copies fill parts of it.
        System.arraycopy(argb, 0, out, 0, legacy ? 2048 : 4096);
        if (legacy) {
            // {x, y, dx, dy, width, height}
            int[][] copies = {
                    {4, 16, 16, 32, 4, 4}, {8, 16, 16, 32, 4, 4},
                    {0, 20, 24, 32, 4, 12}, {4, 20, 16, 32, 4, 12},
                    {8, 20, 8, 32, 4, 12}, {12, 20, 16, 32, 4, 12},
                    {44, 16, -8, 32, 4, 4}, {48, 16, -8, 32, 4, 4},
                    {40, 20, 0, 32, 4, 12}, {44, 20, -8, 32, 4, 12},
                    {48, 20, -16, 32, 4, 12}, {52, 20, -8, 32, 4, 12}
            };
            // All sources lie in rows 16 to 31 and every target lies 32 rows lower, so no copy
            // reads pixels another copy wrote.
            for (int[] c : copies) {
                copyMirrored(out, c[0], c[1], c[2], c[3], c[4], c[5]);
            }
        }
        // Regions are [x0, x1) by [y0, y1).
        setNoAlpha(out, 0, 0, 32, 16);
        if (legacy) {
            // Runs between the opaque passes, and its check sees rows 16 to 31 as well. The next
            // pass makes those rows opaque again, so a clear lasts only in rows 0 to 15 of this
            // region.
            notchTransparencyHack(out, 32, 0, 64, 32);
        }
        setNoAlpha(out, 0, 16, 64, 32);
        setNoAlpha(out, 16, 48, 48, 64);
        return out;
    }

    /** Copies a region, mirrored horizontally, to the given offset. */
    private static void copyMirrored(int[] image, int x, int y, int dx, int dy, int width, int height) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Column col lands at width - 1 - col: with width 4, col 0 goes to x + dx + 3, and
                // a negative dx moves the copy left.
                int from = (y + row) * 64 + x + col;
                int to = (y + dy + row) * 64 + x + dx + width - 1 - col;
                image[to] = image[from];
            }
        }
    }

    /** Makes a region fully opaque. */
    private static void setNoAlpha(int[] image, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                image[y * 64 + x] |= 0xFF000000;
            }
        }
    }

    /**
     * Clears the alpha of a region, unless it already has a pixel below half
     * alpha.
     *
     * @param y0 first row of the region
     * @param y1 last row (exclusive) of the region
     */
    private static void notchTransparencyHack(int[] image, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // The unsigned shift yields alpha 0 to 255. A single pixel under 128 leaves the
                // region untouched; otherwise the second loop zeroes alpha and keeps RGB.
                if (image[y * 64 + x] >>> 24 < 128) {
                    return;
                }
            }
        }
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                image[y * 64 + x] &= 0x00FFFFFF;
            }
        }
    }

    private static Fetcher httpFetcher() {
        var downloads = new Downloads(Downloads.SKINS);
        // Hands the URI string and MAX_BYTES to the shared download helper.
        return uri -> downloads.fetch(uri.toString(), MAX_BYTES, null);
    }

    @FunctionalInterface
    interface Fetcher {
        /**
         * The package-private constructor takes a Fetcher and a Clock in place of the HTTP fetcher
         * and the UTC system clock.
         */
        byte[] fetch(URI uri) throws IOException;
    }
}

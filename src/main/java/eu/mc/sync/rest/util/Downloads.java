/*
 * Downloads files over HTTP(S) only from the hosts given to the constructor, with optional
 * retries. Both public entry points first check each URL's host and scheme with checkHost. Their
 * work then runs through retrying, which repeats transient IOExceptions with a growing pause but
 * rethrows a FinalStatus at once. fetch buffers a small body in memory and can check its SHA-1.
 * download streams through DigestingStream into a .part file beside the target, checks size and
 * digest, and then moves it over the target. transfer is the one HTTP reader both share, and it
 * enforces the 200 status and the byte cap.
 */
package eu.mc.sync.rest.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongConsumer;

/**
 * Fetches files from a fixed set of allowed hosts.
 *
 * Every call names the hosts it trusts and nothing else counts. HTTPS is
 * required; plain HTTP is accepted only for loopback hosts, where the
 * remaining defence is that the bytes match a digest the caller already
 * holds.
 *
 * A download is hashed while it is written to a `.part` next to its
 * destination, verified, and only then moved into place; failing, it falls
 * through to the next URL, leaving no part behind either way.
 */
public final class Downloads {

    /** The hosts Mojang's meta and library storage may be reached on. */
    public static final Set<String> MOJANG = hosts(
            "piston-meta.mojang.com",
            "piston-data.mojang.com",
            "libraries.minecraft.net");

    /** The host skins may be reached on. */
    public static final Set<String> SKINS = hosts("textures.minecraft.net");

    /** The hosts Maven Central may be reached on. */
    public static final Set<String> MAVEN_CENTRAL = hosts(
            "repo1.maven.org",
            "maven-central.storage-download.googleapis.com");

    /**
     * Algorithm names passed to MessageDigest.getInstance; Expected and the hash helpers use them
     * unchanged.
     */
    public static final String SHA1 = "SHA-1";
    public static final String SHA256 = "SHA-256";

    /**
     * Lowercased copy of the constructor's set, matched against the lowercased URL host in
     * checkHost.
     */
    private final Set<String> allowedHosts;
    /**
     * Always at least 1; retrying gives up once this many runs of one attempt have failed.
     */
    private final int attempts;
    private final long firstPauseMillis;
    /**
     * May be null when attempts is 1, because retrying then rethrows the first failure before it
     * would sleep.
     */
    private final Sleeper sleeper;

    public Downloads(final Set<String> allowedHosts) {
        // One attempt and no sleeper, so every failure is final for that URL.
        this(allowedHosts, 1, 0, null);
    }

    /**
     * @param attempts to make per URL; transient failures only are repeated
     * @param sleeper  waits between attempts
     */
    public Downloads(final Set<String> allowedHosts, final int attempts,
                     final long firstPauseMillis, final Sleeper sleeper) {
        // Lowercased because checkHost lowercases the URL host too, so a set given in mixed case
        // still matches.
        final Set<String> lower = new HashSet<>();
        for (final String host : allowedHosts) {
            lower.add(host.toLowerCase(Locale.ROOT));
        }
        this.allowedHosts = Collections.unmodifiableSet(lower);
        // A zero or negative count becomes 1, so retrying always runs the attempt at least once.
        this.attempts = Math.max(1, attempts);
        this.firstPauseMillis = firstPauseMillis;
        this.sleeper = sleeper;
    }

    /** Waits between two attempts. */
    public interface Sleeper {

        void sleep(long millis) throws InterruptedException;
    }

    /**
     * Builds the set exactly as given, without lowercasing; the constructor lowercases it when a
     * Downloads is made.
     */
    public static Set<String> hosts(final String... hosts) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(hosts)));
    }

    /** What a downloaded file is promised to be. */
    public static final class Expected {

        /** The digest algorithm, as named by `MessageDigest`. */
        final String algorithm;

        /** The hex digest the bytes must produce, compared ignoring case. */
        final String hash;

        /**
         * The exact byte count, or -1 when the source does not name one. The
         * digest is the proof; the count is only checked where it is promised.
         */
        final long size;

        /** How many bytes at most the reader will accept before giving up. */
        final long maxBytes;

        /**
         * Only the two factories below call this, so size is either equal to maxBytes or -1.
         */
        private Expected(final String algorithm,
                         final String hash,
                         final long size,
                         final long maxBytes) {
            this.algorithm = algorithm;
            this.hash = hash;
            this.size = size;
            this.maxBytes = maxBytes;
        }

        /** A file announced by size and SHA-1 -- both, not either. */
        public static Expected sha1(final String hash, final long size) {
            // The promised size also serves as the cap: with a promise of 1000 bytes, transfer
            // fails as soon as a read brings the total above 1000, before that chunk is written.
            return new Expected(Downloads.SHA1, hash, size, size);
        }

        /** A file of unknown size, only the cap and the SHA-256. */
        public static Expected sha256(final String hash, final long maxBytes) {
            // Size -1 turns off the exact-length checks in downloadOne and matches; only maxBytes
            // bounds the body.
            return new Expected(Downloads.SHA256, hash, -1, maxBytes);
        }
    }

    /** A status that asking again will not change; never retried. */
    private static final class FinalStatus extends IOException {

        FinalStatus(final String message) {
            super(message);
        }
    }

    /**
     * Small files such as a version manifest, a library index or a pom.
     * Returned, not written, because the caller parses them on the spot.
     *
     * @param sha1 the file's SHA-1 in hex, or null to rely on TLS alone
     */
    public byte[] fetch(final String url,
                        final long maxBytes,
                        final String sha1) throws IOException {
        // Checked once, outside retrying, so a disallowed URL fails without any request or pause.
        checkHost(url);
        return retrying(new Attempt<byte[]>() {
            @Override
            public byte[] run() throws IOException {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                transfer(url, body, maxBytes, null);
                final byte[] bytes = body.toByteArray();
                // Compared inside the attempt, so a mismatch is a plain IOException and is retried
                // like a network failure.
                if (sha1 != null && !sha1.equalsIgnoreCase(hash(bytes, SHA1))) {
                    throw new IOException(
                            "checksum mismatch for " + fileName(url));
                }
                return bytes;
            }
        });
    }

    /**
     * A promised file, written to {@code target} only once the promise is
     * kept.
     *
     * @param urls    tried in order; the next is asked only when the previous
     *                failed
     * @param expected checked by size, where one is promised, then by digest
     * @param progress receives the bytes written so far, or null
     * @throws IOException when every URL failed; the last failure is why
     */
    public void download(final List<String> urls,
                         final File target,
                         final Expected expected,
                         final LongConsumer progress) throws IOException {
        // Without this, the loop below would end with last still null.
        if (urls.isEmpty()) {
            throw new IOException("no source for " + target.getName());
        }
        // Every URL is checked before the first request, so one disallowed URL anywhere in the
        // list fails the call before anything is downloaded.
        for (final String url : urls) {
            checkHost(url);
        }
        final File parent = target.getAbsoluteFile().getParentFile();
        // isDirectory goes first because mkdirs returns false for a directory that already exists.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent.getName());
        }

        // One part path per target, shared by all URLs; each attempt truncates it, so bytes from a
        // failed URL never mix with the next one.
        final File part = new File(parent, target.getName() + ".part");
        IOException last = null;
        try {
            for (final String url : urls) {
                try {
                    // Any IOException moves on to the next URL, including a FinalStatus or a
                    // checksum mismatch; progress restarts from that URL's first byte.
                    downloadOne(url, part, expected, progress);
                    move(part, target);
                    return;
                } catch (final IOException e) {
                    last = e;
                }
            }
            // Reached only when every URL failed; because urls is not empty, last holds the final
            // URL's failure.
            throw last;
        } finally {
            // After a successful move the part is gone and this does nothing; after a failure it
            // removes the leftover bytes.
            Files.deleteIfExists(part.toPath());
        }
    }

    public void download(final String url,
                         final File target,
                         final Expected expected,
                         final LongConsumer progress) throws IOException {
        download(Collections.singletonList(url), target, expected, progress);
    }

    /**
     * True when a file already on disk is exactly what must be there, so that
     * it need not be fetched again.
     */
    public static boolean matches(final File file, final Expected expected)
            throws IOException {
        if (!file.isFile()) {
            return false;
        }
        // The cheap length test avoids hashing a file of the wrong size; it is skipped for sha256
        // expectations, whose size is -1.
        if (expected.size >= 0 && file.length() != expected.size) {
            return false;
        }
        // The expected hex may be in either case, while hash always produces lowercase.
        return expected.hash.equalsIgnoreCase(hash(file, expected.algorithm));
    }

    private void downloadOne(final String url,
                             final File part,
                             final Expected expected,
                             final LongConsumer progress) throws IOException {
        retrying(new Attempt<Void>() {
            @Override
            public Void run() throws IOException {
                // A fresh digest per attempt, since a failed attempt has already fed the previous
                // one partial bytes.
                final MessageDigest digest = digest(expected.algorithm);
                // The part is truncated on every attempt: an earlier attempt
                // may have left half a file behind.
                final OutputStream out = new FileOutputStream(part);
                final long written;
                try {
                    // DigestingStream feeds the digest exactly the bytes written to the part, so
                    // the digest covers what is on disk without reading it back.
                    written = transfer(url,
                            new DigestingStream(out, digest),
                            expected.maxBytes,
                            progress);
                } finally {
                    // Closed before the checks, so the file is complete and released before the
                    // move or the delete in download.
                    out.close();
                }
                // Catches a body that ends short, e.g. 600 of 1000 promised bytes; a body longer
                // than promised has already failed in transfer through maxBytes.
                if (expected.size >= 0 && written != expected.size) {
                    throw new IOException(fileName(url) + ": "
                            + written + " bytes instead of " + expected.size);
                }
                // Both failures here are plain IOExceptions, so retrying repeats the whole
                // download into a freshly truncated part.
                if (!expected.hash.equalsIgnoreCase(hex(digest.digest()))) {
                    throw new IOException(
                            "checksum mismatch for " + fileName(url));
                }
                return null;
            }
        });
    }

    private interface Attempt<T> {

        T run() throws IOException;
    }

    private void checkHost(final String url) throws IOException {
        // new URL throws MalformedURLException, an IOException, so an unparseable address fails
        // like any other rejection.
        final URL parsed = new URL(url);
        final String host = parsed.getHost().toLowerCase(Locale.ROOT);
        if (!allowedHosts.contains(host)) {
            throw new IOException("not an allowed download host: " + host);
        }
        final boolean https = "https".equals(parsed.getProtocol());
        // Plain http passes only when the host is also loopback; every other scheme is refused.
        if (!https && !("http".equals(parsed.getProtocol()) && loopback(host))) {
            throw new IOException("not HTTPS: " + url);
        }
    }

    private static boolean loopback(final String host) throws IOException {
        if ("localhost".equals(host)) {
            return true;
        }
        String literal = host;
        // URL.getHost keeps the brackets of an IPv6 literal; they are removed so that InetAddress
        // gets the bare address.
        if (literal.startsWith("[") && literal.endsWith("]")) {
            literal = literal.substring(1, literal.length() - 1);
        }
        // Only address literals are resolved; names other than localhost are not.
        if (!literal.matches("[0-9.]+") && literal.indexOf(':') < 0) {
            return false;
        }
        return InetAddress.getByName(literal).isLoopbackAddress();
    }

    /**
     * Repeats failed attempts with a pause that grows fourfold each time; a
     * {@link FinalStatus} is not repeated.
     */
    private <T> T retrying(final Attempt<T> attempt) throws IOException {
        // With firstPauseMillis 500 and attempts 3, an attempt that keeps failing sleeps 500 ms,
        // then 2000 ms, then has its third run; the 8000 computed afterwards is never used.
        long pause = firstPauseMillis;
        for (int run = 1; ; run++) {
            try {
                return attempt.run();
            } catch (final FinalStatus e) {
                throw e;
            } catch (final IOException e) {
                if (run >= attempts) {
                    throw e;
                }
                try {
                    sleeper.sleep(pause);
                    pause *= 4;
                } catch (final InterruptedException e2) {
                    // Restores the interrupt flag, so the calling thread still sees the
                    // interruption after it becomes an IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted");
                }
            }
        }
    }

    /** Copies the body of a 200 response to {@code out}, capped at maxBytes. */
    private static long transfer(final String url,
                                 final OutputStream out,
                                 final long maxBytes,
                                 final LongConsumer progress)
            throws IOException {
        // Redirects are not followed: only the checked host may answer.
        final HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 60 s of silence per read; a timeout surfaces as an IOException and
        // is retried.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", UserAgent.value());
        try {
            // A redirect shows up here as a 3xx status and, not being 200, fails as a retryable
            // IOException.
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                final String message = "HTTP " + status + " for "
                        + fileName(url);
                // A client error other than 429 will not change by asking
                // again.
                if (status >= 400 && status < 500 && status != 429) {
                    throw new FinalStatus(message);
                }
                // A 5xx, a 429 and any other non-200 status are left to retrying.
                throw new IOException(message);
            }
            final InputStream in = connection.getInputStream();
            try {
                final byte[] buffer = new byte[64 * 1024];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    // Checked before the write, so at most maxBytes ever reach out and the
                    // progress consumer never sees more.
                    if (total > maxBytes) {
                        throw new IOException("download too large");
                    }
                    out.write(buffer, 0, read);
                    if (progress != null) {
                        // Receives the running total, not the chunk size, e.g. 65536 and then
                        // 131072 for two full buffers.
                        progress.accept(total);
                    }
                }
                return total;
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void move(final File part, final File target)
            throws IOException {
        try {
            // REPLACE_EXISTING lets a stale or corrupt target be overwritten by the verified part.
            Files.move(part.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException e) {
            // The file system cannot move atomically: replace plainly.
            Files.move(part.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String fileName(final String url) {
        // The last path segment, used only in messages: a URL ending in /a/b.jar gives b.jar.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** Hashes the bytes on their way to the disk. */
    private static final class DigestingStream extends OutputStream {

        private final OutputStream out;
        private final MessageDigest digest;

        DigestingStream(final OutputStream out, final MessageDigest digest) {
            this.out = out;
            this.digest = digest;
        }

        @Override
        public void write(final int b) throws IOException {
            // The byte is hashed only after the write succeeds, so the digest never covers bytes
            // that did not reach the file.
            out.write(b);
            digest.update((byte) b);
        }

        @Override
        public void write(final byte[] b, final int off, final int len)
                throws IOException {
            out.write(b, off, len);
            digest.update(b, off, len);
        }
    }

    /**
     * Digests the whole array at once and returns lowercase hex.
     */
    public static String hash(final byte[] bytes, final String algorithm) {
        return hex(digest(algorithm).digest(bytes));
    }

    public static String hash(final File file, final String algorithm)
            throws IOException {
        final MessageDigest digest = digest(algorithm);
        final InputStream in = new FileInputStream(file);
        try {
            final byte[] buffer = new byte[64 * 1024];
            int read;
            // Streams the file in 64 KiB blocks, so a large file is hashed without being loaded
            // into memory.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return hex(digest.digest());
    }

    private static MessageDigest digest(final String algorithm) {
        try {
            // A new instance on every call; MessageDigest keeps state, so one is never shared
            // between two hashes.
            return MessageDigest.getInstance(algorithm);
        } catch (final NoSuchAlgorithmException e) {
            // SHA-1 and SHA-256 are mandatory in every JVM.
            throw new IllegalStateException("every JVM has " + algorithm, e);
        }
    }

    private static String hex(final byte[] bytes) {
        // Two hex digits per byte, so a SHA-1 yields 40 characters and a SHA-256 yields 64.
        final StringBuilder text = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // The mask drops the sign bits of a negative byte: for 0xAB (-85), -85 >> 4 is -6, and
            // masking gives 10, so the output is 'a' and then 'b'.
            text.append(Character.forDigit((b >> 4) & 0xf, 16));
            text.append(Character.forDigit(b & 0xf, 16));
        }
        return text.toString();
    }

}

/*
 * Persists the outgoing queue as a JSON-lines journal, so queued interactions and the in-flight
 * batch survive a restart. open takes a file lock on the directory, loads any existing journal
 * into a Recovered snapshot and starts one writer thread, which first rewrites the file compactly
 * from that snapshot. Callers then submit event, batch and done records, sync barriers and a final
 * close through an unbounded queue kept within count and byte limits. Only the writer touches the
 * file; it tracks the sizes of still-live events to decide when to truncate or rewrite. A write
 * failure or a queue overflow marks the journal broken and deletes the file.
 */
package eu.mc.sync.logic.services.batch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.config.FileConfig;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The on-disk record for the outgoing queue.
 *
 * <p>The file holds a plain append-only stream of small records:
 * <ul>
 *   <li>{@code event} - one queued interaction with its sequence number, the original queue time
 *       and the interaction itself,</li>
 *   <li>{@code batch} - which events were handed over as one batch, so it can be retried with
 *       the same batch id and event range,</li>
 *   <li>{@code done} - an acknowledgment, which frees the removed events again.</li>
 * </ul>
 *
 * <p>State changes are appended as small records and the whole file is rewritten only now and then
 * (when it has grown much larger than the current queue). Callers enqueue records and the writer
 * thread alone touches the file. It forces data to disk at shutdown and within one second after
 * records are written. Every instance holds a file lock on its directory, so two instances cannot
 * write the same queue.
 */
final class QueueJournal {

    /** File name of the journal inside the directory. */
    static final String FILE = "journal.jsonl";

    /** Scratch file used while rewriting the journal. */
    static final String TEMP = "journal.jsonl.tmp";

    /** Lock file for the instance-wide file lock. */
    static final String LOCK = "journal.lock";

    /** Upper bound between two forced flushes of the journal, so a record is at most about a second from the disk. */
    static final long FORCE_INTERVAL_MILLIS = 1000;

    /** Smallest file size that is worth rewriting. */
    static final long COMPACT_MIN_BYTES = 256 * 1024;

    /** The queued-but-not-yet-written records may be at most this many times the queue bounds before the journal gives up. */
    static final int PENDING_LIMIT_FACTOR = 2;

    /** Floor for the pending-record limit, so a tiny queue bound cannot reject an ordinary burst. */
    static final long MIN_PENDING_COMMANDS = 1000;

    /** Floor for the pending-byte limit (8 MiB). */
    static final long MIN_PENDING_BYTES = 8L * 1024 * 1024;

    /**
     * HTML escaping is off, so characters such as < and = in messages are written as they are;
     * Gson's compact output keeps each record on one line, which the line-per-record format relies
     * on.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final File directory;
    private final File file;
    private final PlatformAdapter platform;
    /**
     * Snapshot taken in open; the writer rewrites the file from it once at start, and recovered()
     * hands it to callers.
     */
    private final Recovered recovered;
    /**
     * Held open with the lock for the whole life of the instance; release() gives both back, and
     * so does open when construction fails.
     */
    private final FileChannel lockChannel;
    private final FileLock lock;

    // Everything below that touches the file is owned by the writer thread alone.
    private final LinkedBlockingQueue<Command> commands = new LinkedBlockingQueue<>();
    /**
     * Created here but started by open only after the constructor has succeeded.
     */
    private final Thread writer;

    private final long maxPendingCommands;
    private final long maxPendingBytes;
    /**
     * Count only commands that carry a line (event, batch, done): submit raises them and the
     * writer lowers them once it drains a command.
     */
    private final AtomicLong pendingCommands = new AtomicLong();
    private final AtomicLong pendingBytes = new AtomicLong();
    /**
     * Optional hook the writer runs after it takes the first command of a group and before it
     * drains the rest; it is read once per loop into a local.
     */
    volatile Runnable beforeGroupForTest;

    /**
     * Tracked size of the journal file, updated on every write, truncation, rewrite and discard;
     * it is atomic so fileBytes() can read it from other threads.
     */
    private final AtomicLong fileBytes = new AtomicLong();
    /**
     * Set by close only after the CLOSE command is queued; volatile so submit on other threads
     * sees it.
     */
    private volatile boolean closed;
    /**
     * Set once by fail or overflow and never cleared; submit then drops line-carrying commands and
     * the writer stops writing to the file.
     */
    private volatile boolean broken;

    // Writer-thread state.
    private final TreeMap<Long, Integer> live = new TreeMap<>();
    /**
     * Sum of the lengths held in live, which maps each unacknowledged event's sequence number to
     * its line length plus the newline; tidy compares this sum with fileBytes.
     */
    private long liveBytes;
    /**
     * Raw append stream and the buffer over it; both are null while the file is closed or
     * discarded.
     */
    private FileOutputStream stream;
    private OutputStream out;
    /**
     * True once bytes were written since the last force; it makes the writer poll with a deadline
     * instead of blocking.
     */
    private boolean dirty;
    /**
     * Time of the last force or rewrite in milliseconds; it starts at 0.
     */
    private long lastForce;

    private QueueJournal(File directory, PlatformAdapter platform, QueueSettings settings, Recovered recovered,
                         FileChannel lockChannel, FileLock lock) {
        this.directory = directory;
        // With maxEvents 300 the product is 600 and the floor gives 1000; with 10000 the limit is
        // 20000.
        this.maxPendingCommands = Math.max(MIN_PENDING_COMMANDS, PENDING_LIMIT_FACTOR * settings.maxEvents());
        // With a 1 MiB queue bound the product is 2 MiB, so the 8 MiB floor applies.
        this.maxPendingBytes = Math.max(MIN_PENDING_BYTES,
                PENDING_LIMIT_FACTOR * settings.maxSizeBytes());
        this.file = new File(directory, FILE);
        this.platform = platform;
        this.recovered = recovered;
        this.lockChannel = lockChannel;
        this.lock = lock;
        // Starts from the existing file's length; the writer's initial rewrite replaces it with
        // the compacted size.
        this.fileBytes.set(file.length());
        // The thread body is write(); nothing starts it here.
        this.writer = DaemonThreads.thread("queue-writer", new Runnable() {
            @Override
            public void run() {
                write();
            }
        });
    }

    /**
     * Opens the journal directory, takes its lock and reads the recovery state. The writer thread
     * only starts after that.
     */
    static QueueJournal open(File directory, PlatformAdapter platform) throws IOException {
        // Same as the three-argument open with default queue settings.
        return open(directory, platform, QueueSettings.defaults());
    }

    /**
     * Steps run in a fixed order: create the directory, lock it, load the journal, construct, then
     * start the writer.
     */
    static QueueJournal open(File directory, PlatformAdapter platform, QueueSettings settings) throws IOException {
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("could not create " + directory);
        }
        // Mode rw creates the lock file when it is missing; the channel must stay open while the
        // lock is held, since closing it releases the lock.
        FileChannel lockChannel = new RandomAccessFile(new File(directory, LOCK), "rw").getChannel();
        FileLock lock;
        try {
            // tryLock returns null instead of blocking when another process holds the lock.
            lock = lockChannel.tryLock();
        } catch (OverlappingFileLockException e) {
            // The lock is already held from within this same process.
            lock = null;
        } catch (IOException e) {
            lockChannel.close();
            throw e;
        }
        // A lock held by another process and one held inside this process both end here, and the
        // channel is closed before throwing.
        if (lock == null) {
            lockChannel.close();
            throw new IOException(directory + " is in use by another MC-Sync instance");
        }
        // load runs before the writer exists, so reading the file cannot race it; if load or the
        // constructor throws, the lock is given back so a later open can succeed.
        try {
            // A null settings argument falls back to the defaults.
            QueueJournal journal = new QueueJournal(directory, platform, settings == null ? QueueSettings.defaults()
                    : settings, load(new File(directory, FILE)), lockChannel, lock);
            journal.writer.start();
            return journal;
        } catch (IOException | RuntimeException e) {
            lock.release();
            lockChannel.close();
            throw e;
        }
    }

    /**
     * State that was on disk when the journal was opened.
     */
    Recovered recovered() {
        return recovered;
    }

    File directory() {
        return directory;
    }

    /**
     * The line is a complete event record such as eventLine builds; seq serves as both ends of the
     * range and becomes the key in live.
     */
    void append(long seq, byte[] line) {
        submit(new Command(Command.APPEND, seq, seq, line, null));
    }

    /**
     * Submitted as RECORD, so the writer appends it without touching live; load keeps only the
     * last batch record it reads.
     */
    void batch(String id, long from, long to) {
        JsonObject record = new JsonObject();
        record.addProperty("op", "batch");
        record.addProperty("id", id);
        record.addProperty("from", Long.valueOf(from));
        record.addProperty("to", Long.valueOf(to));
        submit(new Command(Command.RECORD, from, to, bytes(record), null));
    }

    /**
     * Acknowledges the inclusive range from..to; the writer drops those entries from live, and
     * once none remain tidy truncates the file.
     */
    void done(long from, long to) {
        JsonObject record = new JsonObject();
        record.addProperty("op", "done");
        record.addProperty("from", Long.valueOf(from));
        record.addProperty("to", Long.valueOf(to));
        submit(new Command(Command.DONE, from, to, bytes(record), null));
    }

    /**
     * Waits until all records queued so far have been handled by the writer thread.
     *
     * @return {@code true} if the writer got through them within the timeout
     */
    boolean sync(long waitMillis) {
        // A barrier carries no line, so it bypasses the pending limits and is accepted even after
        // the journal broke; the writer counts it down after its group's flush.
        CountDownLatch written = new CountDownLatch(1);
        // Only a closed journal rejects the barrier.
        if (!submit(new Command(Command.BARRIER, 0, 0, null, written))) {
            return false;
        }
        // A timeout does not withdraw the barrier; the writer still handles it later.
        return await(written, waitMillis);
    }

    /**
     * Flushes, forces and closes the file, then releases the instance lock. Records submitted
     * before the close command are still written; later ones are ignored.
     */
    void close(long waitMillis) {
        // A second close returns at once without waiting again.
        if (closed) {
            return;
        }
        CountDownLatch finished = new CountDownLatch(1);
        // CLOSE is queued before closed is set, because submit rejects everything once closed is
        // true; commands after it in the same group are skipped by the writer.
        submit(new Command(Command.CLOSE, 0, 0, null, finished));
        closed = true;
        // The wait result is not used; after a timeout the writer may still be closing the file.
        await(finished, waitMillis);
    }

    /**
     * Size of the journal file in bytes. Only meaningful once the writer is quiet.
     */
    long fileBytes() {
        return fileBytes.get();
    }

    /**
     * Whether the journal is still able to persist records. It turns unhealthy when a write,
     * rewrite, flush or force failed, or when the outgoing queue is written faster than the disk
     * can keep up, and after {@link #close}.
     */
    boolean isHealthy() {
        return !broken && !closed;
    }

    /**
     * Number of records that were submitted but not yet taken by the writer thread.
     */
    long pendingCommands() {
        // Counts only line-carrying commands, and overflow resets it to 0.
        return pendingCommands.get();
    }

    private boolean submit(Command command) {
        // Barriers and close still pass once broken, so sync and close do not hang waiting for a
        // writer that never sees them.
        if (closed || (broken && command.line != null)) {
            return false;
        }
        if (command.line != null) {
            // Counters rise before the check, so the command that crosses a limit is part of the
            // reported numbers: with a limit of 1000, the 1001st waiting record gives count 1001,
            // breaks the journal and is refused.
            long count = pendingCommands.incrementAndGet();
            long bytes = pendingBytes.addAndGet(command.line.length);
            if (count > maxPendingCommands || bytes > maxPendingBytes) {
                overflow(count, bytes);
                return false;
            }
        }
        // The queue is unbounded, so add never blocks the caller.
        commands.add(command);
        return true;
    }

    /**
     * Synchronized so that several submitters crossing the limit at once break the journal only
     * once and log once.
     */
    private synchronized void overflow(long count, long bytes) {
        if (broken) {
            return;
        }
        broken = true;
        // Drops queued records but keeps barriers and close, so their waiters are still released;
        // the writer deletes the file when it next sees broken.
        commands.removeIf(waiting -> waiting.line != null);
        pendingCommands.set(0);
        pendingBytes.set(0);
        platform.logWarning("The outgoing queue could not be written to " + file + " fast enough ("
                + count + " records, " + bytes
                + " bytes waiting for the disk). Until the next start, waiting events are kept in memory only.");
    }

    /**
     * An interrupt restores the thread's flag and reports false, like a timeout.
     */
    private static boolean await(CountDownLatch latch, long waitMillis) {
        try {
            return latch.await(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * The writer thread. Applies records in submission order, writes them in batches and forces
     * the data to the disk within {@link #FORCE_INTERVAL_MILLIS}.
     */
    private void write() {
        // The first rewrite compacts the recovered state and opens the append stream; if it fails,
        // the journal is broken, but the loop still runs so barriers and close are released.
        try {
            rewrite(recovered);
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
        List<Command> group = new ArrayList<>();
        boolean closing;
        do {
            Command first;
            try {
                // Time left until the force deadline, negative when overdue: lastForce 10000 and
                // now 10700 give 300 ms.
                long untilForce = lastForce + FORCE_INTERVAL_MILLIS - System.currentTimeMillis();
                // With nothing unforced the writer blocks indefinitely; when dirty it wakes at the
                // deadline even without commands, and a null then yields an empty group that only
                // flushes and forces.
                first = dirty ? commands.poll(Math.max(1, untilForce), TimeUnit.MILLISECONDS) : commands.take();
            } catch (InterruptedException e) {
                // Interruption closes the stream and frees the lock without counting down any
                // latch.
                release();
                return;
            }
            group.clear();
            if (first != null) {
                group.add(first);
            }
            Runnable hook = beforeGroupForTest;
            if (hook != null) {
                hook.run();
            }
            // Takes everything queued now without blocking, so a burst is written with one flush
            // and at most one force.
            commands.drainTo(group);
            // Counters drop for the whole group before any record is written.
            for (Command command : group) {
                if (command.line != null) {
                    pendingCommands.decrementAndGet();
                    pendingBytes.addAndGet(-command.line.length);
                }
            }
            // When overflow broke the journal from another thread, the writer deletes the file
            // here, since only it may close the stream; the null check makes this happen once.
            if (broken && stream != null) {
                discard();
            }
            closing = false;
            // Records are applied in submission order; anything after CLOSE in the same group is
            // skipped, and barriers and close carry no line to write.
            for (Command command : group) {
                if (command.kind == Command.CLOSE) {
                    closing = true;
                    continue;
                }
                if (closing || command.line == null) {
                    continue;
                }
                apply(command);
            }
            // Flush, tidy and force happen once per group, not per record.
            try {
                if (!broken) {
                    out.flush();
                    tidy();
                    // Forces when closing or when the deadline has passed: last force at 0 ms and
                    // a group at 400 ms gives no force, and the next poll waits about 600 ms.
                    if (dirty && (closing || System.currentTimeMillis() - lastForce >= FORCE_INTERVAL_MILLIS)) {
                        force();
                    }
                }
            } catch (IOException | RuntimeException e) {
                fail(e);
            }
            // Barriers are released after the group's flush attempt, whether it succeeded or not.
            for (Command command : group) {
                if (command.kind == Command.BARRIER) {
                    command.latch.countDown();
                }
            }
        } while (!closing);

        // Only after the stream is closed and the lock freed is the close latch counted down, so
        // close() returns once another instance could open the directory.
        release();
        for (Command command : group) {
            if (command.kind == Command.CLOSE) {
                command.latch.countDown();
            }
        }
    }

    private void apply(Command command) {
        if (broken) {
            return;
        }
        try {
            out.write(command.line);
            out.write('\n');
            // The length includes the newline, the same unit as Entry.bytes, so live sizes match
            // rewritten ones: a 120-byte record counts as 121.
            int length = command.line.length + 1;
            fileBytes.addAndGet(length);
            dirty = true;
            // Event records add their size under their sequence number; batch records only grow
            // the file.
            if (command.kind == Command.APPEND) {
                live.put(command.from, length);
                liveBytes += length;
            } else if (command.kind == Command.DONE) {
                // An inclusive view of live; clearing it removes those entries: live {5, 6, 7, 9}
                // with done 6..8 leaves {5, 9}.
                NavigableMap<Long, Integer> finished = live.subMap(command.from, true, command.to, true);
                for (int bytes : finished.values()) {
                    liveBytes -= bytes;
                }
                finished.clear();
            }
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    /**
     * Empties the file once no event is waiting and rewrites it once it has grown much larger than
     * the current queue.
     */
    private void tidy() throws IOException {
        // Runs after every group's flush, on the writer thread.
        long size = fileBytes.get();
        // With nothing waiting, the file is cut to zero instead of rewritten; a batch record is
        // not needed, since load drops a batch whose events are all gone.
        if (live.isEmpty()) {
            if (size > 0) {
                stream.getChannel().truncate(0);
                fileBytes.set(0);
                // Nothing remains to force after the truncation, so the writer goes back to
                // blocking.
                dirty = false;
            }
            return;
        }
        // A 600 KiB file with 250 KiB live is above both the 256 KiB floor and twice the live
        // size, so it is rewritten; with 350 KiB live it is not. The new state is reloaded from
        // the just-flushed file.
        if (size > COMPACT_MIN_BYTES && size > 2 * liveBytes) {
            rewrite(load(file));
        }
    }

    /**
     * Writes a compact new file from the given state and swaps it in atomically.
     */
    private void rewrite(Recovered state) throws IOException {
        // Closing first flushes buffered records, so the reload sees them and the append stream
        // reopens on the new file after the move.
        closeStream();
        File temp = new File(directory, TEMP);
        FileOutputStream tempStream = new FileOutputStream(temp);
        // ownerOnly is applied to the temp file before any data goes in.
        FileConfig.ownerOnly(temp.toPath());
        long size = 0;
        // live is rebuilt from the snapshot so its sizes describe the new file.
        live.clear();
        liveBytes = 0;
        try {
            OutputStream tempOut = new BufferedOutputStream(tempStream);
            // Events keep their original line bytes, so the new file holds the same records load
            // read; size sums line plus newline.
            for (Entry entry : state.events) {
                tempOut.write(entry.line);
                tempOut.write('\n');
                live.put(entry.seq, entry.bytes);
                liveBytes += entry.bytes;
                size += entry.bytes;
            }
            // The batch record is kept only while some of its events still wait, and it follows
            // the events.
            if (state.batchId != null && !state.batchEvents().isEmpty()) {
                JsonObject record = new JsonObject();
                record.addProperty("op", "batch");
                record.addProperty("id", state.batchId);
                record.addProperty("from", Long.valueOf(state.batchFrom));
                record.addProperty("to", Long.valueOf(state.batchTo));
                byte[] line = bytes(record);
                tempOut.write(line);
                tempOut.write('\n');
                size += line.length + 1;
            }
            tempOut.flush();
            // The temp file is forced before the move, so the rename never exposes a partly
            // written file.
            tempStream.getChannel().force(true);
        } finally {
            tempStream.close();
        }
        try {
            // Replaces the journal in one step; file systems without atomic moves fall back to a
            // plain replace.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        forceDirectory();
        // A rewrite counts as a force: the new file is already on disk, so dirty is cleared and
        // the deadline restarts.
        fileBytes.set(size);
        openStream();
        dirty = false;
        lastForce = System.currentTimeMillis();
    }

    /**
     * Best effort: forces the directory so the rename survives an abrupt operating-system failure.
     * Not every file system and operating system supports forcing a directory.
     */
    private void forceDirectory() {
        try {
            // Opening a directory for reading is allowed on some platforms only; any failure is
            // ignored.
            FileChannel channel = FileChannel.open(directory.toPath(), StandardOpenOption.READ);
            try {
                channel.force(true);
            } finally {
                channel.close();
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private void openStream() throws IOException {
        // Append mode, so new records follow the rewritten contents.
        stream = new FileOutputStream(file, true);
        FileConfig.ownerOnly(file.toPath());
        out = new BufferedOutputStream(stream);
    }

    /**
     * The fields are nulled even if the flush throws, since a null stream is how the writer and
     * discard tell that the file is closed.
     */
    private void closeStream() throws IOException {
        if (stream != null) {
            try {
                out.flush();
            } finally {
                stream.close();
                stream = null;
                out = null;
            }
        }
    }

    private void force() throws IOException {
        // Forces the file's contents; passing false does not require its metadata to be written
        // too.
        stream.getChannel().force(false);
        dirty = false;
        lastForce = System.currentTimeMillis();
    }

    /**
     * Runs once; the log says whether the file could be deleted, because a leftover journal may
     * queue events again after the next start.
     */
    private void fail(Exception error) {
        if (broken) {
            return;
        }
        broken = true;
        boolean removed = discard();
        platform.logSevere("Could not write the outgoing queue to " + file + " (" + error
                + "). Until the next start, waiting events are kept in memory only"
                + (removed ? "." : " -- and the file could not be removed either, so some events may be sent twice after the next start."));
    }

    /**
     * Stops writing and removes the file.
     *
     * @return {@code true} if the file is gone (or was never there)
     */
    private boolean discard() {
        dirty = false;
        try {
            closeStream();
        } catch (IOException ignored) {
        }
        // True when the file is missing or the delete worked; otherwise fileBytes keeps the length
        // that is left.
        boolean removed = !file.exists() || file.delete();
        fileBytes.set(removed ? 0 : file.length());
        return removed;
    }

    /**
     * Flushes and releases the file and the instance lock.
     */
    private void release() {
        // A broken journal has already closed its stream through discard, so only a healthy one
        // flushes here.
        try {
            if (!broken) {
                closeStream();
            }
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
        try {
            // Errors while freeing the lock are ignored, since nothing more can be done at this
            // point.
            lock.release();
            lockChannel.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the journal into recovery state. Unreadable lines are counted and skipped; events are
     * keyed by sequence number, so duplicated or stale records cannot queue anything twice.
     */
    static Recovered load(File file) throws IOException {
        // Keyed by sequence number, so a later event with the same number replaces the earlier one
        // and done ranges can clear spans.
        TreeMap<Long, Entry> events = new TreeMap<>();
        String batchId = null;
        long batchFrom = 0;
        // From 0 to -1 is an empty range, meaning no batch.
        long batchTo = -1;
        long lastSeq = 0;
        int unreadable = 0;
        // With no journal, the state is empty and numbering starts at 1.
        if (!file.isFile()) {
            return new Recovered(Collections.emptyList(), null, 0, -1, 1, 0);
        }
        // Read as UTF-8, matching how bytes() encodes records.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines, such as a trailing one, are skipped without counting as unreadable.
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    // A literal null line parses to null and counts as unreadable; JSON that is no
                    // object throws and is counted in the catch.
                    JsonObject record = GSON.fromJson(line, JsonObject.class);
                    String op = record == null ? null : string(record, "op");
                    // A record with an unknown op is neither applied nor counted.
                    if (op == null) {
                        unreadable++;
                    } else if ("event".equals(op)) {
                        Entry entry = decode(record, line);
                        events.put(entry.seq, entry);
                        lastSeq = Math.max(lastSeq, entry.seq);
                    } else if ("batch".equals(op)) {
                        String id = string(record, "id");
                        if (id == null) {
                            unreadable++;
                        } else {
                            batchId = id;
                            batchFrom = record.get("from").getAsLong();
                            batchTo = record.get("to").getAsLong();
                            // Batch and done records raise lastSeq too, so new numbers never reuse
                            // acknowledged ones even when their event lines are gone: done 1..40
                            // with no events left gives nextSeq 41.
                            lastSeq = Math.max(lastSeq, batchTo);
                        }
                    } else if ("done".equals(op)) {
                        long from = record.get("from").getAsLong();
                        long to = record.get("to").getAsLong();
                        // A reversed range removes nothing but still raises lastSeq.
                        if (from <= to) {
                            events.subMap(from, true, to, true).clear();
                        }
                        lastSeq = Math.max(lastSeq, to);
                    }
                } catch (RuntimeException e) {
                    unreadable++;
                }
            }
        } finally {
            reader.close();
        }
        // A batch with none of its events left is dropped.
        if (batchId != null && events.subMap(batchFrom, true, batchTo, true).isEmpty()) {
            // All of the batch's events have been confirmed.
            batchId = null;
        }
        return new Recovered(new ArrayList<>(events.values()), batchId, batchFrom, batchTo, lastSeq + 1, unreadable);
    }

    /**
     * Builds one event record; time is left out when the interaction has none, and meta only
     * appears when it has entries.
     */
    static byte[] eventLine(long seq, long queuedAt, InteractionTO interaction) {
        JsonObject record = new JsonObject();
        record.addProperty("op", "event");
        record.addProperty("seq", Long.valueOf(seq));
        record.addProperty("at", Long.valueOf(queuedAt));
        record.addProperty("user", interaction.getUsername());
        if (interaction.getTimestamp() != null) {
            // Stored as ZonedDateTime text, which decode reads back with ZonedDateTime.parse.
            record.addProperty("time", interaction.getTimestamp().toString());
        }
        record.addProperty("type", interaction.getInteractionType());
        record.addProperty("msg", interaction.getMessage());
        if (!interaction.getMeta().isEmpty()) {
            JsonObject meta = new JsonObject();
            for (Map.Entry<String, String> item : interaction.getMeta().entrySet()) {
                meta.addProperty(item.getKey(), item.getValue());
            }
            record.add("meta", meta);
        }
        return bytes(record);
    }

    /**
     * Missing seq or at throws, which load counts as unreadable; the raw line is kept so a rewrite
     * copies the record unchanged.
     */
    private static Entry decode(JsonObject record, String line) {
        long seq = record.get("seq").getAsLong();
        long queuedAt = record.get("at").getAsLong();
        String time = string(record, "time");
        Map<String, String> meta = null;
        JsonElement metaElement = record.get("meta");
        if (metaElement != null && metaElement.isJsonObject()) {
            meta = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> item : metaElement.getAsJsonObject().entrySet()) {
                // JSON null meta values come back as null values in the map.
                meta.put(item.getKey(), item.getValue().isJsonNull() ? null : item.getValue().getAsString());
            }
        }
        InteractionTO interaction = new InteractionTO(
                string(record, "user"),
                time == null ? null : ZonedDateTime.parse(time),
                string(record, "type"),
                string(record, "msg"),
                meta);
        return new Entry(seq, queuedAt, interaction, line.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A missing key and a JSON null both give null; a nested object or array makes getAsString
     * throw.
     */
    private static String string(JsonObject record, String key) {
        JsonElement element = record.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static byte[] bytes(JsonObject record) {
        return GSON.toJson(record).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One queued event as it was persisted.
     */
    static final class Entry {
        final long seq;
        final long queuedAt;
        final InteractionTO interaction;
        final byte[] line;
        /**
         * Line length plus the newline, the same unit used for live sizes and fileBytes.
         */
        final int bytes;

        Entry(long seq, long queuedAt, InteractionTO interaction, byte[] line) {
            this.seq = seq;
            this.queuedAt = queuedAt;
            this.interaction = interaction;
            this.line = line;
            this.bytes = line.length + 1;
        }
    }

    /**
     * State that was on disk when the journal was opened.
     */
    static final class Recovered {

        /** The events that were still waiting, in sequence number order. */
        final List<Entry> events;

        /** Id of the batch that was in flight, or {@code null}. */
        final String batchId;
        /**
         * Inclusive sequence range of the in-flight batch; 0 and -1 when there is none.
         */
        final long batchFrom;
        final long batchTo;

        /** Sequence number the next queued event has to get. */
        final long nextSeq;

        /** Number of lines that could not be read. */
        final int unreadable;

        Recovered(List<Entry> events, String batchId, long batchFrom, long batchTo, long nextSeq, int unreadable) {
            // Wrapped so callers cannot change the recovered list.
            this.events = Collections.unmodifiableList(events);
            this.batchId = batchId;
            this.batchFrom = batchFrom;
            this.batchTo = batchTo;
            this.nextSeq = nextSeq;
            this.unreadable = unreadable;
        }

        /**
         * The waiting events of the in-flight batch, or an empty list.
         */
        List<Entry> batchEvents() {
            // Builds a new list on each call by filtering events to the inclusive range: events 3,
            // 5 and 8 with range 4..8 give 5 and 8.
            List<Entry> batch = new ArrayList<>();
            if (batchId == null) {
                return batch;
            }
            for (Entry entry : events) {
                if (entry.seq >= batchFrom && entry.seq <= batchTo) {
                    batch.add(entry);
                }
            }
            return batch;
        }
    }

    /**
     * A record for the writer thread.
     */
    private static final class Command {
        /**
         * APPEND and DONE change live, RECORD is only written, and BARRIER and CLOSE carry a latch
         * and no line.
         */
        static final int APPEND = 0;
        static final int RECORD = 1;
        static final int DONE = 2;
        static final int BARRIER = 3;
        static final int CLOSE = 4;

        final int kind;
        final long from;
        final long to;
        /**
         * Null for barrier and close; submit and the writer use that null to tell them apart from
         * records.
         */
        final byte[] line;
        final CountDownLatch latch;

        Command(int kind, long from, long to, byte[] line, CountDownLatch latch) {
            this.kind = kind;
            this.from = from;
            this.to = to;
            this.line = line;
            this.latch = latch;
        }
    }
}

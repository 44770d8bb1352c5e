/*
 * Holds the console lines the tap caught until the live console sends them. The buffer keeps at
 * most MAX_LINES lines; beyond that the oldest go and are counted as dropped. drain takes up to
 * BATCH_LINES of them, together with the count of lines dropped since the last batch, as one
 * Batch; lost puts a batch that could not be sent back in front of the newer lines, so the order
 * holds. forgetDropped clears the count when a new watch starts. All methods are synchronized: the
 * tap adds from the logging threads, the live console drains from its ticker.
 */
package eu.mc.sync.logic.services.console;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A bounded buffer of console lines.
 */
public final class ConsoleBuffer
{
    /** Lines kept at most. */
    static final int MAX_LINES = 5000;

    /** Lines sent in one batch at most. */
    static final int BATCH_LINES = 1000;

    private final ArrayDeque<String> lines = new ArrayDeque<>();
    private long dropped;

    /** Adds one line, dropping the oldest when the buffer is full. */
    public synchronized void add(String line)
    {
        this.lines.addLast(line);
        trim();
    }

    /** Takes the oldest lines, up to one batch, and the dropped count; empty when nothing waits. */
    public synchronized Batch drain()
    {
        List<String> taken = new ArrayList<>(Math.min(this.lines.size(), BATCH_LINES));

        while (taken.size() < BATCH_LINES && !this.lines.isEmpty())
        {
            taken.add(this.lines.pollFirst());
        }

        Batch batch = new Batch(taken, this.dropped);
        this.dropped = 0;

        return batch;
    }

    /** Puts an unsent batch back in front, with its dropped count; lines beyond the limit are dropped again. */
    public synchronized void lost(Batch batch)
    {
        for (int i = batch.lines.size() - 1; i >= 0; i--)
        {
            this.lines.addFirst(batch.lines.get(i));
        }

        this.dropped += batch.dropped;
        trim();
    }

    /** Forgets how many lines were dropped, for a watch that starts anew. */
    public synchronized void forgetDropped()
    {
        this.dropped = 0;
    }

    private void trim()
    {
        while (this.lines.size() > MAX_LINES)
        {
            this.lines.pollFirst();
            this.dropped++;
        }
    }

    /**
     * Lines taken from the buffer in one go, oldest first.
     */
    public static final class Batch
    {
        private final List<String> lines;
        private final long dropped;

        Batch(List<String> lines, long dropped)
        {
            this.lines = Collections.unmodifiableList(lines);
            this.dropped = dropped;
        }

        /** The lines, as they show on the console. */
        public List<String> lines()
        {
            return this.lines;
        }

        /** Lines lost before these, because the buffer was full. */
        public long dropped()
        {
            return this.dropped;
        }

        /** True when there is neither a line nor a drop to tell about. */
        public boolean isEmpty()
        {
            return this.lines.isEmpty() && this.dropped == 0;
        }
    }
}

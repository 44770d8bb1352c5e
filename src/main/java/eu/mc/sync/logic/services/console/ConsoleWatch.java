/*
 * Whether somebody is watching the live console: open moves the end of the watch to at least the
 * given number of seconds from now, and the watch is open until then. Times come from the monotonic
 * clock, so a change of the wall clock neither ends nor stretches a watch.
 */
package eu.mc.sync.logic.services.console;

/**
 * The time window in which the live console is watched.
 */
public final class ConsoleWatch
{
    /** System.nanoTime at which the watch ends; meaningful only while {@link #opened}. */
    private long endsAt;
    private boolean opened;

    /** Opens the watch, or extends it, so it lasts at least {@code seconds} more; a shorter request never cuts it. */
    public synchronized void open(int seconds)
    {
        long end = System.nanoTime() + seconds * 1_000_000_000L;

        if (!this.opened || end - this.endsAt > 0)
        {
            this.endsAt = end;
        }

        this.opened = true;
    }

    public synchronized boolean isOpen()
    {
        return this.opened && this.endsAt - System.nanoTime() > 0;
    }

    /** Whole seconds left, rounded up; 0 when closed. */
    public synchronized int remainingSeconds()
    {
        if (!isOpen())
        {
            return 0;
        }

        return (int) ((this.endsAt - System.nanoTime() + 999_999_999L) / 1_000_000_000L);
    }
}

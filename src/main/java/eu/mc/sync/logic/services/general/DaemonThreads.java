/*
 * Makes the daemon threads every background task of the plug-in runs on, so none of them keeps
 * the server (or the render worker JVM) alive at shutdown. factory names every thread alike,
 * numbered appends a running number, and lowPriority turns either into a factory of threads at the
 * lowest priority. thread builds a single unstarted daemon thread.
 */
package eu.mc.sync.logic.services.general;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads with readable names.
 */
public final class DaemonThreads {

    private DaemonThreads() {
    }

    /**
     * A factory of daemon threads that all carry {@code name}.
     */
    public static Factory factory(String name) {
        return new Factory(name, false, Thread.NORM_PRIORITY);
    }

    /**
     * A factory of daemon threads named {@code name-1}, {@code name-2} and so on, for pools with
     * more than one thread.
     */
    public static Factory numbered(String name) {
        return new Factory(name, true, Thread.NORM_PRIORITY);
    }

    /**
     * One daemon thread, not yet started: the caller starts it.
     */
    public static Thread thread(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Builds the threads of one name; the counter is shared by the low-priority copy.
     */
    public static final class Factory implements ThreadFactory {
        private final String name;
        private final boolean numbered;
        private final int priority;
        private final AtomicInteger count;

        private Factory(String name, boolean numbered, int priority) {
            this(name, numbered, priority, new AtomicInteger());
        }

        private Factory(String name, boolean numbered, int priority, AtomicInteger count) {
            this.name = name;
            this.numbered = numbered;
            this.priority = priority;
            this.count = count;
        }

        /**
         * The same factory, but its threads run at {@link Thread#MIN_PRIORITY}, so rendering and
         * disk walks give way to the server's own threads.
         */
        public ThreadFactory lowPriority() {
            return new Factory(name, numbered, Thread.MIN_PRIORITY, count);
        }

        @Override
        public Thread newThread(Runnable task) {
            Thread thread = thread(numbered ? name + "-" + count.incrementAndGet() : name, task);
            thread.setPriority(priority);
            return thread;
        }
    }
}

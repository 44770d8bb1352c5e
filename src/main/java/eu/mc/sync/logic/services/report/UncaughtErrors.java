/*
 * Catches errors that end a thread without anyone handling them, and reports those that came out
 * of the plug-in's own code (a frame in eu.mc.sync) through the ErrorReporter. install puts a
 * default uncaught-exception handler in front of the one in place, which still gets every error
 * afterwards, so the server's own logging of them is unchanged; without one, the error is printed
 * the way the JDK does. uninstall puts the previous handler back, unless another was installed
 * over ours since.
 */
package eu.mc.sync.logic.services.report;

/**
 * The default uncaught-exception handler of the plug-in.
 */
public final class UncaughtErrors {

    private static final String OWN_CODE = "eu.mc.sync.";

    private static Handler handler;

    private UncaughtErrors() {
    }

    public static synchronized void install() {
        if (handler != null) {
            return;
        }
        handler = new Handler(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    public static synchronized void uninstall() {
        if (handler == null) {
            return;
        }
        if (Thread.getDefaultUncaughtExceptionHandler() == handler) {
            Thread.setDefaultUncaughtExceptionHandler(handler.previous);
        }
        handler = null;
    }

    /** Whether any frame of the error or its causes is in the plug-in's code. */
    static boolean isOwn(Throwable error) {
        // The depth bound ends a cycle of causes.
        int depth = 0;
        for (Throwable at = error; at != null && depth++ < 16; at = at.getCause()) {
            for (StackTraceElement frame : at.getStackTrace()) {
                if (frame.getClassName().startsWith(OWN_CODE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final class Handler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler previous;

        Handler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            if (isOwn(error)) {
                ErrorReporter.capture("uncaught", error);
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            } else {
                // What ThreadGroup does when there is no default handler; calling it here would
                // come back to this handler.
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                error.printStackTrace(System.err);
            }
        }
    }
}

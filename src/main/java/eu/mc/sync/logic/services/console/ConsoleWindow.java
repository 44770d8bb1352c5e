/*
 * The live console as the remote command service sees it: a window onto the server's console
 * output that a question from the bot opens for a number of seconds.
 */
package eu.mc.sync.logic.services.console;

/**
 * A live console that can be opened for a while.
 */
public interface ConsoleWindow
{
    /** Opens the console, or keeps it open, for at least this many seconds from now. */
    void open(int seconds);

    /** Whether there is a console to open: it is enabled and hooked into the server's log. */
    boolean isAvailable();
}

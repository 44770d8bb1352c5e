package eu.mc.sync.logic.services.timelapse.render.job;

/** What a backend asks about the job it runs. */
public interface JobControl {
    /** Aborts with {@link InterruptedException} once the job is taken away. */
    void checkpoint() throws InterruptedException;
    /** Whether the job must leave execution from here on. */
    boolean ended();
    /** Whether the job is held back. */
    boolean holdsBack();
}

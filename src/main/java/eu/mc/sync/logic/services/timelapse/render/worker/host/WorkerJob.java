/*
 * Declares the handle a caller holds for a job run by the worker, and the Listener through which
 * its progress is reported.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

/**
 * One job running in the worker -- waitable and pausable.
 */
public interface WorkerJob {

	/** Applies a pause or resume on the worker. */
	void pause(boolean paused);

	void cancel();

	/** Waits up to the timeout for the job's outcome. */
	WorkerOutcome await(long timeoutMillis) throws InterruptedException;

	/**
	 * Progress callbacks of a job.
	 */
	interface Listener {

		void preparing();

		void planned(int total, int done);

		void frameDone(int index, long millis);

		void frameSkipped(int index);

		void encoding();
	}
}

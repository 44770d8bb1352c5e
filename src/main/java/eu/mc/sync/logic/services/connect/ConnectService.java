/*
 * A connect code is redeemed by claiming the busy flag, handing redeemNow to a one-thread worker
 * and clearing the flag in a finally once the consumer has been called, or at once when the worker
 * refuses the task. redeemNow wraps the code in a JSON body, posts it and turns the status and
 * body into a ConnectResult. An IOException becomes an unreachable result instead, so the consumer
 * always gets a result unless the call throws something else.
 */
package eu.mc.sync.logic.services.connect;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCall;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.ApiOutage;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Redeems a connect code with one anonymous POST and hands the outcome to the caller.
 *
 * The call runs off the calling thread: a wrong code, a timeout and an unreachable API are all normal
 * outcomes and none of them may stall the server thread in between.
 */
public final class ConnectService
{
    private static final String ENDPOINT = "https://api.relay.example/api/v1/connect";

    private final PlatformAdapter platform;
    private final ApiCall api;
    /**
     * Set on the caller's thread and cleared on the worker thread, so it has to be atomic; it is
     * the only thing that keeps a second redeem from being queued behind the first.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final ThreadPoolExecutor worker = worker();

    public ConnectService(PlatformAdapter platform, ApiErrorState errorState)
    {
        this(platform, new ApiCall(platform, errorState));
    }

    ConnectService(PlatformAdapter platform, ApiCall api)
    {
        this.platform = platform;
        this.api = api;
    }

    /**
     * Starts redeeming the code in the background and reports the result to {@code done}. Returns false
     * without doing anything when a redeem is already running or the worker refuses the task.
     */
    public boolean redeem(String code, Consumer<ConnectResult> done)
    {
        // Check and claim happen in one step: of two threads calling at the same moment, exactly
        // one gets past here.
        if (!this.busy.compareAndSet(false, true))
        {
            return false;
        }

        try
        {
            this.worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The consumer runs on the worker thread, not on the caller's.
                        done.accept(redeemNow(code));
                    }
                    finally
                    {
                        // Cleared only after done has returned, so a redeem started from inside
                        // done still sees busy and returns false; the finally also clears it when
                        // done throws, so later redeems are not refused for good.
                        ConnectService.this.busy.set(false);
                    }
                }
            });

            return true;
        }
        catch (RejectedExecutionException refused)
        {
            // the worker did not take the task, so nothing is running
            this.busy.set(false);
            return false;
        }
    }

    /** Exactly one redeem runs at a time and more than one is never useful, so the queue is one call deep. */
    private static ThreadPoolExecutor worker()
    {
        // One core and one maximum thread, and a queue of one slot.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
            DaemonThreads.factory("connect"));

        // Lets the single thread end after 30 idle seconds, so an idle service holds no thread;
        // the next execute starts a new one.
        pool.allowCoreThreadTimeOut(true);

        return pool;
    }

    ConnectResult redeemNow(String code)
    {
        JsonObject body = new JsonObject();

        body.addProperty("code", code);

        try
        {
            // Whatever status comes back goes to ConnectResult.of; only an IOException takes the
            // unreachable branch below.
            ApiCall.Answer answer = this.api.postAnonymous(ENDPOINT, body.toString());

            this.platform.logDebug("Connect code answered with HTTP " + answer.status());

            return ConnectResult.of(answer.status(), answer.body());
        }
        catch (IOException failed)
        {
            return ConnectResult.unreachable(ApiOutage.describe(failed));
        }
    }

}

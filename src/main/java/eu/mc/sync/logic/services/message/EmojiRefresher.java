/*
 * Polls the bot's emoji list on a self-rearming timer and forwards a changed list to emoji-capable
 * clients. start leases a shared timer and wraps it in a coalescing timer. That timer's task runs
 * refresh and feeds the delay it returns back into schedule, so each cycle chooses the delay of
 * the next one. stop releases both and turns schedule into a no-op. The stored etag is sent as the
 * revalidation tag on every fetch, replaced only after a list parses, and cleared by tokenChanged.
 * All failures share one BackoffPolicy, which any 304, 404 or parsed answer resets.
 */
package eu.mc.sync.logic.services.message;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.general.CoalescingTimer;
import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCall;
import eu.mc.sync.rest.service.ApiErrorState;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the server-wide custom emoji list current by polling the bot and pushing the list to emoji-capable clients only when it changed (ETag
 * revalidation: a 304 costs one round-trip and pushes nothing).
 *
 * <p>A bot that answers 404 is asked again every six hours; transport failures, unexpected HTTP answers and unparsable lists back off. Without a configured
 * or with a rejected API token the refresher does not ask.</p>
 */
public final class EmojiRefresher {

  /** delay before the first refresh after start */
  static final long FIRST_DELAY_MILLIS = 5_000L;
  /** refresh cadence */
  static final long REFRESH_MILLIS = 600_000L;
  /** backoff seed after a failure; the backoff is capped at the refresh cadence */
  static final long FIRST_RETRY_MILLIS = 30_000L;
  /** poll interval while no client mods are known, no token is configured or the token was rejected */
  static final long WAIT_MILLIS = 60_000L;

  /** cadence while the bot answers 404 */
  static final long NOT_FOUND_RETRY_MILLIS = 21_600_000L;

  /** delay before refreshing after a token change */
  static final long AFTER_TOKEN_MILLIS = 2_000L;

  private final PlatformAdapter platform;
  private final ApiErrorState errorState;
  private final Source source;
  /**
   * One policy serves every failure kind, so a transport error followed by an HTTP error continues
   * the same backoff instead of each kind starting its own.
   */
  private final BackoffPolicy retries = new BackoffPolicy(FIRST_RETRY_MILLIS, REFRESH_MILLIS);

  /**
   * Non-null exactly while started; start and stop test it to decide whether there is anything to
   * arm or release.
   */
  private SharedTimer.Lease ticker;
  private CoalescingTimer timer;
  /**
   * Volatile because tokenChanged clears it without holding the monitor, while refresh reads and
   * writes it from the scheduled task.
   */
  private volatile String etag;

  public EmojiRefresher(PlatformAdapter platform, ApiErrorState errorState) {
    this(platform, errorState, new ApiSource(new ApiCall(platform, errorState)));
  }

  /**
   * Takes the fetch as a Source so refresh can run against a canned answer instead of a live
   * ApiCall.
   */
  EmojiRefresher(PlatformAdapter platform, ApiErrorState errorState, Source source) {
    this.platform = platform;
    this.errorState = errorState;
    this.source = source;
  }

  /** arms the refresh rhythm — one shared timer lease, one coalescing timer; does nothing when already started */
  public synchronized void start() {
    if (ticker != null) {
      return;
    }
    // Kept in a local so the scheduling lambda keeps using this lease even after stop nulls the
    // field.
    var lease = SharedTimer.acquire("emojis");
    ticker = lease;
    timer = new CoalescingTimer(
        (run, delay, unit) -> {
          // A null plan means the lease was closed; it is turned into RejectedExecutionException,
          // which schedule swallows.
          var planned = lease.scheduleWork(run, delay, unit);
          if (planned == null) {
            throw new RejectedExecutionException("stopped"); // a closed lease reads as shutdown to the coalescer
          }
          return planned;
        },
        () -> schedule(refresh()));
    // Nothing is fetched before this first delay; every later delay comes from the value refresh
    // returns.
    schedule(FIRST_DELAY_MILLIS);
  }

  public synchronized void stop() {
    if (ticker != null) {
      timer.cancel();
      ticker.close();
      ticker = null;
      timer = null;
    }
  }

  /**
   * The API token changed (or was removed): drop the stored tag so the next answer is not revalidated against the old one, and refresh shortly.
   */
  public void tokenChanged() {
    // The tag is cleared before scheduling, so even when the refresher is not started the next
    // cycle that does run sends no tag.
    etag = null;
    schedule(AFTER_TOKEN_MILLIS);
  }

  private synchronized void schedule(long delayMillis) {
    // A stop that lands between a cycle's fetch and its reschedule leaves timer null, so the loop
    // simply ends here; negative delays are ignored too.
    if (timer == null || delayMillis < 0) {
      return;
    }
    try {
      timer.runWithin(delayMillis, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException stopped) {
      // timer lease closed; nothing to schedule
    }
  }

  /** one refresh cycle; returns the delay until the next one */
  long refresh() {
    try {
      // A null registry is checked before the token, so nothing is fetched while there are no
      // clients to push to.
      var mods = platform.clientMods();
      if (mods == null) {
        return WAIT_MILLIS;
      }
      if (!ApiToken.isConfigured(platform.getApiToken()) || errorState.isRejected()) {
        return WAIT_MILLIS; // no token, or the token was rejected
      }
      ApiCall.Answer answer;
      try {
        // With etag null the request carries no revalidation tag, so a full list comes back.
        answer = source.fetch(etag);
      } catch (IOException e) {
        platform.logDebug("Could not fetch the emoji list: " + e);
        return retries.nextDelayMillis();
      }
      // A 304 keeps the stored tag, pushes nothing and counts as success, so the backoff starts
      // again from its seed next time.
      if (answer.isNotModified()) {
        retries.reset();
        return REFRESH_MILLIS;
      }
      if (answer.status() == HttpURLConnection.HTTP_NOT_FOUND) {
        retries.reset();
        platform.logDebug("The bot does not offer an emoji list (HTTP 404); asking again in six hours.");
        return NOT_FOUND_RETRY_MILLIS;
      }
      // The normal cadence is returned here; if the shared state then reports rejected, later
      // cycles stop at the token check until tokenChanged brings a cycle forward.
      if (answer.status() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        errorState.markAuthenticationFailed(); // shared error state for the API clients
        return REFRESH_MILLIS; // a new token refreshes shortly regardless (tokenChanged)
      }
      if (!answer.isSuccess()) {
        platform.logDebug("Emoji list: HTTP " + answer.status() + ".");
        return retries.nextDelayMillis();
      }
      // The answer's tag is carried into the parsed list, and the stored etag is taken from there
      // below.
      var list = EmojiList.parse(answer.body(), answer.etag());
      if (list == null) {
        platform.logDebug("Emoji list: an answer that is no list.");
        return retries.nextDelayMillis();
      }
      retries.reset();
      // Replaced only after a list parsed, so a failed or unparsable answer never overwrites the
      // tag of the last good list.
      etag = list.etag();
      take(mods, list);
      return REFRESH_MILLIS;
    } catch (RuntimeException boundary) {
      // any failure backs off; the next cycle asks again
      platform.logDebug("Emoji list refresh failed: " + boundary);
      return retries.nextDelayMillis();
    }
  }

  /** records the list and, when it differs from the previous one, pushes it to every client that wants emojis — an unchanged list pushes nothing */
  private void take(ClientMods mods, EmojiList list) {
    var before = mods.emojis();
    // Stored even when unchanged, so the held list always carries the newest tag.
    mods.setEmojis(list);
    if (list.sameAs(before)) {
      return;
    }
    platform.logDebug("Emoji list: " + list.count() + " emojis.");
    for (var client : mods.emojiClients()) {
      // Each send is isolated: one client's failure is logged and the remaining clients still
      // receive the list.
      try {
        platform.sendEmojis(client.getPlayer(), list.payload());
      } catch (RuntimeException one) {
        platform.logDebug("Emoji list to " + client.getName() + " failed: " + one);
      }
    }
  }

  /** the API call, separated so the refresh logic is testable without HTTP */
  interface Source {

    ApiCall.Answer fetch(String ifNoneMatch) throws IOException;

  }

  /** the API call, real */
  private static final class ApiSource implements Source {

    private final ApiCall api;

    ApiSource(ApiCall api) {
      this.api = api;
    }

    @Override
    public ApiCall.Answer fetch(String ifNoneMatch) throws IOException {
      return api.get("https://api.chatbridge.example/api/v1/emojis", 0, ifNoneMatch);
    }

  }

}

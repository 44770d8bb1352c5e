/*
 * Reports a player's LuckPerms group set to a callback whenever a recalculation yields a set
 * different from the one last reported. attach bumps a generation counter, then tries to subscribe
 * through Hook. When LuckPerms is not ready, it starts a daemon retry timer bound to that
 * generation. Every new subscription passes through adopt, which keeps it only while its
 * generation is current, so after a detach or a newer attach a late subscription closes itself.
 * The map of last reported groups is shared by all subscriptions and cleared on detach.
 */
package eu.mc.sync.logic.services.rank;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.proxy.BehindProxy;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;

/**
 * Mirrors LuckPerms group changes to a callback, keyed on the player name and only on actual changes.
 *
 * <p>The LuckPerms classes are touched only while LuckPerms is actually found: the subscription lives in the nested {@link Hook}, loaded on first need.
 * When LuckPerms is not ready yet at attach time, attaching is retried on a daemon timer a fixed number of times.</p>
 */
public final class LuckPermsRanks {

  /** the class name probed to tell whether LuckPerms is present */
  private static final String MARKER = "net.luckperms.api.LuckPerms";

  /** the groups each player (lowercased name) was last reported with; tells a rank change from an unrelated recalculation */
  private final Map<String, List<String>> last = new ConcurrentHashMap<>();

  /** attach attempts before the retry timer gives up */
  private static final int ATTACH_ATTEMPTS = 6;

  /** seconds between the attach retries */
  private static final int ATTACH_RETRY_SECONDS = 10;

  /** the live subscription, if any */
  private volatile EventSubscription<UserDataRecalculateEvent> subscription;

  /** the attach retry timer, if one is running */
  private volatile ScheduledExecutorService retries;

  /** guards the generation and the subscription hand-over */
  private final Object lock = new Object();

  /**
   * the current attach generation — bumped by attach and by detach; an attach that completes after its generation stopped being current closes its own
   * subscription instead of keeping it.
   */
  private long generation;

  /**
   * Subscribes to LuckPerms' {@code UserDataRecalculateEvent}, unless LuckPerms is not present; retries later when LuckPerms is not ready yet.
   *
   * <p>{@code onChange} is invoked on a LuckPerms thread and must return quickly.</p>
   */
  public void attach(PlatformAdapter platform, BiConsumer<String, List<String>> onChange) {
    if (!isPresent()) {
      return;
    }
    // Each attach gets its own round; the retry timer carries it, so its attempts lose to any
    // later attach or detach.
    long round;
    synchronized (lock) {
      round = ++generation;
    }
    // The first attempt runs inline; only a not-ready answer (false) leads to the retry timer.
    if (tryAttach(platform, onChange, round)) {
      return;
    }
    retryLater(platform, onChange, round);
  }

  /** returns whether attaching is settled (done or given up); {@code false} means retry */
  private boolean tryAttach(PlatformAdapter platform, BiConsumer<String, List<String>> onChange, long round) {
    try {
      // Loading Hook resolves the LuckPerms classes; a LinkageError here counts as settled, so no
      // retry timer is started.
      return Hook.tryAttach(this, platform, onChange, round);
    } catch (LinkageError boundary) {
      // only rank sync is disabled
      platform.logSevere("Could not hook into LuckPerms, rank sync disabled", boundary);
      return true;
    }
  }

  /** retries attaching on a daemon timer until it is settled or the attempts run out */
  private void retryLater(PlatformAdapter platform, BiConsumer<String, List<String>> onChange, long round) {
    var executor = Executors.newSingleThreadScheduledExecutor(DaemonThreads.factory("luckperms-attach"));
    retries = executor; // shut down again by detach
    // With ATTACH_ATTEMPTS at 6, left counts down 5, 4 … 0, so at most six retries follow the
    // inline attempt, one every ATTACH_RETRY_SECONDS starting one period after attach returns.
    var left = new AtomicInteger(ATTACH_ATTEMPTS);
    executor.scheduleAtFixedRate(() -> {
      if (tryAttach(platform, onChange, round) || left.decrementAndGet() <= 0) {
        // The task shuts its own executor down, so the daemon thread ends as soon as attaching is
        // settled or the attempts run out.
        executor.shutdown();
      }
    }, ATTACH_RETRY_SECONDS, ATTACH_RETRY_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * Detaches from LuckPerms: cancels a running attach retry, closes the live subscription and clears the reported state. Safe to call when nothing was
   * attached.
   */
  public void detach() {
    var retrying = retries;
    retries = null;
    if (retrying != null) {
      // shutdownNow stops future attempts, but one already running may still finish; the
      // generation bump below voids that result.
      retrying.shutdownNow();
    }
    // bump the generation together with taking the subscription, so an attach still in flight closes its own subscription
    EventSubscription<UserDataRecalculateEvent> attached;
    synchronized (lock) {
      // This bump is what voids in-flight attempts: their round no longer matches in adopt, which
      // then closes what they subscribed.
      ++generation;
      attached = subscription;
      this.subscription = null;
    }
    if (attached != null) {
      try {
        attached.close();
      } catch (RuntimeException | LinkageError boundary) {
        // detached either way; the state below is cleared regardless
      }
    }
    // Cleared last, so after a reattach each player's first recalculation is reported even if
    // their groups did not change.
    last.clear();
  }

  /**
   * Hands {@code fresh}, created in {@code round}, over to the subscription field. If the generation moved on meanwhile, {@code fresh} is closed and
   * {@code false} returned; otherwise it replaces the current subscription, which is closed.
   */
  boolean adopt(EventSubscription<UserDataRecalculateEvent> fresh, long round) {
    EventSubscription<UserDataRecalculateEvent> stale;
    boolean adopted;
    synchronized (lock) {
      // Example: attach runs with round 1, detach bumps the generation to 2, then a retry
      // subscribes with round 1. adopted is false, stale is fresh, and the new subscription is
      // closed at once.
      adopted = round == generation;
      // When adopted, the displaced subscription is the one closed; it is null on the first
      // adoption.
      stale = adopted ? subscription : fresh;
      if (adopted) {
        subscription = fresh;
      }
    }
    // Closing happens outside the lock, so no LuckPerms call runs while the lock is held.
    closeQuietly(stale);
    return adopted;
  }

  private static void closeQuietly(EventSubscription<UserDataRecalculateEvent> obsolete) {
    // Null is accepted because adopt passes the previous subscription, which is null on the first
    // adoption.
    if (obsolete == null) {
      return;
    }
    try {
      obsolete.close();
    } catch (RuntimeException | LinkageError boundary) {
      // closing is best effort
    }
  }

  long roundForTest() {
    synchronized (lock) {
      return generation;
    }
  }

  /** whether a subscription is live */
  boolean isAttached() {
    // Reads the volatile field without the lock, so a concurrent adopt or detach can change the
    // answer right after it is returned.
    return subscription != null;
  }

  void attachedForTest(EventSubscription<UserDataRecalculateEvent> attached) {
    synchronized (lock) {
      this.subscription = attached;
    }
  }

  /**
   * Whether the LuckPerms API is present on the platform.
   */
  public static boolean isPresent() {
    try {
      // Only a class name is used, so probing never loads Hook or any type it references.
      Class.forName(MARKER);
      return true;
    } catch (ClassNotFoundException | LinkageError absent) {
      // a class that fails to link counts as absent too
      return false;
    }
  }

  /**
   * Forgets what was last reported for {@code playerName}, so the next recalculation reports the groups again.
   */
  public void forget(String playerName) {
    if (playerName != null) {
      // Lowercased with Locale.ROOT to match report's key, so "Steve" and "steve" forget the same
      // entry.
      last.remove(playerName.toLowerCase(Locale.ROOT));
    }
  }

  /**
   * Reports {@code user}'s groups; calls {@code onChange} only if they changed since the last report. Package-private as a test seam.
   */
  void report(User user, ContextSet context, BiConsumer<String, List<String>> onChange) {
    // The plain variant counts grants whose context is satisfied by the given context.
    report(user, context, false, onChange);
  }

  /** variant that, when {@code networkWide} is set, only counts grants without any context */
  void report(User user, ContextSet context, boolean networkWide, BiConsumer<String, List<String>> onChange) {
    Hook.report(last, user, context, networkWide, onChange);
  }

  /** the reportable groups of {@code user}: inheritance nodes, value true, not expired, applicable to {@code context} — group names, lowercased, sorted */
  static List<String> groupsOf(User user, ContextSet context) {
    return Hook.groupsOf(user, context, false);
  }

  /** variant that, when {@code networkWide} is set, only counts grants without any context */
  static List<String> groupsOf(User user, ContextSet context, boolean networkWide) {
    return Hook.groupsOf(user, context, networkWide);
  }

  /**
   * Everything that touches LuckPerms classes; loaded only when LuckPerms is present.
   */
  private static final class Hook {

    /**
     * Subscribes to LuckPerms' recalculation events. Returns {@code false} while LuckPerms is not ready yet (retry later), {@code true} once attaching is
     * settled — subscribed, superseded by a newer generation, or failed for good.
     */
    static boolean tryAttach(LuckPermsRanks host, PlatformAdapter platform, BiConsumer<String, List<String>> onChange, long round) {
      try {
        // LuckPermsProvider.get throws IllegalStateException until LuckPerms has loaded; the catch
        // below reads that as not-ready and lets the timer retry.
        final LuckPerms luckPerms = LuckPermsProvider.get();
        var events = luckPerms.getEventBus();
        // Decided once per attach; the handler keeps this value for the life of the subscription,
        // so a change takes effect only after detach and attach.
        boolean networkWide = BehindProxy.applies(platform);
        // The static context is fetched inside the handler on every event, so each report uses the
        // server's current context; all handlers write the host's shared map.
        var fresh = events.subscribe(UserDataRecalculateEvent.class, event -> LuckPermsRanks.Hook.report(
            host.last,
            event.getUser(),
            luckPerms.getContextManager().getStaticContext(),
            networkWide,
            onChange));
        // the generation moved on meanwhile: adopt already closed the fresh subscription
        if (!host.adopt(fresh, round)) {
          // Settled rather than retried: a newer attach or a detach owns the subscription state
          // now.
          return true;
        }
        if (platform.getDevMode()) {
          platform.logInfo("LuckPerms found, syncing ranks to Discord.");
        }
        return true;
      } catch (IllegalStateException ignored) {
        // LuckPerms not loaded yet — keep trying
        return false;
      } catch (RuntimeException | LinkageError boundary) {
        // Any other failure gives up for good; returning true also makes a running retry timer
        // shut itself down.
        platform.logSevere("Could not hook into LuckPerms, rank sync disabled", boundary);
        return true;
      }
    }

    static void report(
        Map<String, List<String>> last,
        User user,
        ContextSet context,
        boolean networkWide,
        BiConsumer<String, List<String>> onChange) {
      String name = user.getUsername();
      // LuckPerms users without a username have nothing to key on
      if (name == null || name.isEmpty()) {
        return;
      }
      List<String> groups = groupsOf(user, context, networkWide);
      // Stored before comparing, so the map always holds the latest set. The first report for a
      // name compares against null and always fires, even for an empty list. Example: the map
      // holds [admin, vip] for steve; a recalculation yielding vip and admin sorts to [admin,
      // vip], equals prev, and calls nothing.
      var prev = last.put(name.toLowerCase(Locale.ROOT), groups);
      if (groups.equals(prev)) {
        return;
      }
      // The callback gets the name as LuckPerms spells it, while the map key is lowercased.
      onChange.accept(name, groups);
    }

    static List<String> groupsOf(User user, ContextSet context, boolean networkWide) {
      List<String> result = new ArrayList<>();
      user.getNodes(NodeType.INHERITANCE).forEach(node -> {
        // Negated grants and expired temporary grants are skipped, so a group lost through expiry
        // shows up as a shorter list.
        if (!node.getValue() || node.hasExpired()) {
          return;
        }
        // network-wide: only grants without any context; otherwise: grants whose context this server satisfies
        if (!(networkWide ? node.getContexts().isEmpty() : node.getContexts().isSatisfiedBy(context))) {
          return;
        }
        String groupName = node.getGroupName();
        // Blank group names are dropped; a group granted by two qualifying nodes appears once.
        if (groupName != null && !groupName.isEmpty()) {
          String lowered = groupName.toLowerCase(Locale.ROOT);
          if (!result.contains(lowered)) {
            result.add(lowered);
          }
        }
      });
      // sorted so that reports compare equal
      Collections.sort(result);
      // The returned list is the same instance report stores in the map and passes to the
      // callback.
      return result;
    }
  }
}

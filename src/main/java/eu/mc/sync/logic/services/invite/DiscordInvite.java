/*
 * Fetches the server's Discord invite from the backend and turns it into either plain chat lines
 * or a tellraw command. `fetch` hands the work to one daemon worker thread with a bounded queue.
 * That worker calls the synchronized `fetchNow`, which serves a cached answer until it expires or
 * until `forget` bumps a generation counter. Backend answers go through `parse`, which keeps only
 * enabled http(s) links. `lines` and `tellraw` are static and work on the resulting `Invite`,
 * which callers pass on after the callback.
 */
package eu.mc.sync.logic.services.invite;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCall;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * A Discord link served by the backend, which can be turned off there. When the backend has no
 * link, {@code /discord} says so instead of showing one.
 */
public final class DiscordInvite {

    /** How long a successful answer is kept before it is asked for again. */
    static final long KEEP_MILLIS = 10 * 60 * 1000L;
    /** How long a failed lookup is kept before it is tried again. */
    static final long KEEP_FAILURE_MILLIS = 60 * 1000L;

    /** Shown instead of a link. */
    public static final String NOT_SET_UP = "§9[MC-Sync] §7There is no Discord link set up on this server.";

    /** The link as the backend describes it. */
    public static final class Invite {
        /**
         * The one disabled invite, with a null url, returned for every non-2xx status, disabled
         * flag, bad link, missing token or thrown failure.
         */
        private static final Invite NONE = new Invite(null, null);

        private final String url;
        /**
         * Optional display text, possibly several lines; null makes `lines` and `tellraw` build a
         * default sentence around the url.
         */
        private final String text;

        private Invite(String url, String text) {
            this.url = url;
            this.text = text;
        }

        public boolean isEnabled() {
            return url != null;
        }

        /** {@code https://...} or {@code http://...}. */
        public String url() {
            return url;
        }

        public String text() {
            return text;
        }
    }

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final ApiCall api;
    private final LongSupplier clock;

    /**
     * Generation counter: `forget` increments it, and a kept answer is only reused while `keptFor`
     * still equals it.
     */
    private final AtomicLong forgotten = new AtomicLong();

    /**
     * These three fields are only read and written inside synchronized `fetchNow`.
     */
    private Invite kept;
    private long keptUntil;
    private long keptFor;

    public DiscordInvite(PlatformAdapter platform, ApiErrorState errorState) {
        this(platform, errorState, new ApiCall(platform, errorState), System::currentTimeMillis);
    }

    /**
     * Lets the backend call and the clock be supplied, so cache expiry can be driven without
     * waiting.
     */
    DiscordInvite(PlatformAdapter platform, ApiErrorState errorState, ApiCall api, LongSupplier clock) {
        this.platform = platform;
        this.errorState = errorState;
        this.api = api;
        this.clock = clock;
    }

    /**
     * Fetches the link off the calling thread. Failures are never thrown; only the log says why.
     */
    public void fetch(Consumer<Invite> done) {
        // The callback runs on the worker thread, not on the caller's thread, and is never called
        // for a dropped request.
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    done.accept(DiscordInvite.this.fetchNow());
                }
            });
        } catch (RejectedExecutionException full) {
            // The queue is full: this request is dropped.
            platform.logDebug("/discord: too many requests waiting, one dropped.");
        }
    }

    /**
     * Each instance gets its own pool; the field initializer runs before the constructor body, and
     * `QUEUE` is a compile-time constant, so it is already set.
     */
    private final ThreadPoolExecutor worker = worker();

    private static ThreadPoolExecutor worker() {
        // One thread with a bounded queue.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(QUEUE), DaemonThreads.factory("discord-invite"));
        // The single thread ends after 30 idle seconds and `execute` starts a new one on demand.
        // With one task running and 32 waiting, the next `fetch` is rejected.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Drops the kept link, so the next {@code /discord} asks the backend again.
     */
    public void forget() {
        // Nothing is cleared and no lock is taken; the kept entry simply stops matching the new
        // generation in `fetchNow`.
        forgotten.incrementAndGet();
    }

    synchronized Invite fetchNow() {
        long now = clock.getAsLong();
        // The generation is read before the backend call. If `forget` runs during the call, this
        // result is stored under the old generation and the next call asks again.
        long generation = forgotten.get();

        // Example: fetched at 1000 ms under generation 0, so it is reused until 601000 ms. After
        // one `forget`, the generation is 1 and the backend is asked even before then.
        if (kept != null && keptFor == generation && now < keptUntil) {
            return kept;
        }

        Invite fetched;
        boolean known;
        // Without a usable token, or once the backend rejected it, there is nothing to ask.
        if (ApiToken.isConfigured(platform.getApiToken()) && !errorState.isRejected()) {
            try {
                ApiCall.Answer answer = api.get("https://api.backend.example/api/v1/discord-invite", 0);
                fetched = parse(answer.status(), answer.body());
                // Only a successful status counts as known. A non-2xx answer is parsed as NONE and
                // kept only for the short failure time.
                known = answer.isSuccess();
            } catch (Exception failure) {
                // The backend said nothing: the answer is not known, so it is asked for again soon.
                platform.logDebug("Could not fetch the Discord invite: " + failure);
                fetched = Invite.NONE;
                known = false;
            }
        } else {
            fetched = Invite.NONE;
            known = false;
        }

        kept = fetched;
        keptFor = generation;
        // Example: now = 1000 gives keptUntil 601000 on success and 61000 otherwise. A missing
        // token is also rechecked every minute.
        keptUntil = now + (known ? KEEP_MILLIS : KEEP_FAILURE_MILLIS);
        return fetched;
    }

    /** How many fetches may wait for the worker. */
    static final int QUEUE = 32;

    /** Reads the backend's answer. Anything that is not a complete, sensible link reads as "not
     *  set up" rather than as a crash in the middle of a player's command. */
    static Invite parse(int status, String body) {
        // Any non-2xx status is treated as no link, without reading the body.
        if (status < 200 || status >= 300) {
            return Invite.NONE;
        }

        JsonObject json = JsonUtils.parseObject(body);

        // A missing `enabled` flag counts as false.
        if (!JsonUtils.flag(json, "enabled", false)) {
            return Invite.NONE;
        }

        String url = JsonUtils.text(json, "url");
        // A space would end the link early once printed, so such urls are refused.
        if (url == null || url.contains(" ")) {
            return Invite.NONE;
        }

        // Only http and https links are accepted. Anything else (a custom scheme, a bare domain)
        // is refused rather than handed to tellraw.
        String lower = url.toLowerCase(Locale.ROOT);
        // The scheme check ignores case, but the url is kept exactly as sent.
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
            return Invite.NONE;
        }

        // The text is taken as is and may be null.
        return new Invite(url, JsonUtils.text(json, "text"));
    }

    /**
     * The message, one line per entry, ready to be printed when tellraw is not available. The link
     * always appears in full.
     */
    public static List<String> lines(Invite invite) {
        List<String> lines = new ArrayList<>();

        // A null invite is accepted here and reads as not set up.
        if (invite == null || !invite.isEnabled()) {
            lines.add(NOT_SET_UP);
            return lines;
        }

        String text = invite.text();
        if (text == null) {
            text = "Join us on Discord: " + invite.url();
        }

        // Both \n and \r\n separate lines, and each line gets its own colour prefix.
        for (String line : text.split("\\r?\\n")) {
            lines.add("§7" + line);
        }

        // Example: the text "Chat with us" has no url in it, so a second line with just the url is
        // added.
        if (!text.contains(invite.url())) {
            lines.add("§b" + invite.url());
        }

        return lines;
    }

    /**
     * A tellraw command for the player, with every occurrence of the link made clickable.
     */
    public static String tellraw(String player, Invite invite) {
        JsonArray parts = new JsonArray();
        parts.add(new JsonPrimitive(""));

        // Expects an enabled invite; only such an invite has a url to place and search for.
        String text = invite.text();
        if (text == null) {
            text = "Join us on Discord: " + invite.url();
        }

        // Appending the url when it is absent guarantees that at least one part is clickable.
        if (!text.contains(invite.url())) {
            text = text + "\n" + invite.url();
        }

        int cursor = 0;
        int link;
        // Example: "A U B U" gives plain "A ", link U, plain " B ", link U, then an empty plain
        // part. The url is never empty, so the cursor always moves forward.
        while ((link = text.indexOf(invite.url(), cursor)) >= 0) {
            parts.add(plain(text.substring(cursor, link)));
            parts.add(link(invite.url()));
            cursor = link + invite.url().length();
        }
        // The remainder after the last link is always added, even when it is empty.
        parts.add(plain(text.substring(cursor)));

        // Gson's `toString` gives the compact JSON array that tellraw reads as a component list.
        return "tellraw " + player + " " + parts;
    }

    private static JsonObject plain(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        part.addProperty("color", "gray");
        return part;
    }

    private static JsonObject link(String url) {
        JsonObject click = new JsonObject();
        click.addProperty("action", "open_url");
        // The name has changed between versions of the protocol, and getting it wrong is not
        // rejected loudly: the link is simply not clickable. Sending both costs nothing.
        click.addProperty("value", url);
        // Second click event in the other field layout, so the link stays clickable under either
        // protocol naming.
        JsonObject modern = new JsonObject();
        modern.addProperty("action", "open_url");
        modern.addProperty("url", url);

        JsonObject part = new JsonObject();
        part.addProperty("text", url);
        part.addProperty("color", "aqua");
        part.addProperty("underlined", true);
        part.add("clickEvent", click);
        part.add("click_event", modern);
        return part;
    }
}

/*
 * The one clock events are stamped with: the current time in UTC, so every interaction carries the
 * same zone whatever the server's own time zone is.
 */
package eu.mc.sync.logic.services.general;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Event timestamps.
 */
public final class TimestampService {

    private TimestampService() {
    }

    /**
     * Now, in UTC.
     */
    public static ZonedDateTime get() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }
}

/*
 * Tests of BatchService: journalled events come back in order after a restart.
 */
package eu.mc.sync.logic.services.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.LocalPlatform;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchServiceTest {

    /**
     * Both service instances share this folder, so the second one reads the journal the first one
     * wrote.
     */
    @TempDir
    File queue;

    @Test
    void journalledEventsComeBackInOrderAfterARestart() {
        // The platform answers only getApiToken.
        PlatformAdapter platform = LocalPlatform.of(Map.of("getApiToken", args -> "token"));
        BatchService before = new BatchService(null, platform, QueueSettings.defaults(), queue, false);
        before.queueInteraction(new InteractionTO("Steve", ZonedDateTime.now(), "message", "first"));
        before.queueInteraction(new InteractionTO("Alex", ZonedDateTime.now(), "message", "second"));
        // The server stops without sending anything: the journal is all that is left.
        before.journalForTest().close(2000);

        // A second service over the same queue folder plays the restarted server.
        BatchService after = new BatchService(null, platform, QueueSettings.defaults(), queue, false);
        List<String> restored = new ArrayList<>();
        // Recovered entries come back in journal order, so comparing the messages checks the order
        // as well as the content.
        for (QueueJournal.Entry entry : after.journalForTest().recovered().events) {
            restored.add(entry.interaction.getMessage());
        }
        assertEquals(List.of("first", "second"), restored);
        // The two recovered entries count as queued again after the restart, not just as read
        // back.
        assertEquals(2, after.queuedEvents());
        after.journalForTest().close(2000);
    }
}

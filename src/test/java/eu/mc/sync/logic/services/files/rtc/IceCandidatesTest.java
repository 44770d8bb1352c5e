/*
 * Tests of IceCandidates: only public candidates are kept.
 */
package eu.mc.sync.logic.services.files.rtc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IceCandidatesTest {

    @Test
    void onlyPublicCandidatesAreKept() {
        String sdp = "v=0\r\n"
                + "a=candidate:1 1 UDP 2122252543 192.168.1.20 50000 typ host\r\n"
                + "a=candidate:2 1 UDP 2122252543 abc-def.local 50001 typ host\r\n"
                + "a=candidate:3 1 UDP 1686052607 203.0.113.7 50002 typ srflx raddr 0.0.0.0 rport 0\r\n"
                + "a=candidate:4 1 UDP 1686052607 100.64.1.1 50003 typ srflx\r\n"
                + "a=candidate:5 1 UDP 1686052607 fd00::1 50004 typ host\r\n"
                + "a=end-of-candidates\r\n";
        // Only candidate 3 is kept. The non-candidate lines v=0 and end-of-candidates pass through
        // unchanged, as does candidate 3's raddr 0.0.0.0.
        assertEquals("v=0\r\n"
                + "a=candidate:3 1 UDP 1686052607 203.0.113.7 50002 typ srflx raddr 0.0.0.0 rport 0\r\n"
                + "a=end-of-candidates\r\n", IceCandidates.remotePublicOnly(sdp));
    }
}

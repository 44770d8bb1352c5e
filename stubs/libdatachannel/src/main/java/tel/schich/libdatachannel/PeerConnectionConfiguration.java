/*
 * Stand-in for libdatachannel-java (see PeerConnection): a peer's settings, as an immutable value
 * whose with... methods each return a changed copy. The stand-in connects on loopback only, so it
 * keeps the STUN servers and the port range without using them.
 */
package tel.schich.libdatachannel;

import java.net.URI;
import java.util.Collection;
import java.util.List;

/**
 * The settings a peer is created with.
 */
public final class PeerConnectionConfiguration {

    /** No ICE servers and the library's own port range. */
    public static final PeerConnectionConfiguration DEFAULT = new PeerConnectionConfiguration(List.of(), (short) 0, (short) 0);

    private final List<URI> iceServers;
    private final short portRangeBegin;
    private final short portRangeEnd;

    private PeerConnectionConfiguration(List<URI> iceServers, short portRangeBegin, short portRangeEnd) {
        this.iceServers = iceServers;
        this.portRangeBegin = portRangeBegin;
        this.portRangeEnd = portRangeEnd;
    }

    /** A copy with these ICE (STUN) servers. */
    public PeerConnectionConfiguration withIceServers(Collection<URI> servers) {
        return new PeerConnectionConfiguration(List.copyOf(servers), portRangeBegin, portRangeEnd);
    }

    /** A copy whose local ports start here. */
    public PeerConnectionConfiguration withPortRangeBegin(short begin) {
        return new PeerConnectionConfiguration(iceServers, begin, portRangeEnd);
    }

    /** A copy whose local ports end here. */
    public PeerConnectionConfiguration withPortRangeEnd(short end) {
        return new PeerConnectionConfiguration(iceServers, portRangeBegin, end);
    }
}

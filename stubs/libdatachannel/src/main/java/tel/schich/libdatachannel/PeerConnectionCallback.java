/*
 * Stand-in for libdatachannel-java (see PeerConnection): the callbacks a peer connection's event
 * containers take. Each gets the peer first, then what happened.
 */
package tel.schich.libdatachannel;

/**
 * Callbacks of a peer connection.
 */
public interface PeerConnectionCallback {

    /** The candidate gathering moved to a new state. */
    interface GatheringStateChange {
        void onGatheringStateChange(PeerConnection peer, GatheringState state);
    }

    /** The connection moved to a new state. */
    interface StateChange {
        void onStateChange(PeerConnection peer, PeerState state);
    }

    /** The remote side opened a data channel. */
    interface DataChannel {
        void onDataChannel(PeerConnection peer, tel.schich.libdatachannel.DataChannel channel);
    }
}

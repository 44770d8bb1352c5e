/*
 * Stand-in for libdatachannel-java (see PeerConnection): the callbacks a data channel's event
 * containers take. Each gets the channel first.
 */
package tel.schich.libdatachannel;

import java.nio.ByteBuffer;

/**
 * Callbacks of a data channel.
 */
public interface DataChannelCallback {

    /** A binary message arrived; the buffer holds it whole. */
    interface Message {
        void onMessage(DataChannel channel, ByteBuffer message);
    }

    /** The channel is closed, by either side. */
    interface Closed {
        void onClosed(DataChannel channel);
    }
}

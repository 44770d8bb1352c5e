/*
 * Stand-in for libdatachannel-java (tel.schich:libdatachannel-java), the WebRTC data channel
 * library the plug-in's direct channels call by reflection; it is not served here, and its native
 * part could not run here either. Only the classes and members those calls name exist, written
 * from the calls. Instead of ICE, DTLS and SCTP, a data channel's messages travel over one TCP
 * connection on the loopback address. The offer names the offering side's port in an SDP line of
 * its own, "a=x-loopback-port:<port>" (the map share drops a=candidate lines with loopback
 * addresses, so the port can't ride on one). setRemoteDescription takes that offer, writes the
 * answer, completes gathering at once and connects to the port in the background; the connection
 * stands for the one data channel the offering side opens, and ends with it. Each message on it is
 * a 4-byte big-endian length followed by the message's bytes. The STUN servers and the port range
 * of the configuration are kept but not used, as nothing leaves this machine.
 */
package tel.schich.libdatachannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answering side of a peer connection.
 */
public final class PeerConnection implements AutoCloseable {

    /** The offer's line naming the port the offering side listens on. */
    static final Pattern PORT_LINE = Pattern.compile("(?m)^a=x-loopback-port:(\\d{1,5})\\s*$");
    /** The offer's media id, which the answer repeats. */
    private static final Pattern MID = Pattern.compile("(?m)^a=mid:(\\S+)\\s*$");

    private static final SecureRandom RANDOM = new SecureRandom();

    public final EventListenerContainer<PeerConnectionCallback.GatheringStateChange> onGatheringStateChange = new EventListenerContainer<>();
    public final EventListenerContainer<PeerConnectionCallback.StateChange> onStateChange = new EventListenerContainer<>();
    public final EventListenerContainer<PeerConnectionCallback.DataChannel> onDataChannel = new EventListenerContainer<>();

    private final PeerConnectionConfiguration configuration;
    private volatile String localDescription;
    private volatile DataChannel channel;
    private volatile boolean closed;

    private PeerConnection(PeerConnectionConfiguration configuration) {
        this.configuration = configuration;
    }

    /** A new peer with these settings; it does nothing until it gets the remote description. */
    public static PeerConnection createPeer(PeerConnectionConfiguration configuration) {
        return new PeerConnection(configuration);
    }

    /**
     * Takes the remote side's offer: the answer becomes the local description, gathering completes, and the
     * connection to the offer's port is made in the background. An offer without that port can't be answered.
     */
    public void setRemoteDescription(String sdp, SessionDescriptionType type) {
        if (type != SessionDescriptionType.OFFER) {
            throw new IllegalStateException("This side only answers offers");
        }
        Matcher port = PORT_LINE.matcher(sdp);
        if (!port.find()) {
            throw new IllegalArgumentException("The offer names no loopback port");
        }
        Matcher mid = MID.matcher(sdp);
        localDescription = answer(mid.find() ? mid.group(1) : "0");
        onGatheringStateChange.fire(listener -> listener.onGatheringStateChange(this, GatheringState.RTC_GATHERING_COMPLETE));
        int remote = Integer.parseInt(port.group(1));
        Thread connecting = new Thread(() -> connect(remote), "libdatachannel-stand-in");
        connecting.setDaemon(true);
        connecting.start();
    }

    /** The local description, the answer; null before the offer is set. */
    public String localDescription() {
        return localDescription;
    }

    /** Closes the data channel, if any, and ends the peer. */
    @Override
    public void close() {
        closed = true;
        DataChannel open = channel;
        if (open != null) {
            open.close();
        }
    }

    /** Connects, announces the data channel and reads its messages until the connection ends. */
    private void connect(int port) {
        state(PeerState.RTC_CONNECTING);
        DataChannel opened;
        try {
            opened = new DataChannel(new Socket(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            state(PeerState.RTC_FAILED);
            return;
        }
        channel = opened;
        if (closed) {
            opened.close();
            return;
        }
        state(PeerState.RTC_CONNECTED);
        onDataChannel.fire(listener -> listener.onDataChannel(this, opened));
        opened.read();
        state(PeerState.RTC_CLOSED);
    }

    private void state(PeerState state) {
        onStateChange.fire(listener -> listener.onStateChange(this, state));
    }

    /** A plain SDP answer for one data channel on the given media id. */
    private static String answer(String mid) {
        byte[] user = new byte[4];
        byte[] password = new byte[12];
        RANDOM.nextBytes(user);
        RANDOM.nextBytes(password);
        String[] lines = {
            "v=0",
            "o=- " + (RANDOM.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1",
            "s=-",
            "t=0 0",
            "a=group:BUNDLE " + mid,
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel",
            "c=IN IP4 0.0.0.0",
            "a=mid:" + mid,
            "a=ice-ufrag:" + HexFormat.of().formatHex(user),
            "a=ice-pwd:" + HexFormat.of().formatHex(password),
            "a=setup:active",
            "a=sctp-port:5000",
        };
        return String.join("\r\n", lines) + "\r\n";
    }
}

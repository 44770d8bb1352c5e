/*
 * Stand-in for libdatachannel-java (see PeerConnection): the data channel, here one loopback TCP
 * connection. sendMessage writes a message as its 4-byte big-endian length and its bytes, at once,
 * so nothing waits in the channel; the peer's reading thread passes each message that arrives to
 * the onMessage listeners and calls the onClosed listeners once the connection ends, whichever
 * side ended it.
 */
package tel.schich.libdatachannel;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * A data channel the remote side opened.
 */
public final class DataChannel implements AutoCloseable {

    public final EventListenerContainer<DataChannelCallback.Message> onMessage = new EventListenerContainer<>();
    public final EventListenerContainer<DataChannelCallback.Closed> onClosed = new EventListenerContainer<>();

    private final Socket socket;
    private final DataOutputStream out;

    DataChannel(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Sends the buffer's remaining bytes as one binary message; fails once the channel is closed. */
    public void sendMessage(ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        synchronized (out) {
            try {
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                throw new UncheckedIOException("The data channel is closed", e);
            }
        }
    }

    /** What is waiting to be sent: nothing, as messages are written at once. */
    public int bufferedAmount() {
        return 0;
    }

    /** Ends the connection; the remote side sees the channel closed. */
    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Closed either way.
        }
    }

    /** Reads messages until the connection ends, then tells the onClosed listeners. */
    void read() {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                int length = in.readInt();
                if (length < 0) {
                    break;
                }
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                onMessage.fire(listener -> listener.onMessage(this, ByteBuffer.wrap(bytes)));
            }
        } catch (IOException ended) {
            // The connection is over.
        } finally {
            close();
            onClosed.fire(listener -> listener.onClosed(this));
        }
    }
}

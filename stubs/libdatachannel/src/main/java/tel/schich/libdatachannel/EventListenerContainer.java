/*
 * Stand-in for libdatachannel-java (see PeerConnection): the container of one event's listeners
 * that peers and channels expose as public fields. register adds a listener; the stand-in calls
 * each registered listener, in order, when the event happens.
 */
package tel.schich.libdatachannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The listeners of one event.
 *
 * @param <T> the event's callback type
 */
public final class EventListenerContainer<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();

    /** Adds a listener, called on each later event. */
    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls every listener; one that throws does not keep the others from hearing of it. */
    void fire(Consumer<T> call) {
        for (T listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException ignored) {
                // A listener's failure is its own.
            }
        }
    }
}

/*
 * Stand-in for libdatachannel-java (see PeerConnection): the states of a peer connection.
 */
package tel.schich.libdatachannel;

/**
 * Where a peer connection stands.
 */
public enum PeerState {
    RTC_NEW,
    RTC_CONNECTING,
    RTC_CONNECTED,
    RTC_DISCONNECTED,
    RTC_FAILED,
    RTC_CLOSED
}

/*
 * Stand-in for libdatachannel-java (see PeerConnection): the states of candidate gathering.
 */
package tel.schich.libdatachannel;

/**
 * Where candidate gathering stands.
 */
public enum GatheringState {
    RTC_GATHERING_NEW,
    RTC_GATHERING_INPROGRESS,
    RTC_GATHERING_COMPLETE
}

/*
 * Stand-in for libdatachannel-java (see PeerConnection): which side's description an SDP is.
 */
package tel.schich.libdatachannel;

/**
 * The kind of a session description.
 */
public enum SessionDescriptionType {
    OFFER,
    ANSWER
}

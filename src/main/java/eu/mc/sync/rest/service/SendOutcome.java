/*
 * The three ways one send of an interaction batch can end, as InteractionBatchService judges the
 * backend's answer and BatchService acts on it: settle the batch, hold it for another try, or drop
 * it as refused.
 */
package eu.mc.sync.rest.service;

/** What became of one attempt to deliver an interaction batch. */
public enum SendOutcome {
    /** The backend took the batch; it is done. */
    DELIVERED,
    /** Nothing was decided (unreachable, throttled, failing, or the token is refused); send it again later. */
    RETRY_LATER,
    /** The backend refused the batch itself; sending it again would be refused again. */
    DISCARD
}

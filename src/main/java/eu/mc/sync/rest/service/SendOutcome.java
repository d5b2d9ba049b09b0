package eu.mc.sync.rest.service;

/**
 * What the sender of a batch should do with it after one attempt.
 */
public enum SendOutcome {

    /** The API took the batch. */
    DELIVERED,

    /** The batch could not be delivered now; it is kept and sent again later. */
    RETRY_LATER,

    /** The batch can never be delivered; it is dropped. */
    DISCARD
}

package com.dorlalix.client.capture;

/** State of one subscribed remote video track ({@code VideoStreamManager}). */
public enum ReceiverState {
    /** Subscribed, no frame received yet. */
    SUBSCRIBED,
    /** Frames are arriving. */
    RECEIVING,
    /** Frames stopped arriving for longer than the stall timeout. */
    STALLED,
    /** The track was unsubscribed or its stream ended. */
    ENDED
}

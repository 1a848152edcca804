package com.dorlalix.client.capture;

/** Lifecycle of the local webcam capture and its publication ({@code VideoPublisher}). */
public enum PublisherState {
    IDLE,
    STARTING,
    ACTIVE,
    STOPPING,
    /** Sticky until the next start: the failure reason and details stay readable. */
    FAILED
}

package com.dorlalix.client.capture;

/**
 * The daemon pump thread a capture back-end drains its source on, and the bounded wait for it on
 * stop. Daemon, so a pump left running never keeps the game from exiting.
 */
final class PumpThreads {

    private PumpThreads() {}

    /** Starts {@code body} on a new daemon thread named {@code name}. */
    static Thread start(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Waits up to {@code timeoutMs} for {@code thread} (null: nothing to wait for) to end. An
     * interrupt ends the wait early and stays set for the caller.
     */
    static void join(Thread thread, long timeoutMs) {
        if (thread == null) return;
        try {
            thread.join(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Forwards a JSON snapshot to the current ControlPoller, or drops it silently when no poller is
 * active.
 */
package com.dorlalix.control;

public final class ChannelSnapshotSink {

    private ChannelSnapshotSink() {
    }

    public static void push(String json) {
        ControlPoller poller = ControlPoller.current();
        if (poller != null) {
            poller.postSnapshot(json);
        }
    }
}

package com.dorlalix.session;

import com.dorlalix.DorlaLix;
import com.dorlalix.license.LicenseManager;
import com.dorlalix.license.LicenseValidator;
import com.dorlalix.license.RateLimitedException;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drains the {@link SessionLogStore} to the backend every 5 minutes.
 *
 * <p>One batch on the wire per flush. Anything still unsent stays in the
 * store and goes out at the next tick. After a rate-limit response,
 * automatic flushes are held off until {@link #flushNotBeforeMillis}.</p>
 *
 * <p>The final flush in {@link #stop()} ignores {@link #flushNotBeforeMillis}.</p>
 */
public class SessionReporter {

    private static final int FLUSH_INTERVAL_SECONDS = 300; // 5 min
    private static final int MAX_BATCH_SIZE = 500;

    /** Default hold-off when a rate-limit arrives without a usable retry-after.
     *  Matches the flush cadence. */
    static final long DEFAULT_RATE_LIMIT_BACKOFF_SECONDS = 300;
    /** Cap on any backend-provided hold-off so a misbehaving backend can't park
     *  buffered session events indefinitely. */
    static final long MAX_RATE_LIMIT_BACKOFF_SECONDS = 3600;

    private final SessionLogStore store;
    private final LicenseValidator validator;
    private final LicenseManager licenseManager;
    private ScheduledExecutorService scheduler;
    private final AtomicBoolean inflight = new AtomicBoolean(false);
    /**
     * System-millis timestamp before which automatic flushes are skipped. Set
     * after a rate-limit based on the backend's retry-after; cleared on the
     * next successful report. Scheduled and {@link #nudge()} flushes honour it;
     * only the final flush in {@link #stop()} bypasses it.
     */
    private volatile long flushNotBeforeMillis = 0;

    public SessionReporter(SessionLogStore store, LicenseValidator validator, LicenseManager licenseManager) {
        this.store = store;
        this.validator = validator;
        this.licenseManager = licenseManager;
    }

    public void start() {
        // Calling start again while running does nothing. It does restart after stop, because stop
        // nulls the scheduler.
        if (scheduler != null && !scheduler.isShutdown()) return;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DorlaLix-SessionReporter");
            // A daemon thread, so a missing stop call does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // The first flush happens one full interval after start, not immediately.
        scheduler.scheduleWithFixedDelay(this::tick,
            FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
        DorlaLix.LOGGER.info("[SessionReporter] started (flush every {}s)", FLUSH_INTERVAL_SECONDS);
    }

    public void stop() {
        if (scheduler == null) return;
        // Shutdown comes before the final flush so no new scheduled ticks start. A tick already
        // running may still hold the inflight flag, making the final flush a no-op.
        scheduler.shutdown();
        try {
            // join blocks the caller until the final batch is acknowledged or fails.
            flush(true).join();
        } catch (Exception ignored) {
            // best-effort final flush; shutdown proceeds regardless
        }
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            scheduler.shutdownNow();
        }
        scheduler = null;
        DorlaLix.LOGGER.info("[SessionReporter] stopped");
    }

    /** Schedule one flush in 1s. */
    public void nudge() {
        ScheduledExecutorService s = scheduler;
        if (s == null || s.isShutdown()) return;
        try {
            // A nudge still goes through tick, so it honours the rate-limit hold-off and the
            // inflight guard.
            s.schedule(this::tick, 1, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) {
            // shutdown raced
        }
    }

    private void tick() {
        try {
            // The returned future is not awaited. The tick returns as soon as the request starts.
            flushOnce();
        } catch (Throwable t) {
            // Last-resort safety net so a single bad tick doesn't kill
            // the scheduleWithFixedDelay chain.
            DorlaLix.LOGGER.error("[SessionReporter] tick failed: {}", t.getMessage());
        }
    }

    /**
     * Read all unsynced events, report them, and mark those that were
     * accepted as synced. No-op if unlicensed, still rate-limited, or another
     * flush is in-flight.
     */
    public CompletableFuture<Void> flushOnce() {
        return flush(false);
    }

    private CompletableFuture<Void> flush(boolean ignoreRateLimit) {
        String licenseKey = licenseManager.getLicenseKey();
        // With no license key, nothing is sent and events stay buffered.
        if (licenseKey == null) return CompletableFuture.completedFuture(null);
        if (!ignoreRateLimit && System.currentTimeMillis() < flushNotBeforeMillis) {
            return CompletableFuture.completedFuture(null); // still rate-limited; retry once cleared
        }
        // Only one flush at a time. A concurrent call returns completed without sending.
        if (!inflight.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }

        List<SessionEvent> all = store.loadUnsynced();
        if (all.isEmpty()) {
            // The inflight flag must be released on every early return after it was taken, or
            // flushing would stop for good.
            inflight.set(false);
            return CompletableFuture.completedFuture(null);
        }

        // Send at most MAX_BATCH_SIZE events; the rest gets picked up on a
        // later tick.
        List<SessionEvent> batch = all.size() > MAX_BATCH_SIZE
            ? all.subList(0, MAX_BATCH_SIZE)
            : all;

        // Only ids the backend acknowledges are marked synced. Anything rejected stays unsynced
        // and is sent again later.
        return validator.reportSessions(licenseKey, batch).thenAccept(ack -> {
            // Any successful reply clears the hold-off, even one that syncs nothing.
            flushNotBeforeMillis = 0; // success clears any rate-limit hold-off
            if (ack != null && ack.synced() != null && !ack.synced().isEmpty()) {
                store.markSynced(ack.synced());
                DorlaLix.LOGGER.info("[SessionReporter] flushed {}/{} events",
                    ack.synced().size(), batch.size());
            }
            // Pass trial minutes and extension resolutions from the ack on to the license manager.
            if (ack != null) {
                licenseManager.updateTrialMinutes(ack.trialMinutesRemaining(), ack.trialMinutesTotal());
                licenseManager.handleExtensionResolutions(ack.extensionResolutions());
            }
        }).exceptionally(e -> {
            // Honour a rate-limit hold-off so the next tick doesn't re-fire the
            // rejected batch; everything else keeps the "will retry" log.
            long holdOff = rateLimitBackoffSeconds(e);
            if (holdOff > 0) {
                // For example, a retry-after of 120 s sets the next allowed flush to now plus
                // 120000 ms.
                flushNotBeforeMillis = System.currentTimeMillis() + holdOff * 1000L;
                DorlaLix.LOGGER.warn("[SessionReporter] rate-limited by the backend ({} events buffered) — next flush in {}s",
                    batch.size(), holdOff);
            } else {
                DorlaLix.LOGGER.warn("[SessionReporter] flush failed ({} events buffered, will retry): {}",
                    batch.size(), e.getMessage());
            }
            // The failure is swallowed so callers, including stop's join, complete normally.
            return null;
        }).whenComplete((r, e) -> inflight.set(false));
    }

    /**
     * Returns the seconds to hold off automatic flushes after {@code error},
     * or {@code 0} if it isn't a rate-limit. Uses the parsed retry-after when
     * present, else {@link #DEFAULT_RATE_LIMIT_BACKOFF_SECONDS}, capped at
     * {@link #MAX_RATE_LIMIT_BACKOFF_SECONDS}. Unwraps any
     * {@link CompletionException} layers first.
     */
    static long rateLimitBackoffSeconds(Throwable error) {
        Throwable t = error;
        // Futures wrap failures in CompletionException, so these layers are peeled off to reach
        // the real cause.
        while (t instanceof CompletionException && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof RateLimitedException rl) {
            // A retry-after of zero or less falls back to 300 s. A value of 7200 s is capped to
            // 3600 s.
            long s = rl.retryAfterSeconds() > 0 ? rl.retryAfterSeconds() : DEFAULT_RATE_LIMIT_BACKOFF_SECONDS;
            return Math.min(s, MAX_RATE_LIMIT_BACKOFF_SECONDS);
        }
        return 0;
    }

    public SessionLogStore getStore() {
        return store;
    }

}

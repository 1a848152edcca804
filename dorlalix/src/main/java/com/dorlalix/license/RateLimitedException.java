package com.dorlalix.license;

/**
 * The backend refused a request with HTTP 429. Unchecked because it travels inside a
 * CompletableFuture; SessionReporter unwraps it to hold off its automatic flushes.
 */
public class RateLimitedException extends RuntimeException {

    private final long retryAfterSeconds;

    /**
     * @param retryAfterSeconds the backend's Retry-After in seconds; 0 or less when the response
     *                          carried none or it could not be read
     */
    public RateLimitedException(long retryAfterSeconds) {
        super(retryAfterSeconds > 0
            ? "Rate limited by the backend (retry after " + retryAfterSeconds + "s)"
            : "Rate limited by the backend");
        this.retryAfterSeconds = retryAfterSeconds;
    }

    /** Seconds to wait before retrying; 0 or less means unknown. */
    public long retryAfterSeconds() {
        return retryAfterSeconds;
    }
}

package com.dorlalix.license;

/**
 * Paid features gated by backend entitlements. The backend sends entitlements as strings, which
 * are matched against {@link #name()}, so the constant names are part of the wire format.
 */
public enum Feature {
    /** A stable, claimable share URL ({@code /dorlalix vanity}). */
    VANITY_URL,
    /** Relaying a stream to an external ingest such as YouTube Live. */
    RESTREAM
}

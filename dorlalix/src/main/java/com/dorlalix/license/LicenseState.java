package com.dorlalix.license;

/**
 * States of the server's DorlaLix license. The backend reports TRIAL, ACTIVE, GRACE or EXPIRED by
 * name (LicenseManager maps them with valueOf, so a name not listed here is handled like an
 * offline failure); UNINITIALIZED and LOCAL exist only inside the mod.
 */
public enum LicenseState {
    /** Nothing stored yet, or a stored record without a state: trial provisioning follows. */
    UNINITIALIZED,
    /** Single-player local mirror mode: no licensing and no backend calls. */
    LOCAL,
    /** A provisioned trial with a balance of streaming minutes. */
    TRIAL,
    /** A paid license. */
    ACTIVE,
    /** An ACTIVE license that could not be validated; allowed for a limited grace period. */
    GRACE,
    /** No multi-party video: the trial or license ran out, or the grace period ended. */
    EXPIRED
}

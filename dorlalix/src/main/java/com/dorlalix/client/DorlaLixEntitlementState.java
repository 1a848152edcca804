/*
 * Keeps the license tier, its set of feature names and a restream status in volatile statics.
 * setEntitlements swaps in a new immutable set in one assignment, and hasEntitlement reads
 * whichever set is current. clearEntitlements and reset drop all three values, and
 * DorlaLixClientState calls reset on both session reset and revoke.
 */
package com.dorlalix.client;

import java.util.Collection;
import java.util.Set;

/**
 * Holds the current player's license tier and entitlements.
 * <p>
 * Fields are volatile; {@link #setEntitlements} replaces the entire entitlement set
 * in a single assignment.
 */
public final class DorlaLixEntitlementState {

    private static volatile String licenseTier = null;
    private static volatile Set<String> entitlements = Set.of();
    private static volatile String restreamStatus = null;

    private DorlaLixEntitlementState() {}

    public static boolean hasEntitlement(String feature) {
        return entitlements.contains(feature);
    }

    public static void setEntitlements(String tier, Collection<String> features) {
        licenseTier = tier;
        // A null collection gives an empty set; Set.copyOf drops duplicates and throws on null
        // elements. The restream status is left unchanged here.
        entitlements = features != null ? Set.copyOf(features) : Set.of();
    }

    public static String getLicenseTier() {
        return licenseTier;
    }

    public static void clearEntitlements() {
        licenseTier = null;
        entitlements = Set.of();
        restreamStatus = null;
    }

    public static String getRestreamStatus() {
        return restreamStatus;
    }

    public static void setRestreamStatus(String status) {
        restreamStatus = status;
    }

    public static boolean isRestreamActive() {
        // A null status or any value other than these two counts as inactive.
        return "STARTING".equals(restreamStatus) || "LIVE".equals(restreamStatus);
    }

    public static void reset() {
        clearEntitlements();
    }
}

package com.dorlalix.license;

import com.dorlalix.DorlaLix;
import com.dorlalix.DorlaLixConstants;
import com.dorlalix.config.LicenseStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Manages the license lifecycle: storage, validation, state transitions,
 * trial provisioning, re-validation on handshake, and streaming minute tracking.
 */
public class LicenseManager {

    private final LicenseStore store;
    private final LicenseValidator validator;

    private LicenseState state = LicenseState.UNINITIALIZED;
    private Runnable onLicenseInvalidated; // called when multi-party video stops being allowed
    private Runnable onEntitlementsChanged;
    private IntConsumer onTrialThresholdCrossed; // args: threshold in minutes just crossed
    private String licenseKey;
    private String serverId;
    private String instanceUuid;
    private Instant lastValidated;
    private String expiresAt;
    private Instant graceStart;
    private boolean updateRequired = false;
    private String requiredVersion = null;
    private String latestVersion = null;
    private String releaseUrl = null;
    // Trial minute tracking. The backend sends these after every validate call.
    // `estimatedMinutesRemaining` is burned down between backend syncs
    // via tickTrialEstimate so the in-game countdown looks live instead of
    // jumping on every backend update.
    private volatile Double trialMinutesRemaining;
    private volatile Double trialMinutesTotal;
    private volatile double estimatedMinutesRemaining = -1.0; // <0 = not yet known
    // Extension request tracking. After a request is posted, validation switches to
    // fast polling (60s) for up to 2 hours so the resolution shows up quickly.
    // Cleared once a resolution is received.
    private volatile Instant extensionFastPollUntil;

    // Callback that fires when the backend reports extension resolutions.
    private Consumer<List<LicenseValidator.ExtensionResolution>> onExtensionResolved;

    // Latest extension request state as reported by the backend. Distinct from
    // extensionFastPollUntil, which only gates polling cadence.
    private volatile boolean extensionRequestPending;
    private volatile String tier = null;
    private volatile Set<String> entitlements = Set.of();
    private volatile String hostUuid;

    public LicenseManager(LicenseStore store, LicenseValidator validator) {
        this.store = store;
        this.validator = validator;
    }

    public void setHostUuid(String uuid) { this.hostUuid = uuid; }

    /**
     * Initialize: load stored license, or provision trial.
     */
    public void initialize(String serverIp, int serverPort) {
        // LOCAL is a runtime-only mode. Resetting it lets a stored state or trial provisioning
        // take over; if nothing is stored, the UNINITIALIZED check below provisions a trial.
        if (state == LicenseState.LOCAL) {
            // Clear any residual LOCAL state before loading the stored license.
            state = LicenseState.UNINITIALIZED;
        }
        LicenseStore.LicenseData data = store.load();
        if (data != null) {
            this.licenseKey = data.licenseKey();
            this.serverId = data.serverId();
            // A stored record with a null state is treated as unlicensed, which triggers trial
            // provisioning below.
            this.state = data.state() != null ? data.state() : LicenseState.UNINITIALIZED;
            this.lastValidated = data.lastValidated() != null ? Instant.parse(data.lastValidated()) : null;
            this.expiresAt = data.expiresAt();
            this.trialMinutesRemaining = data.trialMinutesRemaining();
            this.trialMinutesTotal = data.trialMinutesTotal();
            // Seeds the live estimate from the stored value, so ticking and threshold warnings
            // work before the first backend response.
            if (trialMinutesRemaining != null) {
                this.estimatedMinutesRemaining = trialMinutesRemaining;
            }
            this.instanceUuid = data.instanceUuid();
            // Only the first 8 characters of the key are logged, and only for keys longer than 8.
            DorlaLix.LOGGER.info("Loaded license: state={}, key={}...", state,
                    licenseKey != null && licenseKey.length() > 8 ? licenseKey.substring(0, 8) : "null");
        }

        // First run: generate serverId
        if (instanceUuid == null) {
            instanceUuid = UUID.randomUUID().toString();
        }
        if (serverId == null) {
            // The server ID is a SHA-256 hash of "ip:port:instanceUuid" as 64 lowercase hex
            // characters. Keeping the stored ID means an IP or port change does not alter it.
            serverId = computeServerId(serverIp, serverPort, instanceUuid);
        }

        // No stored license - provision trial
        if (state == LicenseState.UNINITIALIZED) {
            provisionTrial();
            return;
        }
    }

    private void provisionTrial() {
        DorlaLix.LOGGER.info("No license found, provisioning trial...");
        validator.provisionTrial(serverId, "Minecraft Server", "0.21.0", hostUuid != null ? hostUuid : null)
                .thenAccept(response -> {
                    licenseKey = response.licenseKey();
                    // An ACTIVE response clears the trial counters and sets the estimate back to
                    // -1, so no trial countdown or warnings appear for an adopted license.
                    if ("ACTIVE".equals(response.state())) {
                        // The backend already holds an active license for this server;
                        // adopt it directly instead of starting a trial.
                        if (response.serverId() != null) {
                            serverId = response.serverId();
                        }
                        expiresAt = response.expiresAt();
                        trialMinutesRemaining = null;
                        trialMinutesTotal = null;
                        estimatedMinutesRemaining = -1.0;
                        setState(LicenseState.ACTIVE);
                        lastValidated = Instant.now();
                        persist();
                        DorlaLix.LOGGER.info("Adopted existing ACTIVE license for this IP (multi-party enabled, no trial minted)");
                    } else {
                        updateTrialMinutes(response.trialMinutesRemaining(), response.trialMinutesTotal());
                        setState(LicenseState.TRIAL);
                        lastValidated = Instant.now();
                        persist();
                        DorlaLix.LOGGER.info("Trial provisioned: {} streaming minutes",
                                response.trialMinutesRemaining() != null ? Math.round(response.trialMinutesRemaining()) : "?");
                    }
                })
                .exceptionally(e -> {
                    DorlaLix.LOGGER.error("Failed to provision trial: {}", e.getMessage());
                    // A failed provisioning call leaves the server EXPIRED with no license key.
                    // Periodic validation then returns early until a key is obtained, for example
                    // by activate.
                    setState(LicenseState.EXPIRED);
                    return null;
                });
    }

    /**
     * Enter LOCAL mirror mode — no licensing, no backend calls.
     */
    public void enterLocalMode() {
        this.state = LicenseState.LOCAL;
        DorlaLix.LOGGER.info("[DorlaLix] Local mirror mode — no licensing, no backend calls");
    }

    /**
     * Periodic validation cadence:
     *  - pending extension request: every 60s
     *  - TRIAL: every 15min
     *  - otherwise: every 24h
     */
    public void periodicValidation(int activeStreamers, int totalPlayers) {
        if (licenseKey == null || state == LicenseState.UNINITIALIZED || state == LicenseState.LOCAL) return;
        // A null lastValidated means either never validated or forced by forceRevalidation, and it
        // skips the cadence check entirely.
        if (lastValidated != null) {
            Duration sinceLast = Duration.between(lastValidated, Instant.now());
            // After an extension request, poll every 60s so resolutions show up fast.
            // Otherwise fall back to the normal cadence.
            boolean fastPoll = extensionFastPollUntil != null && Instant.now().isBefore(extensionFastPollUntil);
            boolean fresh;
            if (fastPoll) {
                // Fast poll applies while extensionFastPollUntil is in the future, regardless of
                // TRIAL or ACTIVE state. It overrides both the 15-minute and the 24-hour cadence.
                fresh = sinceLast.toSeconds() < 60;
            } else {
                // toMinutes and toHours truncate. So TRIAL revalidates once 15 whole minutes have
                // passed, and other states once 24 whole hours have passed.
                fresh = (state == LicenseState.TRIAL)
                    ? sinceLast.toMinutes() < 15
                    : sinceLast.toHours() < 24;
            }
            if (fresh) {
                return; // not yet time to validate
            }
        }
        validator.validate(licenseKey, serverId, "0.21.0", activeStreamers, totalPlayers)
                .thenAccept(response -> {
                    // lastValidated is stamped before any field is applied, so a later exception
                    // inside this handler still resets the cadence.
                    lastValidated = Instant.now();
                    latestVersion = response.latestVersion();
                    releaseUrl = response.releaseUrl();
                    updateTrialMinutes(response.trialMinutesRemaining(), response.trialMinutesTotal());
                    handleExtensionResolutions(response.extensionResolutions());
                    syncExtensionRequestPending(response.extensionRequestPending());
                    if (response.valid()) {
                        // valueOf throws for a state name not in LicenseState. The exception then
                        // lands in the exceptionally handler below and is treated like a network
                        // failure.
                        setState(LicenseState.valueOf(response.state()));
                        expiresAt = response.expiresAt();
                        graceStart = null;
                    } else {
                        LicenseState reportedState = LicenseState.valueOf(response.state());
                        setState(reportedState);
                        if (reportedState == LicenseState.EXPIRED) {
                            graceStart = null;
                            DorlaLix.LOGGER.warn("License expired (backend reported EXPIRED)");
                        } else {
                            DorlaLix.LOGGER.warn("License invalid, state: {}", reportedState);
                        }
                    }
                    applyEntitlements(response.tier(), response.entitlements());
                    persist();
                })
                .exceptionally(e -> {
                    // Network failure - apply grace period
                    DorlaLix.LOGGER.warn("Validation failed (offline?): {}", e.getMessage());
                    // Only an ACTIVE license enters grace, and only once. graceStart stays fixed
                    // across repeated failures, so the 7-day window counts from the first failure.
                    if (state == LicenseState.ACTIVE && graceStart == null) {
                        setState(LicenseState.GRACE);
                        graceStart = Instant.now();
                        persist();
                    }
                    return null;
                });

        // Check grace period expiry
        if (state == LicenseState.GRACE && graceStart != null) {
            if (Duration.between(graceStart, Instant.now()).toDays() >= 7) {
                // Grace expired: setState fires the invalidation callback.
                setState(LicenseState.EXPIRED);
                persist();
                DorlaLix.LOGGER.error("Grace period expired, DorlaLix features disabled");
            }
        }
    }

    /**
     * Manual activation.
     *
     * @param onSuccess extra hook run after the license state has been updated.
     *                  Pass null if you only need the state transition.
     */
    public void activate(String code, String operatorUuid, String operatorName, Runnable onSuccess, Consumer<String> onFailure) {
        validator.activate(code, serverId, operatorUuid, operatorName)
                .thenAccept(response -> {
                    // Setting state to ACTIVE before clearing the trial fields is fine for
                    // callbacks: TRIAL to ACTIVE keeps multi-party allowed, so no invalidation
                    // fires.
                    licenseKey = response.licenseKey();
                    expiresAt = response.expiresAt();
                    setState(LicenseState.ACTIVE);
                    lastValidated = Instant.now();
                    // Clear trial counter — an active license has no minute accounting.
                    trialMinutesRemaining = null;
                    trialMinutesTotal = null;
                    estimatedMinutesRemaining = -1.0;
                    graceStart = null;
                    persist();
                    DorlaLix.LOGGER.info("License activated, expires: {}", expiresAt);
                    if (onSuccess != null) onSuccess.run();
                })
                .exceptionally(e -> {
                    DorlaLix.LOGGER.error("Activation failed: {}", e.getMessage());
                    if (onFailure != null) onFailure.accept(e.getMessage());
                    return null;
                });
    }

    /**
     * Force re-validation, ignoring the normal cadence.
     */
    public void forceRevalidation(int activeStreamers, int totalPlayers) {
        // Clearing lastValidated bypasses the cadence once. The next successful response sets it
        // again.
        lastValidated = null; // reset cadence
        periodicValidation(activeStreamers, totalPlayers);
    }

    // ---- Client env cache (Iris version + GPU renderer + screen drawn flag) ----
    // Consumed inside reportShaderUsage when the report is sent.

    public record ClientEnv(String irisVersion, String gpuRenderer, Boolean screenDrawn) {}

    private final Map<UUID, ClientEnv> pendingClientEnv = new ConcurrentHashMap<>();

    /** Cache client-reported environment fields for inclusion in the next shader-usage report. */
    public void recordClientEnv(UUID playerUuid, String irisVersion, String gpuRenderer, boolean screenDrawn) {
        if (playerUuid == null) return;
        pendingClientEnv.put(playerUuid, new ClientEnv(
            emptyToNull(irisVersion), emptyToNull(gpuRenderer), screenDrawn
        ));
    }

    /** Drop cached env for a player. */
    public void forgetClientEnv(UUID playerUuid) {
        if (playerUuid != null) pendingClientEnv.remove(playerUuid);
    }

    private static String emptyToNull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Report a shader usage event to the backend asynchronously.
     */
    public void reportShaderUsage(UUID playerUuid, String playerName, String shaderPack,
                                   boolean iris, boolean streaming, boolean viewing, boolean essential) {
        if (licenseKey == null || state == LicenseState.LOCAL || state == LicenseState.UNINITIALIZED) {
            // The cached environment is dropped even when nothing is sent, so entries don't pile
            // up per player. A null playerUuid would throw below if a report is actually sent.
            pendingClientEnv.remove(playerUuid); // free cached telemetry if we're not posting
            return;
        }
        // remove() means each cached environment is attached to at most one report. Later reports
        // send nulls until the client reports its environment again.
        ClientEnv env = pendingClientEnv.remove(playerUuid);
        validator.reportShaderUsage(
            licenseKey,
            UUID.randomUUID().toString(), // nonce
            Instant.now().toString(),      // timestamp
            playerUuid.toString(),
            playerName,
            shaderPack,
            iris, streaming, viewing, essential,
            env != null ? env.irisVersion() : null,
            env != null ? env.gpuRenderer() : null,
            env != null ? env.screenDrawn() : null
        ).exceptionally(e -> {
            DorlaLix.LOGGER.debug("Shader-usage report failed (ignored): {}", e.getMessage());
            return null;
        });
    }

    /**
     * Re-validate on a client handshake. Runs asynchronously; onComplete is run
     * once the backend responds or the call fails.
     */
    public void validateForHandshake(Runnable onComplete) {
        if (licenseKey == null || state == LicenseState.UNINITIALIZED || state == LicenseState.LOCAL) {
            onComplete.run();
            return;
        }
        // Use 0,0 for player/stream counts — handshake doesn't carry server-wide stats
        validator.validate(licenseKey, serverId, "0.21.0", 0, 0)
                .thenAccept(response -> {
                    lastValidated = Instant.now();
                    // updateRequired is only ever set, never cleared. Once a handshake reports it,
                    // it stays true for the life of this manager.
                    if (response.updateRequired()) {
                        updateRequired = true;
                        requiredVersion = response.minVersion();
                    }
                    latestVersion = response.latestVersion();
                    releaseUrl = response.releaseUrl();
                    updateTrialMinutes(response.trialMinutesRemaining(), response.trialMinutesTotal());
                    handleExtensionResolutions(response.extensionResolutions());
                    syncExtensionRequestPending(response.extensionRequestPending());
                    if (response.valid()) {
                        setState(LicenseState.valueOf(response.state()));
                        expiresAt = response.expiresAt();
                        graceStart = null;
                    } else {
                        LicenseState reportedState = LicenseState.valueOf(response.state());
                        setState(reportedState);
                        if (reportedState == LicenseState.EXPIRED) {
                            graceStart = null;
                        }
                    }
                    applyEntitlements(response.tier(), response.entitlements());
                    persist();
                    // onComplete runs only after state and entitlements are applied, so the caller
                    // sees the refreshed license. If anything in this handler throws first,
                    // onComplete runs from the exceptionally path instead.
                    onComplete.run();
                })
                .exceptionally(e -> {
                    // Offline or timeout — allow connection but run a 7-day grace
                    // check. If the last successful validation is older than that,
                    // the license expires. setState() fires the invalidation callback.
                    DorlaLix.LOGGER.warn("Handshake validation failed: {}", e.getMessage());
                    // Handshake failures compare against lastValidated as well as graceStart. A
                    // license with no successful validation in 7 days, or none recorded, expires
                    // immediately even without passing through GRACE.
                    if (lastValidated != null &&
                            Duration.between(lastValidated, Instant.now()).toDays() < 7) {
                        if (state == LicenseState.ACTIVE && graceStart == null) {
                            setState(LicenseState.GRACE);
                            graceStart = Instant.now();
                            persist();
                        } else if (state == LicenseState.GRACE && graceStart != null &&
                                Duration.between(graceStart, Instant.now()).toDays() >= 7) {
                            setState(LicenseState.EXPIRED);
                            persist();
                        }
                    } else {
                        setState(LicenseState.EXPIRED);
                        persist();
                    }
                    // The connection proceeds on failure whatever state results; the caller
                    // decides what to gate.
                    onComplete.run();
                    return null;
                });
    }

    /** Register callback for when multi-party video stops being allowed. */
    public void setOnLicenseInvalidated(Runnable callback) {
        this.onLicenseInvalidated = callback;
    }

    /** Register callback fired when remaining minutes cross one of
     *  TRIAL_WARNING_THRESHOLDS_MINUTES. Arg is the threshold crossed. */
    public void setOnTrialThresholdCrossed(IntConsumer callback) {
        this.onTrialThresholdCrossed = callback;
    }

    /**
     * Refresh the authoritative remaining / total from a backend response.
     * Rebases the local estimate against the new backend number, so drift
     * between backend updates doesn't accumulate.
     */
    public void updateTrialMinutes(Double remaining, Double total) {
        if (remaining == null) return;
        // Captured before the rebase so the threshold diff spans the local estimate and the new
        // backend value. When the backend number is higher (minutes added), no threshold fires.
        double previous = estimatedMinutesRemaining;
        this.trialMinutesRemaining = remaining;
        if (total != null) this.trialMinutesTotal = total;
        this.estimatedMinutesRemaining = remaining;
        persist();
        fireCrossedThresholds(previous, remaining);
    }

    /**
     * In TRIAL, burns the local estimate by (activeStreamers * elapsedMinutes)
     * so the on-screen countdown moves between backend updates. No-op outside
     * TRIAL. The next backend response corrects any drift.
     *
     * @param activeStreamers current count of users with an active stream
     * @param elapsedMinutes  fractional minutes since last tick
     */
    public void tickTrialEstimate(int activeStreamers, double elapsedMinutes) {
        if (state != LicenseState.TRIAL) return;
        // A negative estimate is the "not yet known" marker, so ticking must wait until a backend
        // value or stored value has seeded it.
        if (estimatedMinutesRemaining < 0) return; // not yet seeded by a backend response
        if (activeStreamers <= 0) return;
        double previous = estimatedMinutesRemaining;
        // Burn scales with concurrent streamers: 3 streamers over 0.5 minutes take 1.5 from the
        // estimate. The result is clamped at 0 so the countdown never shows negative minutes.
        estimatedMinutesRemaining = Math.max(0.0, estimatedMinutesRemaining - activeStreamers * elapsedMinutes);
        fireCrossedThresholds(previous, estimatedMinutesRemaining);
    }

    private void fireCrossedThresholds(double previous, double current) {
        if (onTrialThresholdCrossed == null) return;
        // Compares against the estimate from before this update, so a backend drop or a local tick
        // fires each threshold it passes exactly once; for example, going from 31.0 to 9.5 fires
        // both 30 and 10 if both are thresholds.
        if (previous < 0) return; // never seeded; no baseline to diff against
        if (current >= previous) return; // no progress, nothing crossed
        for (int threshold : DorlaLixConstants.TRIAL_WARNING_THRESHOLDS_MINUTES) {
            // The previous > threshold test keeps a threshold from re-firing when the estimate
            // already sat on or below it; landing exactly on it still counts as crossed.
            if (previous > threshold && current <= threshold) {
                onTrialThresholdCrossed.accept(threshold);
            }
        }
    }

    /**
     * Register the callback fired when a backend validate response reports
     * extension resolutions.
     */
    public void setOnExtensionResolved(Consumer<List<LicenseValidator.ExtensionResolution>> callback) {
        this.onExtensionResolved = callback;
    }

    /** Call after a successful extension request. Switches the validate loop
     *  into 60s polling for 2 hours and marks the request as pending. */
    public void notePendingExtensionRequest() {
        // The 2-hour window restarts on every new request.
        this.extensionFastPollUntil = Instant.now().plus(java.time.Duration.ofHours(2));
        this.extensionRequestPending = true;
    }

    /** True if an extension request is awaiting resolution. Set on request
     *  success, updated from validate responses. */
    public boolean isExtensionRequestPending() { return extensionRequestPending; }

    /** Called from the validate loop after each response. Updates the local
     *  pending-request flag. No-op when the field wasn't sent (null). */
    public void syncExtensionRequestPending(Boolean pending) {
        if (pending != null) {
            this.extensionRequestPending = pending;
        }
    }

    /** Called from the validate loop after each response. Clears the fast-poll
     *  and pending flags and passes the resolutions to the callback. */
    public void handleExtensionResolutions(List<LicenseValidator.ExtensionResolution> resolutions) {
        // An empty or null list leaves fast polling and the pending flag as they are, so polling
        // continues until a real resolution arrives or the window ends.
        if (resolutions == null || resolutions.isEmpty()) return;
        this.extensionFastPollUntil = null; // got a resolution — slow back to regular cadence
        this.extensionRequestPending = false; // and hide the "awaiting approval" state
        if (onExtensionResolved != null) onExtensionResolved.accept(resolutions);
    }

    /** Estimated minutes remaining (live-ticking between backend syncs).
     *  Returns null outside TRIAL / EXPIRED or when not yet known. */
    public Double getEstimatedTrialMinutesRemaining() {
        // EXPIRED still reports the estimate, so the exhausted count (usually 0) can still be
        // shown.
        if (state != LicenseState.TRIAL && state != LicenseState.EXPIRED) return null;
        if (estimatedMinutesRemaining < 0) return null;
        return estimatedMinutesRemaining;
    }

    /** Total trial minutes granted, or null if unknown. */
    public Double getTrialMinutesTotal() {
        return trialMinutesTotal;
    }

    /**
     * Register callback fired whenever entitlements are applied from a
     * backend response.
     */
    public void setOnEntitlementsChanged(Runnable callback) {
        this.onEntitlementsChanged = callback;
    }

    /**
     * Central state transition setter. Fires onLicenseInvalidated when
     * multi-party video goes from allowed to not allowed.
     */
    private void setState(LicenseState newState) {
        // Both reads go through the same gate, so the invalidation callback fires only on an
        // allowed-to-not-allowed edge. Repeated EXPIRED writes, or TRIAL to ACTIVE, do not fire
        // it.
        boolean wasEnabled = isFeatureEnabled();
        this.state = newState;
        boolean nowEnabled = isFeatureEnabled();
        if (wasEnabled && !nowEnabled && onLicenseInvalidated != null) {
            onLicenseInvalidated.run();
        }
    }

    /**
     * Gates streaming with other players. True in TRIAL / ACTIVE / GRACE,
     * false otherwise.
     */
    public boolean isMultipartyVideoAllowed() {
        return state == LicenseState.TRIAL
            || state == LicenseState.ACTIVE
            || state == LicenseState.GRACE;
    }

    /**
     * Gates voice — always true, regardless of license state.
     */
    public boolean isVoiceAllowed() {
        return true;
    }

    /**
     * Gates solo video capture — always true, regardless of license state.
     */
    public boolean isSoloCaptureAllowed() {
        return true;
    }

    /** @deprecated use isMultipartyVideoAllowed(). */
    @Deprecated
    public boolean isFeatureEnabled() {
        return isMultipartyVideoAllowed();
    }

    /**
     * Apply tier and entitlements from a validate response and fire
     * onEntitlementsChanged.
     */
    private void applyEntitlements(String tier, List<String> entitlements) {
        this.tier = tier;
        // The entitlements are copied into an immutable set. Readers swap to the new set
        // atomically through the volatile field; a null list means no entitlements.
        this.entitlements = entitlements != null ? Set.copyOf(entitlements) : Set.of();
        if (onEntitlementsChanged != null) onEntitlementsChanged.run();
    }

    /**
     * Entitlement-gated feature check. True only when the license is ACTIVE
     * and the backend granted the named feature.
     */
    public boolean hasEntitlement(Feature feature) {
        // Entitlements are ignored in TRIAL and GRACE even if the backend sent some.
        return state == LicenseState.ACTIVE && entitlements.contains(feature.name());
    }

    public String getTier() {
        return tier;
    }

    /** Current entitlements set — for passing to clients; empty unless ACTIVE. */
    public Set<String> getEntitlementsForClient() {
        return state == LicenseState.ACTIVE ? entitlements : Set.of();
    }

    public LicenseState getState() { return state; }
    public String getLicenseKey() { return licenseKey; }
    public String getServerId() { return serverId; }
    public String getExpiresAt() { return expiresAt; }
    public boolean isUpdateRequired() { return updateRequired; }
    public String getRequiredVersion() { return requiredVersion; }
    public String getLatestVersion() { return latestVersion; }
    public String getReleaseUrl() { return releaseUrl; }
    public LicenseValidator getValidator() { return validator; }

    private void persist() {
        // lastVerified-style slot is always written as null; instanceUuid is persisted so the
        // server ID stays stable across restarts.
        store.save(new LicenseStore.LicenseData(
                licenseKey, serverId, state, lastValidated != null ? lastValidated.toString() : null,
                expiresAt, null, instanceUuid, trialMinutesRemaining, trialMinutesTotal));
    }

    private static String computeServerId(String ip, int port, String instanceUuid) {
        try {
            String input = ip + ":" + port + ":" + instanceUuid;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            // Every Java platform is required to provide SHA-256, so this path is not expected in
            // practice.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}

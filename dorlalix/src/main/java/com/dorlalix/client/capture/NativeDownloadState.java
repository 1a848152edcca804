package com.dorlalix.client.capture;

/**
 * Process-wide progress of the native bundle setup, written by {@link NativeDownloader} on its
 * worker thread and read every frame by the setup gate. All fields are volatile; nothing here
 * blocks.
 *
 * <p>Two things are tracked apart: the {@link Stage} of the current extraction attempt (which the
 * gate's {@link #reset()} sets back to {@link Stage#IDLE}) and whether a bundle is ready for this
 * session ({@link #isSessionSetupComplete()}, with its {@link #getBundleVersion()}), which a reset
 * keeps: the gate resets the stage on "Continue" and must not show itself again.
 */
public final class NativeDownloadState {

    /** Stages of one attempt. DOWNLOADING is never entered: the bundle ships inside the mod jar. */
    public enum Stage {
        IDLE,
        DOWNLOADING,
        VERIFYING,
        EXTRACTING,
        DONE,
        FAILED,
        CANCELLED
    }

    private static volatile Stage stage = Stage.IDLE;
    private static volatile String errorMessage;
    private static volatile String bundleVersion;
    private static volatile boolean sessionSetupComplete;
    /**
     * Bumped by every reset and every new attempt. A worker remembers the value it started with and
     * stops reporting once it changed, so an abandoned attempt cannot overwrite a newer one.
     */
    private static volatile int attempt;

    private NativeDownloadState() {
    }

    public static Stage getStage() {
        return stage;
    }

    /** Version of the bundle ready for this session, or null while none is. */
    public static String getBundleVersion() {
        return bundleVersion;
    }

    /** Why the last attempt failed; null unless the stage is FAILED or CANCELLED. */
    public static String getErrorMessage() {
        return errorMessage;
    }

    public static boolean isSessionSetupComplete() {
        return sessionSetupComplete;
    }

    /**
     * Records a bundle already extracted (found in the cache, or just extracted synchronously).
     * The platform is the one the bundle was looked up for, always this host's, so only the
     * version is kept.
     */
    public static void markPreInstalled(String platform, String version) {
        bundleVersion = version;
        sessionSetupComplete = true;
    }

    /** Back to IDLE for a new attempt; a bundle already marked ready stays ready. */
    public static synchronized void reset() {
        attempt++;
        stage = Stage.IDLE;
        errorMessage = null;
    }

    // ── Worker side (NativeDownloader) ─────────────────────────────────────

    /** Starts an attempt; returns its token for the calls below. */
    static synchronized int begin() {
        attempt++;
        errorMessage = null;
        return attempt;
    }

    /** True while the attempt with this token is still the current one. */
    static boolean isCurrent(int token) {
        return attempt == token;
    }

    static synchronized void advance(int token, Stage next) {
        if (attempt == token) stage = next;
    }

    static synchronized void fail(int token, Stage terminal, String message) {
        if (attempt != token) return;
        errorMessage = message;
        stage = terminal;
    }

    static synchronized void done(int token, String platform, String version) {
        if (attempt != token) return;
        markPreInstalled(platform, version);
        stage = Stage.DONE;
    }
}

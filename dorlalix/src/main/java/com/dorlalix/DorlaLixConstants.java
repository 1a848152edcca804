package com.dorlalix;

import com.dorlalix.loader.DorlaLixLoaderAdapter;

public final class DorlaLixConstants {
    public static final String MOD_ID = "dorlalix";
    public static final String REGISTRY_NAMESPACE = "dorlalix-server";
    /** Release version of the mod. */
    public static final String MOD_VERSION = "0.21.2";

    /** Protocol version for client/backend compatibility */
    public static final int PROTOCOL_VERSION = 7;

    /** Version of the terms players accept. */
    public static final String TERMS_VERSION = "1.3";

    /** Default proximity detection radius in blocks */
    public static final int DEFAULT_PROXIMITY_RANGE = 32;

    /** Tick interval for proximity checks */
    public static final int TICK_INTERVAL = 20; // every second

    /** Backend validation interval in hours */
    public static final int VALIDATION_HOURS = 24;

    /** Faster re-validation while trial mode is active (minutes) */
    public static final int TRIAL_VALIDATION_MINUTES = 15;

    /** Trial-time balance warnings — in-chat alerts fire at these minutes remaining. */
    public static final int[] TRIAL_WARNING_THRESHOLDS_MINUTES = { 300, 120, 60, 30 };

    /** Below this many minutes remaining, players are offered the
     *  "request more hours" extension prompt. */
    public static final int EXTENSION_PROMPT_THRESHOLD_MINUTES = 120;

    /** Poll interval (seconds) for extension-request status. */
    public static final int EXTENSION_FAST_POLL_SECONDS = 60;

    /** Days of grace period before deauthorizing on connection failure */
    public static final int GRACE_DAYS = 7;

    /** Resource URLs */
    public static final String DISCORD_URL   = "https://discord.gg/example";
    public static final String PATREON_URL = "https://www.patreon.com/example/join";
    public static final String ACTIVATE_URL  = "https://store.example/en/activate?product=dorlalix";
    public static final String WEBSITE_URL   = "https://website.example";

    /** Loader-specific metadata from the active loader adapter. */
    public static final String MINECRAFT_VERSION = DorlaLixLoaderAdapter.INSTANCE.getMinecraftVersion();
    public static final String LOADER_NAME = DorlaLixLoaderAdapter.INSTANCE.getLoaderName();

    private DorlaLixConstants() {}
}

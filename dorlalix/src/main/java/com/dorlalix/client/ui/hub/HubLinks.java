package com.dorlalix.client.ui.hub;

/** External URLs used across the hub, kept in one place. */
public final class HubLinks {
    /** The mod's download page. */
    public static final String DOWNLOAD = "https://modrinth.com/mod/example-project";

    /** Public product website. */
    public static final String WEBSITE = "https://product.example";

    /** Academy website. */
    public static final String ACADEMY = "https://academy.example";

    /** Terms of Service. */
    public static final String TERMS = "https://product.example/terms";

    /** Privacy notice. */
    public static final String PRIVACY = "https://product.example/privacy";

    /** Acceptable Use Policy. */
    public static final String ACCEPTABLE_USE = "https://product.example/acceptable-use";

    /** Discord invite. */
    public static final String DISCORD = "https://discord.gg/EXAMPLE";

    /** Patreon membership page. */
    public static final String PATREON = "https://www.patreon.com/00000000/join";

    /** Membership activation page. */
    public static final String ACTIVATE = "https://academy.example/en/activate?product=dorlalix";

    /** YouTube Music page. */
    public static final String MUSIC = "https://music.youtube.com/browse/EXAMPLE_ALBUM_ID";

    /**
     * Holds constants only and is never instantiated.
     */
    private HubLinks() {}
}

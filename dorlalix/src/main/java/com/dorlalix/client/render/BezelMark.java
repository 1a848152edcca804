package com.dorlalix.client.render;

/**
 * Identifiers and constants for the <b>bezel mark</b> overlay drawn on the display block's face.
 */
public final class BezelMark {

    private BezelMark() {}

    /** Namespace that carries the overlay texture. */
    public static final String NAMESPACE = "dorlalix-server";

    /** Texture path within {@link #NAMESPACE}. */
    public static final String TEXTURE_PATH = "textures/misc/bezel_mark.png";

    /** Size of the overlay, as a fraction of the face. */
    public static final float SIZE_FRACTION = 0.10f;

    /** Inset of the overlay from the face edge, as a fraction of the face. */
    public static final float MARGIN_FRACTION = 0.03f;

    /** Outward push from the face, in blocks. */
    public static final float Z_OFFSET = 0.005f;
}

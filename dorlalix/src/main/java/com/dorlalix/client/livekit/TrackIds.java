package com.dorlalix.client.livekit;

import java.util.List;
import java.util.UUID;

/**
 * Canonical naming for DorlaLix media tracks in the format {@code type-participantId}.
 *
 * Two distinct conventions exist and must not be crossed:
 *
 *   {@link #fromPublishedName(String, String)} maps a track <em>published name</em>
 *       (a name containing {@code screen} / anything else → camera).
 *   {@link #of(String, String)} builds an <em>internal</em> track id from a stable type constant
 *       ({@link #CAMERA} / {@link #SCREEN}) plus a participant id.
 */
public final class TrackIds {

    /** Internal webcam/camera track type constant. */
    public static final String CAMERA = "camera";
    /** Internal screen-share track type constant. */
    public static final String SCREEN = "screen";
    /**
     * Billboard-suppression flag advertised alongside {@link #CAMERA} when the camera's
     * billboard is hidden. Not a bindable track type — see {@link #isBindable}.
     */
    public static final String NO_BILLBOARD = "nobillboard";

    private TrackIds() {}

    /**
     * Maps a track <em>published name</em> to its internal type constant: a name containing
     * {@code screen} is a screen share, anything else is a camera.
     *
     * @param participantIdentity the participant's LiveKit identity (for the id suffix)
     * @param trackName           the published track name
     * @return the canonical {@code type-participantId} track id
     */
    public static String fromPublishedName(String participantIdentity, String trackName) {
        // Any name containing "screen", such as "myscreen2", counts as a screen; a null name maps
        // to camera.
        String type = trackName != null && trackName.contains("screen") ? SCREEN : CAMERA;
        return of(type, participantIdentity);
    }

    /**
     * Builds an internal {@code type-participantId} track id from a stable type constant.
     *
     * @param type                {@link #CAMERA} or {@link #SCREEN}
     * @param participantIdentity the participant's LiveKit identity / UUID
     * @return the track id
     */
    public static String of(String type, String participantIdentity) {
        // Plain concatenation: of("camera", "abc") gives "camera-abc". Participant ids containing
        // "-" are not escaped, so the id cannot be split back reliably.
        return type + "-" + participantIdentity;
    }

    /** Convenience overload keyed by a player UUID. */
    public static String of(String type, UUID player) {
        // String.valueOf keeps a null UUID as "null" instead of throwing.
        return of(type, String.valueOf(player));
    }

    /**
     * Whether {@code type} is a real bindable track kind. {@link #NO_BILLBOARD} is a flag
     * in the {@code tracks} list, not a kind.
     */
    public static boolean isBindable(String type) {
        // NO_BILLBOARD returns false here, so it never gets bound as a texture track.
        return CAMERA.equals(type) || SCREEN.equals(type);
    }

    /**
     * Whether a billboard should be shown, given the participant's {@code tracks} list.
     * The {@link #NO_BILLBOARD} flag suppresses it; a null list keeps it shown.
     */
    public static boolean showsBillboard(List<String> trackTypes) {
        // A null list means no tracks are advertised, and the billboard stays visible by default.
        return trackTypes == null || !trackTypes.contains(NO_BILLBOARD);
    }

    /**
     * The {@code tracks} value for this client: the publisher kinds
     * ({@link #CAMERA} / {@link #SCREEN}) plus the {@link #NO_BILLBOARD} flag when the camera is on
     * but its billboard is hidden.
     *
     * @param cameraOn        webcam published
     * @param screenSharing   screen published
     * @param cameraBillboard camera billboard shown
     * @return the ordered {@code tracks} list
     */
    public static List<String> advertised(boolean cameraOn, boolean screenSharing, boolean cameraBillboard) {
        // The flag sits right after CAMERA so it is only advertised together with a camera;
        // screen-only sharing never carries it.
        if (cameraOn && screenSharing) {
            return cameraBillboard
                ? List.of(CAMERA, SCREEN)
                : List.of(CAMERA, NO_BILLBOARD, SCREEN);
        }
        if (cameraOn) {
            return cameraBillboard ? List.of(CAMERA) : List.of(CAMERA, NO_BILLBOARD);
        }
        if (screenSharing) {
            return List.of(SCREEN);
        }
        // Nothing active yields an empty immutable list, never null.
        return List.of();
    }
}

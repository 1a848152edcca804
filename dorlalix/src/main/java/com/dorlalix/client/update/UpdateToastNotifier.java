package com.dorlalix.client.update;

import com.dorlalix.client.compat.UpdateUiCompat;

import net.minecraft.network.chat.Component;

/**
 * Shows the "update available" toast once per game session, as soon as {@link UpdateState} knows
 * this build is behind. Called on the main thread by the bootstrap update check (cached or fresh)
 * and after each server handshake; whichever learns it first shows the toast, the rest find it
 * already shown.
 */
public final class UpdateToastNotifier {

    private UpdateToastNotifier() {}

    /** Shows the update toast if this build is outdated and the toast has not been shown yet. */
    public static void fireIfOutdated() {
        if (!UpdateState.isOutdated() || UpdateState.isToastShownThisSession()) {
            return;
        }
        String latest = UpdateState.getLatestVersion();
        // A required update may come without a version (the backend only flags it), so the
        // message then names none.
        boolean required = UpdateState.getStatus() == UpdateState.Status.UPDATE_REQUIRED;
        Component title = Component.translatable(required
                ? "dorlalix.update.toast.title_required"
                : "dorlalix.update.toast.title");
        Component message = latest == null
                ? Component.translatable("dorlalix.update.toast.body_unknown")
                : Component.translatable("dorlalix.update.toast.body", latest);
        UpdateUiCompat.addUpdateToast(title, message);
        // Marked after the toast is queued, so a failure to show it leaves it for the next call.
        UpdateState.markToastShown();
    }
}

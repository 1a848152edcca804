/*
 * Prompts after a session ends, with the session length formatted by HubFormat.sessionDuration in
 * the title. Initial focus goes to the dismiss button. The support button closes this modal and
 * then moves the hub to its support page.
 */
package com.dorlalix.client.ui.hub.modal;

import com.dorlalix.client.ui.hub.HubFormat;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Modal;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.widget.KitButton;

import net.minecraft.network.chat.Component;

/**
 * The post-session support prompt: offers to open the support page or dismiss.
 */
public final class PostSessionModal extends Modal {

    private final HubScreen hub;
    /** Session length, shown in the title. */
    private final long durationMs;

    public PostSessionModal(HubScreen hub, long durationMs) {
        super(Component.translatable("dorlalix.ui.postsession.title",
                HubFormat.sessionDuration(durationMs)), 260);
        this.hub = hub;
        this.durationMs = durationMs;
    }

    @Override
    protected void content(Column col) {
        col.text(Component.translatable("dorlalix.support.postsession.body"), Column.Tone.BODY, true);
        col.split(
                col.focus(KitButton.secondary(Component.translatable("dorlalix.support.postsession.later"), this::close)),
                KitButton.primary(Component.translatable("dorlalix.support.postsession.support"), () -> {
                    // The modal is closed first, and only then is the hub asked to show the
                    // support page.
                    close();
                    hub.show(HubScreen.PageId.SUPPORT);
                }).icon(Glyph.HEART));
    }

    /**
     * Package-private accessor that returns the raw millisecond length given to the constructor.
     */
    long durationMs() {
        return durationMs;
    }
}

/*
 * Shows a dialog for a gated feature. It is titled with the feature name and shows the supplied
 * reason above a fixed notice. A support link styled as primary takes the initial focus, and an
 * activation link and a Close button share the row below. The reason is the only state it keeps.
 */
package com.dorlalix.client.ui.hub.modal;

import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Modal;
import com.dorlalix.client.ui.kit.widget.KitButton;

import net.minecraft.network.chat.Component;

/**
 * Shown when a gated feature is used: explains why it is gated and offers the ways to
 * unlock it (support link or activation page).
 */
public final class UpgradeModal extends Modal {

    private final Component reason;

    public UpgradeModal(Component feature, Component reason) {
        super(feature, 260);
        this.reason = reason;
    }

    @Override
    protected void content(Column col) {
        col.text(reason, Column.Tone.BODY, true);
        col.notice(Column.Tone.BODY,
                Component.translatable("dorlalix.ui.upgrade.notice"), null);
        // The support link is restyled as primary and given focus, so it is the default action.
        col.full(col.focus(KitButton.link(Component.translatable("dorlalix.ui.common.support_patreon"), "https://www.patreon.com/0000000/join")
                .style(KitButton.Style.PRIMARY)));
        col.split(
                KitButton.link(Component.translatable("dorlalix.ui.upgrade.activate"), "https://vendor.example/en/activate?product=dorlalix")
                        .style(KitButton.Style.SECONDARY),
                KitButton.secondary(Component.translatable("dorlalix.ui.common.close"), this::close));
    }
}

/*
 * Shows the protocol-mismatch gate. The constructor stores the server's version string and
 * protocol number. content lays out a body text, key/value rows for the server and for this
 * client, a line saying which side is older, a note that this is not a payment block, a download
 * link, and a Back button beside a Discord link.
 */
package com.dorlalix.client.ui.hub.modal;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Modal;
import com.dorlalix.client.ui.kit.widget.KitButton;

import net.minecraft.network.chat.Component;

/**
 * The "version mismatch" gate, shown when the server speaks a different protocol than
 * this client. It names both versions and which side is older, and states that this is
 * not a payment block.
 */
public final class VersionMismatchModal extends Modal {

    private final String serverVersion;
    private final int serverProtocol;

    public VersionMismatchModal(String serverVersion, int serverProtocol) {
        super(Component.translatable("dorlalix.ui.gate.version.title"), 280);
        // A null server version is shown as "?", so both the table and the client_older message
        // always get a string.
        this.serverVersion = serverVersion != null ? serverVersion : "?";
        this.serverProtocol = serverProtocol;
    }

    @Override
    protected void content(Column col) {
        // The server counts as older only when its protocol is below 7. For example, 6 picks the
        // server_older message, while 7 or above picks client_older with the server's version.
        boolean serverOlder = serverProtocol < 7;
        col.text(Component.translatable("dorlalix.ui.gate.version.body"), Column.Tone.BODY, true);
        // Each inner array is one label and value pair. The value key takes a version string and a
        // protocol number.
        col.keyValues(
                new Component[]{
                        Component.translatable("dorlalix.ui.gate.version.server"),
                        Component.translatable("dorlalix.ui.gate.version.value", serverVersion, serverProtocol)},
                new Component[]{
                        Component.translatable("dorlalix.ui.gate.version.you"),
                        Component.translatable("dorlalix.ui.gate.version.value", "0.21.2",
                                DorlaLixConstants.PROTOCOL_VERSION)});

        // Only one of the two messages is shown, chosen by serverOlder.
        col.text(serverOlder
                        ? Component.translatable("dorlalix.ui.gate.version.server_older", "0.21.2")
                        : Component.translatable("dorlalix.ui.gate.version.client_older", serverVersion),
                Column.Tone.HI, true);
        col.text(Component.translatable("dorlalix.ui.gate.version.not_payment"),
                Column.Tone.DIM, true);

        col.full(KitButton.link(Component.translatable("dorlalix.ui.common.get_dorlalix"), "https://modrinth.com/mod/example-mod").style(KitButton.Style.PRIMARY));
        // Back takes the initial focus. The Discord link is styled secondary, so the download link
        // above stays the main action.
        col.split(
                col.focus(KitButton.secondary(Component.translatable("dorlalix.ui.common.back"), this::close)),
                KitButton.link(Component.translatable("dorlalix.ui.common.discord"), "https://discord.gg/example").style(KitButton.Style.SECONDARY));
    }
}

package com.dorlalix.client.ui.hub.modal;

import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Modal;
import com.dorlalix.client.ui.kit.widget.KitButton;

import net.minecraft.network.chat.Component;

/**
 * The wrong-platform dialog: shown when the jar was built for a different platform than
 * the one it runs on. It names both, explains the receive-only fallback and links to a
 * download.
 */
public final class WrongPlatformModal extends Modal {

    private final String jarPlatform;
    private final String runtimePlatform;

    public WrongPlatformModal(String jarPlatform, String runtimePlatform) {
        super(Component.translatable("dorlalix.ui.gate.platform.title"), 260);
        // Both names are shown as given, with no null fallback as the version gate has.
        this.jarPlatform = jarPlatform;
        this.runtimePlatform = runtimePlatform;
    }

    @Override
    protected void content(Column col) {
        col.keyValues(
                new Component[]{Component.translatable("dorlalix.ui.gate.platform.jar"), Component.literal(jarPlatform)},
                new Component[]{Component.translatable("dorlalix.ui.gate.platform.runtime"), Component.literal(runtimePlatform)});
        // Only the runtime platform fills the body text; the jar platform appears only in the rows
        // above.
        col.text(Component.translatable("dorlalix.ui.gate.platform.body", runtimePlatform),
                Column.Tone.BODY, true);
        col.text(Component.translatable("dorlalix.ui.gate.platform.receive_only"),
                Column.Tone.DIM, true);

        // Back gets focus so Enter dismisses rather than opening the download link.
        col.split(
                col.focus(KitButton.secondary(Component.translatable("dorlalix.ui.common.back"), this::close)),
                KitButton.link(Component.translatable("dorlalix.ui.common.get_dorlalix"), "https://modrinth.com/mod/example-mod").style(KitButton.Style.PRIMARY));
    }
}

/*
 * Collects a free-text reason for more trial time, sends it to the server as an
 * ExtensionRequestC2S, and shows the reply inside the same dialog. The constructor seeds the
 * locked state from DorlaLixClientState. onShow and onHide register and clear this instance as the
 * HubResults extension listener. Both send and onExtensionResult go through setResult, which
 * stores the message and tone, can lock the dialog, and relays out so that content rebuilds the
 * column from those fields.
 */
package com.dorlalix.client.ui.hub.modal;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.ui.hub.HubFormat;
import com.dorlalix.client.ui.hub.HubResults;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Modal;
import com.dorlalix.client.ui.kit.widget.KitButton;
import com.dorlalix.client.ui.kit.widget.KitField;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.ExtensionRequestC2S;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * The "Request more trial time" dialog. Stateful: a send shows "sending", the server's
 * {@link HubResults.ExtensionListener} reply shows sent / pending / not eligible, and a
 * sent or pending outcome locks the field so the player can't double-send. Reopening
 * while a request is pending resumes that locked state instead of inviting a resend.
 */
public final class ExtensionRequestModal extends Modal implements HubResults.ExtensionListener {

    /**
     * Holds the typed text across relayouts: the field callback writes it here, and content passes
     * it back as the field's starting text.
     */
    private String reason = "";
    private Component result;
    private Column.Tone resultTone = Column.Tone.BODY;
    /** Once a request is sent or pending, no further send is allowed from this modal instance. */
    private boolean locked;

    public ExtensionRequestModal() {
        super(Component.translatable("dorlalix.extension.title"), 280);
        // Checked only once, at construction, so a pending request seen at open already locks the
        // field and disables Send on the first layout.
        if (DorlaLixClientState.isExtensionRequestPending()) {
            locked = true;
            result = Component.translatable("dorlalix.extension.pending");
            resultTone = Column.Tone.OK;
        }
    }

    @Override
    protected void onShow() {
        HubResults.setExtensionListener(this);
    }

    @Override
    protected void onHide() {
        HubResults.clearExtensionListener(this);
    }

    @Override
    protected void content(Column col) {
        double remaining = DorlaLixClientState.getTrialMinutesRemaining();
        // A negative balance hides the line. For example, -1 skips it, while 0 still shows a zero
        // balance.
        if (remaining >= 0) {
            col.text(
                    Component.translatable("dorlalix.extension.balance", HubFormat.minutes(remaining)),
                    Column.Tone.WARN, true);
        }
        col.text(Component.translatable("dorlalix.extension.reason"), Column.Tone.HI);
        EditBox field = KitField.create(Component.translatable("dorlalix.extension.reason"),
                col.width(), Component.translatable("dorlalix.extension.reason_hint"),
                200, reason, v -> reason = v);
        field.setEditable(!locked);
        field.active = !locked;
        // A locked field is added without being passed to focus, so the read-only box does not
        // take the initial focus.
        col.full(locked ? field : col.focus(field));
        // The counter is a live supplier that re-reads reason each time, so it follows typing
        // without a relayout.
        col.live(() -> Component.translatable("dorlalix.ui.extension.count", reason.length()), () -> Column.Tone.DIM, false);

        KitButton send = KitButton.primary(Component.translatable("dorlalix.extension.send"), this::send);
        send.active = !locked;
        col.split(KitButton.secondary(Component.translatable("dorlalix.ui.common.cancel"), this::close), send);
        if (result != null) col.text(result, resultTone, true);
    }

    private void send() {
        if (locked) return;
        // The trimmed text is what gets sent. A reason of only spaces counts as empty and shows an
        // error without locking, so the player can fix it and send again.
        String r = reason.trim();
        if (r.isEmpty()) {
            setResult(Component.translatable("dorlalix.extension.empty_reason"), Column.Tone.ERR, false);
            return;
        }
        // This step shows "sending" but does not lock. Only a SENT or PENDING reply passes lock =
        // true.
        setResult(Component.translatable("dorlalix.extension.sending"), Column.Tone.BODY, false);
        DorlaLixClientLoaderAdapter.INSTANCE
                .sendToServer(new ExtensionRequestC2S(r));
    }

    @Override
    public void onExtensionResult(String status, String message) {
        // A null status becomes the empty string so the switch does not throw, and it then falls
        // to the default error branch.
        switch (status == null ? "" : status) {
            case "SENT" -> setResult(Component.translatable("dorlalix.extension.sent"), Column.Tone.OK, true);
            case "PENDING" -> setResult(Component.translatable("dorlalix.extension.pending"), Column.Tone.OK, true);
            case "NOT_ELIGIBLE" -> setResult(Component.translatable("dorlalix.extension.not_eligible"), Column.Tone.ERR, false);
            // An unrecognised status shows the server's own message as literal text when there is
            // one, and otherwise the generic error key. The dialog stays unlocked.
            default -> setResult(
                    message != null && !message.isEmpty()
                            ? Component.literal(message)
                            : Component.translatable("dorlalix.extension.error"),
                    Column.Tone.ERR, false);
        }
    }

    private void setResult(Component text, Column.Tone tone, boolean lock) {
        this.result = text;
        this.resultTone = tone;
        if (lock) locked = true;
        // Relayout reruns content, which re-reads locked to set the field's editability and the
        // Send button's active state.
        relayout();
    }
}

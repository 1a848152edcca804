package com.dorlalix.client.ui.hub.modal;

import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloadState.Stage;
import com.dorlalix.client.capture.NativeDownloader;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Modal;
import com.dorlalix.client.ui.kit.widget.KitButton;

import net.minecraft.network.chat.Component;

/**
 * The native-capture setup gate. It owns no loop: {@link #tick} compares the shared
 * {@link NativeDownloadState} stage against what is laid out and relays out only when
 * that changes.
 *
 * <p>It starts the extraction itself on a {@link #start() worker thread}.
 */
public final class NativeSetupModal extends Modal {

    private final Runnable onDone;
    private boolean started;
    private NativeDownloadState.Stage builtFor;

    public NativeSetupModal(Runnable onDone) {
        super(Component.translatable("dorlalix.ui.gate.native.title"), 260);
        this.onDone = onDone;
    }

    @Override
    protected void onShow() {
        // Extract only if nothing is already running/finished; a reopen mid-flight or
        // after completion must not start a second concurrent extraction.
        if (NativeDownloadState.getStage() == NativeDownloadState.Stage.IDLE && !started) {
            // The started flag covers the window before the worker moves the shared stage off
            // IDLE.
            start();
        }
    }

    private void start() {
        started = true;
        // Extraction runs off the render thread; progress reaches the UI only through
        // NativeDownloadState.
        Thread t = new Thread(() -> NativeDownloader.extractFromJar("0.21.2"), "DorlaLix-NativeExtract");
        // Daemon so an unfinished extraction does not keep the game process alive at exit.
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void content(Column col) {
        Stage stage = NativeDownloadState.getStage();
        // Records the stage this layout was built for, which tick compares against.
        builtFor = stage;
        boolean done = stage == Stage.DONE;
        boolean failed = stage == Stage.FAILED || stage == Stage.CANCELLED;

        col.text(Component.translatable("dorlalix.ui.gate.native.body"), Column.Tone.BODY, true);

        col.progress(() -> {
            Stage s = NativeDownloadState.getStage();
            if (s == Stage.DONE) return 1.0;
            if (s == Stage.IDLE || s == Stage.FAILED || s == Stage.CANCELLED) return 0.0;
            // Mid-stages report no real fraction, so the bar sits at half until a terminal stage.
            return 0.5; // downloading / verifying / extracting: indeterminate
        });

        col.live(() -> Component.translatable(statusKey(NativeDownloadState.getStage())), () -> {
            Stage s = NativeDownloadState.getStage();
            return s == Stage.DONE ? Column.Tone.OK
                    : s == Stage.FAILED ? Column.Tone.ERR : Column.Tone.BODY;
        }, true);

        String err = NativeDownloadState.getErrorMessage();
        if (failed && err != null) {
            col.text(Component.literal(err), Column.Tone.ERR, true);
        }

        if (done) {
            col.full(col.focus(KitButton.primary(Component.translatable("dorlalix.ui.common.continue"), () -> {
                // Resets the shared state before handing off, so a later gate starts again from
                // IDLE.
                NativeDownloadState.reset();
                close();
                onDone.run();
            })));
        } else if (failed) {
            col.split(
                    KitButton.secondary(Component.translatable("dorlalix.ui.gate.native.cancel"), this::cancel),
                    col.focus(KitButton.primary(Component.translatable("dorlalix.ui.gate.native.retry"), () -> {
                        NativeDownloadState.reset();
                        // Clears the flag so start can run again after a failure or cancel.
                        started = false;
                        start();
                        relayout();
                    })));
        } else {
            col.full(col.focus(KitButton.secondary(Component.translatable("dorlalix.ui.gate.native.cancel"), this::cancel)));
        }
    }

    private String statusKey(Stage s) {
        return switch (s) {
            case IDLE -> started ? "dorlalix.ui.gate.native.starting" : "dorlalix.ui.gate.native.preparing";
            case DOWNLOADING, VERIFYING, EXTRACTING -> "dorlalix.ui.gate.native.extracting";
            case DONE -> "dorlalix.ui.gate.native.done";
            case FAILED -> "dorlalix.ui.gate.native.failed";
            case CANCELLED -> "dorlalix.ui.gate.native.cancelled";
        };
    }

    private void cancel() {
        close();
        // Closes first, then resets to IDLE; a reopen would then extract again.
        NativeDownloadState.reset();
    }

    /** Relays out when the stage enters or leaves a terminal stage, or moves between them. */
    @Override
    protected void tick() {
        Stage s = NativeDownloadState.getStage();
        boolean terminalNow = s == Stage.DONE || s == Stage.FAILED || s == Stage.CANCELLED;
        boolean terminalBuilt = builtFor == Stage.DONE || builtFor == Stage.FAILED
                || builtFor == Stage.CANCELLED;
        // Live rows redraw themselves each frame; only the button set depends on terminal stages,
        // so other stage moves need no relayout.
        if (terminalNow != terminalBuilt || (terminalNow && s != builtFor)) {
            relayout();
        }
    }

    @Override
    protected void onEscape() {
        // A blocking gate is not dismissed by Esc; the player must use a button.
    }
}

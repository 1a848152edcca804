/*
 * Builds the share-source picker from DorlaLixMedia. onShow enumerates windows through refresh,
 * and content turns the screen count and the window array into rows. Each row calls pick, which
 * forwards the choice to the matching DorlaLixMedia select call and closes the modal. When
 * SelfExclusionPolicy allows it, a self-exclusion toggle is added; setExclusion stores the new
 * value, recomputes warnGameCovers and relays out. The Refresh button enumerates windows again and
 * rebuilds the list.
 */
package com.dorlalix.client.ui.hub.modal;

import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.CaptureSource;
import com.dorlalix.client.capture.MonitorInfo;
import com.dorlalix.client.capture.SelfExclusionPolicy;
import com.dorlalix.client.capture.WindowInfo;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Modal;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.widget.KitButton;
import com.dorlalix.client.ui.kit.widget.KitListRow;
import com.dorlalix.client.ui.kit.widget.KitToggle;

import net.minecraft.network.chat.Component;

/**
 * The share-source picker. Lists the screens and, where supported, the shareable windows
 * as full-width selectable rows; picking one records the selection and closes. On Linux
 * a single row hands the choice off to the system dialog.
 */
public final class ShareSourceModal extends Modal {

    /**
     * Starts as an empty array, so the window loop and the length check in content work before any
     * enumeration.
     */
    private WindowInfo[] windows = new WindowInfo[0];
    /**
     * Set by refresh. content enumerates by itself only when it runs before anything has set this
     * flag.
     */
    private boolean enumerated;
    /** The chosen source was full-screen while the game sits on that screen, so the
     * per-window exclusion cannot protect it — warn rather than lie. */
    private boolean warnGameCovers;

    public ShareSourceModal() {
        super(Component.translatable("dorlalix.share_source.title"), 280);
    }

    @Override
    protected void onShow() {
        refresh(false);
    }

    private void refresh(boolean rebuild) {
        enumerated = true;
        // When window sharing is unsupported, the list is reset to empty rather than keeping
        // earlier entries.
        this.windows = DorlaLixMedia.isWindowShareSupported()
                ? DorlaLixMedia.refreshShareWindows() : new WindowInfo[0];
        // onShow passes false; the Refresh button passes true so the new list is laid out at once.
        if (rebuild) relayout();
    }

    @Override
    protected void content(Column col) {
        if (!enumerated && DorlaLixMedia.isWindowShareSupported()) {
            this.windows = DorlaLixMedia.refreshShareWindows();
            enumerated = true;
        }
        CaptureSource current = DorlaLixMedia.getSelectedShareSource();
        boolean first = true;

        // On Linux only the system-dialog row and its note are built. Screen rows, window rows and
        // the self-exclusion card are skipped, but Refresh and Done still appear below.
        if (CaptureFactory.getPlatform() == CaptureFactory.Platform.LINUX) {
            // On Linux the share source is chosen through the system dialog.
            KitListRow row = new KitListRow(Component.translatable("dorlalix.share_source.system_dialog"),
                    Glyph.WINDOW, null, false, () -> pick(CaptureSource.systemDialog()));
            col.full(col.focus(row));
            col.text(Component.translatable("dorlalix.share_source.system_dialog_note"), Column.Tone.WARN, true);
        } else {
        col.section(Component.translatable("dorlalix.ui.share.screens"));
        int screens = DorlaLixMedia.getScreenCount();
        for (int i = 0; i < screens; i++) {
            final int index = i;
            // A screen row is marked only when the current source is a monitor and DorlaLixMedia's
            // selected screen index equals this row's index. For example, with screen 1 selected,
            // only row 1 is marked.
            boolean selected = current != null && current.kind() == CaptureSource.Kind.MONITOR
                    && current.monitor() != null && DorlaLixMedia.getSelectedScreenIndex() == i;
            KitListRow row = new KitListRow(
                    Component.translatable("dorlalix.ui.share.entire_screen", DorlaLixMedia.getScreenName(i)),
                    Glyph.MONITOR, null, selected,
                    () -> pick(CaptureSource.monitor(new MonitorInfo(index, "", 0, 0, 0, 0))));
            // Both the first row and the selected row are passed to focus. For example, with three
            // screens and screen 2 selected, rows 0 and 2 go through focus.
            col.full(!first && !selected ? row : col.focus(row));
            first = false;
        }

        if (DorlaLixMedia.isWindowShareSupported()) {
            col.section(Component.translatable("dorlalix.share_source.windows_header"));
            for (WindowInfo w : windows) {
                // Windows are matched to the current source by id, not by label.
                boolean selected = current != null && current.kind() == CaptureSource.Kind.WINDOW
                        && current.window() != null && current.window().id() == w.id();
                KitListRow row = new KitListRow(Component.literal(w.label()), Glyph.WINDOW, null, selected,
                        () -> pick(CaptureSource.window(w)));
                // The selected row is the source itself — the sensible first focus.
                col.full(selected ? col.focus(row) : row);
            }
            // An empty window list gets a dim note instead of leaving the section blank.
            if (windows.length == 0) {
                col.text(Component.translatable("dorlalix.share_source.no_windows"), Column.Tone.DIM, true);
            }
        }

        // SelfExclusionPolicy decides from the current source and platform support whether the
        // toggle appears at all.
        if (SelfExclusionPolicy.toggleVisible(current,
                DorlaLixMedia.isSelfExclusionSupported())) {
            col.gap(2);
            col.card(Component.translatable("dorlalix.ui.share.hide_self"),
                    Component.translatable("dorlalix.ui.share.hide_self_desc"),
                    new KitToggle(Component.translatable("dorlalix.ui.share.hide_self"),
                            DorlaLixMedia.isSelfExclusionEnabled(), this::setExclusion));
            // warnGameCovers is set only by setExclusion, so this warning appears after the toggle
            // has been used in this modal instance.
            if (warnGameCovers) {
                col.notice(Column.Tone.WARN,
                        Component.translatable("dorlalix.share_source.hide_self_fullscreen"), null);
            }
        }
        }

        col.split(KitButton.secondary(Component.translatable("dorlalix.share_source.refresh"), () -> refresh(true)),
                KitButton.secondary(Component.translatable("dorlalix.ui.common.done"), this::close));
    }

    private void setExclusion(boolean on) {
        DorlaLixMedia.setSelfExclusionEnabled(on);
        // The whole-screen caveat hangs on this exact state: a full-screen share while
        // the game covers that screen. Recompute so the warning tracks the toggle.
        CaptureSource s = DorlaLixMedia.getSelectedShareSource();
        // The warning needs three things: the toggle on, a selected source, and the policy
        // reporting that the game's own window covers that source's monitor. Turning the toggle
        // off always clears it.
        warnGameCovers = on && s != null
                && SelfExclusionPolicy.gameCoversScreen(
                        DorlaLixMedia.getOwnWindow(), s.monitor());
        relayout();
    }

    private void pick(CaptureSource source) {
        // Any kind other than MONITOR or WINDOW opens the system source picker.
        switch (source.kind()) {
            case MONITOR -> DorlaLixMedia.selectShareMonitor(source.monitor().index());
            case WINDOW -> DorlaLixMedia.selectShareWindow(source.window());
            default -> DorlaLixMedia.requestSystemSourcePicker();
        }
        // The modal closes right after the choice is forwarded, so one click finishes the picker.
        close();
    }
}

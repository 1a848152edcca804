package com.dorlalix.client.ui.hub.page;

import com.dorlalix.client.SupportAudio;
import com.dorlalix.client.ui.hub.HubFooter;
import com.dorlalix.client.ui.hub.HubPage;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.client.ui.hub.LiveActions;
import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.widget.KitButton;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.SupportCloseC2S;

import net.minecraft.network.chat.Component;

/**
 * Support page. On show it plays {@link SupportAudio} and reports the open to
 * the server; on hide it stops the audio and, once per reported open, sends
 * how long the page was open ({@link SupportCloseC2S}).
 */
public final class SupportPage extends HubPage {

    /**
     * True only while a reported open still owes its close metric. It stays false outside a world
     * or when the report returns false.
     */
    private boolean clickSent;
    private long shownAt;

    public SupportPage(HubScreen hub) {
        super(hub);
    }

    @Override public HubScreen.PageId id() { return HubScreen.PageId.SUPPORT; }
    @Override public Component title() { return Component.translatable("dorlalix.ui.page.support"); }

    @Override
    public void onShow() {
        SupportAudio.play();
        // Wall-clock start time, used only by onHide to compute the duration.
        shownAt = System.currentTimeMillis();
        // Only report while in a world.
        clickSent = KitPlatform.inWorld() && LiveActions.reportSupportOpened();
    }

    /**
     * The audio needs a per-tick step while the page is shown.
     */
    @Override public void tick() { SupportAudio.tick(); }

    @Override
    public void onHide() {
        // Audio stops on every hide, whether or not the open was reported.
        SupportAudio.stop();
        // Emit the close metric once per open, whichever way they leave.
        if (clickSent) {
            // Cleared before sending so that a throw from the send, or a second onHide, cannot
            // report the same open twice.
            clickSent = false;
            try {
                // Elapsed whole seconds since onShow, truncated. For example, 2,999 ms gives 2.
                // The value is clamped at 0 so that a backwards wall-clock step cannot send a
                // negative duration.
                int seconds = (int) Math.max(0, (System.currentTimeMillis() - shownAt) / 1000L);
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new SupportCloseC2S(seconds));
            } catch (Throwable ignored) {
                // Best-effort; failures are ignored.
            }
        }
    }

    @Override
    public void build(Column col) {
        col.text(Component.translatable("dorlalix.support.intro"), Column.Tone.BODY);
        col.text(Component.translatable("dorlalix.support.ask"), Column.Tone.BODY);

        // Music card with a direct listen link.
        col.card(
                Component.translatable("dorlalix.support.music.title"),
                Component.translatable("dorlalix.support.music.body"),
                KitButton.link(Component.translatable("dorlalix.support.music.listen"),
                        "https://music.example/album"));

        col.text(Component.translatable("dorlalix.support.closing"), Column.Tone.DIM);
    }

    // -- Footer: the support button is the primary here instead of navigation --

    @Override public int footerHeight() { return 26; }

    @Override
    public void footer(HubFooter f) {
        // The support link is styled as the primary footer action, and the invite link is
        // secondary.
        f.add(KitButton.link(Component.translatable("dorlalix.ui.common.support_patreon"),
                        "https://patreon.example/join")
                .style(KitButton.Style.PRIMARY).icon(Glyph.HEART));
        f.add(KitButton.link(Component.translatable("dorlalix.ui.common.discord"),
                        "https://discord.example/invite")
                .style(KitButton.Style.SECONDARY));
    }
}

/*
 * Renders the hub page for sharing a stream: a web-viewing toggle with a copyable link, a
 * vanity-link claim form and a restream form. Each part is gated by server, entitlement and world
 * state read from client-state singletons. build() redraws the whole column from that state and
 * records a signature string; tick() recomputes the signature on each call and asks the hub to
 * relayout whenever it differs. Vanity claims go to the server as packets, and replies come back
 * through onVanityResult while the page is shown, because onShow registers it as the vanity
 * listener and onHide removes it. Typed slug, ingest and key text live in fields so they survive
 * each rebuild.
 */
package com.dorlalix.client.ui.hub.page;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.DorlaLixEntitlementState;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.ui.hub.HubHeader;
import com.dorlalix.client.ui.hub.HubPage;
import com.dorlalix.client.ui.hub.HubResults;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.client.ui.hub.LiveActions;
import com.dorlalix.client.ui.hub.modal.UpgradeModal;
import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Theme;
import com.dorlalix.client.ui.kit.widget.KitButton;
import com.dorlalix.client.ui.kit.widget.KitField;
import com.dorlalix.client.ui.kit.widget.KitToggle;
import com.dorlalix.license.Feature;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.VanityClaimC2S;
import com.dorlalix.network.payloads.VanityInterestC2S;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Streaming: public web viewing, the creator's vanity link, optional YouTube restream. */
public final class StreamingPage extends HubPage implements HubResults.VanityListener {

    /**
     * Slug rule: a lowercase letter or digit at each end, with 1 to 30 letters, digits or hyphens
     * between them, so 3 to 32 characters in all. "my-show" passes, while "ab", "-abc" and "abc-"
     * fail.
     */
    private static final Pattern SLUG = Pattern.compile("^[a-z0-9](?:[a-z0-9-]{1,30}[a-z0-9])$");
    /**
     * Serves both as the starting ingest value and as the ingest field's placeholder.
     */
    private static final String DEFAULT_INGEST = "rtmp://a.rtmp.youtube.com/live2";

    /**
     * Text typed in the vanity field; claim() trims and lowercases it before checking.
     */
    private String slug = "";
    /**
     * Slug the server reports as held, or null. currentLoaded tells "none held" apart from "not
     * yet known" for the status line.
     */
    private String currentSlug;
    private boolean currentLoaded;
    /**
     * Message from the last claim attempt or server reply, drawn under the vanity form in
     * vanityTone. Null draws nothing.
     */
    private Component vanityResult;
    private Column.Tone vanityTone = Column.Tone.BODY;
    /**
     * Restream form input, kept across rebuilds.
     */
    private String ingest = DEFAULT_INGEST;
    private String streamKey = "";
    /**
     * State snapshot taken by the last build(), which tick() compares against.
     */
    private String signature = "";

    public StreamingPage(HubScreen hub) { super(hub); }

    @Override public HubScreen.PageId id() { return HubScreen.PageId.STREAMING; }
    @Override public Component title() { return Component.translatable("dorlalix.ui.page.streaming"); }
    /**
     * The page is hidden while the client is a local mirror.
     */
    @Override public boolean visible() { return !DorlaLixClientState.isLocalMirror(); }

    @Override public void onShow() {
        // The listener is registered before the request is sent, so the reply reaches this page.
        // When in a world and entitled, a claim with an empty slug is sent; a CURRENT reply then
        // marks currentLoaded and fills in the held slug.
        HubResults.setVanityListener(this);
        if (KitPlatform.inWorld() && vanityEntitled()) {
            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new VanityClaimC2S(""));
        }
    }

    /**
     * Removes this page as listener, so later vanity replies no longer reach it.
     */
    @Override public void onHide() { HubResults.clearVanityListener(this); }

    @Override
    public void header(HubHeader header) {
        header.title(title());
        // Viewer count, right-aligned, while web sharing is active.
        header.right(Math.min(150, header.space()), (c, x, y, w, h, mx, my) -> {
            // Nothing is drawn while web sharing is off.
            if (!DorlaLixClientState.isWebSharingActive()) return;
            Component label = Component.translatable("dorlalix.ui.streaming.watching",
                    DorlaLixClientState.getWebViewerCount());
            int lw = Paint.font().width(label);
            // Right-aligns the label by offsetting it by slot width minus label width, clamped at
            // 0. A 150-wide slot with a 60-wide label starts at x+90; a label wider than the slot
            // starts at x.
            Paint.label(c, label, x + Math.max(0, w - lw), y, h,
                    Theme.current().text);
        });
    }

    @Override
    public void build(Column col) {
        // The signature is taken first, even before the no-world return, so tick() always has a
        // baseline and doesn't relayout on every tick.
        signature = signature();
        // Outside a world only a notice is shown, and no section is built.
        if (!KitPlatform.inWorld()) {
            col.notice(Column.Tone.BODY, Component.translatable("dorlalix.ui.streaming.no_world"), null);
            return;
        }
        // Only the RECEIVED state counts as a handshake. It gates both the share toggle and the
        // go-live button.
        boolean handshake = DorlaLixClientState.getHandshakeState() == DorlaLixClientState.HandshakeState.RECEIVED;
        boolean under13 = ConsentGate.isUnder13();

        // ---- Web viewing ----
        col.section(Component.translatable("dorlalix.ui.streaming.web"));
        if (!DorlaLixClientState.isServerAllowsWebSharing()) {
            col.text(Component.translatable("dorlalix.ui.streaming.web_off"), Column.Tone.DIM);
        } else {
            boolean on = DorlaLixClientState.isWebSharingActive();
            KitToggle share = new KitToggle(Component.translatable("dorlalix.ui.streaming.share_web"), on, v -> {
                LiveActions.toggleShareWeb(hub);
                hub.relayout();
            });
            // A toggle that is on stays active, so sharing can be turned off even when canShareWeb
            // would now refuse.
            share.active = on || LiveActions.canShareWeb(handshake);
            // Under-13 players get the consent tooltip instead of the normal one.
            share.setTooltip(Tooltip.create(Component.translatable(
                    under13 ? "dorlalix.consent.under13_tooltip"
                            : "dorlalix.ui.streaming.share_web.tooltip")));
            // The description depends on whether a stream is running.
            col.card(Component.translatable("dorlalix.ui.streaming.share_web"), Component.translatable(
                    DorlaLixClientState.isStreaming() ? "dorlalix.ui.streaming.share_web.desc"
                            : "dorlalix.ui.streaming.share_web.need_stream"), share);

            String url = DorlaLixClientState.getActiveShareUrl();
            // The link row appears only while sharing is on and the URL is non-null and non-empty.
            if (on && url != null && !url.isEmpty()) {
                EditBox link = KitField.create(Component.translatable("dorlalix.ui.streaming.link"), 100,
                        null, 512, url, v -> {});
                // The field is read-only, and its change callback is empty.
                link.setEditable(false);
                // Copy uses the url captured in this build, then announces the copy through
                // narration.
                KitButton copy = KitButton.secondary(Component.translatable("dorlalix.ui.streaming.copy"), () -> {
                    KitPlatform.setClipboard(url);
                    KitPlatform.narrateNow(Component.translatable("dorlalix.ui.streaming.copied"));
                }).icon(Glyph.COPY).compact();
                col.inline(null, link, copy);
            }
        }

        // ---- Vanity URL ----
        boolean vanity = vanityEntitled();
        col.section(Component.translatable("dorlalix.ui.streaming.vanity"));
        // Without the vanity entitlement a pitch is shown instead. "Learn more" sends an interest
        // packet to the server before opening the upgrade modal.
        if (!vanity) {
            col.text(Component.translatable("dorlalix.ui.streaming.vanity_pitch"), Column.Tone.BODY);
            col.full(KitButton.secondary(Component.translatable("dorlalix.ui.streaming.learn_more"), () -> {
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new VanityInterestC2S());
                hub.pushModal(new UpgradeModal(Component.translatable("dorlalix.ui.streaming.vanity"),
                        Component.translatable("dorlalix.ui.streaming.vanity_pitch")));
            }));
        } else {
            // The status line shows loading until a CURRENT or CLAIMED reply sets currentLoaded.
            // After that it shows either the held slug in OK tone or the none message.
            col.text(!currentLoaded ? Component.translatable("dorlalix.ui.streaming.vanity_loading")
                            : currentSlug != null
                                    ? Component.translatable("dorlalix.ui.streaming.vanity_current", currentSlug)
                                    : Component.translatable("dorlalix.ui.streaming.vanity_none"),
                    currentSlug != null ? Column.Tone.OK : Column.Tone.BODY);
            // Input is capped at 32 characters, the longest slug the pattern accepts. Each edit
            // updates slug without a relayout.
            EditBox field = KitField.create(Component.translatable("dorlalix.ui.streaming.vanity"), 100,
                    Component.translatable("dorlalix.ui.streaming.vanity_hint"), 32, slug, v -> slug = v);
            col.inline(Component.translatable("dorlalix.ui.streaming.vanity_prefix"), field,
                    KitButton.secondary(Component.translatable("dorlalix.ui.streaming.claim"), this::claim).compact());
            col.text(Component.translatable("dorlalix.ui.streaming.vanity_rule"), Column.Tone.DIM);
            if (vanityResult != null) col.text(vanityResult, vanityTone);
        }

        // ---- YouTube restream ----
        col.section(Component.translatable("dorlalix.ui.streaming.youtube"));
        // Without the restream entitlement the page shows the pitch and "learn more", then
        // returns, so nothing below is drawn.
        if (!LiveActions.restreamEntitled()) {
            col.text(Component.translatable("dorlalix.ui.streaming.youtube_pitch"), Column.Tone.BODY);
            col.full(KitButton.secondary(Component.translatable("dorlalix.ui.streaming.learn_more"), () -> {
                LiveActions.recordRestreamInterest();
                hub.pushModal(new UpgradeModal(Component.translatable("dorlalix.ui.streaming.youtube"),
                        Component.translatable("dorlalix.ui.streaming.youtube_pitch")));
            }));
            return;
        }
        // While a restream is active, only its status and a stop button are shown. Status LIVE
        // picks the live text; any other status picks the starting text.
        if (DorlaLixEntitlementState.isRestreamActive()) {
            col.notice(Column.Tone.OK, Component.translatable("LIVE".equals(DorlaLixEntitlementState.getRestreamStatus())
                    ? "dorlalix.ui.streaming.youtube_live" : "dorlalix.ui.streaming.youtube_starting"), null);
            col.full(KitButton.secondary(Component.translatable("dorlalix.ui.streaming.youtube_stop"), () -> {
                LiveActions.stopRestream();
                hub.relayout();
            }).icon(Glyph.STOP, 0xFFEF4444));
            return;
        }
        // A FAILED status adds an error notice, and the form is still shown below it.
        if ("FAILED".equals(DorlaLixEntitlementState.getRestreamStatus())) {
            col.notice(Column.Tone.ERR, Component.translatable("dorlalix.ui.streaming.youtube_failed"), null);
        }
        col.text(Component.translatable("dorlalix.ui.streaming.youtube_pitch"), Column.Tone.BODY);
        // The ingest and key fields are 190 wide and cap input at 512 and 256 characters.
        col.row(Component.translatable("dorlalix.ui.streaming.ingest"),
                KitField.create(Component.translatable("dorlalix.ui.streaming.ingest"), 190,
                        Component.literal(DEFAULT_INGEST), 512, ingest, v -> ingest = v));
        col.row(Component.translatable("dorlalix.ui.streaming.key"),
                KitField.create(Component.translatable("dorlalix.ui.streaming.key"), 190,
                        Component.translatable("dorlalix.ui.streaming.key_hint"), 256, streamKey,
                        v -> streamKey = v));
        KitButton live = KitButton.primary(Component.translatable("dorlalix.ui.streaming.go_live"), () -> {
            // Both values are trimmed. If either is blank, the click does nothing and no message
            // appears.
            String u = ingest.trim();
            String k = streamKey.trim();
            if (u.isEmpty() || k.isEmpty()) return;
            LiveActions.startRestream(u, k);
            hub.relayout();
        });
        // Go live needs the RECEIVED handshake and an active stream. The tooltip covers only the
        // missing-stream case.
        live.active = handshake && DorlaLixClientState.isStreaming();
        if (!DorlaLixClientState.isStreaming()) {
            live.setTooltip(Tooltip.create(Component.translatable("dorlalix.ui.streaming.share_web.need_stream")));
        }
        col.full(live);
    }

    private static boolean vanityEntitled() {
        // The entitlement is looked up by the feature enum's name.
        return DorlaLixEntitlementState.hasEntitlement(Feature.VANITY_URL.name());
    }

    private void claim() {
        // Input is trimmed and lowercased with Locale.ROOT before validation, so " My-Show " is
        // sent as "my-show".
        String s = slug.trim().toLowerCase(Locale.ROOT);
        // Empty input and input failing the slug rule each show their own error and return without
        // sending anything.
        if (s.isEmpty()) {
            setVanity(Component.translatable("dorlalix.ui.streaming.vanity_empty"), Column.Tone.ERR);
            return;
        }
        if (!SLUG.matcher(s).matches()) {
            setVanity(Component.translatable("dorlalix.ui.streaming.vanity_rule"), Column.Tone.ERR);
            return;
        }
        // The claiming message stays until the server replies through onVanityResult.
        setVanity(Component.translatable("dorlalix.ui.streaming.vanity_claiming"), Column.Tone.BODY);
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new VanityClaimC2S(s));
    }

    @Override public void onVanityResult(String status, String claimedSlug, String url, String message) {
        // A null status falls through to the default error branch.
        switch (status == null ? "" : status) {
            case "CURRENT" -> {
                currentLoaded = true; currentSlug = claimedSlug;
                // The held slug fills the field only when the user has typed nothing, so typed
                // text isn't overwritten.
                if (claimedSlug != null && slug.isEmpty()) slug = claimedSlug;
                // CURRENT sets no result message, so it relayouts here directly; the other
                // branches relayout through setVanity.
                hub.relayout();
            }
            case "CLAIMED" -> {
                currentLoaded = true; currentSlug = claimedSlug;
                setVanity(Component.translatable("dorlalix.ui.streaming.vanity_claimed"), Column.Tone.OK);
            }
            // Each rejection prefers the server's own message and falls back to a translated key
            // when none is given.
            case "TAKEN" -> setVanity(serverOr(message, "dorlalix.ui.streaming.vanity_taken"), Column.Tone.ERR);
            case "INVALID" -> setVanity(serverOr(message, "dorlalix.ui.streaming.vanity_invalid"), Column.Tone.ERR);
            case "DENIED" -> setVanity(serverOr(message, "dorlalix.ui.streaming.vanity_denied"), Column.Tone.ERR);
            default -> setVanity(serverOr(message, "dorlalix.ui.streaming.vanity_error"), Column.Tone.ERR);
        }
    }

    private static Component serverOr(String message, String key) {
        // A server message is shown as literal text, untranslated. A null or empty message uses
        // the key instead.
        return message != null && !message.isEmpty() ? Component.literal(message) : Component.translatable(key);
    }

    private void setVanity(Component text, Column.Tone tone) {
        // Every result change relayouts the hub, so the new text appears at once.
        vanityResult = text; vanityTone = tone; hub.relayout();
    }

    private String signature() {
        // Joins the stream, sharing, share URL, restream status, both entitlement checks and
        // handshake state with "|". A null URL or status becomes "null" in the string, so a value
        // appearing or clearing still changes the signature.
        return DorlaLixClientState.isStreaming() + "|" + DorlaLixClientState.isWebSharingActive()
                + "|" + DorlaLixClientState.getActiveShareUrl() + "|"
                + DorlaLixEntitlementState.getRestreamStatus() + "|" + LiveActions.restreamEntitled()
                + "|" + vanityEntitled() + "|" + DorlaLixClientState.getHandshakeState();
    }

    /**
     * Any change in the joined state since the last build relayouts the hub. The new build stores
     * the fresh signature, so one change leads to a single rebuild.
     */
    @Override public void tick() { if (!signature().equals(signature)) hub.relayout(); }
}

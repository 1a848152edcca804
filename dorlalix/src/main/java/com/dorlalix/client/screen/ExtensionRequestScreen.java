/*
 * Collects a free-text reason for a trial extension, sends it to the server as an
 * ExtensionRequestC2S, and shows the outcome under the form. A static reference to the open screen
 * lets the inbound deliver call reach it: init sets it and removed clears it, so results that
 * arrive with no screen open are dropped. SENT and PENDING outcomes lock the form, while other
 * outcomes leave it open for another try. Each frame draws the title, the remaining trial balance
 * when known, and the latest result text.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.ExtensionRequestC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Trial extension request modal.
 *
 * Single free-text reason field (max 200). Posts {@code ExtensionRequestC2S} and shows
 * the server outcome in place.
 */
public class ExtensionRequestScreen extends DorlaLixScreen {

    private static final int FIELD_WIDTH = 280;
    private static final int TITLE_COLOR = 0xFFFFD700;
    private static final int LABEL_COLOR = 0xFFBBBBBB;
    private static final int OK_COLOR = 0xFF55FF55;
    private static final int ERROR_COLOR = 0xFFFF5555;
    private static final int INFO_COLOR = 0xFFBBBBBB;

    /**
     * Only the most recently initialized instance receives delivered results; removed clears it
     * only if it still points to this instance, so a newer screen's registration is not wiped.
     */
    private static ExtensionRequestScreen active;

    private final Screen parent;

    private EditBox reasonBox;
    private Button sendButton;
    private int fieldsTop;
    private String resultLine;
    private int resultColor = INFO_COLOR;
    /**
     * Set only by lockForm; once true, send returns early, so a locked form cannot post another
     * request.
     */
    private boolean sent;

    public ExtensionRequestScreen(Screen parent) {
        super(Component.translatable("dorlalix.extension.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init also runs again when the window is resized, which rebuilds the widgets and
        // re-registers this instance.
        active = this;

        // Centers the field horizontally, for example width 480 gives x = (480 - 280) / 2 = 100.
        int x = (this.width - FIELD_WIDTH) / 2;
        this.fieldsTop = this.height / 2 - 20;

        reasonBox = new EditBox(this.font, x, fieldsTop, FIELD_WIDTH, 20,
                Component.translatable("dorlalix.extension.reason"));
        reasonBox.setMaxLength(200);
        reasonBox.setHint(Component.translatable("dorlalix.extension.reason_hint"));
        addRenderableWidget(reasonBox);
        setInitialFocus(reasonBox);

        // Splits the row into two buttons with a 4-pixel gap: (280 - 4) / 2 = 138, so Send spans x
        // to x+138 and Cancel starts at x+142.
        int half = (FIELD_WIDTH - 4) / 2;
        sendButton = Button.builder(Component.translatable("dorlalix.extension.send"),
                btn -> send()).bounds(x, fieldsTop + 44, half, 20).build();
        addRenderableWidget(sendButton);

        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                btn -> Minecraft.getInstance().gui.setScreen(parent))
                .bounds(x + FIELD_WIDTH - half, fieldsTop + 44, half, 20).build());

        // Already pending: lock the form (informational view of the in-flight request).
        if (DorlaLixClientState.isExtensionRequestPending()) {
            lockForm();
            setResult(Component.translatable("dorlalix.extension.pending").getString(), OK_COLOR);
        }
    }

    private void send() {
        if (sent) {
            return;
        }
        // Trimming means a whitespace-only reason counts as empty and shows an error without
        // contacting the server.
        String reason = reasonBox.getValue().trim();
        if (reason.isEmpty()) {
            setResult(Component.translatable("dorlalix.extension.empty_reason").getString(), ERROR_COLOR);
            return;
        }
        setResult(Component.translatable("dorlalix.extension.sending").getString(), INFO_COLOR);
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new ExtensionRequestC2S(reason));
    }

    @Override
    public void removed() {
        if (active == this) {
            active = null;
        }
        super.removed();
    }

    // --- Inbound delivery -------------------------------------------------------------

    public static void deliver(String status, String message) {
        if (active != null) {
            active.onResult(status, message);
        }
    }

    public void onResult(String status, String message) {
        // A null status becomes the empty string so it falls through to the default error branch
        // rather than failing in the switch.
        switch (status == null ? "" : status) {
            case "SENT" -> {
                lockForm();
                setResult(Component.translatable("dorlalix.extension.sent").getString(), OK_COLOR);
            }
            case "PENDING" -> {
                lockForm();
                setResult(Component.translatable("dorlalix.extension.pending").getString(), OK_COLOR);
            }
            case "NOT_ELIGIBLE" -> setResult(
                    Component.translatable("dorlalix.extension.not_eligible").getString(), ERROR_COLOR);
            // Prefers the server's own message and uses the generic error text only when that
            // message is null or empty.
            default -> setResult(message != null && !message.isEmpty()
                    ? message
                    : Component.translatable("dorlalix.extension.error").getString(), ERROR_COLOR);
        }
    }

    private void lockForm() {
        sent = true;
        // The null checks let lockForm run even when init has not yet built the widgets.
        if (sendButton != null) {
            sendButton.active = false;
        }
        if (reasonBox != null) {
            reasonBox.setEditable(false);
            reasonBox.active = false;
        }
    }

    private void setResult(String line, int color) {
        this.resultLine = line;
        this.resultColor = color;
    }

    // --- Rendering --------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int x = (this.width - FIELD_WIDTH) / 2;

        graphics.centeredText(this.font,
                Component.translatable("dorlalix.extension.title").copy().withStyle(s -> s.withBold(true)),
                this.width / 2, fieldsTop - 46, TITLE_COLOR);

        // A negative value is treated as an unknown balance, and the balance line is then skipped.
        double remaining = DorlaLixClientState.getTrialMinutesRemaining();
        String balance = remaining >= 0
                ? Component.translatable("dorlalix.extension.balance", formatMinutes(remaining)).getString()
                : "";
        if (!balance.isEmpty()) {
            graphics.centeredText(this.font, Component.literal(balance),
                    this.width / 2, fieldsTop - 30, INFO_COLOR);
        }

        graphics.text(this.font, Component.translatable("dorlalix.extension.reason"), x, fieldsTop - 12, LABEL_COLOR, false);

        if (resultLine != null) {
            int ry = fieldsTop + 74;
            // Result text may contain newlines; each line is drawn centered, 12 pixels below the
            // previous one.
            for (String part : resultLine.split("\n")) {
                graphics.centeredText(this.font, Component.literal(part), this.width / 2, ry, resultColor);
                ry += 12;
            }
        }
    }

    static String formatMinutes(double minutes) {
        // Rounds to whole minutes and clamps negatives to zero, for example 125.4 becomes 125,
        // giving "2h 5m"; 60 gives "1h", 45 gives "45m", and -3 gives "0m".
        int total = (int) Math.max(0, Math.round(minutes));
        int h = total / 60;
        int m = total % 60;
        if (h == 0) {
            return m + "m";
        }
        if (m == 0) {
            return h + "h";
        }
        return h + "h " + m + "m";
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}

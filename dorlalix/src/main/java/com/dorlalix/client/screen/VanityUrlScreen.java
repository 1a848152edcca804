/*
 * Lets the player claim a short slug for a personal web address and shows the one they currently
 * have. init registers the instance in the static active field, builds the text box and the Claim
 * and Cancel buttons, and sends an empty-slug request. claim validates the typed slug locally
 * before sending it. Server answers come in through the static deliver, which forwards them to
 * onResult on the open instance. onResult updates currentSlug, currentLoaded and the result line,
 * and extractRenderState draws from those fields each frame.
 */
package com.dorlalix.client.screen;

import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.VanityClaimC2S;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Modal to claim / change your DorlaLix vanity web URL.
 *
 * <p><b>Lifecycle:</b> on open it requests your current slug
 * (empty-slug {@link VanityClaimC2S}), which arrives as a {@code CURRENT}
 * result and pre-fills the field. "Claim" sends the slug;
 * {@code CLAIMED} confirms the new URL, {@code TAKEN} / {@code INVALID} show
 * an inline reason. The screen updates from the result, not the request.
 */
public class VanityUrlScreen extends DorlaLixScreen {

    /** 3–32 characters: lowercase letters/digits, hyphens allowed but not at the ends. */
    private static final Pattern SLUG_RE = Pattern.compile("^[a-z0-9](?:[a-z0-9-]{1,30}[a-z0-9])$");

    /**
     * Width shared by the text box and the button row. Together with fieldsTop it fixes the layout
     * used by init and by rendering.
     */
    private static final int FIELD_WIDTH = 280;
    private static final int TITLE_COLOR = 0xFFFFD700;
    private static final int LABEL_COLOR = 0xFFBBBBBB;
    private static final int CURRENT_COLOR = 0xFF55FF55;
    private static final int OK_COLOR = 0xFF55FF55;
    private static final int ERROR_COLOR = 0xFFFF5555;
    private static final int INFO_COLOR = 0xFFBBBBBB;

    /** The open instance, so incoming server results can reach it. */
    private static VanityUrlScreen active;

    private final Screen parent;

    private EditBox slugBox;
    /**
     * Vertical anchor set in init. Title, current-URL line, label, buttons and result line are all
     * placed at offsets from it.
     */
    private int fieldsTop;

    /**
     * currentSlug stays null until a CURRENT or CLAIMED result supplies one. currentLoaded
     * separates "no answer yet" from "answered with no slug", and the render uses it to choose
     * between the loading text and the none-yet text.
     */
    private String currentSlug;
    private boolean currentLoaded;
    /**
     * Status line under the buttons. While it is null, nothing is drawn there.
     */
    private String resultLine;
    private int resultColor = LABEL_COLOR;

    public VanityUrlScreen(Screen parent) {
        super(Component.literal("Set vanity web URL"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Set on every init call, so results reach the instance that was laid out last.
        active = this;
        int x = (width - FIELD_WIDTH) / 2;
        fieldsTop = height / 2 - 20;

        slugBox = new EditBox(font, x, fieldsTop, FIELD_WIDTH, 20, Component.literal("Vanity slug"));
        // Matches the 32-character upper bound of SLUG_RE, so the box cannot hold a name that
        // fails on length alone.
        slugBox.setMaxLength(32);
        slugBox.setHint(Component.literal("your-name"));
        // Each init rebuilds the box, so the box is refilled from the last slug the server
        // reported.
        if (currentSlug != null) slugBox.setValue(currentSlug);
        addRenderableWidget(slugBox);
        setInitialFocus(slugBox);

        // The two buttons split the field width with a 4 pixel gap: 280 gives halfWidth 138, and
        // Cancel starts at x + 142.
        int halfWidth = (FIELD_WIDTH - 4) / 2;
        addRenderableWidget(Button.builder(Component.literal("Claim"), btn -> claim())
            .bounds(x, fieldsTop + 44, halfWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"),
                btn -> Minecraft.getInstance().gui.setScreen(parent))
            .bounds(x + FIELD_WIDTH - halfWidth, fieldsTop + 44, halfWidth, 20).build());

        // Ask for the current slug so we can pre-fill + show it ("Current: …").
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new VanityClaimC2S(""));
    }

    private void claim() {
        // Normalizes before validating, so "  My-Name " is checked and sent as "my-name".
        String slug = slugBox.getValue().trim().toLowerCase(Locale.ROOT);
        if (slug.isEmpty()) {
            setResult("Enter a name to claim.", ERROR_COLOR);
            return;
        }
        // The pattern needs a letter or digit at each end and 1 to 30 allowed characters between
        // them, giving lengths 3 to 32. "a-b" passes, while "ab" and "-ab" fail.
        if (!SLUG_RE.matcher(slug).matches()) {
            setResult("3–32 lowercase letters, numbers, or single hyphens.", ERROR_COLOR);
            return;
        }
        // Only the pending text is set here. The outcome arrives later through deliver and
        // onResult.
        setResult("Claiming…", INFO_COLOR);
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new VanityClaimC2S(slug));
    }

    @Override
    public void removed() {
        // The identity check keeps a newer instance registered when this older one is removed
        // after it.
        if (active == this) active = null;
        super.removed();
    }

    /** Passes a server result to the open screen. No-op if the modal isn't open. */
    public static void deliver(String status, String slug, String url, String message) {
        if (active != null) active.onResult(status, slug, url, message);
    }

    public void onResult(String status, String slug, String url, String message) {
        // A null status maps to the empty string and lands in the default branch instead of
        // throwing.
        switch (status == null ? "" : status) {
            case "CURRENT" -> {
                currentLoaded = true;
                currentSlug = slug;
                // Fills the box only while it is empty, so text the player already typed is kept.
                // The null check covers a result that arrives before init has built the box.
                if (slug != null && slugBox != null && slugBox.getValue().isEmpty()) {
                    slugBox.setValue(slug);
                }
            }
            case "CLAIMED" -> {
                currentLoaded = true;
                currentSlug = slug;
                // Uses the server-supplied URL when present and otherwise builds one from the
                // slug. The box itself is left unchanged.
                setResult("Claimed! " + (url != null ? url : "webpage.example/u/" + slug), OK_COLOR);
            }
            // Each failure status prefers the server's message and falls back to a fixed line.
            // Unknown statuses get the generic line.
            case "TAKEN" -> setResult(message != null ? message : "That URL is already taken.", ERROR_COLOR);
            case "INVALID" -> setResult(message != null ? message : "That name isn't allowed.", ERROR_COLOR);
            case "DENIED" -> setResult(message != null ? message : "Not permitted.", ERROR_COLOR);
            default -> setResult(message != null ? message : "Something went wrong. Try again.", ERROR_COLOR);
        }
    }

    private void setResult(String line, int color) {
        this.resultLine = line;
        this.resultColor = color;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int x = (width - FIELD_WIDTH) / 2;

        graphics.centeredText(font, Component.literal("Set vanity web URL")
            .withStyle(s -> s.withBold(true)), width / 2, fieldsTop - 46, TITLE_COLOR);
        // Picks one of three states: no answer yet, an answer with a slug, or an answer with none.
        // The color depends only on currentSlug, so the loading text uses the label color.
        String currentText = !currentLoaded
            ? "Current: loading…"
            : currentSlug != null ? "Current: webpage.example/u/" + currentSlug : "Current: none yet";
        graphics.centeredText(font, Component.literal(currentText), width / 2, fieldsTop - 30,
            currentSlug != null ? CURRENT_COLOR : LABEL_COLOR);

        graphics.text(font, Component.literal("Claim webpage.example/u/<name>"), x, fieldsTop - 12, LABEL_COLOR, false);

        if (resultLine != null) {
            // Drawn at fieldsTop + 74, below the buttons, which span +44 to +64.
            graphics.centeredText(font, Component.literal(resultLine), width / 2, fieldsTop + 74, resultColor);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

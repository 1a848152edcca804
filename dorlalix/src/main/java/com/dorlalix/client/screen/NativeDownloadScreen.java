/*
 * Shows the native library extraction flow. Opening the screen starts extraction on a background
 * daemon thread when the shared NativeDownloadState is IDLE. After that, each frame polls that
 * state's stage and error message to decide which buttons show, how much of the bar to fill, and
 * what status text and colour to draw. Nothing calls back from the worker into the screen; all it
 * shows is read from NativeDownloadState on each render. Cancel, Continue and Retry all reset that
 * shared state, and Retry then spawns a fresh thread.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Full-screen progress for the native library download/extraction flow.
 *
 * Updated from a separate extraction thread; all rendering on the main thread.
 */
public class NativeDownloadScreen extends DorlaLixScreen {

    /**
     * Width in pixels of the progress bar, which is centred on the screen; the text lines are
     * centred on their own and are not clipped to this width.
     */
    private static final int    CONTENT_WIDTH = 360;
    private static final int    BAR_HEIGHT    = 12;
    /**
     * Every colour here is ARGB with a full alpha byte.
     */
    private static final int    BAR_BG        = 0xFF202020;
    private static final int    BAR_FILL      = 0xFF55AA55;
    private static final int    BAR_FILL_ERR  = 0xFFAA5555;
    private static final int    BORDER        = 0xFF606060;

    private final Screen   parent;
    private Button         cancelButton;
    private Button         retryButton;
    private Button         continueButton;

    /** True once the extraction thread has been started. */
    private boolean extractionStarted = false;

    public NativeDownloadScreen(Screen parent) {
        super(Component.literal("Streaming setup"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is resized, which rebuilds all three buttons. The
        // extractionStarted field survives that, so a resize while still IDLE does not start a
        // second worker thread.
        int centerX = width / 2;
        int btnW    = 170;
        int btnY    = height / 2 + 60;

        // These starting x positions are overwritten every frame by extractRenderState, which
        // recentres Cancel whenever Retry is hidden.
        cancelButton   = addRenderableWidget(Button.builder(
                Component.literal("Cancel (receive-only)"),
                btn -> cancel()
        ).bounds(centerX - btnW - 4, btnY, btnW, 20).build());

        retryButton    = addRenderableWidget(Button.builder(
                Component.literal("Retry"),
                btn -> retry()
        ).bounds(centerX + 4, btnY, btnW, 20).build());

        // Continue sits one row below the other two and is made visible only once the stage is
        // DONE.
        continueButton = addRenderableWidget(Button.builder(
                Component.literal("Continue"),
                btn -> finishAndReturn()
        ).bounds(centerX - btnW / 2, btnY + 24, btnW, 20).build());

        // Start extraction automatically when screen opens
        if (NativeDownloadState.getStage() == NativeDownloadState.Stage.IDLE && !extractionStarted) {
            startExtraction();
        }
    }

    private void startExtraction() {
        extractionStarted = true;
        // Extraction runs off the render thread so the screen keeps drawing while it works; the
        // fixed version string is passed to NativeDownloader unchanged.
        Thread t = new Thread(() -> NativeDownloader.extractFromJar("0.19.22"),
                "DorlaLix-NativeExtract");
        // A daemon thread does not keep the JVM alive, so quitting the game during extraction is
        // not held up by this thread.
        t.setDaemon(true);
        t.start();
    }

    private void cancel() {
        // Switches back to the parent first and then clears the shared state.
        minecraft.gui.setScreen(parent);
        NativeDownloadState.reset();
    }

    private void retry() {
        // Shared state is cleared before the new thread starts, so the new run does not begin
        // alongside the previous run's result.
        NativeDownloadState.reset();
        extractionStarted = false;
        startExtraction();
    }

    private void finishAndReturn() {
        // Go back into the streaming launcher now that extraction is done
        NativeDownloadState.reset();
        // Hands on the original parent rather than this screen, so this screen drops out of the
        // chain of screens to return to.
        minecraft.gui.setScreen(new DorlaLixMenuScreen(parent));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // The stage is read once per frame, and every button and bar decision below uses that one
        // snapshot. A change made by the worker partway through the frame therefore cannot mix two
        // stages in a single frame.
        var stage    = NativeDownloadState.getStage();
        boolean done = stage == NativeDownloadState.Stage.DONE;
        boolean failed = stage == NativeDownloadState.Stage.FAILED
                      || stage == NativeDownloadState.Stage.CANCELLED;
        boolean active = stage == NativeDownloadState.Stage.DOWNLOADING
                      || stage == NativeDownloadState.Stage.VERIFYING
                      || stage == NativeDownloadState.Stage.EXTRACTING;

        // Cancel is hidden only in DONE, where Continue takes its place, and Retry shows only
        // after FAILED or CANCELLED. For example, FAILED gives Cancel and Retry visible with
        // Continue hidden, while IDLE or any active stage shows Cancel alone.
        cancelButton.visible  = !done;
        cancelButton.active   = true;
        retryButton.visible   = failed;
        continueButton.visible = done;

        int centerX = width / 2;
        int topY    = height / 2 - 80;
        int leftX   = centerX - CONTENT_WIDTH / 2;

        // Button layout
        int btnW = 170;
        // With Retry visible, the two buttons sit 4 pixels either side of centre. Otherwise Cancel
        // is recentred: a width of 400 gives centerX 200 and places Cancel at x 115.
        if (failed) {
            cancelButton.setX(centerX - btnW - 4);
            retryButton.setX(centerX + 4);
        } else {
            cancelButton.setX(centerX - btnW / 2);
        }

        var mc = Minecraft.getInstance();

        // Title
        graphics.centeredText(mc.font,
                Component.literal("Mac / Linux streaming setup")
                        .withStyle(style -> style.withBold(true)),
                centerX, topY, 0xFFFFCC55);

        // Explanation
        graphics.centeredText(mc.font,
                Component.literal("Video capture on this platform uses additional libraries"),
                centerX, topY + 18, 0xFFDDDDDD);
        graphics.centeredText(mc.font,
                Component.literal("(FFmpeg + OpenCV) bundled inside the mod JAR."),
                centerX, topY + 30, 0xFFDDDDDD);
        graphics.centeredText(mc.font,
                Component.literal("Extracting to your config directory once per version."),
                centerX, topY + 42, 0xFFAAAAAA);

        // Progress bar
        int barY = topY + 66;
        int barX = leftX;
        int barW = CONTENT_WIDTH;

        // The border is a rectangle one pixel larger on every side, and the background fill then
        // covers all of it except that one-pixel frame.
        graphics.fill(barX - 1, barY - 1, barX + barW + 1, barY + BAR_HEIGHT + 1, BORDER);
        graphics.fill(barX, barY, barX + barW, barY + BAR_HEIGHT, BAR_BG);

        int fillColor = failed ? BAR_FILL_ERR : BAR_FILL;
        // Half-filled bar while working, full bar when done
        if (active) {
            // No real percentage is tracked; any active stage draws a fixed half bar of 180 of the
            // 360 pixels. IDLE, FAILED and CANCELLED fall through both branches and leave the bar
            // empty.
            graphics.fill(barX, barY, barX + barW / 2, barY + BAR_HEIGHT, fillColor);
        } else if (done) {
            graphics.fill(barX, barY, barX + barW, barY + BAR_HEIGHT, fillColor);
        }

        // Status line under bar
        Component statusComp = Component.literal(buildStatusText(stage));
        // IDLE and the three active stages all share the default light grey colour.
        int statusColor = switch (stage) {
            case DONE      -> 0xFF55FF55;
            case FAILED    -> 0xFFFF5555;
            case CANCELLED -> 0xFF888888;
            default        -> 0xFFDDDDDD;
        };
        graphics.centeredText(mc.font, statusComp, centerX, barY + BAR_HEIGHT + 6, statusColor);

        // Error detail (only when failed)
        String err = NativeDownloadState.getErrorMessage();
        // The error line is drawn only for FAILED or CANCELLED and only when a message was
        // recorded; a null message leaves the space under the status empty.
        if (failed && err != null) {
            graphics.centeredText(mc.font, Component.literal(err),
                    centerX, barY + BAR_HEIGHT + 20, 0xFFFF8888);
        }
    }

    private String buildStatusText(NativeDownloadState.Stage stage) {
        return switch (stage) {
            // The switch covers every Stage constant, so it needs no default, and adding a new
            // constant to Stage stops this from compiling. In IDLE, "Starting..." means this
            // screen has launched the thread but the worker has not yet moved the stage on.
            case IDLE        -> extractionStarted ? "Starting..." : "Preparing...";
            case DOWNLOADING,
                 VERIFYING,
                 EXTRACTING  -> "Extracting native libraries...";
            case DONE        -> "Setup complete";
            case FAILED      -> "Extraction failed";
            case CANCELLED   -> "Cancelled";
        };
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false; // use Cancel button instead
    }

    @Override
    public void onClose() {
        // Every close path that ends up here goes through cancel, so it too returns to the parent
        // and clears the shared state.
        cancel();
    }
}

/*
 * Shows the kit's widgets on a live screen for visual checks in each theme mode and window size,
 * behind the enabled() gate. buildBase computes a ResponsiveLayout from the current width and
 * height, then adds the painted backgrounds, the close button, sidebar navigation, the
 * theme-cycling button and a Pane whose Column is filled by controls() and/or textAndStatus(). The
 * mutable fields seed each widget and receive its change callback, so values survive each rebuild
 * that follows relayout(). Buttons in the content push DemoModal, which can push NestedModal on
 * top of it.
 */
package com.dorlalix.client.ui.kit.dev;

import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Modal;
import com.dorlalix.client.ui.kit.container.Pane;
import com.dorlalix.client.ui.kit.core.KitScreen;
import com.dorlalix.client.ui.kit.model.ResponsiveLayout;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;
import com.dorlalix.client.ui.kit.widget.KitButton;
import com.dorlalix.client.ui.kit.widget.KitCheckbox;
import com.dorlalix.client.ui.kit.widget.KitDropdown;
import com.dorlalix.client.ui.kit.widget.KitField;
import com.dorlalix.client.ui.kit.widget.KitSlider;
import com.dorlalix.client.ui.kit.widget.KitStepper;
import com.dorlalix.client.ui.kit.widget.KitToggle;
import com.dorlalix.client.ui.kit.widget.NavItem;

import java.io.File;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A dev-only screen that renders the parts of {@link com.dorlalix.client.ui.kit.widget
 * the widget library} on a real screen, so they can be reviewed in-game in every theme mode
 * and at any window size.
 *
 * <p>It is enabled when either the {@value #PROPERTY} system property is {@code true}
 * <em>or</em> the {@value #MARKER} marker file exists under the game directory.
 */
public final class KitGalleryScreen extends KitScreen {
    /**
     * Read through Boolean.getBoolean, so only a value equal to "true", ignoring case, enables the
     * gallery; any other value or an absent property falls through to the marker check.
     */
    public static final String PROPERTY = "dorlalix.dev.kitGallery";

    /** A file under the game directory; if present the gallery is enabled. */
    public static final String MARKER = "config/dorlalix-kit-gallery";

    /** Whether the gallery is enabled. */
    public static boolean enabled() {
        // The property is checked first, so the file system is only touched when it is not set.
        if (Boolean.getBoolean(PROPERTY)) return true;
        File dir = Minecraft.getInstance().gameDirectory;
        // A null game directory counts as disabled, and isFile means a directory with the marker's
        // name does not enable it.
        return dir != null && new File(dir, MARKER).isFile();
    }

    /**
     * 0 selects the controls page and 1 the text and status page; in a narrow layout both pages
     * are stacked and this value only affects the pane key.
     */
    private int page;
    private boolean toggleA = true;
    private boolean toggleB;
    private boolean check;
    private int slider = 64;
    private int stepper = 3;
    private String choice = "Push-to-talk";
    private String text = "";

    public KitGalleryScreen(Screen parent) {
        super(Component.literal("Kit gallery"), parent);
    }

    @Override
    protected void buildBase() {
        // Header 22, no footer, panel capped at 420 by 300. For a wide 500 by 300 view the panel
        // is min(420, 484) = 420 wide and min(300, 284) = 284 tall, at x = 40 and y = 8.
        ResponsiveLayout l = ResponsiveLayout.compute(width, height, Metrics.NARROW_BREAKPOINT, Metrics.SIDEBAR, 22, 0,
                420, 300);

        // Theme.current() is read inside the painter, so a theme change shows on the next frame
        // without rebuilding this decoration.
        addDeco((c, x, y, w, h, mx, my) -> {
            Theme t = Theme.current();
            Paint.surface(c, x, y, w, h, t.panel, t.panel, true);
        }, l.panelX, l.panelY, l.panelW, l.panelH);
        addDeco((c, x, y, w, h, mx, my) -> c.rect(x, y, w, h, Theme.current().ground),
                l.bodyX, l.bodyY, l.bodyW, l.bodyH);
        if (!l.narrow) {
            // The sidebar background starts 22 px down, leaving that strip for the title label
            // drawn just below.
            addDeco((c, x, y, w, h, mx, my) -> c.rect(x, y, w, h, Theme.current().ground),
                    l.sideX, l.sideY + 22, l.sideW, l.sideH - 22);
            addDeco((c, x, y, w, h, mx, my) ->
                    Paint.label(c, Component.literal("Kit gallery"), x + 6, y, h, Theme.current().textHi),
                    l.sideX, l.sideY, l.sideW, 22);
        }
        addDeco((c, x, y, w, h, mx, my) ->
                Paint.label(c, Component.literal(Theme.current().highContrast
                        ? "High contrast" : "Standard"), x + 8, y, h, Theme.current().text),
                l.headX, l.headY, l.headW, 22);

        // Pinned to the corner computed by ResponsiveLayout, as a CLOSE-sized square.
        addFree(KitButton.icon(Component.literal("Close"), Glyph.CROSS, this::onClose))
                .setBounds(l.closeX, l.closeY, ResponsiveLayout.CLOSE, ResponsiveLayout.CLOSE);

        // Navigation exists only in the wide layout; a narrow layout shows both pages in one
        // column instead.
        if (!l.narrow) {
            String[] pages = {"Controls", "Text & status"};
            for (int i = 0; i < pages.length; i++) {
                // A per-iteration copy, since the lambdas need an effectively final index.
                int idx = i;
                // Items begin 4 px below the title strip and are spaced 17 px apart; an item reads
                // as selected while page equals its index, and clicking sets page and lays the
                // screen out again.
                addFree(new NavItem(Component.literal(pages[i]), l.sideW,
                        () -> page == idx, () -> { page = idx; relayout(); }))
                        .setBounds(l.sideX, l.sideY + 22 + 4 + i * 17, l.sideW, Metrics.NAV_ITEM);
            }
        }

        KitButton theme = addFree(KitButton.secondary(
                Component.literal("Theme: " + Theme.mode().name().toLowerCase()), () -> {
                    // Steps to the next Theme.Mode, wrapping with the modulo: with three modes,
                    // ordinal 2 gives (2 + 1) % 3 = 0.
                    Theme.Mode next = Theme.Mode.values()[(Theme.mode().ordinal() + 1)
                            % Theme.Mode.values().length];
                    Theme.setMode(next);
                    relayout();
                }).compact());
        // The compact button's width is known only after creation, so it is placed afterwards,
        // right-aligned 4 px left of the close button.
        theme.setBounds(l.closeX - 4 - theme.getWidth(), l.headY + 4, theme.getWidth(),
                Metrics.COMPACT_BUTTON);

        Pane pane = addPane(new Pane(this, "gallery." + page, l.bodyX, l.bodyY, l.bodyW, l.bodyH));
        Column col = new Column(pane);
        // Both conditions are independent, so a narrow view runs both builders into the same
        // column.
        if (page == 0 || l.narrow) controls(col);
        if (page == 1 || l.narrow) textAndStatus(col);
        // Called once, after every section has been added.
        col.finish();
    }

    private void controls(Column col) {
        col.section(Component.literal("Buttons"));
        col.split(
                KitButton.primary(Component.literal("Primary"), () -> {}),
                KitButton.secondary(Component.literal("Secondary"), () -> {}),
                KitButton.danger(Component.literal("Danger"), () -> {}));
        KitButton disabled = KitButton.primary(Component.literal("Disabled"), () -> {});
        // Cleared after construction; the demo shows the inactive style with a no-op action.
        disabled.active = false;
        col.split(
                KitButton.link(Component.literal("Link"), "https://kit-demo.example"),
                new KitButton(Component.literal("Stop"), KitButton.Style.SECONDARY, b -> {})
                        .icon(Glyph.STOP, Theme.current().live),
                disabled);

        col.section(Component.literal("Choices"));
        col.row(Component.literal("Toggle on"), new KitToggle(
                Component.literal("Toggle on"), toggleA, v -> toggleA = v));
        col.row(Component.literal("Toggle off"), new KitToggle(
                Component.literal("Toggle off"), toggleB, v -> toggleB = v));
        KitToggle off = new KitToggle(Component.literal("Disabled"), false, v -> {});
        off.active = false;
        // This row overload adds a NEUTRAL "Beta" tag beside the label.
        col.row(Component.literal("Disabled"), Component.literal("Beta"), Column.TagKind.NEUTRAL, off);
        col.full(new KitCheckbox(Component.literal("I have read and agree"), check, v -> check = v));

        col.section(Component.literal("Values"));
        col.row(Component.literal("Activation"), new KitDropdown<>(
                Component.literal("Activation"), 110, List.of("Always on", "Push-to-talk"), choice,
                Component::literal, value -> choice = value));
        col.row(Component.literal("Long list"), new KitDropdown<>(
                Component.literal("Long list"), 110, List.of(
                "Oak Planks", "Spruce Planks", "Dark Oak Planks", "Stone", "Cobblestone",
                "Bricks", "Stone Bricks", "Smooth Stone", "Iron Block", "Bookshelf", "Flower Pot"),
                "Stone", Component::literal, value -> {}));
        // The slider starts from the slider field, and its label formatter prints the raw integer.
        col.row(Component.literal("Range"), new KitSlider(
                Component.literal("Range"), 64, 4, 80, 4,
                slider, v -> Component.literal(Integer.toString(v)), v -> slider = v));
        col.row(Component.literal("Width"), new KitStepper(
                Component.literal("Width"), 40,
                () -> Component.literal(Integer.toString(stepper)),
                (dir, fine) -> stepper = Math.max(1, Math.min(50, stepper + dir))));
        col.row(Component.literal("Name"), KitField.create(
                Component.literal("Name"), 140, Component.literal("your-name"), 32, text,
                v -> text = v));

        col.section(Component.literal("Layers"));
        // The modal is pushed as a layer above the gallery rather than replacing the screen.
        col.full(KitButton.primary(Component.literal("Open modal"), () -> pushModal(new DemoModal())));
    }

    private void textAndStatus(Column col) {
        col.section(Component.literal("Text"));
        col.text(Component.literal(
                "Body text wraps to the pane width. Colours come from the theme at draw time."),
                Column.Tone.BODY);
        col.bullet(Component.literal(
                "Bullets wrap with a hanging indent across as many lines as needed to fit."));
        col.card(Component.literal("Setting card"), Component.literal("New"), Column.TagKind.NEW,
                Component.literal("Bold title, description, control on the right."),
                new KitToggle(Component.literal("Setting card"), true, v -> {}));

        col.section(Component.literal("Status"));
        // Passing null adds no action button; the ERR notice below shows the variant with one.
        col.notice(Column.Tone.WARN, Component.literal("Trial: 1h 40m left."), null);
        col.notice(Column.Tone.ERR, Component.literal("Camera in use by another app."),
                KitButton.secondary(Component.literal("Retry"), () -> {}).compact());
        col.notice(Column.Tone.BODY, Component.literal("Informational notice."), null);
        col.keyValues(new Component[][]{
                {Component.literal("Server"), Component.literal("0.18.4 · protocol 6")},
                {Component.literal("You"), Component.literal("0.21.0 · protocol 7")},
        });
        col.progress(() -> 0.55);
        // Lays glyphs left to right with a 4 px gap, each centred vertically in the 12 px row, and
        // stops once the cursor passes ten pixels before the right edge.
        col.custom(12, (c, x, y, w, h, mx, my) -> {
            Theme t = Theme.current();
            int cx = x;
            for (Glyph g : Glyph.values()) {
                g.draw(c, cx, y + (h - g.height) / 2, t.textHi);
                cx += g.width + 4;
                if (cx > x + w - 10) {
                    break;
                }
            }
        });
    }

    /** A modal whose content opens a dropdown, to show layer stacking. */
    private final class DemoModal extends Modal {
        DemoModal() {
            super(Component.literal("Modal with a dropdown"), 260);
        }

        @Override
        protected void content(Column col) {
            col.text(Component.literal(
                    "The popover must paint above this modal, which paints above the gallery."),
                    Column.Tone.BODY, true);
            // The long option list opens from inside the modal, so its popover has to layer above
            // both the modal and the gallery.
            col.row(Component.literal("Disguise"), col.focus(new KitDropdown<>(
                    Component.literal("Disguise"), 110, List.of(
                    "Oak Planks", "Spruce Planks", "Dark Oak Planks", "Stone", "Cobblestone",
                    "Bricks", "Stone Bricks", "Smooth Stone", "Iron Block", "Bookshelf",
                    "Flower Pot"), "Oak Planks", Component::literal, v -> {})));
            col.split(
                    KitButton.secondary(Component.literal("Cancel"), this::close),
                    KitButton.primary(Component.literal("Nested modal"),
                            () -> host().pushModal(new NestedModal())));
        }
    }

    /** A second layer, to show Escape closes only the top one. */
    private static final class NestedModal extends Modal {
        NestedModal() {
            super(Component.literal("Nested modal"), 220);
        }

        @Override
        protected void content(Column col) {
            col.text(Component.literal("Esc closes only this one."), Column.Tone.BODY, true);
            // close() dismisses only this modal, leaving DemoModal underneath open.
            col.full(col.focus(KitButton.primary(Component.literal("Close"), this::close)));
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means the screen does not request a game pause while it is open.
        return false;
    }
}

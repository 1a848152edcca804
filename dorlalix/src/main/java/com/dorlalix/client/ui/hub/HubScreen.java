/*
 * Builds the hub screen: a panel with a header strip, a sidebar or narrow-layout dropdown for
 * navigation, a scrolling body pane and an optional footer, all laid out by ResponsiveLayout from
 * the screen size. Each relayout runs buildBase, which lets the current HubPage fill the header,
 * body and footer through HubHeader, Column and HubFooter; those zones call back into headerDeco
 * and headerWidget. Page lifecycle follows current: show calls onHide on the old page, onShow on
 * the new one, then rebuilds. The first onBuilt shows the starting page and runs GateResolver
 * once, and removed hides the page again.
 */
package com.dorlalix.client.ui.hub;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.ui.hub.modal.ExtensionRequestModal;
import com.dorlalix.client.ui.hub.page.HowItWorksPage;
import com.dorlalix.client.ui.hub.page.LivePage;
import com.dorlalix.client.ui.hub.page.SettingsPage;
import com.dorlalix.client.ui.hub.page.StreamingPage;
import com.dorlalix.client.ui.hub.page.SupportPage;
import com.dorlalix.client.ui.hub.page.VoicePage;
import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.adapter.KitWidget;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Pane;
import com.dorlalix.client.ui.kit.core.Deco;
import com.dorlalix.client.ui.kit.core.KitScreen;
import com.dorlalix.client.ui.kit.model.ResponsiveLayout;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;
import com.dorlalix.client.ui.kit.widget.KitButton;
import com.dorlalix.client.ui.kit.widget.KitDropdown;
import com.dorlalix.client.ui.kit.widget.NavItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The hub: one panel over a tinted backdrop, a content area that swaps
 * between {@link HubPage}s, rebuilt from scratch on every relayout.
 */
public final class HubScreen extends KitScreen {
    /**
     * Upper bounds passed to ResponsiveLayout; the panel shrinks below them on small screens.
     */
    private static final int PANEL_MAX_W = 395;
    private static final int PANEL_MAX_H = 224;

    /** The pages, in sidebar order (support and the how-it-works reference close the list). */
    public enum PageId {
        LIVE, VOICE, STREAMING, SETTINGS, SUPPORT, HOW_IT_WORKS
    }

    /**
     * All six pages are created up front and live as long as the screen, so a page keeps its state
     * across page switches.
     */
    private final Map<PageId, HubPage> pages = new EnumMap<>(PageId.class);
    private PageId current;
    /**
     * Stays true after removed, so the gate modals open at most once per screen instance even if
     * it is shown again.
     */
    private boolean gatesResolved;
    /**
     * Tracks whether onShow has run for the current page without a matching onHide.
     */
    private boolean shown;

    public HubScreen(Screen parent, PageId start) {
        super(Component.translatable("dorlalix.ui.hub.title"), parent);
        // Theme and metrics must be in place before the pages are built and painted.
        HubPrefs.apply();
        pages.put(PageId.LIVE, new LivePage(this));
        pages.put(PageId.VOICE, new VoicePage(this));
        pages.put(PageId.STREAMING, new StreamingPage(this));
        pages.put(PageId.SETTINGS, new SettingsPage(this));
        pages.put(PageId.SUPPORT, new SupportPage(this));
        pages.put(PageId.HOW_IT_WORKS, new HowItWorksPage(this));
        // A hidden start page is replaced by LIVE, which is assumed visible.
        current = pages.get(start).visible() ? start : PageId.LIVE;
    }

    /** Opens the hub on the given page, falling back to the live page if it isn't visible. */
    public static void open(Screen parent, PageId page) {
        KitPlatform.setScreen(new HubScreen(parent, page));
    }

    public PageId currentPage() {
        return current;
    }

    /** Another page's instance. */
    public HubPage page(PageId id) {
        return pages.get(id);
    }

    /** Swaps the active page, rebuilds and narrates its title. */
    public void show(PageId id) {
        // Reselecting the current page or picking a hidden one does nothing, so no rebuild or
        // narration happens.
        if (id == current || !pages.get(id).visible()) return;
        // Hide runs before current changes, so the old page gets onHide and only the new one gets
        // onShow.
        pages.get(current).onHide();
        current = id;
        pages.get(current).onShow();
        relayout();
        KitPlatform.narrateNow(pages.get(current).title());
    }

    @Override
    protected Backdrop backdrop() {
        return Backdrop.TINT;
    }

    @Override
    protected void buildBase() {
        HubPage page = pages.get(current);
        // 22 is the header strip height used throughout; the page's footer height is included so
        // the body shrinks to leave room for it.
        ResponsiveLayout l = ResponsiveLayout.compute(width, height, Metrics.NARROW_BREAKPOINT, Metrics.SIDEBAR, 22,
                page.footerHeight(), PANEL_MAX_W, PANEL_MAX_H);
        addDeco((c, x, y, w, h, mx, my) -> {
            Theme t = Theme.current();
            // The outline shows only in high contrast; otherwise the border is drawn in the panel
            // colour and blends in.
            Paint.surface(c, x, y, w, h, t.panel, t.highContrast ? t.outline : t.panel, true);
        }, l.panelX, l.panelY, l.panelW, l.panelH);
        addDeco(ground(), l.bodyX, l.bodyY, l.bodyW, l.bodyH);

        addFree(KitButton.icon(Component.translatable("dorlalix.ui.hub.close"),
                        Glyph.CROSS, this::onClose))
                .setBounds(l.closeX, l.closeY, ResponsiveLayout.CLOSE, ResponsiveLayout.CLOSE);

        // Leaves an 8px inset before the first header item; the narrow dropdown pushes it a
        // further 84px (76 wide plus 8).
        int headerLeft = l.headX + 8;
        if (l.narrow) {
            // The sidebar doesn't fit: the header's left zone hosts a page
            // dropdown instead.
            List<PageId> visible = visiblePages();
            KitDropdown<PageId> picker = new KitDropdown<>(
                    Component.translatable("dorlalix.ui.hub.page"), 76,
                    visible, current, id -> pages.get(id).title(), this::show);
            // Centred in the 22px header: with a control height of 16 it sits 3px below headY.
            headerWidget(picker, headerLeft, l.headY + (22 - Metrics.control()) / 2,
                    76, Metrics.control());
            headerLeft += 76 + 8;
        } else {
            buildSidebar(l);
        }

        // The header's right edge stops 4px short of the close button, so right-aligned header
        // items never overlap it.
        page.header(new HubHeader(this, l.headX, l.headY, l.closeX - 4 - l.headX, 22, headerLeft, l.narrow));

        // The pane name carries the page id, so each page gets its own pane rather than sharing
        // one.
        Pane body = addPane(new Pane(this, "hub." + current.name(),
                l.bodyX, l.bodyY, l.bodyW, l.bodyH).padding(8, 6, 10, 6));
        Column col = new Column(body);
        page.build(col);
        // finish is called only after the page has added all of its content.
        col.finish();

        // Pages with no footer get no HubFooter, so their footer method is never called.
        if (page.footerHeight() > 0) {
            page.footer(new HubFooter(this, l.footX + 8, l.footY, l.footH));
        }
    }

    private void buildSidebar(ResponsiveLayout l) {
        int x = l.sideX;
        int w = l.sideW;
        // The header's left edge over the sidebar: the brand mark.
        addDeco((c, dx, dy, dw, dh, mx, my) -> Paint.label(c,
                        Component.translatable("dorlalix.ui.hub.brand"), dx + 6, dy, dh, Theme.current().textHi),
                x, l.sideY, w, 22);

        // The list starts under the 22px brand strip, which lines up with the header height.
        int listTop = l.sideY + 22;
        int listH = l.sideH - 22;
        addDeco(ground(), x, listTop, w, listH);

        // The primary navigation band; support and the how-it-works reference
        // stand apart below a divider.
        int y = listTop + 4;
        // Only these four make up the primary band; the enum order is not used here.
        for (PageId id : new PageId[]{PageId.LIVE, PageId.VOICE, PageId.STREAMING, PageId.SETTINGS}) {
            y = navItem(id, x, y, w, null);
        }
        // With all four visible, the divider sits at listTop + 4 + 4 × (NAV_ITEM + 1) + 3.
        int dividerY = y + 3;
        addDeco((c, dx, dy, dw, dh, mx, my) -> c.rect(dx + 6, dy, dw - 12, 1,
                        Theme.current().cardBorder),
                x, dividerY, w, 1);
        y = dividerY + 5;
        y = navItem(PageId.SUPPORT, x, y, w, Glyph.HEART);
        navItem(PageId.HOW_IT_WORKS, x, y, w, null);

        buildSidebarFooter(x, listTop + listH, w);
    }

    private int navItem(PageId id, int x, int y, int w, Glyph trailing) {
        HubPage p = pages.get(id);
        // A hidden page takes no space: y is returned unchanged, so the next item moves up.
        if (!p.visible()) return y;
        NavItem item = new NavItem(p.title(), w, () -> current == id, () -> show(id));
        if (trailing != null) item.trailing(trailing);
        addFree(item).setBounds(x, y, w, Metrics.NAV_ITEM);
        // Each item is followed by a 1px gap.
        return y + Metrics.NAV_ITEM + 1;
    }

    private void buildSidebarFooter(int x, int bottom, int w) {
        double trialLeft = DorlaLixClientState.getTrialMinutesRemaining();
        // A negative remaining time or one above 120 minutes falls through to the version line;
        // for example, 95.5 minutes shows the box with "1 hour 35 minutes" via HubFormat.minutes.
        boolean lowTrial = trialLeft >= 0.0 && trialLeft <= 120.0;
        if (!lowTrial) {
            // Without a low trial, the footer shows the mod version.
            Component version = Component.translatable("dorlalix.ui.hub.version",
                    "0.21.2");
            addDeco((c, dx, dy, dw, dh, mx, my) -> c.text(Paint.font(), version,
                            dx + 6, dy, Theme.current().textDisabled),
                    x, bottom - 12, w, 10);
            return;
        }
        boolean pending = DorlaLixClientState.isExtensionRequestPending();
        int boxH = 30;
        int bx = x + 6;
        int bw = w - 12;
        // The 30px box is inset 6px from each side and ends 4px above the sidebar bottom.
        int by = bottom - boxH - 4;
        Component left = Component.translatable("dorlalix.ui.hub.trial_left",
                HubFormat.minutes(trialLeft));
        addDeco((c, dx, dy, dw, dh, mx, my) -> {
            Theme t = Theme.current();
            Paint.box(c, dx, dy, dw, dh, t.warnFill, t.warnBorder);
            Glyph.WARN.draw(c, dx + 4, dy + 5, t.warn);
            c.text(Paint.font(), left, dx + 12, dy + 4, t.warnText, t.textShadow);
        }, bx, by, bw, boxH);
        KitButton request = new KitButton(
                Component.translatable(pending
                        ? "dorlalix.ui.hub.trial_pending"
                        : "dorlalix.ui.hub.trial_request"),
                KitButton.Style.GHOST, b -> pushModal(new ExtensionRequestModal())).compact();
        // While a request is pending the button stays visible with the pending label but cannot be
        // clicked.
        request.active = !pending;
        // Placed 15px into the box, below the warning text; at 13px tall it ends 2px above the
        // box's bottom edge.
        addFree(request).setBounds(bx + 2, by + 15, bw - 4, 13);
    }

    private List<PageId> visiblePages() {
        List<PageId> out = new ArrayList<>();
        // Follows enum order, so the narrow dropdown lists pages in the same order as the sidebar.
        for (PageId id : PageId.values()) if (pages.get(id).visible()) out.add(id);
        return out;
    }

    private static Deco ground() {
        return (c, x, y, w, h, mx, my) -> c.rect(x, y, w, h, Theme.current().ground);
    }

    /** Header-zone decoration registration for {@link HubHeader}. */
    void headerDeco(Deco deco, int x, int y, int w, int h) {
        addDeco(deco, x, y, w, h);
    }

    /**
     * Header- and footer-zone widget registration. Edit boxes get a drawn
     * field frame and are placed inside it, kit widgets get their bounds, the
     * rest are added as they are.
     */
    void headerWidget(AbstractWidget widget, int x, int y, int w, int h) {
        // An EditBox has no kit bounds setter, so it gets a framed field whose border turns to the
        // accent colour while focused.
        if (widget instanceof EditBox box) {
            addDeco((c, dx, dy, dw, dh, mx, my) -> {
                Theme t = Theme.current();
                Paint.box(c, dx, dy, dw, dh, t.input, box.isFocused() ? t.accent : t.fieldBorder);
            }, x, y, w, h);
            // The box sits 4px in from each side, with its 8px text row centred vertically in the
            // frame.
            box.setX(x + 4);
            box.setY(y + (h - 8) / 2);
            box.setWidth(w - 8);
            addFree(box);
        } else {
            // Any other widget keeps whatever position it already has.
            if (widget instanceof KitWidget kit) kit.setBounds(x, y, w, h);
            addFree(widget);
        }
    }

    @Override
    protected void kitTick() {
        super.kitTick();
        // The page ticks after the kit's own tick, and only the current page ticks.
        pages.get(current).tick();
    }

    @Override
    public void removed() {
        // The shown check keeps onHide from running twice or without an earlier onShow; resetting
        // it lets the next build call onShow again.
        if (shown) pages.get(current).onHide();
        shown = false;
        super.removed();
    }

    /**
     * After a build: the first one shows the current page and, once per
     * screen instance, resolves the gate modals.
     */
    @Override
    protected void onBuilt() {
        // Later rebuilds skip this block; show() handles onShow itself when the page changes.
        if (!shown) {
            shown = true;
            pages.get(current).onShow();
            if (!gatesResolved) {
                // The platform, version, native, and post-session gates
                // resolve in their fixed priority order, the first that
                // applies winning.
                gatesResolved = true;
                GateResolver.resolve(this);
            }
        }
    }
}

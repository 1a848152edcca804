package com.dorlalix.client.ui.hub;

import com.dorlalix.client.ui.kit.container.Column;

import net.minecraft.network.chat.Component;

/**
 * One page in the hub's content area. Exactly one page is built at a time;
 * the shared header and sidebar are owned by {@link HubScreen}.
 */
public abstract class HubPage {
    protected final HubScreen hub;

    protected HubPage(HubScreen hub) {
        this.hub = hub;
    }

    /** The page's stable identifier. */
    public abstract HubScreen.PageId id();

    /** The localized page name, as the navigation lists it and the wide-layout header shows it. */
    public abstract Component title();

    /** Whether this page is reachable; hidden pages are left out of the navigation. */
    public boolean visible() {
        return true;
    }

    /**
     * Fills the header zone handed over fresh on each rebuild; by default just
     * the title (a no-op on the narrow layout, where the page dropdown names
     * the page).
     */
    public void header(HubHeader header) {
        // Pages that override this and still want a title must call title themselves.
        header.title(title());
    }

    /** Builds the content into a fresh column over the body pane. */
    public abstract void build(Column col);

    /** The height of the footer zone reserved when {@code >0}. */
    public int footerHeight() {
        // Zero means no footer is reserved and footer is never called.
        return 0;
    }

    /**
     * Fills the footer zone handed over on each rebuild; the base method adds
     * nothing. Only consulted while {@link #footerHeight} is positive.
     */
    public void footer(HubFooter footer) {}

    /** Called when the page becomes current. */
    public void onShow() {}

    /** Called when another page becomes current or the screen closes. */
    public void onHide() {}

    /** Per-tick housekeeping for the active page. */
    public void tick() {}
}

/*
 * A static hub page that lays out translated feature and privacy bullets, a short closing text,
 * and a row of link buttons in the footer. The hub calls header() for the title bar, build() for
 * the body column and footer() for the link row, and footerHeight() gives that row 26 pixels. The
 * header also carries an unofficial-use disclaimer on its right side in the theme's disabled text
 * colour.
 */
package com.dorlalix.client.ui.hub.page;

import com.dorlalix.client.ui.hub.HubFooter;
import com.dorlalix.client.ui.hub.HubHeader;
import com.dorlalix.client.ui.hub.HubPage;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Theme;
import com.dorlalix.client.ui.kit.widget.KitButton;

import net.minecraft.network.chat.Component;

/** "How It Works" — the information and learn more page. */
public final class HowItWorksPage extends HubPage {

    public HowItWorksPage(HubScreen hub) {
        super(hub);
    }

    @Override
    public HubScreen.PageId id() {
        return HubScreen.PageId.HOW_IT_WORKS;
    }

    @Override
    public Component title() {
        return Component.translatable("dorlalix.ui.page.howitworks");
    }

    @Override
    public void header(HubHeader header) {
        header.title(title());
        Component disclaimer = Component.translatable("dorlalix.ui.howitworks.unofficial");
        // The slot width is the disclaimer's rendered width capped at header.space(), and
        // labelClipped cuts the text to that width. A translation 180 wide with 120 of space gets
        // a 120-wide slot, so a long translation is clipped instead of pushing into the title.
        header.right(Math.min(Paint.font().width(disclaimer), header.space()),
                (c, x, y, w, h, mx, my) -> Paint.labelClipped(c, disclaimer, x, y, h, w, Theme.current().textDisabled));
    }

    @Override
    public void build(Column col) {
        // Column entries stack in call order, so each section heading must come before the bullets
        // that belong to it.
        col.section(Component.translatable("dorlalix.howitworks.section.features"));
        col.bullet(Component.translatable("dorlalix.ui.howitworks.camera"));
        col.bullet(Component.translatable("dorlalix.howitworks.bullet.screen"));
        col.bullet(Component.translatable("dorlalix.howitworks.bullet.craft"));
        col.bullet(Component.translatable("dorlalix.howitworks.bullet.proximity"));
        col.bullet(Component.translatable("dorlalix.howitworks.bullet.stop"));

        col.section(Component.translatable("dorlalix.howitworks.section.privacy"));
        col.bullet(Component.translatable("dorlalix.howitworks.bullet.nodata"));
        col.bullet(Component.translatable("dorlalix.howitworks.bullet.livekit"));
        col.bullet(Component.translatable("dorlalix.howitworks.bullet.norecord"));
        col.bullet(Component.translatable("dorlalix.howitworks.bullet.range"));
        col.bullet(Component.translatable("dorlalix.howitworks.bullet.lednotice"));

        // The gap separates the privacy list from the closing text; BODY and DIM set the two lines
        // apart by tone.
        col.gap(2);
        col.text(Component.translatable("dorlalix.howitworks.invite"), Column.Tone.BODY);
        col.text(Component.translatable("dorlalix.howitworks.footer"), Column.Tone.DIM);
    }

    @Override
    public int footerHeight() {
        // A fixed height for the footer row that holds the three link buttons added in footer().
        return 26;
    }

    /** Links to the website, the Discord server and the academy. */
    @Override
    public void footer(HubFooter footer) {
        footer.add(KitButton.link(Component.translatable("dorlalix.howitworks.link.website"),
                "https://site.example"));
        footer.add(KitButton.link(Component.translatable("dorlalix.ui.common.discord"),
                "https://discord.gg/example"));
        footer.add(KitButton.link(Component.translatable("dorlalix.howitworks.link.academy"),
                "https://academy.example"));
    }
}
